package com.obrito.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown while rewards could not be loaded: the rewards error message and a "Tap to reload" link.
 * A tap anywhere on the view runs the reload listener.
 */
public class RewardsUnavailableView extends LinearLayout
{
	private final TextView messageText;
	private final TextView reloadLink;

	public RewardsUnavailableView(Context context)
	{
		this(context, null);
	}

	public RewardsUnavailableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		messageText = new TextView(context);
		messageText.setGravity(Gravity.CENTER);
		messageText.setText(PluginConfig.getInstance().getString("rewards_get_error_message", "Rewards are unavailable right now."));
		ThemeColors.applyFontColor(messageText);
		addView(messageText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		reloadLink = new TextView(context);
		reloadLink.setText("Tap to reload");
		ThemeColors.applyLinkColor(reloadLink);
		addView(reloadLink, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTapToReloadOnClick(OnClickListener listener)
	{
		setOnClickListener(listener);
		reloadLink.setOnClickListener(listener);
	}
}
