/*
 * Shows the details of one reward certificate: a themed title, its code, its expiry line,
 * instructions and an optional banner. Labels and colours come from PluginConfig and ThemeColors
 * when the view is built. setReward then stores the certificate and posts a runnable that fills in
 * the code, the expiry and the banner. The certificate is also kept across saved instance state
 * inside a Bundle.
 */
package com.obrito.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsavel.sdk.utility.UiThreadUtil;

class RewardRedeemView extends RelativeLayout
{
	RewardsManager.RewardCertificate reward = null;

	/**
	 * The prefix is read from config in setUpViews and joined with the expiration date in
	 * updateRunnable.
	 */
	String expirationLabel = null;

	TextView titleView;
	TextView codeView;
	TextView expirationView;
	TextView instructionsView;
	ImageView bannerView;


	public RewardRedeemView(Context context)
	{
		super(context);

		setUpViews();
	}

	protected void setUpViews()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.sypi_rewards_redemption_details, this, true);

		titleView = (TextView) findViewById(R.id.redeemTitle);
		codeView = (TextView) findViewById(R.id.redeemCode);
		expirationView = (TextView) findViewById(R.id.expirationLabel);
		instructionsView = (TextView) findViewById(R.id.instructionsLabel);
		bannerView = (ImageView) findViewById(R.id.bannerImage);

		ThemeColors.applyFontColor(titleView, "rewards_redeem_cert_header_label_color");
		ThemeColors.applyFontColor(codeView, "rewards_redeem_instructions_label_color");
		ThemeColors.applyFontColor(expirationView, "rewards_redeem_expiration_label_color");
		ThemeColors.applyFontColor(instructionsView, "rewards_redeem_instructions_label_color");

		final PluginConfig config = PluginConfig.getInstance();

		titleView.setText(config.getString("rewards_redeem_cert_header_label_text", "RedeemReward"));
		instructionsView.setText(config.getString("rewards_redeem_instructions_label_text", "Instructions"));

		expirationLabel = config.getString("rewards_redeem_cert_expiration_label_text", "ExpiresText");
	}

	public void setReward(RewardsManager.RewardCertificate reward)
	{
		this.reward = reward;

		// The runnable reads the reward field when it runs, not when it is posted, so two quick
		// setReward calls both end up showing the later reward.
		UiThreadUtil.post(updateRunnable);
	}

	final Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			codeView.setText(reward.getCode());
			// This is the label, a space, then the raw date string from the certificate.
			expirationView.setText(String.format("%s %s", expirationLabel, reward.getExpirationDate()));

			// The banner is matched on the certificate's value string; with no match, the banner
			// image is left as inflated.
			final Banner banner = AppSession.getInstance().findBanner("rewards_redeem_certificate", reward.getValue());
			if (banner != null)
			{
				ImageLoader.load(banner.getImageUrl(), bannerView);
			}
		}
	};

	@Override
	protected Parcelable onSaveInstanceState()
	{
		// These keys must match the ones in onRestoreInstanceState, which unpacks the same Bundle.
		final String KEY_SAVED_INSTANCE = "saved_instance";
		final String KEY_REWARD = "current_reward_item";

		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_SAVED_INSTANCE, super.onSaveInstanceState());
		bundle.putSerializable(KEY_REWARD, reward);

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state)
	{
		final String KEY_SAVED_INSTANCE = "saved_instance";
		final String KEY_REWARD = "current_reward_item";

		// State not produced by onSaveInstanceState goes straight to the superclass, and reward
		// keeps its current value.
		if (!(state instanceof Bundle))
		{
			super.onRestoreInstanceState(state);
			return;
		}

		final Bundle bundle = (Bundle) state;
		reward = (RewardsManager.RewardCertificate) bundle.getSerializable(KEY_REWARD);

		final Parcelable superState = bundle.getParcelable(KEY_SAVED_INSTANCE);
		super.onRestoreInstanceState(superState);
	}
}
