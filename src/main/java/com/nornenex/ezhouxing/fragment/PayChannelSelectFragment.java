/*
 * Shows the payment channels a user can pick for a charge, cash-out or bind-card request, as a
 * grid of third-party channels plus one separate kcb entry. onCreateView binds the views,
 * registers with EventBus, reads channelType from the argument Action's arg1, sets the alert texts
 * and calls loadPayChannels. loadPayChannels reads the current user from UserAccountManager and
 * fills both sections. A tap on either section goes to startChannelAction, which builds an Action
 * with the channel id in arg3 and starts it through startActionIfLoggedIn. An IntHolder event with
 * value 4009 reruns loadPayChannels, and the EventBus registration is undone in onDestroyView.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PayChannelSelectFragment extends BaseFragment {
	
	// 请求类型，1：充值，2：提现，3：绑卡
	private int channelType;
	
	private View contentView;

	/**
	 * Current user, re-read on every loadPayChannels; grid rows and the kcb entry compare channel
	 * ids against its payChannel whenever they are bound.
	 */
	private UserInfo userInfo;
	
	/**
	 * First entry of getKcbFinances(true); the kcb click listener reads this field at click time,
	 * so a reload changes which channel a later tap uses.
	 */
	private UserFinance kcbFinance;
	
	ImageView kcbLogo;
	
	ImageView kcbDefaultIcon;
	
	RelativeLayout kcbBackground;

	RelativeLayout thirdPartLayout;
	
	private TextView payChannelText;
	
	private TextView kcbChannelText;

	private GridView payChannelGrid;

	public static PayChannelSelectFragment newInstance() {
		return new PayChannelSelectFragment();
	}

	/**
	 * Each AdapterItem's newView inflates a row and stores its three views in a ViewHolder tag,
	 * and bindView reuses that tag; both paths end in updateView, so new and recycled rows are set
	 * up the same way.
	 */
	private List<AdapterItem> buildChannelItems(List<UserFinance> channels) {
		List<AdapterItem> items = new ArrayList<>();
		for (UserFinance channel : channels) {
			AdapterItem item = new AdapterItem(channel) {

				@Override
				public View newView(Context context, int pos, Object data) {
					View convertView = LayoutInflater.from(PayChannelSelectFragment.this.getContext())
							.inflate(R.layout.list_item_pay_channel, null);
					
					ImageView icon = (ImageView) convertView.findViewById(R.id.ivPayChannelIcon);
					ImageView defaultIcon = (ImageView) convertView.findViewById(R.id.ivDefaultPayChannel);
					RelativeLayout imgBg = (RelativeLayout) convertView.findViewById(R.id.rlImgBg);
					ViewHolder holder = new ViewHolder(icon, defaultIcon, imgBg);
					convertView.setTag(holder);
					updateView(context, pos, convertView, data);
					return convertView;
				}

				@Override
				public void bindView(Context context, int pos, View convertView, Object data) {
					updateView(context, pos, convertView, data);
				}

				// The ViewHolder order from newView (icon, default marker, background) must match
				// the indexes 0, 1 and 2 read here.
				public void updateView(Context context, int pos, View convertView, Object data) {
					ViewHolder holder = (ViewHolder) convertView.getTag();
					ImageView ivIcon = (ImageView) holder.getViews()[0];
					ImageView ivDefaultIcon = (ImageView) holder.getViews()[1];
					RelativeLayout rlImgBg = (RelativeLayout) holder.getViews()[2];
					UserFinance channel = (UserFinance) data;
					
					// A row is marked as default only when payChannel is non-empty and equals this
					// channel's id; the else branch hides the marker and restores the white border
					// so a recycled row that was marked before is reset.
					if (!TextUtils.isEmpty(userInfo.payChannel)
							&& channel.getChannelId().equals(userInfo.payChannel)) {
						ivDefaultIcon.setVisibility(View.VISIBLE);
						rlImgBg.setBackgroundResource(R.drawable.border_dark_green_corners);
					} else {
						ivDefaultIcon.setVisibility(View.GONE);
						rlImgBg.setBackgroundResource(R.drawable.border_dark_white_corners);
					}
					
					ImageLoaderUtil.getInstance().displayImage(
							channel.getChannelImg(), ivIcon);
					
					// The listener is replaced on every bind, so a recycled row always acts on the
					// channel it currently shows.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startChannelAction(channel);
						}
					});
				}
			};
			items.add(item);
		}
		return items;
	}

	/**
	 * 调整GridView列数与列宽以显示所有的支付渠道，列数不超过columns
	 */
	private void setupGridColumns(int channelSize, int columns,
			GridView gridView) {
		// channelSize must be positive: the caller passes only non-empty lists, so columns never
		// becomes 0 in the division below.
		int spacePx = getResources().getDimensionPixelSize(R.dimen.dp10);

		// Example: 2 channels with a limit of 3 use 2 columns; on a 1080 px wide screen with a 30
		// px dp10, totalWidth is 1080 - 60 = 1020 and each column is 510 px wide.
		if (channelSize <= columns) {
			columns = channelSize;
		}
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int totalWidth = dm.widthPixels - spacePx * 2;
		int columnWidth = totalWidth / columns;

		gridView.setNumColumns(columns);
		gridView.setColumnWidth(columnWidth);
		// 左右间距
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				totalWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(params);
	}
	
	/**
	 * 启动充值、提现或绑卡请求
	 * @param channel 所选的支付渠道
	 */
	private void startChannelAction(UserFinance channel) {
		// Each case puts the chosen channel id in arg3 and passes true as the last argument; a
		// channelType other than 1, 2 or 3 makes the tap do nothing.
		switch (channelType) {
		case 1:
			Action chargeAction = new Action(6);
			chargeAction.arg3 = channel.getChannelId();
			startActionIfLoggedIn(chargeAction, "充值", true);
			break;
			
		case 2:
			Action cashAction = new Action(7);
			cashAction.arg3 = channel.getChannelId();
			startActionIfLoggedIn(cashAction, "提现", true);
			break;
			
		case 3:
			Action bindCardAction = new Action(23);
			bindCardAction.arg3 = channel.getChannelId();
			startActionIfLoggedIn(bindCardAction, "资金账户", true);
			break;

		default:
			break;
		}
	}
	
	private void updateAlertText() {
		int payChannelResId = 0;
		int bankCardResId = 0;
		// Only charge hides the third-party section; any type other than 1 or 2, including 0 and
		// 3, gets the bind-card texts with the section shown.
		switch (channelType) {
		case 1:
			payChannelResId = R.string.pay_channel_charge_alert;
			bankCardResId = R.string.pay_bank_charge_alert;
			thirdPartLayout.setVisibility(View.GONE);
			break;
			
		case 2:
			payChannelResId = R.string.pay_channel_cash_alert;
			bankCardResId = R.string.pay_bank_cash_alert;
			thirdPartLayout.setVisibility(View.VISIBLE);
			break;

		default:
			payChannelResId = R.string.pay_channel_bind_alert;
			bankCardResId = R.string.pay_bank_bind_alert;
			thirdPartLayout.setVisibility(View.VISIBLE);
			break;
		}
		payChannelText.setText(payChannelResId);
		kcbChannelText.setText(bankCardResId);
	}
	
	private void loadPayChannels() {
		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		// With no user or no finance entries it returns before touching any view, so a grid or kcb
		// entry set by an earlier load stays as it was.
		if (userInfo == null || userInfo.financeList == null
				|| userInfo.financeList.isEmpty()) {
			return;
		}

		List<UserFinance> thirdPartFinances;
		// Charge passes true and every other type passes false, so the grid can list a different
		// set of channels for charging.
		if (channelType == 1) {
			thirdPartFinances = userInfo.getThirdPartFinances(true);
		} else {
			thirdPartFinances = userInfo.getThirdPartFinances(false);
		}
		if (thirdPartFinances != null && !thirdPartFinances.isEmpty()) {
			int channelSize = thirdPartFinances.size();
			// At most three columns; fewer channels shrink the column count so each channel gets a
			// wider column.
			int columns = 3;
			setupGridColumns(channelSize, columns, payChannelGrid);
			MultiItemAdapter adapter = new MultiItemAdapter(getContext(),
					buildChannelItems(thirdPartFinances));
			payChannelGrid.setAdapter(adapter);
		}

		List<UserFinance> kcbChannels = userInfo.getKcbFinances(true);
		if (kcbChannels != null && !kcbChannels.isEmpty()) {
			// Only the first kcb channel is shown; any further entries are ignored.
			kcbFinance = kcbChannels.get(0);
			
			ImageLoaderUtil.getInstance().displayImage(
					kcbFinance.getChannelImg(), kcbLogo);
			kcbBackground.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startChannelAction(kcbFinance);
				}
			});
			
			// Same default-marker rule as the grid rows, applied to the single kcb entry.
			if (!TextUtils.isEmpty(userInfo.payChannel)
					&& kcbFinance.getChannelId().equals(userInfo.payChannel)) {
				kcbDefaultIcon.setVisibility(View.VISIBLE);
				kcbBackground.setBackgroundResource(R.drawable.border_dark_green_corners);
			} else {
				kcbDefaultIcon.setVisibility(View.GONE);
				kcbBackground.setBackgroundResource(R.drawable.border_dark_white_corners);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		contentView = inflater.inflate(
				R.layout.fragment_pay_channel_select, container, false);
		// Paired with unregister in onDestroyView, so the 4009 reload only reaches a fragment
		// whose views are bound.
		EventBus.getDefault().register(this);
		
		payChannelText = (TextView) contentView
				.findViewById(R.id.tvPayChannelText);
		kcbChannelText = (TextView) contentView
				.findViewById(R.id.tvKcbChannelText);
		payChannelGrid = (GridView) contentView
				.findViewById(R.id.gvPayChannels);

		kcbLogo = (ImageView) contentView.findViewById(R.id.ivKcbLogo);
		kcbDefaultIcon = (ImageView) contentView
				.findViewById(R.id.ivKcbDefaultIcon);
		kcbBackground = (RelativeLayout) contentView
				.findViewById(R.id.rlKcbBg);
		thirdPartLayout = (RelativeLayout) contentView
				.findViewById(R.id.rlThirdPart);
		
		// Without an argument Action the layout is returned unfilled: channelType stays 0 and no
		// texts or channels are loaded.
		Action action = (Action) getSerializableArgument();
		if (action == null) {
			return contentView;
		}

		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		
		// Must be set before updateAlertText and loadPayChannels, which both branch on it.
		channelType = action.arg1;
		
		updateAlertText();

		loadPayChannels();

		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus delivers every posted object here on the main thread; only an IntHolder with value
	 * 4009 causes a reload, and anything else is ignored.
	 */
	public void onEventMainThread(Object message) {
		if (message instanceof IntHolder) {
			IntHolder intData = (IntHolder) message;
			if (intData.value == 4009) {
				//load userInfo
				loadPayChannels();
			}
		}
	}

}
