/*
 * Drives an investment screen for a single borrow target. onCreateView reads the target id and
 * finance type from the Action argument and fills the finances list from the current user. It then
 * loads the target detail with its rate coupons, swapping a loading view for rootView on success
 * or for a failure view otherwise. Channel and coupon choices live in isSelected flags on
 * UserFinance and Reward objects, which list rows toggle; selectedFinance and selectedReward are
 * read back from those flags only when the user confirms. The sure button runs validateInput and
 * onSureClick, then submitInvest builds a query string into a 1001 Action that a confirm dialog
 * starts; a delayed result dialog reloads the account, and IntHolder 4003 reruns
 * refreshInvestInfo.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.BorrowRewards;
import com.nornenex.ezhouxing.bean.Reward;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.ConfirmDialog;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import org.kymjs.kjframe.b.d;

import java.util.ArrayList;
import java.util.List;

/**
 * 投标页面
 * 
 */
public class FinanceInvestFragment extends BaseFragment {

	/**
	 * Inflated once in onCreateView but only added to the content layout after the detail loads,
	 * so it stays off screen while loading or after a failure.
	 */
	private View rootView;
	/**
	 * Comes from the Action's arg3; used both to load the detail and to build the agreement URL.
	 */
	private String investId;
	/**
	 * Null until loadInvestDetail succeeds; refreshInvestInfo, validateInput, submitInvest and
	 * onSureClick all read investProduct.borrow.
	 */
	private BorrowRewards investProduct;// 标的详情

	private UserInfo userInfo;// 当前登录的用户信息
	/**
	 * The same list object is cleared and refilled by loadFinances, so row click handlers that
	 * captured it see the current contents.
	 */
	private List<UserFinance> finances = new ArrayList<UserFinance>();// 账户列表
	/**
	 * The Action's arg4: "4" loads the kcb finances, any other value, null included, loads the
	 * third-party ones.
	 */
	private String financeType;

	/**
	 * Set by selectDefaultFinance to the finance matching userInfo.payChannel, then replaced in
	 * validateInput by the first finance whose flag is set.
	 */
	private UserFinance selectedFinance;// 选中的账户
	private ListView channelList;// 资金渠道
	private MultiItemAdapter channelAdapter;

	private EditText moneyInput;// 金额输入
	private TextView minInvestText;
	private TextView couponText;// 加息券信息
	private Button sureButton;
	private CheckBox protocolCheckBox;
	private RelativeLayout rateCouponLayout;
	/**
	 * Null means no coupon is applied; only the coupon dialog's button assigns a reward here, and
	 * onSureClick may clear it.
	 */
	private Reward selectedReward;
	/**
	 * Replaced each time the coupon dialog opens; row clicks call notifyDataSetChanged on whatever
	 * adapter this field holds.
	 */
	private MultiItemAdapter rewardAdapter;

	/**
	 * No arguments are attached here; onCreateView casts getSerializableArgument() to an Action.
	 */
	public static FinanceInvestFragment newInstance() {
		return new FinanceInvestFragment();
	}

