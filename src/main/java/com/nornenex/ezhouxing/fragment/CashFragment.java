/*
 * Shows a withdrawal screen: per-channel available balances, their total, a picker for the channel
 * to withdraw from and an amount field, and submits the withdrawal by starting an Action that
 * carries the request URL and form parameters. onCreateView reads the channel id from the
 * Serializable argument, takes the current UserInfo from UserAccountManager, splits its finance
 * list into third-party channels and the first kcbpay channel, then selects the saved channel and
 * fills the lists, balance and fee texts. Selection lives in the isSelected flags of the shared
 * UserFinance objects, which the grid clicks, validation and the cash-list link all read. After a
 * withdrawal a delayed dialog can trigger a re-login, after which the view is reloaded and
 * IntHolder(4003) is posted, an event this fragment also answers by reloading.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CashFragment extends BaseFragment {
	TextView balanceText;
	EditText moneyEdit;

	TextView cashListText;
	TextView alertTipText;
	TextView alertContentText;

	UserInfo userInfo;
	/**
	 * Channel id from the Action argument, forced to kcbpay when there is no third-party channel;
	 * it chooses between the kcb layout and the grid and switches on the kcbpay minimum-amount
	 * rule.
	 */
	String channelId;
	
	ListView channelMoneyList;
	GridView channelGrid;
	LinearLayout thirdPartLayout;
	RelativeLayout kcbLayout;
	ImageView kcbLogo;
	Button cashButton;
	TextView feeDescText;

	/**
	 * The chosen channel; set by selectSavedChannel, validateCashInput and the cash-list click,
	 * and read by updateFeeText, also after the fee request returns.
	 */
	UserFinance selectedFinance;
	/**
	 * Adapter of the third-party grid only; the click handler calls notifyDataSetChanged on it so
	 * every cell redraws its border.
	 */
	MultiItemAdapter adapter;
	
	/**
	 * First channel returned by getKcbFinances, or null when there is none.
	 */
	UserFinance kcbFinance;
    List<UserFinance> thirdPartFinances;

	public static CashFragment newInstance() {
		return new CashFragment();
	}

	/**
	 * Wraps each third-party channel in an AdapterItem whose cell shows the channel icon, with a
	 * green border when selected and a white one otherwise.
	 */
	private List<AdapterItem> buildThirdPartItems(
			final List<UserFinance> payChannels) {
		List<AdapterItem> items = new ArrayList<AdapterItem>();

		for (final UserFinance data : payChannels) {

			items.add(new AdapterItem(data) {
				@Override
				public View newView(Context context, int position, Object data) {
					View view = LayoutInflater.from(CashFragment.this.getContext()).inflate(
							R.layout.list_item_pay_channel, null);
					ImageView payChannelIcon = (ImageView) view
							.findViewById(R.id.ivPayChannelIcon);

					// The holder stored in the tag lets bindView reuse the icon view of a recycled
					// cell without another lookup; newView and bindView both end in fillView so
					// both bind the same way.
					ViewHolder holder = new ViewHolder(payChannelIcon);
					view.setTag(holder);
					fillView(context, position, view, data);
					return view;
				}

				@Override
				public void bindView(Context context, int position, View view,
						Object data) {
					fillView(context, position, view, data);
				}

				public void fillView(Context context, int position, View view,
						Object data) {
					ViewHolder holder = (ViewHolder) view.getTag();
					View[] views = holder.getViews();

					// Fetch the specific widgets we care about.
					ImageView payChannelIcon = (ImageView) views[0];

					final UserFinance channel = (UserFinance) data;
					View parentView = (View) payChannelIcon.getParent();
					if (channel.isSelected) {
						parentView
								.setBackgroundResource(R.drawable.border_dark_green_corners);
					} else {
						parentView
								.setBackgroundResource(R.drawable.border_dark_white_corners);
					}

					ImageLoaderUtil.getInstance().displayImage(
							channel.getChannelImg(), payChannelIcon);

					// The listener is set again on every bind so it always refers to the channel
					// currently shown in this cell.
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// 取消其他所有渠道的选择状态
							for (UserFinance payChannel : userInfo.financeList) {
								payChannel.isSelected = false;
							}
							// 更换当前渠道选择状态
							channel.isSelected = !channel.isSelected;
							// Every flag was cleared just before, so the toggle always ends true:
							// tapping an already selected channel keeps it selected. The clearing
							// covers the whole finance list, kcb channel included.
							updateFeeText(channel);
							// selectedFinance is not touched here; validateCashInput and the
							// cash-list link pick the channel up from the flags later.
							adapter.notifyDataSetChanged();
						}
					});
				}

			});
		}

		return items;
	}

	/**
	 * itemCount must be at least 1, or the width division throws ArithmeticException. Example:
	 * 1080 px screen, dp10 = 30 px, 5 channels capped to 3 columns gives (1080 - 60) / 3 = 340 px
	 * per column.
	 */
	private void setGridColumns(int itemCount, int maxColumn, GridView gv) {
		int margin = getResources().getDimensionPixelSize(R.dimen.dp10);
		int numColumns = itemCount > maxColumn ? maxColumn : itemCount;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int itemWidth = (screenWidth - margin * 2) / numColumns;
		
		gv.setNumColumns(numColumns);
		gv.setColumnWidth(itemWidth);
		// The grid gets the width its columns add up to, the screen width minus a dp10 margin on
		// each side.
		gv.setLayoutParams(new LinearLayout.LayoutParams((screenWidth - margin * 2), LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A null channel leaves the fee and alert texts as they are; otherwise each is shown only when
	 * the channel has that text, and the alert is rendered from HTML.
	 */
	private void updateFeeText(UserFinance finance) {
		if (finance != null) {
			if (!TextUtils.isEmpty(finance.getCashFee())) {
				feeDescText.setText(finance.getCashFee());
				feeDescText.setVisibility(View.VISIBLE);
			} else {
				feeDescText.setText("");
				feeDescText.setVisibility(View.GONE);
			}
			
			if(!TextUtils.isEmpty(finance.getCashAlert())){
				alertTipText.setVisibility(View.VISIBLE);
				alertContentText.setVisibility(View.VISIBLE);
				alertContentText.setText(Html.fromHtml(finance.getCashAlert()));
			}else{
				alertTipText.setVisibility(View.GONE);
				alertContentText.setVisibility(View.GONE);
				alertContentText.setText("");
			}
		}
	}

	private void submitCash(String chid, String amount) {
		// The amount goes out as typed: for channel x and input 50 the string is
		// chid=x&amount=50&token= followed by the stored token.
		String params = "chid=" + chid + "&amount=" + amount + "&token="
				+ UserAccountManager.getInstance(getContext()).token;
		Action action = new Action(1001);
		action.arg0 = 1;
		// arg1 is set to 3 only for channels other than kcbpay.
		if (!"kcbpay".equals(chid)) {
			action.arg1 = 3;
		}
		action.arg3 = ApiConfig.withdrawUrl;
		action.arg4 = getString(R.string.title_finance_cash);
		action.arg5 = params;
		startAction(action);
		// The result dialog is scheduled right after starting the action, whatever the outcome of
		// the request.
		showCashResultDialog();
	}

	/**
	 * The balance list always shows every channel; below it either the kcb logo appears, when
	 * channelId is kcbpay and a kcb channel exists, or a grid of the third-party channels with at
	 * most three columns.
	 */
	private void setupLists() {

		channelMoneyList.setAdapter(new MultiItemAdapter(getContext(),
				buildChannelMoneyItems()));

		if ("kcbpay".equals(channelId) && kcbFinance != null) {
			thirdPartLayout.setVisibility(View.GONE);
			kcbLayout.setVisibility(View.VISIBLE);

			ImageLoaderUtil.getInstance().displayImage(
					kcbFinance.getChannelImg(), kcbLogo);
		} else {
			thirdPartLayout.setVisibility(View.VISIBLE);
			kcbLayout.setVisibility(View.GONE);

			// 根据面板的商品数量决定显示几列
			setGridColumns(thirdPartFinances.size(), 3, channelGrid);
			
			adapter = new MultiItemAdapter(getContext(),
					buildThirdPartItems(thirdPartFinances));
			channelGrid.setAdapter(adapter);
		}
	}

	/**
	 * 弹窗提示绑定银行卡，绑定后才能够进行提现
	 * 
	 */
	private void showBindAccountDialog(final UserFinance finance) {
		// The channel name fills the message's placeholder; confirming opens Action(23) carrying
		// this channel's id under the user-account title.
		String message = CommonUtils.replacePlaceholders(getResources()
				.getString(R.string.account_no_bind_alert),
				new String[] { finance.getChannelName() });
		String confirm = getResources().getString(
				R.string.account_go_to_bind);
		DialogUtil.showTextPositiveDialog(getContext(), message, confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Action act = new Action(23);
				act.arg3 = finance.getChannelId();
				startActionWithTitleRes(act, R.string.title_user_account);
			}

		});
	}

	/**
	 * 构建每个渠道的可提现金额
	 */
	private List<AdapterItem> buildChannelMoneyItems() {
		final List<AdapterItem> items = new ArrayList<AdapterItem>();
		for (final UserFinance payChannel : userInfo.financeList) {
			items.add(new AdapterItem(payChannel) {

				@Override
				public View newView(Context context, int position, Object data) {
					View view = LayoutInflater.from(CashFragment.this.getContext()).inflate(
							R.layout.list_item_pay_channel_money, null);

					TextView payName = (TextView) view
							.findViewById(R.id.tvPayName);
					TextView money = (TextView) view.findViewById(R.id.tvMoney);

					ViewHolder holder = new ViewHolder(payName, money);
					view.setTag(holder);
					fillView(context, position, view, data);
					return view;
				}

				@Override
				public void bindView(Context context, int position, View view,
						Object data) {
					fillView(context, position, view, data);
				}

				public void fillView(Context context, int position, View view,
						Object data) {
					ViewHolder holder = (ViewHolder) view.getTag();
					View[] views = holder.getViews();

					// Fetch the specific widgets we care about.
					UserFinance payChannel = (UserFinance) data;
					TextView payNameText = (TextView) views[0];
					TextView moneyText = (TextView) views[1];

					// Each row reads the channel name plus a full-width colon, then its available
					// amount run through formatDecimal with the 元 suffix.
					payNameText.setText(CommonUtils.replacePlaceholders("{0}：",
							new String[] { payChannel.getChannelName() }));
					moneyText.setText(CommonUtils.replacePlaceholders("{0}元",
							new String[] { CommonUtils.formatDecimal(payChannel.getAvail()) }));
				}
			});
		}

		return items;
	}

	/**
	 * Marks only the channel whose id equals channelId; an empty channelId clears every flag.
	 * selectedFinance is cleared first and set only on a match.
	 */
	private void selectSavedChannel() {
		selectedFinance = null;
		for (UserFinance finance : userInfo.financeList) {
			if (!TextUtils.isEmpty(channelId)
					&& channelId.equals(finance.getChannelId())) {
				finance.isSelected = true;
				selectedFinance = finance;
			} else {
				finance.isSelected = false;
			}
		}
	}

	/**
	 * 更新账户可提现总额
	 * 
	 */
	private void updateBalanceText() {
		// Sums getAvail over all channels: for balances 10.5 and 20 the label gets
		// formatDecimal(30.5) followed by 元. With a null or empty list the label keeps its layout
		// text.
		if (userInfo.financeList != null && !userInfo.financeList.isEmpty()) {
			double amount = 0.0;
			for (UserFinance payChannel : userInfo.financeList) {
				amount += payChannel.getAvail();
			}
			balanceText.setText(CommonUtils.replacePlaceholders("{0}元",
					new String[] { CommonUtils.formatDecimal(amount) }));
		}
	}

	private void fetchCashFee() {
		// Fee info is requested only when no channel already has a fee text; on success only
		// updateFeeText(selectedFinance) runs again, and failures are ignored.
		boolean contains = false;
		for (UserFinance payChannel : userInfo.financeList) {
			if (payChannel != null && !TextUtils.isEmpty(payChannel.getCashFee())) {
				contains = true;
				break;
			}
		}

		if (!contains) {
			UserAccountManager.getInstance(getContext()).loadFeeInfo(new HttpCallback() {

				@Override
				public void onSuccess(Object data) {
					updateFeeText(selectedFinance);
				}

				@Override
				public void onFailure(String errorNo, String strMsg) {
				}
			});
		}
	}

	/**
	 * 校验提现金额
	 * 
	 * @return 金额是否有效
	 */
	private boolean validateCashInput() {
		// Checks run in order and stop at the first failure, each with its own toast: no selected
		// channel, no bound card (which opens the bind dialog instead), empty or unparsable
		// amount, amount not above zero, under 2 on kcbpay, and more than the channel's available
		// balance.
		for (UserFinance channel : userInfo.financeList) {
			if (channel.isSelected) {
				selectedFinance = channel;
				break;
			}
		}
		if (selectedFinance == null) {
			DialogUtil.showToastRes(getContext(), R.string.account_select_alert);
			return false;
		} else if (TextUtils.isEmpty(selectedFinance.getCardId())) {
			showBindAccountDialog(selectedFinance);
			return false;
		} else {
			String amountStr = moneyEdit.getText().toString();
			if (TextUtils.isEmpty(amountStr)) {
				DialogUtil.showToastRes(getContext(), R.string.account_cash_money_unavail);
				return false;
			} else {
				// Example: input abc fails parsing; 1.5 with channelId kcbpay fails the minimum;
				// 50 against an available 30 fails the balance check; 30 itself passes, since only
				// amounts above the balance fail.
				Double amount = 0.0;
				try {
					amount = Double.valueOf(amountStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					DialogUtil.showToastRes(getContext(), R.string.account_cash_money_unavail);
					return false;
				}

				if (amount <= 0) {
					DialogUtil.showToastRes(getContext(),
							R.string.account_cash_money_unavail);
					return false;
				}

				// kcbpay渠道的提现金额不能小于2，否则警告提示
				if ("kcbpay".equals(channelId) && amount < 2.00) {
					DialogUtil.showToastRes(getContext(),
							R.string.account_cash_money_small_kcb);
					return false;
				}

				if (amount > selectedFinance.getAvail()) {
					DialogUtil.showToastRes(getContext(), R.string.account_cash_money_big);
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * 提交提现
	 */
	private void onCashButtonClick() {
		if (validateCashInput()) {
			// The amount text is read again and passed on unchanged, the same string
			// validateCashInput parsed.
			String amount = moneyEdit.getText().toString();
			submitCash(selectedFinance.getChannelId(), amount);
		}
	}

	private void showCashResultDialog() {
		// The Handler is bound to the calling thread, the main thread for a click, and shows the
		// confirmation dialog 500 ms after the action is started.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				String title = getResources().getString(
						R.string.account_cash_confirm);
				String confirmText = getResources().getString(
						R.string.account_cash_result_complete);
				String cancelText = getResources().getString(
						R.string.account_cash_result_unkown);

				DialogUtil.showTextTwoButtonDialog(getContext(), title, confirmText, cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						refreshAfterCash();
					}
				});
			}
		}, 500);
	}

	private void refreshAfterCash() {
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		// autoLogin refreshes the current user and so its balances; only on success is the view
		// rebuilt and 4003 posted so other subscribers refresh too, while a failure just closes
		// the loading dialog.
		UserAccountManager.getInstance(getContext()).autoLogin(getContext(), new HttpCallback() {

			@Override
			public void onSuccess(Object data) {
				dialog.dismiss();
				reload();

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

		View view = inflater.inflate(R.layout.fragment_cash, container, false);

		// Paired with unregister in onDestroyView; since reload re-runs onCreateView, losing that
		// unregister would register the same subscriber twice, which EventBus rejects.
		EventBus.getDefault().register(this);

		// When present, the Action argument supplies the preselected channel id in arg3.
		Action action = (Action) getSerializableArgument();
		if (action != null) {
			channelId = action.arg3;
		}
		
		userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();

		// With no user or no channel at all the screen closes after a toast and no view is
		// returned.
		if (userInfo == null || userInfo.financeList == null
				|| userInfo.financeList.isEmpty()) {
			DialogUtil.showToastRes(getContext(), R.string.account_no_bind_any_alert);
			getActivity().finish();
			return null;
		} else {
			
			thirdPartFinances = userInfo.getThirdPartFinances(false);
			List<UserFinance> kcbFinances = userInfo.getKcbFinances(false);
			if (kcbFinances != null && !kcbFinances.isEmpty()) {
				kcbFinance = kcbFinances.get(0);
			}
			// With kcb as the only channel the grid would have no column, so its own layout is shown.
			if (thirdPartFinances.isEmpty()) {
				channelId = "kcbpay";
			}
	
			balanceText = (TextView) view.findViewById(R.id.tvBalanceMoney);
			moneyEdit = (EditText) view.findViewById(R.id.edtCashMoney);
			cashListText = (TextView) view.findViewById(R.id.tvCashList);
			cashListText.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View clickedView) {
					
					// Opens Action(50) with the id of the flagged channel, falling back to
					// channelId when no flag is set and selectedFinance is still null.
					Action act= new Action(50);
					act.arg3 = channelId;
					for (UserFinance channel : userInfo.financeList) {
						if (channel.isSelected) {
							selectedFinance = channel;
							break;
						}
					}
					if(selectedFinance != null){
						act.arg3 = selectedFinance.getChannelId();
					}
					startActionWithTitleRes(act, R.string.title_finance_cash_list);
				}
			});
			feeDescText = (TextView) view.findViewById(R.id.tvCaseFeeDesc);
			channelMoneyList = (ListView) view
					.findViewById(R.id.lvPayChannelMoney);
			channelGrid = (GridView) view.findViewById(R.id.gvPayChannels);
			alertTipText = (TextView) view.findViewById(R.id.tvCashAlertTip);
			alertContentText = (TextView) view.findViewById(R.id.tvCashAlertContent);
			
			thirdPartLayout = (LinearLayout) view
					.findViewById(R.id.llThirdPartChannels);
			kcbLayout = (RelativeLayout) view.findViewById(R.id.rlKcbBg);
			kcbLogo = (ImageView) view.findViewById(R.id.ivKcbLogo);
			cashButton = (Button) view.findViewById(R.id.btnCash);
			cashButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					onCashButtonClick();
				}
			});
	
			// Order matters: selection is set before the lists are built so the grid draws its
			// borders, and selectedFinance exists before updateFeeText and fetchCashFee read it.
			selectSavedChannel();
			setupLists();
			updateBalanceText();
			updateFeeText(selectedFinance);
			fetchCashFee();
			return view;
		}

	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
		// 创建视图时可能没有用户信息或渠道列表
		if (userInfo != null && userInfo.financeList != null) {
			// The UserFinance objects belong to UserAccountManager's current user and outlive this
			// view, so their flags are reset here.
			for (UserFinance channel : userInfo.financeList) {
				channel.isSelected = false;
			}
		}
	};

	// EventBus回调方法，在主线程中执行
	public void onEventMainThread(Object event) {
		// Only IntHolder 4003 is handled; it arrives from this fragment's refreshAfterCash and
		// from other posters such as CertificationFragment.
		if (event instanceof IntHolder) {
			IntHolder intHolder = (IntHolder) event;
			switch (intHolder.value) {
			case 4003:
				reload();
				break;
			}
		}
	}
}
