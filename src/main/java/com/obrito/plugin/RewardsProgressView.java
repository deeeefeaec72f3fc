package com.obrito.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Rewards progress: a bar of current points out of the maximum, how many points remain to the next
 * certificate, and the total value of the certificates held. Data comes from RewardsManager.
 */
public class RewardsProgressView extends LinearLayout
{
	private final ProgressBar progressBar;
	private final TextView pointsAwayText;
	private final TextView totalValueText;

	public RewardsProgressView(Context context)
	{
		this(context, null);
	}

	public RewardsProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		totalValueText = new TextView(context);
		totalValueText.setTextSize(20);
		addView(totalValueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		pointsAwayText = new TextView(context);
		addView(pointsAwayText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void updateProgress()
	{
		Integer maximum = RewardsManager.getMaximumPoints();
		Integer current = RewardsManager.getCurrentPoints();
		progressBar.setMax(maximum == null ? 0 : maximum);
		progressBar.setProgress(current == null ? 0 : current);

		// getPointsAwayText needs points_to_next_certificate from a response.
		pointsAwayText.setText(RewardsManager.pointsToNextCertificate == null ? "" : RewardsManager.getPointsAwayText());

		String rewardLabel = PluginConfig.getInstance().getString("rewards_name_label_text", "Rewards");
		totalValueText.setText(String.format("$%d %s", RewardsManager.getTotalCertificateValue(), rewardLabel));

		ThemeColors.applyFontColor(pointsAwayText);
		ThemeColors.applyFontColor(totalValueText);
	}
}
