/*
 * Shows a paged, pull-to-refresh list of finance records for one category, fetched through
 * UserAccountManager.loadInvestList. onCreateView puts up a loading view and requests offset 0.
 * onRefresh and onLoadMore set loadMode and call loadData. Its callback swaps in the list on the
 * first page, appends the new rows to both items and the adapter, and then calls finishLoading to
 * end the pull gesture and set the scroll position. A failure on the first page replaces the
 * content with an empty or failure view, while a failure on a later page only shows a toast.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.FinanceItem;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class MyFinanceListFragment extends BaseFragment implements XListView.XListViewListener {

	View contentView;
	XListView listView;
	MultiItemAdapter adapter;
	/**
	 * Mirrors the records handed to the adapter; its size is the offset onLoadMore requests next.
	 */
	List<FinanceItem> items = new ArrayList<FinanceItem>();
	/**
	 * Set only by newInstance and passed unchanged to loadInvestList as the category filter.
	 */
	String category;
	/**
	 * 0 means first load or refresh, 1 means load more; it decides whether items is cleared and
	 * how finishLoading ends the gesture.
	 */
	int loadMode = 0;

	/**
	 * Wraps each record in an AdapterItem: newView inflates a fresh cell and caches its four
	 * TextViews in a ViewHolder, and bindView reuses that cached cell, both filling it through
	 * bindInfo.
	 */
	private List<AdapterItem> buildItems(List<FinanceItem> itemList) {
		List<AdapterItem> items = new ArrayList<AdapterItem>();
		for (final FinanceItem item : itemList) {
			AdapterItem adapterItem = new AdapterItem(item) {

				@Override
				public View newView(Context context, int position, Object data) {
					LayoutInflater inflater = LayoutInflater.from(context);
					View cell = inflater.inflate(
							R.layout.fragment_invest_item, null);

					TextView nameText = (TextView) cell
							.findViewById(R.id.tvName);
					TextView moneyText = (TextView) cell
							.findViewById(R.id.tvMoney);
					TextView timeText = (TextView) cell
							.findViewById(R.id.tvTime);
					TextView statusText = (TextView) cell
							.findViewById(R.id.tvStatus);
					// Order matters: bindInfo reads views[0..3] back as name, money, time and
					// status.
					ViewHolder holder = new ViewHolder(nameText, moneyText,
							timeText, statusText);
					cell.setTag(holder);
					bindInfo(context, position, cell, data);
					return cell;
				}

				@Override
				public void bindView(Context context, int position,
						View convertView, Object data) {
					bindInfo(context, position, convertView, data);
				}

				public void bindInfo(Context context, int position,
						View convertView, Object data) {
					ViewHolder holder = (ViewHolder) convertView.getTag();
					View[] views = holder.getViews();
					TextView nameText = (TextView) views[0];
					TextView moneyText = (TextView) views[1];
					TextView timeText = (TextView) views[2];
					TextView statusText = (TextView) views[3];

					final FinanceItem item = (FinanceItem) data;
					nameText.setText(item.title);
					moneyText.setText(item.amount);
					timeText.setText(item.time);
					statusText.setText("待收金额："+item.receivable+"元");
					// The listener is set again on every bind, so a recycled cell opens the record
					// it now shows rather than the one it was created for.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Action action = new Action(22);
							// The record id travels in arg3 so the opened screen knows which
							// record's receipts to show.
							action.arg3 = item.id;
							startActionWithTitle(action, "收款明细");
						}
					});
				}
			};
			items.add(adapterItem);
		}
		return items;
	}

	/**
	 * Refresh jumps to the top; load more scrolls to the first new row, e.g. 30 items after
	 * appending 10 selects position 20.
	 */
	private void finishLoading(int count) {
		if (loadMode == 0) {
			listView.stopRefresh();
			listView.setSelection(0);
		} else {
			listView.stopLoadMore();
			listView.setSelection(items.size() - count);
		}
	}

	public static MyFinanceListFragment newInstance(String category) {
		MyFinanceListFragment fragment = new MyFinanceListFragment();
		fragment.category = category;
		return fragment;
	}

	private void loadData(final int offset) {
		UserAccountManager.getInstance(getContext()).loadInvestList(offset,
				category, new HttpCallback<List<FinanceItem>>() {

					@Override
					public void onSuccess(List<FinanceItem> data) {
						// Only a first-page result replaces the loading, empty or failure
						// placeholder with the list view.
						if (offset == 0) {
							contentLayout.removeAllViews();
							contentLayout.addView(contentView);
						}
						// On refresh onRefresh has already emptied the adapter, so items is
						// cleared too to keep both in step; load more keeps earlier records.
						if (loadMode == 0) {
							items.clear();
						}
						items.addAll(data);
						// Only the new page is converted; the adapter already holds the earlier
						// rows.
						List<AdapterItem> adapterItems = buildItems(data);
						adapter.addItems(adapterItems);
						listView.setAdapter(adapter);
						finishLoading(data.size());
					}

					@Override
					public void onFailure(String code, String msg) {
						finishLoading(0);
						// A failed later page keeps the rows already shown and only reports the
						// message.
						if (offset != 0) {
							DialogUtil.showToast(getContext(), msg);
						} else {
							contentLayout.removeAllViews();
							// "-2" gets the empty view, any other code the failure view
							if ("-2".equals(code)) {
								contentLayout.addView(createEmptyView());
							} else {
								contentLayout.addView(createFailureView());
							}
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		loadMode = 0;
		// The adapter is emptied before the request so that addItems in onSuccess starts from
		// nothing.
		adapter.setItems(new ArrayList<AdapterItem>());
		loadData(0);
	}

	@Override
	public void onLoadMore() {
		loadMode = 1;
		// The offset is the count already loaded, e.g. 20 loaded records request from 20.
		loadData(this.items.size());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater
				.inflate(R.layout.fragment_invest, container, false);
		// The placeholder stays until loadData's callback swaps in the list or an empty or failure
		// view.
		getContentLayout().addView(createLoadingView());
		loadData(0);
		listView = (XListView) contentView.findViewById(R.id.lvInvestList);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		adapter = new MultiItemAdapter(getContext());
		// The host sees contentLayout, not contentView; contentView is only added once the first
		// page arrives.
		return contentLayout;
	}

}
