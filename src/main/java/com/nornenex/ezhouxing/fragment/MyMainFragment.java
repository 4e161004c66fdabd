/*
 * Drives the account home screen. onCreateView binds the views, routes most clicks through one
 * shared listener, registers with EventBus and fills the screen from the current user.
 * refreshUserInfo switches between the logged-out and logged-in layouts, sums balances and picks
 * the VIP status text, while refreshMessageRed asks the server for an unread count and toggles the
 * red dot. IntHolder events rerun these two methods, and onDestroyView unregisters. The VIP
 * handlers branch on the userInfo stored by refreshUserInfo, so they depend on it having run
 * first.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.bean.VipInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

public class MyMainFragment extends BaseFragment {

	TextView nameText;
	TextView moneyText;
	TextView acceptText;
	TextView totalMoneyText;
	TextView vipStatusText;

	RelativeLayout messageLayout;
	LinearLayout vipLayout;
	ImageView messageRedDot;
	ImageView avatarView;
	ImageView vipIcon;
	RelativeLayout rechargeLayout;
	RelativeLayout cashLayout;
	LinearLayout logoutLayout;
	LinearLayout loginLayout;
	LinearLayout investLayout;
	LinearLayout rewardLayout;
	LinearLayout settingLayout;
	LinearLayout helpLayout;
	LinearLayout myVipLayout;

	/**
	 * Set by refreshUserInfo and read by the VIP click handlers and the event handler; null means
	 * logged out.
	 */
	UserInfo userInfo;

	/**
	 * Dispatches on view id; entries going through startActionIfLoggedIn pass a title, and every
	 * one but the help row passes true as the last argument.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rlMessage:
				startActionIfLoggedIn(new Action(8),
						"消息中心", true);
				break;
			case R.id.rlCmdRecharge:
				Action rechargeAction = new Action(55);
				rechargeAction.arg1 = 1;
				startActionIfLoggedIn(rechargeAction, "充值", true);
				break;
			case R.id.rlCmdCash:
				Action cashAction = new Action(55);
				cashAction.arg1 = 2;
				startActionIfLoggedIn(cashAction, "提现", true);
				break;
			case R.id.liMyInvest:
				startActionIfLoggedIn(new Action(10), "我的投资",
						true);
				break;
			case R.id.liMyReward:
				startActionIfLoggedIn(new Action(9), "我的奖励",
						true);
				break;
			// The settings row, the name and the avatar all open the same account screen.
			case R.id.liMySetting:
			case R.id.tvName:
			case R.id.ivUserProfile:
				startActionIfLoggedIn(new Action(11),
						"账户信息", true);
				break;
			// This row checks login itself because onVipClicked reads userInfo fields; when logged
			// out it starts Action(1), the same action as the logout layout.
			case R.id.liMyVip:
				if (UserAccountManager.isLoggedIn(getContext())) {
					onVipClicked();
				} else {
					startAction(new Action(1));
				}
				break;
			case R.id.layoutVip:
				onVipLayoutClicked();
				break;
			case R.id.liMyHelp:
				startActionIfLoggedIn(new Action(26),
						"帮助与关于", false);
				break;
			}
		}
	};

	public static MyMainFragment newInstance() {
		return new MyMainFragment();
	}
	
	/**
	 * The checks run in a fixed order: no VIP info, already VIP, application pending, then tender
	 * total against the rule. For example, a total of 5000 against a rule of 10000 falls through
	 * to the condition toast.
	 */
	private void onVipClicked() {
		VipInfo vipInfo = userInfo.vipInfo;
		if (vipInfo == null) {
			DialogUtil.showToastRes(getContext(), R.string.my_vip_apply_condition);
			return;
		}
		if (vipInfo.isVip()) {
			startActionWithTitleRes(new Action(57), R.string.title_my_vip_manage);
		} else if (vipInfo.isApply()) {
			DialogUtil.showToastRes(getContext(), R.string.my_vip_applying);
		} else if (userInfo.getTenderTotal() >= vipInfo.getVipRule()) {
			showVipApplyDialog();
		} else {
			DialogUtil.showToastRes(getContext(), R.string.my_vip_apply_condition);
		}
	}
	
	private void showVipRights(String vipRights) {
		// Empty or null text does nothing, which makes the missing-vipInfo path in
		// onVipLayoutClicked a no-op.
		if (TextUtils.isEmpty(vipRights)) return;
		Action action = new Action(1001);
		action.arg3 = vipRights;
		action.arg4 = getString(R.string.title_my_vip_rights);
		action.arg0 = 1;
		startAction(action);
	}
	
	/**
	 * Only the confirm button starts the certificate action; cancel just closes the dialog.
	 */
	private void showVipApplyDialog() {
		DialogUtil.showConfirmCancelDialog(getContext(), R.string.my_vip_apply_can,
				new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActionWithTitleRes(new Action(56), R.string.title_my_vip_certificate);
					}
				});
	}
	
	/**
	 * Differs from onVipClicked: a VIP sees the rights text instead of management, an eligible
	 * user goes straight to the certificate screen without a dialog, and an ineligible user sees
	 * the rights text.
	 */
	private void onVipLayoutClicked() {
		VipInfo vipInfo = userInfo.vipInfo;
		if (vipInfo == null) {
			showVipRights("");
			return;
		}
		if (vipInfo.isVip()) {
			showVipRights(vipInfo.getVipRights());
		} else if (vipInfo.isApply()) {
			DialogUtil.showToastRes(getContext(), R.string.my_vip_applying);
		} else if (userInfo.getTenderTotal() >= vipInfo.getVipRule()) {
			startActionWithTitleRes(new Action(56), R.string.title_my_vip_certificate);
		} else {
			showVipRights(vipInfo.getVipRights());
		}
	}
	
	private void refreshMessageRed() {
		// The failure callback is empty, so on error the red dot keeps its previous state.
		UserAccountManager.getInstance(getContext()).getUnreadMessageCount(
				"", "0", new HttpCallback() {

					@Override
					public void onSuccess(Object data) {
						if (data != null) {
							try {
								// The count arrives as an untyped object and is parsed from its
								// string form; non-numeric data is only logged and the dot stays
								// unchanged.
								int count = Integer.valueOf(data.toString());
								messageRedDot
										.setVisibility(count > 0 ? View.VISIBLE
												: View.GONE);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(String code, String msg) {

					}
				});
	}

	/**
	 * Stores the current user in userInfo before anything else, because callers check that field
	 * right after the call.
	 */
	private void refreshUserInfo() {
		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		// When logged out, show the logout layout and blank the name and the money texts.
		if (userInfo == null) {
			nameText.setText("");
			totalMoneyText.setText("");
			logoutLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			acceptText.setText("");
			moneyText.setText("");
		} else {
			nameText.setText(userInfo.userName);
			totalMoneyText.setText(userInfo.tenderTotal);
			ImageLoaderUtil.getInstance().displayImage(userInfo.userImage, avatarView);
			logoutLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			// An empty finance list returns early, so the balance texts and VIP status keep
			// whatever they showed before.
			if (userInfo.financeList == null
					|| userInfo.financeList.isEmpty()) {
				return;
			}
			// Sums over every finance entry, e.g. available balances 100.5 and 20 give 120.5,
			// which CommonUtils.formatDecimal then formats.
			double totalMoney = 0;
			double receivableAmount = 0;
			for (UserFinance finance : userInfo.financeList) {
				totalMoney += finance.getAvail();
				receivableAmount += finance.getReceivable();
			}
			moneyText.setText(CommonUtils.formatDecimal(totalMoney));
			acceptText.setText(CommonUtils.formatDecimal(receivableAmount));
			
			VipInfo vipInfo = userInfo.vipInfo;
			if (vipInfo != null) {
				ImageLoaderUtil.getInstance().displayImage(vipInfo.getVipPic(), vipIcon);
				// Uses the same tender-total threshold as the click handlers so the status text
				// matches what a tap does.
				boolean amountOnCondition = userInfo.getTenderTotal() >= vipInfo.getVipRule();
				if (vipInfo.isVip()) {
					vipStatusText.setText(R.string.my_vip_rights);
				} else if (amountOnCondition) {
					vipStatusText.setText(R.string.my_vip_open_apply);
				} else {
					vipStatusText.setText(R.string.my_vip_open_alert);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_main, container,
				false);
		// Registered on each view creation and paired with the unregister in onDestroyView.
		EventBus.getDefault().register(this);
		nameText = (TextView) view.findViewById(R.id.tvName);
		nameText.setOnClickListener(clickListener);
		avatarView = (ImageView) view.findViewById(R.id.ivUserProfile);
		avatarView.setOnClickListener(clickListener);
		vipIcon = (ImageView) view.findViewById(R.id.ivVipIcon);
		moneyText = (TextView) view.findViewById(R.id.tvUserMoney);
		acceptText = (TextView) view.findViewById(R.id.tvUserAccept);
		totalMoneyText = (TextView) view.findViewById(R.id.tvTotalMoney);
		messageLayout = (RelativeLayout) view.findViewById(R.id.rlMessage);
		messageLayout.setOnClickListener(clickListener);
		messageRedDot = (ImageView) view.findViewById(R.id.ivMessageRed);
		rechargeLayout = (RelativeLayout) view.findViewById(R.id.rlCmdRecharge);
		rechargeLayout.setOnClickListener(clickListener);
		cashLayout = (RelativeLayout) view.findViewById(R.id.rlCmdCash);
		cashLayout.setOnClickListener(clickListener);
		investLayout = (LinearLayout) view.findViewById(R.id.liMyInvest);
		investLayout.setOnClickListener(clickListener);
		rewardLayout = (LinearLayout) view.findViewById(R.id.liMyReward);
		rewardLayout.setOnClickListener(clickListener);
		settingLayout = (LinearLayout) view.findViewById(R.id.liMySetting);
		settingLayout.setOnClickListener(clickListener);
		helpLayout = (LinearLayout) view.findViewById(R.id.liMyHelp);
		helpLayout.setOnClickListener(clickListener);
		myVipLayout = (LinearLayout) view.findViewById(R.id.liMyVip);
		myVipLayout.setOnClickListener(clickListener);
		logoutLayout = (LinearLayout) view.findViewById(R.id.liLogout);
		logoutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAction(new Action(1));
			}
		});
		loginLayout = (LinearLayout) view.findViewById(R.id.liLogin);
		
		vipStatusText = (TextView) view.findViewById(R.id.tvVipStatusTip);
		vipLayout = (LinearLayout) view.findViewById(R.id.layoutVip);
		vipLayout.setOnClickListener(clickListener);
		// Must run before the userInfo check below, since it is what sets the field.
		refreshUserInfo();
		if (userInfo != null) {
			refreshMessageRed();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called by EventBus on the main thread; 4005 refreshes only the red dot, 4001 to 4003 reload
	 * the user and then the red dot if one is logged in, and any other value is ignored.
	 */
	public void onEventMainThread(Object event) {
		if (event instanceof IntHolder) {
			IntHolder holder = (IntHolder) event;
			if (holder.value == 4005) {
				refreshMessageRed();
			} else if (holder.value == 4001
					|| holder.value == 4002
					|| holder.value == 4003) {
				refreshUserInfo();
				if (userInfo != null) {
					refreshMessageRed();
				}
			}
		}
	}

}
