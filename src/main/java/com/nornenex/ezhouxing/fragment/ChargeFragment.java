/*
 * Lets a user top up an account: it shows the total balance, one row per account with its
 * available money, and either a grid of third-party pay channels or a single kcb panel. Selection
 * lives in the isSelected flags of the UserFinance objects in userInfo, shared by the grid clicks,
 * checkInput, the recharge-list link and onDestroyView. Charging branches by channel: llpay
 * fetches an order and hands it with handler to the pay utility, while other channels open a web
 * action followed by a delayed confirm dialog. Both paths can end in refreshUserInfo, which
 * reloads the screen.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.PayApi;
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
import com.zenbevio.pay.utils.PayOrder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChargeFragment extends BaseFragment {

	public static ChargeFragment newInstance() {
		return new ChargeFragment();
	}

	/**
	 * Created when the fragment is constructed, so it is bound to that thread's looper;
	 * startLianlianPay passes it along with the value 1, the only what that handleMessage acts on.
	 */
	private Handler handler = createHandler();
	
	TextView balanceText;
	TextView rechargeListText;
	EditText chargeMoneyEdit;
	Button chargeButton;
	
	ListView moneyListView;
	GridView channelGrid;
	MultiItemAdapter channelAdapter;
	List<UserFinance> thirdPartFinances;
	/**
	 * First account from getKcbFinances; it stays null when there is none, which keeps the kcb
	 * panel hidden.
	 */
	UserFinance kcbFinance;
	
	LinearLayout thirdPartLayout;
	RelativeLayout kcbLayout;
	ImageView kcbLogo;
	
	UserInfo userInfo;
	/**
	 * Account last found selected by checkInput, updateSelection or the recharge-list click;
	 * fillPayOrder reads its full card number.
	 */
	UserFinance selectedFinance;
	/**
	 * Channel to preselect, taken from the Action argument and forced to kcbpay when there are no
	 * third-party accounts.
	 */
	String channelId;
	Dialog loadingDialog;
	
	/**
	 * Builds one grid cell per channel, showing its image over a green border when selected and a
	 * white one otherwise. A click clears isSelected on every account in userInfo.financeList,
	 * then sets the clicked one to the opposite of its old value. Clicking the selected cell
	 * therefore leaves nothing selected, and clicking another moves the selection;
	 * notifyDataSetChanged then redraws all borders.
	 */
	private List<AdapterItem> buildChannelItems(List<UserFinance> list) {		
		List<AdapterItem> items = new ArrayList<AdapterItem>();
		
		AdapterItem item;
		for (final UserFinance uf : list) {
			item = new AdapterItem(uf) {
				
				@Override
				public View newView(Context cxt, int position, Object data) {
					View view = LayoutInflater.from(ChargeFragment.this.getContext()).inflate(R.layout.list_item_pay_channel, null);
					ImageView imgView = (ImageView)view.findViewById(R.id.ivPayChannelIcon);
					ViewHolder holder = new ViewHolder(imgView);
					view.setTag(holder);
					updateView(cxt, position, view, data);
					return view;
				}
				
				@Override
				public void bindView(Context cxt, int position, View view, Object data) {
					updateView(cxt, position, view, data);
				}
				
				public void updateView(Context cxt, int position, View view, Object data) {
					ViewHolder holder = (ViewHolder)view.getTag();
					View[] views = holder.getViews();
					ImageView imgView = (ImageView)views[0];
					final UserFinance uf = (UserFinance)data;
					// The border is drawn on the icon's parent view, which is the cell's
					// container.
					View cellView = (View)imgView.getParent();
					if (uf.isSelected) {
						cellView.setBackgroundResource(R.drawable.border_dark_green_corners);
					} else {
						cellView.setBackgroundResource(R.drawable.border_dark_white_corners);
					}
					ImageLoaderUtil.getInstance().displayImage(uf.getChannelImg(), imgView);
					
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Read before the loop below clears it, so the toggle uses the old
							// value.
							boolean selected = uf.isSelected;
							for (UserFinance item : userInfo.financeList) {
								item.isSelected = false;
							}
							uf.isSelected = !selected;
							channelAdapter.notifyDataSetChanged();
						}
					});
				}
			};
			items.add(item);
		}
		
		return items;
	}
	
	/**
	 * Sizes the grid to the screen width less a dp10 margin on each side and splits that into
	 * min(number, maxColumns) equal columns. With 5 channels, a maximum of 3, a 1080 px screen and
	 * a 30 px margin, this gives 3 columns, a total width of 1020 and a column width of 340.
	 * number must be above zero because it can become the divisor.
	 */
	private void setupGrid(int number, int maxColumns, GridView gridView) {
		int itemMargin = getResources().getDimensionPixelSize(R.dimen.dp10);
		int columns = number > maxColumns ? maxColumns : number;
		int totalWidth = getResources().getDisplayMetrics().widthPixels - itemMargin * 2;
		int columnWidth = totalWidth / columns;
		gridView.setNumColumns(columns);
		gridView.setColumnWidth(columnWidth);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(params);
	}
	
	/**
	 * The message fills the channel name into account_no_bind_alert, and the button opens Action
	 * 23 with the channel id in arg3.
	 */
	private void showBindAlert(final UserFinance uf) {
		String msgFormat = getResources().getString(R.string.account_no_bind_alert);
		String msg = CommonUtils.replacePlaceholders(msgFormat, new String[]{uf.getChannelName()});
		String text = getResources().getString(R.string.account_go_to_bind);
		DialogUtil.showTextPositiveDialog(getContext(), msg, text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				Action action = new Action(23);
				action.arg3 = uf.getChannelId();
				startActionWithTitleRes(action, R.string.title_user_account);
			}
		});
	}
	
	/**
	 * Does nothing while the fragment is detached, because the call needs the activity. The string
	 * from a.a(order) is logged, then passed to b.a together with handler and the value 1.
	 */
	private void startLianlianPay(PayOrder order) {
		if (getActivity() != null) {
			String signStr = com.zenbevio.pay.utils.a.a(order);
			CommonUtils.log("llPay", signStr);
			com.zenbevio.pay.utils.b payUtil = new com.zenbevio.pay.utils.b();
			payUtil.a(signStr, handler, 1, getActivity(), false);
		}
	}
	
	/**
	 * Copies the user id, full id number and real name, plus the full card number of
	 * selectedFinance, onto the server's order, and sets id_type and flag_modify to fixed values.
	 * checkInput must have set selectedFinance first; the same object that was passed in is
	 * returned.
	 */
	private PayOrder fillPayOrder(PayOrder order) 
	{
		order.setUser_id(userInfo.userId);
		order.setId_no(userInfo.userIdNoFull);
		order.setAcct_name(userInfo.userRealName);
		order.setId_type("0");
		order.setFlag_modify("1");
		order.setCard_no(selectedFinance.getCardIdFull());
		return order;
	}
	
	/**
	 * Always rebuilds the per-account money list. The kcb panel replaces the channel grid only
	 * when channelId is kcbpay and a kcb account exists; otherwise the grid is sized and filled
	 * from thirdPartFinances.
	 */
	private void refreshChannels() {
		ListAdapter adapter = new MultiItemAdapter(getContext(), buildMoneyItems());
		moneyListView.setAdapter(adapter);
		
		if ("kcbpay".equals(channelId) && kcbFinance != null) {
			thirdPartLayout.setVisibility(View.GONE);
			kcbLayout.setVisibility(View.VISIBLE);
			ImageLoaderUtil.getInstance().displayImage(kcbFinance.getChannelImg(), kcbLogo);
		} else {
			thirdPartLayout.setVisibility(View.VISIBLE);
			kcbLayout.setVisibility(View.GONE);
			setupGrid(thirdPartFinances.size(), 3, channelGrid);
			channelAdapter = new MultiItemAdapter(getContext(), buildChannelItems(thirdPartFinances));
			channelGrid.setAdapter(channelAdapter);
		}
	}
	
	/**
	 * The dialog is kept in a field so the callback can dismiss it. On success the order is
	 * completed and started; on failure a fixed dialog is shown, whatever the reason.
	 */
	private void requestLianlianOrder(String amount) {
		loadingDialog = DialogUtil.showLoadingDialog(getContext());
		
		HttpCallback<PayOrder> callback = new HttpCallback<PayOrder>() {
			@Override
			public void onSuccess(PayOrder order) {
				fillPayOrder(order);
				loadingDialog.dismiss();
				startLianlianPay(order);
			}

			@Override
			public void onFailure(String code, String reason) {
				DialogUtil.showCustomPositiveDialog(getContext(), R.string.account_llpay_order_get_fail, null, null);
				loadingDialog.dismiss();
			}
		};
		PayApi.getInstance(getContext()).requestPayOrder(amount, callback);
	}
	
	/**
	 * Builds one row per account in financeList, showing the channel name with a colon and its
	 * available amount passed through CommonUtils.formatDecimal, followed by 元.
	 */
	private List<AdapterItem> buildMoneyItems() {		
		List<AdapterItem> items = new ArrayList<AdapterItem>();
		
		AdapterItem item;
		for (final UserFinance uf : userInfo.financeList) {
			item = new AdapterItem(uf) {
				
				@Override
				public View newView(Context cxt, int position, Object data) {
					View view = LayoutInflater.from(ChargeFragment.this.getContext()).inflate(R.layout.list_item_pay_channel_money, null);
					TextView payNameText = (TextView)view.findViewById(R.id.tvPayName);
					TextView moneyText = (TextView)view.findViewById(R.id.tvMoney);
					ViewHolder holder = new ViewHolder(payNameText, moneyText);
					view.setTag(holder);
					updateView(cxt, position, view, data);
					return view;
				}
				
				@Override
				public void bindView(Context cxt, int position, View view, Object data) {
					updateView(cxt, position, view, data);
				}
				
				public void updateView(Context cxt, int position, View view, Object data) {
					ViewHolder holder = (ViewHolder)view.getTag();
					View[] views = holder.getViews();
					final UserFinance uf = (UserFinance)data;
					TextView payNameText = (TextView)views[0];
					TextView moneyText = (TextView)views[1];
					payNameText.setText(CommonUtils.replacePlaceholders("{0}：", new String[]{uf.getChannelName()}));
					String money = CommonUtils.formatDecimal(uf.getAvail());
					moneyText.setText(CommonUtils.replacePlaceholders("{0}元", new String[]{money}));
				}
			};
			items.add(item);
		}
		
		return items;
	}
	
	/**
	 * Marks every account whose channel id equals channelId as selected and clears the rest, so
	 * selectedFinance ends up as the last match. With an empty channelId nothing is selected, and
	 * selectedFinance keeps its old value.
	 */
	private void updateSelection() {
		for (UserFinance uf : userInfo.financeList) {
			if (!TextUtils.isEmpty(channelId) && channelId.equals(uf.getChannelId())) {
				uf.isSelected = true;
				selectedFinance = uf;
			} else {
				uf.isSelected = false;
			}
		}
	}
	
	/**
	 * Shows the sum of getAvail over all accounts; for example, 100.5 and 20 give 120.5 before
	 * formatting. With no accounts the balance text is left untouched.
	 */
	private void updateBalance() {
		if (userInfo.financeList != null && !userInfo.financeList.isEmpty()) {
			double total = 0d;
			for (UserFinance uf : userInfo.financeList) {
				total += uf.getAvail();
			}
			balanceText.setText(CommonUtils.replacePlaceholders("{0}元", new String[]{CommonUtils.formatDecimal(total)}));
		}
	}
	
	/**
	 * Checks in order and stops at the first problem: a selected account in financeValid, a bound
	 * card id, a non-empty amount, and an amount that Double.valueOf can parse, so "abc" fails at
	 * the last step. The parsed value only serves as a check, and callers reread the text. On
	 * success, selectedFinance holds the account to charge.
	 */
	private boolean checkInput() {
		// Reset first so that a failed check does not leave an earlier account in place.
		selectedFinance = null;
		for (UserFinance uf : userInfo.financeValid) {
			if (uf.isSelected) {
				selectedFinance = uf;
				break;
			}
		}
		if (selectedFinance == null) {
			DialogUtil.showToastRes(getContext(), R.string.account_select_alert);
		} else if (TextUtils.isEmpty(selectedFinance.getCardId())) {
			showBindAlert(selectedFinance);
		} else {
			String money = chargeMoneyEdit.getText().toString();
			if (TextUtils.isEmpty(money)) {
				DialogUtil.showToastRes(getContext(), R.string.account_recharge_money_unavail);
			} else {
				try {
					Double.valueOf(money);
					return true;
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					DialogUtil.showToastRes(getContext(), R.string.account_recharge_money_unavail);
				}
			}
		}
		return false;
	}
	
	/**
	 * For llpay, the charge goes through a server order. Every other channel opens Action 1001
	 * with rechargeUrl, a title and a query string, then schedules the confirm dialog. For
	 * example, heepay with 100 and token T gives chid=heepay&amount=100&token=T&payment=45; only
	 * heepay gets the payment parameter.
	 */
	private void submitCharge() {
		if (checkInput()) {
			String money = chargeMoneyEdit.getText().toString();
			String myToken = UserAccountManager.getInstance(getContext()).token;
			String myChannelId = selectedFinance.getChannelId();
			if ("llpay".equals(myChannelId)) {
				//need to fetch trans order
				requestLianlianOrder(money);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("chid=").append(myChannelId).append("&amount=");
				sb.append(money).append("&token=").append(myToken);
				if ("heepay".equals(myChannelId)) {
					sb.append("&payment=45");
				}
				String queryStr = sb.toString();
				
				Action action = new Action(1001);
				action.arg3 = ApiConfig.rechargeUrl;
				action.arg4 = getString(R.string.title_finance_charge);
				action.arg5 = queryStr;
				action.arg0 = 1;
				startAction(action);
				CommonUtils.log("EZX", "recharge=" + action.arg3 + queryStr);
				scheduleConfirm();
			}
		}
	}
	
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String strRet = (String) msg.obj;

				// ret_code 0000 shows the success dialog, whose button refreshes the user. 2008
				// shows ret_msg with the code only when result_pay is PROCESSING in any letter
				// case, and every other code shows ret_msg with the code.
				switch (msg.what) {
					case 1: {
						JSONObject objRet = com.zenbevio.pay.utils.a.a(strRet);
						String ret_code = objRet.optString("ret_code");
						String ret_msg = objRet.optString("ret_msg");
						// 成功
						if ("0000".equals(ret_code)) {
							DialogUtil.showCustomPositiveDialog(getContext(), R.string.account_recharge_ok, null, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									refreshUserInfo();
								}
							});
						} else if ("2008".equals(ret_code)) {
							String result_pay = objRet.optString("result_pay");
							if ("PROCESSING".equalsIgnoreCase(result_pay)) {
								DialogUtil.showTextPositiveDialog(getContext(), ret_msg + "[" + ret_code + "]", null, null);
							}
						} else { // 其他失败情况
							DialogUtil.showTextPositiveDialog(getContext(), ret_msg + "[" + ret_code + "]", null, null);
						}
						break;
					}
				}

				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * After 500 ms on the current thread's looper, it shows account_recharge_confirm with ok and
	 * fail texts; the one listener it passes refreshes the user.
	 */
	private void scheduleConfirm() {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				String msg = getResources().getString(R.string.account_recharge_confirm);
				String okText = getResources().getString(R.string.account_recharge_result_ok);
				String failText = getResources().getString(R.string.account_recharge_result_fail);
				DialogUtil.showTextTwoButtonDialog(getContext(), msg, okText, failText, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						refreshUserInfo();
					}
				});
			}
		};
		handler.postDelayed(runnable, 500);
	}
	
	/**
	 * Re-runs autoLogin to fetch the user's current state. On success it reloads this screen and
	 * posts IntHolder 4003, which also reaches this fragment's own onEventMainThread; on failure
	 * it only dismisses the dialog.
	 */
	private void refreshUserInfo() {
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		
		HttpCallback callback = new HttpCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				dialog.dismiss();
				reload();
				EventBus.getDefault().post(new IntHolder(4003));
			}
			
			@Override
			public void onFailure(String code, String reason) {
				dialog.dismiss();
			}
		};
		
		UserAccountManager.getInstance(getContext()).autoLogin(getContext(), callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_charge, container, false);
		
		// Pans the window instead of resizing it when the keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Registered here and unregistered in onDestroyView.
		EventBus.getDefault().register(this);
		
		Action action = (Action)getSerializableArgument();
		if (action != null) {
			channelId = action.arg3;
		}
		
		userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		
		// With no valid account nothing can be charged, so it toasts, finishes the activity and
		// returns no view.
		if (userInfo == null || userInfo.financeValid == null || userInfo.financeValid.isEmpty()) {
			DialogUtil.showToastRes(getContext(), R.string.account_no_bind_any_alert);
			getActivity().finish();
			return null;
		}
		
		thirdPartFinances = userInfo.getThirdPartFinances(true);
		List<UserFinance> kcbFinances = userInfo.getKcbFinances(true);
		if (kcbFinances != null && !kcbFinances.isEmpty()) {
			kcbFinance = kcbFinances.get(0);
		}
		// With kcb as the only usable channel the grid would have no column, so its own layout is shown.
		if (thirdPartFinances.isEmpty()) {
			channelId = "kcbpay";
		}
		
		balanceText = (TextView)view.findViewById(R.id.tvBalanceMoney);
		chargeMoneyEdit = (EditText)view.findViewById(R.id.edtChargeMoney);
		
		rechargeListText = (TextView)view.findViewById(R.id.tvRechargeList);
		rechargeListText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the recharge list for the first selected account's channel, falling back
				// to channelId when no account in financeList is selected.
				Action action = new Action(49);
				action.arg3 = channelId;
				selectedFinance = null;
				for (UserFinance uf : userInfo.financeList) {
					if (uf.isSelected) {
						selectedFinance = uf;
						break;
					}
				}
				if (selectedFinance != null) {
					action.arg3 = selectedFinance.getChannelId();
				}
				startActionWithTitleRes(action, R.string.title_finance_charge_list);
			}
		});
		
		moneyListView = (ListView)view.findViewById(R.id.lvPayChannelMoney);
		channelGrid = (GridView)view.findViewById(R.id.gvPayChannels);
		
		thirdPartLayout = (LinearLayout)view.findViewById(R.id.llThirdPartChannels);
		kcbLayout = (RelativeLayout)view.findViewById(R.id.rlKcbBg);
		kcbLogo = (ImageView)view.findViewById(R.id.ivKcbLogo);
		
		chargeButton = (Button)view.findViewById(R.id.btnCharge);
		chargeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitCharge();
			}
		});
		
		// The selection flags must be set before refreshChannels builds the grid cells that read
		// them.
		updateSelection();
		refreshChannels();
		updateBalance();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		// isSelected is stored on the UserFinance objects, not on the views, so it is cleared
		// here. The view may have been made without a user or accounts.
		if (userInfo != null && userInfo.financeList != null) {
			for (UserFinance uf : userInfo.financeList) {
				uf.isSelected = false;
			}
		}
	}
	
	/**
	 * EventBus delivers posted objects here on the main thread; only an IntHolder carrying 4003
	 * triggers a reload.
	 */
	public void onEventMainThread(Object obj) {
		if (obj instanceof IntHolder) {
			IntHolder holder = ((IntHolder)obj);
			if (holder.value == 4003) {
				reload();
			}
		}
	}
}
