/*
 * Shows the static rewards program details screen: a themed title and legal text from PluginConfig
 * with bundled fallbacks, plus a banner if AppSession has one for "rewards_program_details".
 * Everything is set once, while the view is built.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class RewardsProgramDetailsView extends RelativeLayout
{
	TextView titleView;
	TextView legalTextView;
	ImageView bannerView;

	public RewardsProgramDetailsView(Context context)
	{
		super(context);

		setUpViews();
	}

	protected void setUpViews()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.sypi_rewards_program_details, this, true);

		titleView = (TextView) findViewById(R.id.detailsTitle);
		legalTextView = (TextView) findViewById(R.id.legalText);
		bannerView = (ImageView) findViewById(R.id.bannerImage);

		final PluginConfig config = PluginConfig.getInstance();

		ThemeColors.applyFontColor(titleView, "rewards_program_details_header_label_color");
		titleView.setText(config.getString("rewards_program_details_header_label_text", "ProgramDetailsText"));

		ThemeColors.applyFontColor(legalTextView, "rewards_program_details_content_color");
		legalTextView.setText(config.getStringRes("rewards_program_details_content_text", R.string.sypi_loremIpusum));

		// The banner is looked up once, at construction, so a banner that arrives later shows only
		// in a newly built view.
		final Banner banner = AppSession.getInstance().findBannerInternal("rewards_program_details", null, true);
		if (banner != null)
		{
			ImageLoader.load(banner.getImageUrl(), bannerView);
		}
	}
}
