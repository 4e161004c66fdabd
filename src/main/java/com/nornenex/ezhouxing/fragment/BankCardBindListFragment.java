/*
 * Lists each payment channel of the current user as a row showing its card, bind state and
 * default-pay mark. buildCardItems wraps every UserFinance in an AdapterItem. Its newView caches
 * the row's child views in a ViewHolder, and fillView reads them back by index. refreshCardList
 * rebuilds the whole adapter from the cached user. After a bind or a default change,
 * reloadUserInfo refreshes that cached user, redraws the list and posts event 4003, which this
 * fragment also handles while its view exists.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BankCardBindListFragment extends BaseFragment {
	private View rootView;
	private ListView cardListView;

	/**
	 * A fresh adapter is built each time instead of updating the old one, so every row is redrawn
	 * from the current financeList.
	 */
	private void refreshCardList() {
		MultiItemAdapter adapter = new MultiItemAdapter(getContext(),
				buildCardItems());
		cardListView.setAdapter(adapter);
	}

	/**
	 * Returns null, not an empty list, when the user has no finance entries; otherwise it returns
	 * one item per entry, in list order. The userInfo read here is also used later by each row's
	 * fillView for the default-channel check.
	 */
	private List<AdapterItem> buildCardItems() {
		List<AdapterItem> items = null;
		UserInfo userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		if (userInfo.financeList != null && !userInfo.financeList.isEmpty()) {
			items = new ArrayList<>();
			for (final UserFinance account : userInfo.financeList) {
				AdapterItem item = new AdapterItem(account) {
					@Override
					public View newView(Context context, int position,
							Object data) {
						View view = LayoutInflater.from(getContext()).inflate(
								R.layout.list_item_bank_card, null);
						ImageView bankLogoView = (ImageView) view
								.findViewById(R.id.ivBankLogo);
						LinearLayout paySetLayout = (LinearLayout) view
								.findViewById(R.id.llPayChannelSet);
						ImageView payCheckbox = (ImageView) view
								.findViewById(R.id.ckbPayChannelSet);
						TextView defaultPayText = (TextView) view
								.findViewById(R.id.tvDefaultPayChannel);
						Button payBindButton = (Button) view
								.findViewById(R.id.btnBindState);
						TextView payBankText = (TextView) view
								.findViewById(R.id.tvBank);
						TextView payCardNumText = (TextView) view
								.findViewById(R.id.tvCardNo);
						TextView payStatusText = (TextView) view
								.findViewById(R.id.tvCardStatus);
						// The argument order fixes the indexes fillView casts by: logo 0, default
						// area 1, checkbox 2, default label 3, button 4, bank 5, card number 6,
						// status 7. Changing one side without the other breaks the casts.
						ViewHolder holder = new ViewHolder(bankLogoView,
								paySetLayout, payCheckbox, defaultPayText,
								payBindButton, payBankText, payCardNumText,
								payStatusText);
						view.setTag(holder);
						// A new row is filled here, and a reused row is filled in bindView, so
						// both paths share fillView.
						fillView(context, position, view, data);
						return view;
					}

					@Override
					public void bindView(Context context, int position,
							View view, Object data) {
						fillView(context, position, view, data);
					}

					public void fillView(Context context, int position,
							View view, Object data) {
						ViewHolder holder = (ViewHolder) view.getTag();
						View[] views = holder.getViews();
						ImageView bankLogoView = (ImageView) views[0];
						LinearLayout paySetLayout = (LinearLayout) views[1];
						ImageView payCheckbox = (ImageView) views[2];
						TextView defaultPayText = (TextView) views[3];
						Button payBindButton = (Button) views[4];
						TextView payBankText = (TextView) views[5];
						TextView payCardNumText = (TextView) views[6];
						TextView payStatusText = (TextView) views[7];

						final UserFinance finance = (UserFinance) data;
						ImageLoaderUtil.getInstance().displayImage(
								finance.getChannelImg(), bankLogoView);

						// An empty card id means no card is bound. The status falls back to the
						// unbound label when none was sent, and the logo is grayed. The bound
						// branch clears that filter, so a recycled gray row gets its colour back.
						if (TextUtils.isEmpty(finance.getCardId())) {
							payBankText.setText("未绑定");
							payCardNumText.setText("未绑定");

							if (!TextUtils.isEmpty(finance.getCardStatus())) {
								payStatusText.setText(finance.getCardStatus());
							} else {
								payStatusText.setText("未绑定");
							}

							payBindButton.setText("绑定银行卡");

							DialogUtil.setGrayscale(bankLogoView);

						} else {
							payBankText.setText(finance.getCardBank());
							payCardNumText.setText(finance.getCardId());
							payStatusText.setText(finance.getCardStatus());

							payBindButton.setText("解除绑定");
							bankLogoView.clearColorFilter();
						}

						// Only an unbound restricted channel disables the button. Every other row
						// sets the enabled look, since a reused row may still hold the disabled one.
						if (TextUtils.isEmpty(finance.getCardId()) && finance.isRestricted()) {
							payBindButton
									.setBackgroundResource(R.drawable.button_disabled_shape);
							payBindButton.setEnabled(false);
							payBindButton.setTextColor(Color.GRAY);
						} else {
							payBindButton
									.setBackgroundResource(R.drawable.my_main_blue);
							payBindButton.setEnabled(true);
							payBindButton
									.setTextColor(getResources()
											.getColor(
													R.color.my_info_light_blue));
						}

						// The unchecked look is set first and only overwritten for the default
						// channel, so a recycled row never keeps a stale checkmark.
						payCheckbox.setImageResource(R.drawable.generic_checkbox);
						defaultPayText
								.setText(R.string.user_default_pay_channel_set);
						defaultPayText.setTextColor(Color.GRAY);
						if (userInfo.payChannel.equals(finance.getChannelId())) {
							payCheckbox
									.setImageResource(R.drawable.generic_checkbox_checked);
							defaultPayText
									.setText(R.string.user_default_pay_channel);
							defaultPayText.setTextColor(getResources()
									.getColor(R.color.my_main_light_red));
						}

						payBindButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (TextUtils.isEmpty(finance.getCardId())) {
											String token = UserAccountManager
													.getInstance(getContext()).token;
											// The bind action carries arg0 = 1, the bind page
											// address in arg3, the title in arg4 and a query
											// string in arg5 of the form chid=<channel
											// id>&token=<session token>.
											Action action = new Action(1001);
											action.arg0 = 1;
											action.arg3 = ApiConfig.bindBankCardUrl;
											action.arg4 = getString(R.string.title_finance_bind_card);
											action.arg5 = "chid="
													+ finance.getChannelId()
													+ "&token=" + token;
											// The confirm dialog is only posted here and shows 500
											// ms later, so startAction still runs first.
											showBindConfirmDialog();
											startAction(action);

											CommonUtils
													.log("EZX", "bind="
															+ action.arg3);
										} else {
											// Unbinding is handed to action 25 with the channel id
											// in arg3. This list redraws whenever event 4003 is
											// posted while it is registered.
											Action action = new Action(25);
											action.arg3 = finance.getChannelId();
											startActionWithTitle(action,
													"解绑银行卡");
										}
									}
								});

						paySetLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setDefaultPayChannel(finance.getChannelId());
							}
						});

					}
				};

				items.add(item);
			}
		}
		return items;
	}

	/**
	 * All checks run before any request. A missing user gets a login prompt, and a channel with no
	 * entry or no bound card is refused. Only then is a loading dialog shown. Success reloads the
	 * user so the checkmark moves, and failure appends the server message to the toast.
	 */
	private void setDefaultPayChannel(String channelId) {
		UserInfo userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		if (userInfo == null) {
			DialogUtil.showToast(getContext(), "需要先登录");
			return;
		}

		UserFinance account = userInfo.getAccount(channelId);
		if (account == null || TextUtils.isEmpty(account.getCardId())) {
			DialogUtil.showToast(getContext(), "需要先绑定银行卡，才能设置为默认支付渠道！");
			return;
		}

		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());

		UserAccountManager.getInstance(getContext()).setDefaultPayChannel(
				channelId, new HttpCallback() {
					@Override
					public void onSuccess(Object resp) {
						DialogUtil.showToast(getContext(),
								"设置成功！");
						dialog.dismiss();
						reloadUserInfo();
					}

					@Override
					public void onFailure(String errorNo, String strMsg) {
						DialogUtil.showToast(getContext(), "设置失败:"
								+ strMsg);
						dialog.dismiss();
					}
				});
	}

	/**
	 * A new Handler posts the dialog with a 500 ms delay. The dialog's listener runs
	 * reloadUserInfo, so the card state is fetched again after the bind page.
	 */
	private void showBindConfirmDialog() {
		Handler handler = new Handler();
		Runnable confirmTask = new Runnable() {
			@Override
			public void run() {
				String confirmText = "请确认绑定银行卡结果？";
				String positiveText = "绑卡完成";
				String negativeText = "绑卡遇到问题";

				DialogUtil.showTextTwoButtonDialog(getContext(), confirmText, positiveText,
						negativeText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								reloadUserInfo();
							}
						});
			}
		};
		handler.postDelayed(confirmTask, 500);
	}

	/**
	 * autoLogin fetches fresh user data into UserAccountManager. Success rebuilds the list and
	 * posts 4003 for other screens; this fragment also receives that event and rebuilds again.
	 * Failure only closes the dialog, and the old list stays.
	 */
	private void reloadUserInfo() {
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).autoLogin(
				getContext(), new HttpCallback() {
					@Override
					public void onSuccess(Object resp) {
						dialog.dismiss();
						refreshCardList();
						EventBus.getDefault().post(
								new IntHolder(4003));
					}

					@Override
					public void onFailure(String errorNo, String strMsg) {
						dialog.dismiss();
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bank_card_bind_list,
				container, false);

		// Paired with unregister in onDestroyView, so events are only handled while cardListView
		// is set.
		EventBus.getDefault().register(this);

		cardListView = (ListView) rootView.findViewById(R.id.lvCardList);
		refreshCardList();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Because the parameter is Object, every posted event arrives here on the main thread. Only
	 * IntHolder 4003 is acted on.
	 */
	public void onEventMainThread(Object holder) {
		if (holder instanceof IntHolder) {
			if (((IntHolder) holder).value == 4003) {
				refreshCardList();
			}
		}
	}

}
