package com.obrito.plugin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row per reward certificate: its dollar amount and label, and its expiration date (in red once
 * the certificate is within the expiration alerting threshold). Tapping a row reports its
 * certificate.
 */
public class RewardItemList extends LinearLayout
{
	public interface OnRewardClickListener
	{
		void onRewardClicked(RewardsManager.RewardCertificate reward);
	}

	private OnRewardClickListener rewardClickListener = null;

	public RewardItemList(Context context)
	{
		this(context, null);
	}

	public RewardItemList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnRewardClickListener(OnRewardClickListener listener)
	{
		rewardClickListener = listener;
	}

	public void setRewards(List<RewardsManager.RewardCertificate> rewards)
	{
		removeAllViews();
		if (rewards == null)
		{
			return;
		}

		PluginConfig config = PluginConfig.getInstance();
		String rewardLabel = config.getString("rewards_name_label_text", "Reward");
		String expiresLabel = config.getString("rewards_redeem_cert_expiration_label_text", "Expires");
		int padding = (int) (12 * getResources().getDisplayMetrics().density);

		for (final RewardsManager.RewardCertificate reward : rewards)
		{
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(VERTICAL);
			row.setPadding(padding, padding, padding, padding);

			TextView amountText = new TextView(getContext());
			amountText.setTextSize(18);
			amountText.setText(String.format("$%d %s", reward.getDollarAmount(), rewardLabel));
			ThemeColors.applyFontColor(amountText);
			row.addView(amountText);

			TextView expirationText = new TextView(getContext());
			expirationText.setText(String.format("%s %s", expiresLabel, reward.getExpirationDate()));
			if (reward.isExpired())
			{
				expirationText.setTextColor(Color.RED);
			}
			else
			{
				ThemeColors.applyFontColor(expirationText);
			}
			row.addView(expirationText);

			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (rewardClickListener != null)
					{
						rewardClickListener.onRewardClicked(reward);
					}
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
