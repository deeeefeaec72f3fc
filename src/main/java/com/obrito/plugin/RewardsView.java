/*
 * Main rewards screen: the points progress and the list of redeemable certificates, a no-rewards
 * message when that list is empty, or an unavailable panel with tap-to-reload while RewardsManager
 * has no loaded data. It registers with AppSession as a StateListener and redraws on REWARDS
 * events and when attached to a window. Tapping the details link or a certificate logs a tracking
 * event and pushes a details or redeem view onto PlugInController's rewards destination.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

class RewardsView extends RelativeLayout implements StateListener
{
	RewardItemList rewardList;
	TextView programDetailsLink;
	TextView noRewardsText;
	RewardsProgressView progressView;
	RewardsUnavailableView unavailableView;
	View topLine;
	View rewardsGroup;


	final View.OnClickListener detailsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			EventTracker.trackEvent("Rewards", "View Program Details");

			RewardsProgramDetailsView view = new RewardsProgramDetailsView(getContext());
			PlugInController.getInstance().pushView(PlugInController.Destination.REWARDS, view);
		}
	};

	final RewardItemList.OnRewardClickListener rewardItemListener = new RewardItemList.OnRewardClickListener()
	{
		@Override
		public void onRewardClicked(final RewardsManager.RewardCertificate reward)
		{
			if (reward == null)
			{
				return;
			}

			final PluginConfig config = PluginConfig.getInstance();
			final String rewardLabel = config.getString("rewards_name_label_text", "RewardLabel");
			// For a $25 certificate with the default label, the third section name is "$25
			// RewardLabel".
			EventTracker.trackEvent("Rewards",
					"Redeem Reward",
					String.format("$%d %s", reward.getDollarAmount(), rewardLabel));

			RewardRedeemView redeemView = new RewardRedeemView(getContext());
			redeemView.setReward(reward);

			PlugInController.getInstance().pushView(PlugInController.Destination.REWARDS, redeemView);
		}
	};

	public RewardsView(final Context context)
	{
		super(context);

		setUpViews();
	}

	protected void setUpViews()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.sypi_rewards_view, this, true);

		topLine = findViewById(R.id.topLine);
		rewardList = (RewardItemList) findViewById(R.id.rewardsList);
		programDetailsLink = (TextView) findViewById(R.id.programDetails);
		noRewardsText = (TextView) findViewById(R.id.noRewardsText);
		progressView = (RewardsProgressView) findViewById(R.id.rewardsProgressView);
		unavailableView = (RewardsUnavailableView) findViewById(R.id.rewardsUnavailableGroup);
		rewardsGroup = findViewById(R.id.rewardsGroup);

		ThemeColors.applyLinkColor(programDetailsLink, "rewards_view_program_details_link_text_color");
		ThemeColors.applyFontColor(noRewardsText);

		programDetailsLink.setText(PluginConfig.getInstance().getString("rewards_view_program_details_link_text"));
		noRewardsText.setText(PluginConfig.getInstance().getString("rewards_nocertificatesavailable_error_message", "NoRewardsText"));

		programDetailsLink.setOnClickListener(detailsClickListener);
		rewardList.setOnRewardClickListener(rewardItemListener);

		unavailableView.setTapToReloadOnClick(retryClickListener);

		AppSession.getInstance().addListener(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Redrawing on attach means a view pushed after rewards were loaded or cleared shows the
		// current state without waiting for an event.
		showRewards(RewardsManager.getRewards());
	}

	void showRewards(List<RewardsManager.RewardCertificate> rewards)
	{
		// The loaded flag decides the layout: loaded data, even an empty list, shows the rewards
		// group; otherwise only the unavailable panel with its retry action shows.
		if (RewardsManager.isLoaded())
		{
			rewardsGroup.setVisibility(VISIBLE);
			unavailableView.setVisibility(GONE);

			progressView.updateProgress();

			if (rewards != null && !rewards.isEmpty())
			{
				rewardList.setRewards(rewards);
				noRewardsText.setVisibility(GONE);
				rewardList.setVisibility(VISIBLE);
			}
			else
			{
				noRewardsText.setVisibility(VISIBLE);
				rewardList.setVisibility(GONE);
			}
		}
		else
		{
			rewardsGroup.setVisibility(GONE);
			unavailableView.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onStateChanged(final StateEvent event)
	{
		// Only REWARDS is handled; every other event is ignored.
		switch (event)
		{
			case REWARDS:
				showRewards(RewardsManager.getRewards());
				break;
		}
	}

	/**
	 * Kept in a field so the weak reference that RewardsManager holds to it stays valid while this
	 * view exists. It runs when the refresh ends, whether the request succeeded, failed or was
	 * never sent: it hides loading, shows the rewards error dialog, then redraws from whatever
	 * RewardsManager now holds.
	 */
	final Runnable reloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			PluginConfig config = PluginConfig.getInstance();
			PlugInController.getInstance().hideLoading();

			ErrorDialogs.showRewardsError();

			RewardsView.this.showRewards(RewardsManager.getRewards());
		}
	};

	final View.OnClickListener retryClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// The loading indicator shown here is hidden by reloadRunnable when the refresh
			// finishes.
			PlugInController.getInstance().showLoading();
			
			RewardsManager.refresh(reloadRunnable);
		}
	};
}