	/**
	 * 加息券的显示项
	 */
	private List<AdapterItem> buildRewardItems(final List<Reward> rewards) {
		// One row per reward in list order; the rewards list itself is captured so any row's click
		// can clear every reward's flag.
		List<AdapterItem> adapterItems = new ArrayList<AdapterItem>();
		for (Reward reward : rewards) {
			adapterItems.add(new AdapterItem(reward) {

				@Override
				public View newView(Context context, int position, Object data) {
					// The holder keeps the five views in a fixed order (description, rate, acquire
					// time, expire time, icon) that fillView reads back by index.
					View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_interest_ticket_item, null);
					TextView tvRateDesc = (TextView) itemView.findViewById(R.id.tvRateDes);
					TextView tvRate = (TextView) itemView.findViewById(R.id.tvRate);
					TextView tvGetTime = (TextView) itemView.findViewById(R.id.tvGetTime);
					TextView tvExpiredTime = (TextView) itemView.findViewById(R.id.tvExpiredTime);
					ImageView imageView = (ImageView) itemView.findViewById(R.id.rdbSelect);// 选中的图标
					itemView.setTag(new ViewHolder(tvRateDesc, tvRate, tvGetTime, tvExpiredTime, imageView));
					fillView(context, position, itemView, data);
					return itemView;
				}

				@Override
				public void bindView(Context context, int position, View view, Object data) {
					// A recycled row already carries its ViewHolder from newView, so only the
					// contents are refilled.
					fillView(context, position, view, data);
				}

				public void fillView(Context context, int position, View view, Object data) {
					View[] views = ((ViewHolder) view.getTag()).getViews();
					final Reward reward = (Reward) data;

					TextView rateDesc = (TextView) views[0];
					TextView tvRate = (TextView) views[1];
					TextView tvGetTime = (TextView) views[2];
					TextView tvExpiredTime = (TextView) views[3];
					tvGetTime.setText(reward.getAcquire());
					tvExpiredTime.setText(reward.getExpire());

					final ImageView imageView = (ImageView) views[4];//选中图标
					// The icon's tag mirrors the flag as drawn, and the click handler below reads
					// it back to decide the new state.
					if (reward.isSelected) {
						imageView.setTag(true);
						imageView.setImageResource(R.drawable.generic_checkbox_checked);
					} else {
						imageView.setTag(false);
						imageView.setImageResource(R.drawable.generic_checkbox);
					}

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Single selection: every flag is cleared, then the tapped reward gets
							// the inverse of its drawn state. E.g. A checked, tap B: A false, B
							// true; tap B again: its tag is true, so B becomes false and none is
							// selected.
							for (Reward r : rewards) {
								r.isSelected = false;// 设置所有状态为：none
							}
							reward.isSelected = !(boolean) imageView.getTag();
							// Redraws every row so the cleared icons update too.
							rewardAdapter.notifyDataSetChanged();
						}
					});

					rateDesc.setText(reward.getTitle());
					// The reward's money is shown as a rate, e.g. 1.5 becomes "1.5%".
					tvRate.setText(reward.getMoney() + "%");
				}
			});
		}

		return adapterItems;
	}

	/**
	 * 展示绑卡提醒对话框
	 */
	private void showBindAccountAlert(final UserFinance finance) {
		Resources res = getResources();
		// The account_no_bind_alert string gets the channel name filled into its placeholder.
		String bindAlert = CommonUtils.replacePlaceholders(res.getString(R.string.account_no_bind_alert), new String[]{finance.getChannelName()});
		String go = res.getString(R.string.account_go_to_bind);
		DialogUtil.showTextPositiveDialog(getContext(), bindAlert, go, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Action 23 carries the channel id in arg3 and opens the account screen titled
				// title_user_account.
				Action action = new Action(23);// 绑卡
				action.arg3 = finance.getChannelId();
				FinanceInvestFragment.this.startActionWithTitleRes(action, R.string.title_user_account);
			}
		});
	}

	/**
	 * Flags exactly the finances whose channel id equals userInfo.payChannel and clears the rest;
	 * selectedFinance becomes the last match and is left unchanged when none matches.
	 */
	private void selectDefaultFinance() {
		for (UserFinance finance : finances) {
			if (finance.getChannelId().equals(userInfo.payChannel)) {
				finance.isSelected = true;
				selectedFinance = finance;
			} else {
				finance.isSelected = false;
			}
		}
	}

	/**
	 * 投标确认
	 */
	private void showConfirmInvest(final Action action) {
		ConfirmDialog dialog = new ConfirmDialog(getContext());
		// Shows the target title and the raw input text with a 元 suffix, e.g. "500元".
		dialog.setContent(investProduct.borrow.getTitle(), moneyInput.getText().toString() + "元");
		dialog.setOnConfirmListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The action is started and the result prompt scheduled only from the confirm
				// button; setCancelable(false) below stops back from dismissing it.
				dialog.dismiss();
				FinanceInvestFragment.this.startAction(action);
				FinanceInvestFragment.this.showResultDelayed();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 加载投标详情
	 */
	private void loadInvestDetail(final String investId) {
		String token = UserAccountManager.getInstance(getContext()).token;
		BorrowApi.getInstance(getContext()).loadBorrowWithRewards(investId, token, new HttpCallback<BorrowRewards>() {

			@Override
			public void onSuccess(BorrowRewards result) {
				// A null body is routed into onFailure with code "-2", so both outcomes end in the
				// failure view.
				if (result == null) {
					onFailure("-2", getResources().getString(R.string.invest_no_data));
				} else {
					// Assigned before refreshInvestInfo, which reads the minimum investment from
					// it.
					investProduct = result;
					refreshInvestInfo();

					getContentLayout().removeAllViews();
					getContentLayout().addView(rootView);

					// 发布事件
					EventBus.getDefault().post(new IntHolder(4003));
				}
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				// The loading view is replaced by a failure view, and rootView is never shown.
				getContentLayout().removeAllViews();
				getContentLayout().addView(createFailureView());
			}
		});
	}

	/**
	 * 提交投标
	 */
	private void submitInvest(String incrId) {
		// 投标金额
		String amount = moneyInput.getText().toString();
		// The body has the form "tsource=android&id=<id>&amount=<text>&token=<token>", with an
		// optional incrid pair and a chid pair appended.
		String token = UserAccountManager.getInstance(getContext()).token;
		StringBuilder sb = new StringBuilder();
		sb.append("tsource=").append("android").append("&id=").append(investProduct.borrow.getId()).append("&amount=").append(amount)
				.append("&token=").append(token);
		// The incrid pair is added only when d.a(incrId) is false; onSureClick passes "" whenever
		// no coupon goes along.
		if (!d.a(incrId)) {
			sb.append("&incrid=").append(incrId);
		}
		// 账户id
		String channelId = selectedFinance.getChannelId();
		// selectedFinance is non-null here because every caller runs after validateInput has
		// returned true.
		sb.append("&chid=").append(channelId);
		Action action = new Action(1001);
		action.arg0 = 1;
		// arg0 is always 1; arg1 is set to 1 for every channel except kcbpay.
		if (!"kcbpay".equals(channelId)) {
			action.arg1 = 1;
		}
		action.arg3 = ApiConfig.investUrl;
		action.arg4 = getString(R.string.title_finance_tender);
		action.arg5 = sb.toString();
		// Nothing is started until the user confirms in the dialog.
		showConfirmInvest(action);
	}

	/**
	 * 加载用户账户
	 */
	private void loadFinances() {
		// The current user is read again on each call, so a call after reloadUserFinance uses
		// whatever user object the manager then holds.
		userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		finances.clear();
		if ("4".equals(financeType)) {
			finances.addAll(userInfo.getKcbFinances(true));
		} else {// 全部第三方支付
			finances.addAll(userInfo.getThirdPartFinances(true));
		}
	}

	/**
	 * 刷新账户信息
	 */
	private void refreshChannels() {
		loadFinances();
		// Runs after loadFinances, so the flag is set on the freshly loaded objects; List.contains
		// compares them with selectedFinance through equals.
		if (!finances.isEmpty() && !finances.contains(selectedFinance)) {// 默认选中第一个
			finances.get(0).isSelected = true;// 仅展示，还未设置selectedFinance
		}

		// 构建渠道显示
		channelAdapter = new MultiItemAdapter(getContext(), buildChannelItems());
		// A new adapter replaces the old one, so every row is rebuilt from the current flags.
		channelList.setAdapter(channelAdapter);
	}

	/**
	 * 显示加息券选择的弹窗
	 */
	private void showRateCouponDialog() {
		// A negative condition means coupons cannot be used on this target, so a toast is shown
		// and no dialog opens.
		if (investProduct.borrow.getCondition() < 0) {
			DialogUtil.showToastRes(getContext(), R.string.invest_incrater_cannot_use);
			return;
		}

		if (investProduct == null || investProduct.rewards == null || investProduct.rewards.isEmpty()) {
			DialogUtil.showToastRes(getContext(), R.string.invest_no_incrater);
			return;
		}

		// Rows are built over investProduct.rewards itself, so flags persist between openings of
		// the dialog and are read back by its button.
		List<AdapterItem> adapterItems = buildRewardItems(investProduct.rewards);

		// 初始化弹窗布局
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_chose_rate_coupon, null);
		ListView couponList = (ListView) dialogView.findViewById(R.id.lvChoseRateCoupon);
		// With more than five coupons the list is fixed at 400dp so the dialog scrolls instead of
		// growing.
		if (investProduct.rewards.size() > 5) {
			int height = DialogUtil.dpToPx(getContext(), 400);
			couponList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}

		// Must be assigned before the dialog shows, since row clicks notify this field's adapter.
		rewardAdapter = new MultiItemAdapter(getContext(), adapterItems);
		couponList.setAdapter(rewardAdapter);

		// 显示弹窗对话框
		DialogUtil.showViewDialog(getContext(), dialogView, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The previous choice is dropped first, then the first flagged reward is taken
				// (row clicks allow at most one). E.g. title "加息券" with money 2 gives the label
				// "加息券2%"; with none flagged the prompt text stays and a toast follows.
				selectedReward = null;
				couponText.setText(R.string.invest_cmd_incrater_select);
				boolean isSelected = false;// 是否有选择
				for (Reward reward : investProduct.rewards) {
					if (reward.isSelected) {
						selectedReward = reward;
						couponText.setText(reward.getTitle() + reward.getMoney() + "%");
						isSelected = true;
						break;
					}
				}

				if (!isSelected) {
					DialogUtil.showToastRes(getContext(), R.string.invest_cmd_incrater_no_select);
				}

				// 关闭对话框
				dialog.dismiss();
			}
		});
	}

	/**
	 * 构建渠道ListView列表的item
	 * 
	 */
	private List<AdapterItem> buildChannelItems() {
		// One row per finance; the captured finances list lets any row clear every other row's
		// flag.
		List<AdapterItem> adapterItems = new ArrayList<AdapterItem>();
		for (final UserFinance finance : finances) {
			adapterItems.add(new AdapterItem(finance) {

				@Override
				public View newView(Context context, int position, Object data) {
					// The holder order (select icon, channel icon, balance, recharge) is what
					// fillView indexes.
					View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_pay_channel_select_2, null);
					ImageView selectIcon = (ImageView) itemView.findViewById(R.id.ivSelectIcon);
					ImageView payChannelIcon = (ImageView) itemView.findViewById(R.id.ivPayChannelIcon);
					TextView balance = (TextView) itemView.findViewById(R.id.tvBalance);
					TextView recharge = (TextView) itemView.findViewById(R.id.tvRecharge);
					itemView.setTag(new ViewHolder(selectIcon, payChannelIcon, balance, recharge));
					fillView(context, position, itemView, data);
					return itemView;
				}

				@Override
				public void bindView(Context context, int position, View view, Object data) {
					fillView(context, position, view, data);
				}

				public void fillView(Context context, final int index, View view, Object data) {
					View[] views = ((ViewHolder) view.getTag()).getViews();
					ImageView selectIcon = (ImageView) views[0];
					ImageView payChannelIcon = (ImageView) views[1];
					TextView balance = (TextView) views[2];
					TextView recharge = (TextView) views[3];

					final UserFinance userFinance = (UserFinance) data;
					// selectedFinance is resolved later, in validateInput, from these flags.
					balance.setText(CommonUtils.formatDecimal(userFinance.getAvail()));
					// Only the kcbpay row shows the recharge link and uses the small channel
					// image; INVISIBLE on other rows keeps the link's space so rows stay aligned.
					if ("kcbpay".equals(userFinance.getChannelId())) {
						recharge.setVisibility(View.VISIBLE);
						ImageLoaderUtil.getInstance().displayImage(userFinance.getChannelImgSmall(), payChannelIcon);
					} else {
						recharge.setVisibility(View.INVISIBLE);// 其他渠道不显示充值
						ImageLoaderUtil.getInstance().displayImage(userFinance.getChannelImg(), payChannelIcon);
					}

					// The selected row gets the checked radio and a full-colour icon; unselected
					// rows are greyed through DialogUtil.setGrayscale.
					if (userFinance.isSelected) {
						selectIcon.setImageResource(R.drawable.bank_card_radio_checked);
						payChannelIcon.clearColorFilter();
					} else {
						selectIcon.setImageResource(R.drawable.bank_card_radio);
						DialogUtil.setGrayscale(payChannelIcon);
					}

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// newState is taken before the loop clears every flag; tapping the
							// selected row therefore leaves no finance flagged.
							boolean newState = !userFinance.isSelected;
							for (UserFinance finance : finances) {
								finance.isSelected = false;
							}
							userFinance.isSelected = newState;
							channelAdapter.notifyDataSetChanged();
						}
					});

					recharge.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Action 6 carries the channel id in arg3 and goes through
							// startActionIfLoggedIn with the charge title.
							Action action = new Action(6);
							action.arg3 = userFinance.getChannelId();// 充值到渠道
							startActionIfLoggedIn(action, getResources().getString(R.string.title_finance_charge), true);
						}

					});
				}
			});
		}
		return adapterItems;
	}

	/**
	 * 刷新投标页面
	 */
	private void refreshInvestInfo() {
		Resources res = getResources();
		String minInvest = res.getString(R.string.invest_money_min_tip);
		// The label is the tip text plus the minimum and 元, e.g. tip + "100" + "元".
		minInvestText.setText(minInvest + investProduct.borrow.getMinInvest() + "元");

		// 初始化用户账户数据
		selectDefaultFinance();
		// Runs on detail load and on every 4003 event: default flags are set on the current list,
		// then refreshChannels reloads it and flags the first item if selectedFinance is not in
		// the new list.
		refreshChannels();
	}

	/**
	 * 验证输入内容，包括金额，投标账户
	 */
	private boolean validateInput() {

		// Checks run in a fixed order: non-empty, numeric, at least the minimum, protocol
		// accepted, a flagged finance, card bound, balance enough, at most 300000. The first
		// failure shows its message and returns false.
		String moneyString = moneyInput.getText().toString();
		if (TextUtils.isEmpty(moneyString)) {
			DialogUtil.showToastRes(getContext(), R.string.invest_money_unavail);
			return false;
		}

		try {// 判断是否数字
			// The parse only rejects non-numbers such as "abc"; the amount used below is parsed
			// again as a float.
			Double.valueOf(moneyString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			DialogUtil.showToastRes(getContext(), R.string.invest_money_unavail);
			return false;
		}

		float money = Float.valueOf(moneyString);// 输入的金额
		float minInvest = Float.valueOf(investProduct.borrow.getMinInvest());
		// 与最小投资额比较
		if (money < minInvest) {// 小于可投金额
			Resources res = getResources();
			DialogUtil.showToast(getContext(), res.getString(R.string.invest_money_min_tip_2) + minInvest + "元" + "！");
			moneyInput.setText("");
			return false;
		}

		if (!protocolCheckBox.isChecked()) {
			// 同意投标协议
			DialogUtil.showToastRes(getContext(), R.string.invest_protocol_confirm);
			return false;
		}

		// 查找选中的账户
		for (UserFinance finance : finances) {
			if (finance.isSelected) {
				selectedFinance = finance;
				break;
			}
		}

		if (selectedFinance == null) {
			DialogUtil.showToastRes(getContext(), R.string.account_select_alert);
			return false;
		}

		// 验证是否绑卡
		if (TextUtils.isEmpty(selectedFinance.getCardId())) {
			// A finance with an empty card id gets the bind alert, whose button opens the binding
			// screen.
			showBindAccountAlert(selectedFinance);
			return false;
		}

		// 验证账户余额是否可用
		if (money > selectedFinance.getAvail()) {
			// The amount must not exceed the channel's available balance; an equal amount passes.
			DialogUtil.showToastRes(getContext(), R.string.invest_available_balance_small);
			return false;
		}

		// 与最高限额比较
		float maxInvest = 300000.00F;// 立即投标最高限额
		// The limit is fixed in code, not taken from the target: 300000 passes, 300000.5 is
		// rejected.
		if (money > maxInvest) {
			DialogUtil.showToast(getContext(), getResources().getString(R.string.invest_money_max_tip) + maxInvest + "元");
			return false;
		}

		return true;
	}

	/**
	 * One listener serves the coupon row, the agreement link and the sure button, dispatched by
	 * view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rlJiaxiquan:// 加息券
				showRateCouponDialog();
				break;
			case R.id.tvServiceTip:// 合同
				Action action = new Action(1001);
				// The agreement page URL gets the target id appended and is opened with the
				// title_finance_sla title.
				action.arg3 = ApiConfig.agreementUrl + "&id=" + investId;
				action.arg4 = FinanceInvestFragment.this.getString(R.string.title_finance_sla);
				startActionWithTitle(action, null);
				CommonUtils.log("EZX", "service=" + action.arg3);
				break;
			case R.id.btnSure:// 投标
				onSureClick();
				break;
			}
		}

	};

	/**
	 * 用户点击确定按钮之后的处理
	 */
	private void onSureClick() {
		// 投标金额
		if (!validateInput()) {
			// Every path below assumes validation passed, so selectedFinance is set and the amount
			// parses.
			return;
		}

		// 是否选择加息券
		double inputMoney = Double.parseDouble(moneyInput.getText().toString());
		// Without coupons, or with a negative condition, the target is submitted without a coupon.
		// Otherwise, with condition 1000: no coupon and 5000 shows a reminder, no coupon and 1000
		// submits directly, coupon and 500 warns, coupon and 1000 submits with the coupon id.
		if (investProduct.rewards == null || investProduct.rewards.isEmpty()) {
			// 没有加息券，提交
			submitInvest("");
		} else {
			long condition = investProduct.borrow.getCondition();// 使用条件
			// <0，加息券不可使用
			if (condition < 0) {// 无法使用加息券
				submitInvest("");
			} else {
				String go = getResources().getString(R.string.invest_cmd_continue);
				if (selectedReward == null) {// 没有选择加息券
					if (inputMoney > condition) {// 投标金额大于条件，提醒用户可使用加息券

						Resources res = getResources();
						String temp = res.getString(R.string.invest_incrater_use_condition_ok);
						String tip = CommonUtils.replacePlaceholders(temp, new String[]{condition + ""});
						DialogUtil.showTextPositiveDialog(getContext(), tip, go, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitInvest("");
							}
						});
						// Returning here means submission happens only from the dialog's continue
						// button.
						return;

					} else {// 金额不足，不提醒，直接提交
						submitInvest("");
					}
				} else {// 选择了加息券
					if (inputMoney < condition) {// 投标金额小于条件，提醒用户加息券可用，但金额不足

						Resources res = getResources();
						String temp = res.getString(R.string.invest_incrater_use_condition_fail);
						String tip = CommonUtils.replacePlaceholders(temp, new String[]{condition + ""});
						DialogUtil.showTextPositiveDialog(getContext(), tip, go, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitInvest("");
								// Cleared after submitting without the coupon, so a later attempt
								// does not carry it.
								selectedReward = null;// 设置加息券为不使用
							}
						});
						return;

					} else {// 金额足够可用，直接提交
						submitInvest(selectedReward.getId());
					}
				}
			}
		}
	}

	/**
	 * 延迟显示对话框确认投标结果
	 */
	private void showResultDelayed() {

		// 显示结果，重新显示账户
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs 500 ms after the confirm button, showing a result dialog with complete and
				// unknown labels.
				Resources res = getResources();
				String title = res.getString(R.string.invest_result_confirm);
				String success = res.getString(R.string.invest_result_complete);
				String failure = res.getString(R.string.invest_result_unkown);

				DialogUtil.showResultDialog(getContext(), title, success, failure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The account is reloaded before 4007 is posted; this fragment's own
						// handler reacts only to 4003.
						reloadUserFinance();

						EventBus.getDefault().post(new IntHolder(4007));
					}
				});
			}
		}, 500);
	}

	/**
	 * 重新加载用户账户
	 */
	private void reloadUserFinance() {
		// The loading dialog is dismissed on both outcomes of autoLogin.
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).autoLogin(getContext(), new HttpCallback<Object>() {

			@Override
			public void onSuccess(Object result) {
				dialog.dismiss();
				// 刷新账户信息
				refreshChannels();

				// This fragment is registered too, so the post also reaches onEventMainThread here
				// and reruns refreshInvestInfo.
				EventBus.getDefault().post(new IntHolder(4003));
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				dialog.dismiss();
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because rootView is added to the content layout later, once the
		// detail has loaded.
		rootView = inflater.inflate(R.layout.layout_investment, container, false);
		// Registered here and unregistered in onDestroyView.
		EventBus.getDefault().register(this);

		getContentLayout().addView(createLoadingView());

		// The argument Action supplies arg3 as the target id and arg4 as the finance type.
		Action action = (Action) getSerializableArgument();
		investId = action.arg3;
		financeType = action.arg4;
		loadFinances();
		// With no finances the activity is finished and null returned, before any detail load or
		// view lookup.
		if (finances == null || finances.isEmpty()) {
			DialogUtil.showToastRes(getContext(), R.string.account_no_bind_any_alert);
			getActivity().finish();
			return null;
		}

		loadInvestDetail(investId);

		channelList = (ListView) rootView.findViewById(R.id.lvChannelList);//账户列表
		moneyInput = (EditText) rootView.findViewById(R.id.etInvestmentMoney);// 金额输入框
		minInvestText = (TextView) rootView.findViewById(R.id.tvStartFinance);// 最小投资额度
		couponText = (TextView) rootView.findViewById(R.id.tvShowCoupon);// 加息券
		sureButton = (Button) rootView.findViewById(R.id.btnSure);
		sureButton.setOnClickListener(clickListener);

		protocolCheckBox = (CheckBox) rootView.findViewById(R.id.cbServiceInfo);
		rateCouponLayout = (RelativeLayout) rootView.findViewById(R.id.rlJiaxiquan);
		rateCouponLayout.setOnClickListener(clickListener);// 选择加息券
		TextView tvServiceTip = (TextView) rootView.findViewById(R.id.tvServiceTip);
		tvServiceTip.setOnClickListener(clickListener);// 查看合同

		// The returned content layout is where the loading, rootView and failure views are
		// swapped.
		return this.contentLayout;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
		// The flags live on objects held by the user info, so they are cleared when this view goes
		// away rather than left set.
		for (UserFinance finance : userInfo.financeList) {
			finance.isSelected = false;
		}
	}

	// EventBus 事件回调
	public void onEventMainThread(Object event) {
		if (event instanceof IntHolder) {
			IntHolder holder = (IntHolder) event;
			// Only 4003 is handled; it is posted after the detail loads and after the account
			// reloads.
			switch (holder.value) {
			case 4003:
				refreshInvestInfo();
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
