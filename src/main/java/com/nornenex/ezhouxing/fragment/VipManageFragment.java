/*
 * Shows the current user's VIP level and rewards in two tabs, reward and annual. onCreateView
 * returns the base content layout holding a loading view and asks UserAccountManager to refresh
 * the VIP info. On success the callback swaps in the inflated page and fills it for the reward
 * tab; on error it shows a failure view. Tab clicks store the chosen VipInfo type in tabType,
 * restyle the tabs and refill the same labels, and the rewards-list button passes tabType on to
 * the next screen.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.bean.VipInfo;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;

public class VipManageFragment extends BaseFragment {

	RelativeLayout rewardTab;
	RelativeLayout annualTab;
	Button rewardItemsButton;
	/**
	 * Holds VipInfo.TYPE_NOW or TYPE_ANNUAL; it starts as TYPE_NOW to match the reward tab that
	 * the first successful load shows.
	 */
	String tabType;
	RelativeLayout vipRightsLayout;

	private TextView rewardTipText;
	private TextView rewardTipMonthText;
	private TextView rewardTipVipText;
	private TextView totalRewardText;
	private TextView monthRewardText;
	private TextView vipRewardText;
	private TextView nextLevelMoneyText;
	private TextView rewardAlertText;
	private TextView vipNameText;
	/**
	 * Inflated page kept aside until the VIP load succeeds, when it replaces the loading view.
	 */
	private View contentView;

	public static VipManageFragment newInstance() {
		return new VipManageFragment();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.rlCmdReward:
					selectTab(true);
					break;
				case R.id.rlCmdAnnual:
					selectTab(false);
					break;

				case R.id.rlCmdVipRights:
					openVipRights();
					break;
				case R.id.btnRewardItems:
					Action action = new Action(58);
					action.arg3 = tabType;
					startActionWithTitleRes(action, R.string.title_my_vip_query);
					break;

				default:
					break;
			}
		}
	};

	/**
	 * true selects the reward tab and false the annual tab; the tab backgrounds, tabType and the
	 * labels switch together.
	 */
	private void selectTab(boolean isRewardBtnSelected) {
		if (isRewardBtnSelected) {
			tabType = VipInfo.TYPE_NOW;
			rewardTab.setBackgroundResource(R.drawable.tab_selector_checked);
			annualTab.setBackgroundResource(R.drawable.tab_selector_unchecked);
		} else {
			tabType = VipInfo.TYPE_ANNUAL;
			rewardTab.setBackgroundResource(R.drawable.tab_selector_unchecked);
			annualTab.setBackgroundResource(R.drawable.tab_selector_checked);
		}
		refreshRewardInfo(isRewardBtnSelected);
	}

	/**
	 * Needs a current user. It returns without action when there is no VIP info or its rights text
	 * is empty; otherwise it opens the rights text through Action 1001 with arg0 set to 1.
	 */
	private void openVipRights() {
		UserInfo user = UserAccountManager.getInstance(getContext()).getCurrentUser();
		VipInfo vip = user.vipInfo;
		if (vip == null || TextUtils.isEmpty(vip.getVipRights())) {
			return;
		}
		Action action = new Action(1001);
		action.arg3 = vip.getVipRights();
		action.arg4 = getString(R.string.title_my_vip_rights);
		action.arg0 = 1;
		startAction(action);
	}

	/**
	 * Does nothing when the VipInfo is null. The VIP name and tender are shared by both tabs,
	 * while the three captions, the two amounts and the alert text come from either the reward or
	 * the annual getters. A next-level value of "-1" shows the maximum-level text; any other value
	 * puts getVipMoneyDelta into the placeholder of the upgrade string.
	 */
	private void refreshRewardInfo(boolean forReward) {
		UserInfo user = UserAccountManager.getInstance(getContext()).getCurrentUser();
		VipInfo vip = user.vipInfo;
		if (vip == null) {
			return;
		}
		vipNameText.setText("VIP" + vip.getVipName());
		vipRewardText.setText(CommonUtils.formatDecimal(vip.getVipTender()));
		if (forReward) {
			rewardTipText.setText(R.string.my_vip_reward_tender_1);
			rewardTipMonthText.setText(R.string.my_vip_reward_tender_2);
			rewardTipVipText.setText(R.string.my_vip_reward_tender_3);
			totalRewardText.setText(CommonUtils.formatDecimal(vip.getReward()));
			monthRewardText.setText(CommonUtils.formatDecimal(vip.getRewardMonth()));
			rewardAlertText.setText(vip.getShipReward());
		} else {
			rewardTipText.setText(R.string.my_vip_reward_year_1);
			rewardTipMonthText.setText(R.string.my_vip_reward_year_2);
			rewardTipVipText.setText(R.string.my_vip_reward_year_3);
			totalRewardText.setText(CommonUtils.formatDecimal(vip.getAnnual()));
			monthRewardText.setText(CommonUtils.formatDecimal(vip.getAnnualMonth()));
			rewardAlertText.setText(vip.getShipAnnual());
		}
		if ("-1".equals(vip.getVipMoneyNext())) {
			nextLevelMoneyText.setText(R.string.my_vip_level_max);
		} else {
			String nextLevelTip = getResources().getString(R.string.my_vip_up_need_money);
			nextLevelMoneyText.setText(
					CommonUtils.replacePlaceholders(nextLevelTip, new String[]{vip.getVipMoneyDelta()}));
		}
	}

	private void loadVipData() {
		UserAccountManager.getInstance(getContext()).refreshVipInfo(new HttpCallback() {

			@Override
			public void onSuccess(Object object) {
				// Replacing the children here, and in onFailure, removes the loading view added in
				// onCreateView.
				getContentLayout().removeAllViews();
				getContentLayout().addView(contentView);
				refreshRewardInfo(true);
			}

			@Override
			public void onFailure(String errorNo, String strMsg) {
				getContentLayout().removeAllViews();
				getContentLayout().addView(createFailureView());
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.fragment_vip_manage, container, false);

		// The loading view stays in the base content layout until the refresh callback replaces
		// it.
		getContentLayout().addView(createLoadingView());

		// The callback writes to the text fields bound below, so those assignments have to be done
		// before it runs.
		loadVipData();

		rewardTipText = (TextView) contentView.findViewById(R.id.tvRewardTip);
		rewardTipMonthText = (TextView) contentView.findViewById(R.id.tvRewardTipMonth);
		rewardTipVipText = (TextView) contentView.findViewById(R.id.tvRewardTipVip);
		totalRewardText = (TextView) contentView.findViewById(R.id.tvTotalReward);
		monthRewardText = (TextView) contentView.findViewById(R.id.tvMonthReward);
		vipRewardText = (TextView) contentView.findViewById(R.id.tvVipReward);
		nextLevelMoneyText = (TextView) contentView.findViewById(R.id.tvNextLevelMoney);
		rewardAlertText = (TextView) contentView.findViewById(R.id.tvRewardAlert);
		rewardTab = (RelativeLayout) contentView.findViewById(R.id.rlCmdReward);
		rewardTab.setOnClickListener(clickListener);
		annualTab = (RelativeLayout) contentView.findViewById(R.id.rlCmdAnnual);
		annualTab.setOnClickListener(clickListener);
		vipNameText = (TextView) contentView.findViewById(R.id.tvVipName);
		rewardItemsButton = (Button) contentView.findViewById(R.id.btnRewardItems);
		rewardItemsButton.setOnClickListener(clickListener);
		vipRightsLayout = (RelativeLayout) contentView.findViewById(R.id.rlCmdVipRights);
		vipRightsLayout.setOnClickListener(clickListener);
		tabType = VipInfo.TYPE_NOW;

		// Returns the base layout, not contentView, so the swap in loadVipData changes what is on
		// screen.
		return contentLayout;
	}
}
