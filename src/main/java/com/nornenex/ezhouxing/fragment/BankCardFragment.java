/*
 * Shows one payment channel of the current user, chosen by the channel id in arg3 of the
 * fragment's Action argument, with its card, bind state and default-pay mark. refreshAccountView
 * redraws every view from the cached UserInfo, and the shared clickListener routes taps to the
 * bind and default handlers. Only the channel with id kcbpay can be bound, made default or have
 * its password reset, and only it shows a service-call row. Binding ends in a reload that posts
 * 4003, and a default change redraws and posts 4009.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

public class BankCardFragment extends BaseFragment {

	public static BankCardFragment newInstance() {
		return new BankCardFragment();
	}

	ImageView payCheckbox;
	TextView defaultPayText;
	Button payBindButton;
	TextView payBankText;
	TextView payCardNumText;
	TextView payStatusText;
	ImageView bankLogoView;
	LinearLayout paySetLayout;
	LinearLayout contactServiceLayout;
	RelativeLayout serviceContactsLayout;

	/**
	 * Set in onCreateView and re-read by refreshAccountView. All click handlers read
	 * financeAccount and channelId, so they rely on setup having succeeded.
	 */
	private UserInfo userInfo;
	private UserFinance financeAccount;
	private String channelId;

	/**
	 * One listener serves both clickable views and dispatches on view id; any other id does
	 * nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llPaySet:
				handleDefaultSetClick();
				break;
			case R.id.btnPayBind:
				handleBindClick();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Re-reads userInfo and financeAccount before drawing, so a call after autoLogin or a default
	 * change shows fresh data. With no card, a non-kcbpay channel gets a gray bind label and
	 * kcbpay a blue one. A bound card shows reset password for kcbpay and unbind otherwise.
	 */
	private void refreshAccountView() {
		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		financeAccount = userInfo.getAccount(channelId);

		String unBind = getResources().getString(
				R.string.account_bank_unbind_status);
		boolean isKcb = "kcbpay".equals(channelId);

		if (TextUtils.isEmpty(financeAccount.getCardId())) {
			DialogUtil.setGrayscale(bankLogoView);
			payBankText.setText(unBind);
			payCardNumText.setText(unBind);
			String cardStatus = financeAccount.getCardStatus();
			payStatusText.setText(TextUtils.isEmpty(cardStatus) ? unBind
					: cardStatus);
			if (isKcb) {
				payBindButton.setText(R.string.account_bank_cmd_bind_kcb);
				payBindButton.setBackgroundResource(R.drawable.my_main_blue);
				payBindButton.setTextColor(getResources().getColor(
						R.color.my_info_light_blue));
			} else {
				payBindButton.setText(R.string.account_bank_cmd_bind);
				payBindButton
						.setBackgroundResource(R.drawable.generic_btn_disabled_no_solid);
				payBindButton.setTextColor(getResources().getColor(R.color.gray));
			}
		} else {
			if (isKcb) {
				payBindButton.setText(R.string.account_bank_cmd_reset_pwd);
			} else {
				payBindButton.setText(R.string.account_bank_cmd_unbind);
			}
			bankLogoView.clearColorFilter();
			payBankText.setText(financeAccount.getCardBank());
			payCardNumText.setText(financeAccount.getCardId());
			payStatusText.setText(financeAccount.getCardStatus());
		}

		// kcbpay shows the small channel image and the service row, whose tap opens the call
		// dialog. Other channels use the regular image and hide that row.
		if (isKcb) {
			contactServiceLayout.setVisibility(View.VISIBLE);
			ImageLoaderUtil.getInstance().displayImage(
					financeAccount.getChannelImgSmall(), bankLogoView);
			serviceContactsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCallDialog();
				}
			});
		} else {
			contactServiceLayout.setVisibility(View.GONE);
			ImageLoaderUtil.getInstance().displayImage(
					financeAccount.getChannelImg(), bankLogoView);
		}

		if (financeAccount.getChannelId().equals(userInfo.payChannel)) {
			payCheckbox.setImageResource(R.drawable.generic_checkbox_checked);
			defaultPayText.setText(R.string.user_default_pay_channel);
			defaultPayText.setTextColor(getResources().getColor(
					R.color.my_main_light_red));
		} else {
			payCheckbox.setImageResource(R.drawable.generic_checkbox);
			defaultPayText.setText(R.string.user_default_pay_channel_set);
			defaultPayText.setTextColor(Color.GRAY);
		}
	}

	/**
	 * There are four outcomes. An unbound non-kcbpay channel gets a hint to bind kcbpay. An
	 * unbound kcbpay opens the bind page as action 1001 with arg5 chid=<channel id>&token=<session
	 * token>. A bound kcbpay opens password reset, and any other bound channel opens action 25
	 * with its channel id.
	 */
	private void handleBindClick() {
		if (TextUtils.isEmpty(financeAccount.getCardId())) {
			if (!"kcbpay".equals(channelId)) {
				DialogUtil.showToastRes(getContext(), R.string.account_bank_need_bind_kcb);
			} else {
				String token = UserAccountManager.getInstance(getContext()).token;
				Action action = new Action(1001);
				action.arg0 = 1;
				action.arg3 = ApiConfig.bindBankCardUrl;
				if ("kcbpay".equals(channelId)) {
					action.arg4 = getString(R.string.account_bank_cmd_bind_kcb);
				} else {
					action.arg4 = getString(R.string.title_finance_bind_card);
				}
				action.arg5 = "chid=" + financeAccount.getChannelId()
						+ "&token=" + token;
				// Only posted here; the dialog shows 500 ms later, after startAction has run.
				showBindConfirmDialog();
				startAction(action);
				CommonUtils.log("EZX", "bind=" + action.arg3);
			}
		} else {
			if ("kcbpay".equals(channelId)) {
				startResetPassword();
			} else {
				Action action = new Action(25);
				action.arg3 = financeAccount.getChannelId();
				startActionWithTitleRes(action, R.string.title_finance_unbind_card);
			}
		}
	}

	/**
	 * Only a bound kcbpay can become the default. If it already matches payChannel, a toast says
	 * so and no request is sent. Otherwise a loading dialog covers the request; success redraws
	 * this view and posts 4009, and failure shows the server message.
	 */
	private void handleDefaultSetClick() {
		if (!"kcbpay".equals(channelId)) {
			DialogUtil.showToastRes(getContext(), R.string.account_default_set_cannot_tp);
		} else {
			if (TextUtils.isEmpty(financeAccount.getCardId())) {
				DialogUtil.showToastRes(getContext(), R.string.account_need_bind_card);
			} else {
				if (financeAccount.getChannelId().equals(userInfo.payChannel)) {
					DialogUtil.showToastRes(getContext(), R.string.account_default_settings);
				} else {
					final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
					UserAccountManager.getInstance(getContext())
							.setDefaultPayChannel(
									financeAccount.getChannelId(),
									new HttpCallback() {
										@Override
										public void onSuccess(Object resp) {
											DialogUtil.showToastRes(
													getContext(),
													R.string.account_default_set_ok);
											dialog.dismiss();
											refreshAccountView();
											EventBus.getDefault().post(
													new IntHolder(4009));
										}

										@Override
										public void onFailure(String errorNo,
												String strMsg) {
											DialogUtil
													.showToast(getContext(), strMsg);
											dialog.dismiss();
										}
									});
				}
			}
		}
	}

	/**
	 * Posted on a new Handler with a 500 ms delay. The dialog's listener runs reloadAfterBind.
	 */
	private void showBindConfirmDialog() {
		Handler handler = new Handler();
		Runnable confirmTask = new Runnable() {
			@Override
			public void run() {
				String alert = getResources().getString(
						R.string.account_bank_bind_confirm);
				String positiveText = getResources().getString(
						R.string.account_bank_bind_complete);
				String negativeText = getResources().getString(
						R.string.account_bank_bind_unkown);
				DialogUtil.showResultDialog(getContext(), alert, positiveText, negativeText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								reloadAfterBind();
							}
						});
			}
		};
		handler.postDelayed(confirmTask, 500);
	}

	/**
	 * Success redraws and posts 4003, which this fragment also receives, so refreshAccountView
	 * runs twice. Failure only closes the loading dialog.
	 */
	private void reloadAfterBind() {
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).autoLogin(
				getContext(), new HttpCallback() {
					@Override
					public void onSuccess(Object resp) {
						dialog.dismiss();
						refreshAccountView();
						EventBus.getDefault().post(
								new IntHolder(4003));
					}

					@Override
					public void onFailure(String errorNo, String strMsg) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Uses the same action code 1001 as binding, but with the reset address and a query string
	 * that puts the token first and fixes chid to kcbpay.
	 */
	private void startResetPassword() {
		String token = UserAccountManager.getInstance(getContext()).token;
		Action action = new Action(1001);
		action.arg0 = 1;
		action.arg3 = ApiConfig.resetPasswordUrl;
		action.arg4 = getString(R.string.title_user_kcb_reset_pwd);
		action.arg5 = "token=" + token + "&chid=" + "kcbpay";

		startAction(action);
	}

	/**
	 * The positive button starts ACTION_CALL, which on Android needs the CALL_PHONE permission.
	 */
	private void showCallDialog() {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.fragment_help_call_dialog, null);
		DialogUtil.showViewPositiveDialog(getContext(), v, "拨打",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:4000000000"));
						startActivity(intent);
					}
				});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_bank_card, container, false);

		// Registered before the early exits below, so unregister in onDestroyView still pairs with
		// it.
		EventBus.getDefault().register(this);

		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();

		// The do/while(false) only gives break a block to leave. A missing user or an unresolved
		// channel finishes the activity, skips the view setup and returns the bare layout.
		do {
			if (userInfo == null) {
				DialogUtil.showToastRes(getContext(), R.string.user_need_login);
				getActivity().finish();
				break;
			}

			Action action = (Action) getSerializableArgument();
			if (action != null) {
				channelId = action.arg3;
				financeAccount = userInfo.getAccount(channelId);
			}
			if (financeAccount == null) {
				DialogUtil.showToastRes(getContext(), R.string.account_select_alert);
				getActivity().finish();
				break;
			}

			bankLogoView = (ImageView) rootView.findViewById(R.id.ivBankPay);

			paySetLayout = (LinearLayout) rootView.findViewById(R.id.llPaySet);
			paySetLayout.setOnClickListener(clickListener);

			payCheckbox = (ImageView) rootView.findViewById(R.id.ckbPay);
			defaultPayText = (TextView) rootView
					.findViewById(R.id.tvPayDefault);

			payBindButton = (Button) rootView.findViewById(R.id.btnPayBind);
			payBindButton.setOnClickListener(clickListener);

			payBankText = (TextView) rootView.findViewById(R.id.tvPayBank);
			payCardNumText = (TextView) rootView.findViewById(R.id.tvPayCardNum);
			payStatusText = (TextView) rootView.findViewById(R.id.tvPayStatus);
			contactServiceLayout = (LinearLayout) rootView
					.findViewById(R.id.llContactService);
			serviceContactsLayout = (RelativeLayout) rootView
					.findViewById(R.id.rlServiceContacts);

			// Runs only after every view field is assigned, since refreshAccountView writes to all
			// of them.
			refreshAccountView();

		} while (false);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Every event arrives here as Object on the main thread. Only IntHolder 4003 redraws; the 4009
	 * this fragment posts is ignored here.
	 */
	public void onEventMainThread(Object holder) {
		if (holder instanceof IntHolder) {
			if (((IntHolder) holder).value == 4003) {
				refreshAccountView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
