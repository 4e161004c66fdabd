/*
 * Shows one category of interest coupons in a pull-to-refresh list that pages by item count.
 * onCreateView shows a loading view and starts the first load; loadData asks UserAccountManager
 * for rewards from an offset and, on the first page, swaps contentLayout to the list, an empty
 * view or a failure view. items keeps every Reward loaded so far and gives the offset of the next
 * page, while adapter holds the matching AdapterItems built by buildItems. loadMode is set by
 * onRefresh or onLoadMore before each request and tells the callback whether to replace or append
 * and how finishLoading settles the list.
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
import com.nornenex.ezhouxing.bean.Reward;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的奖励：一个分类的奖励列表，下拉刷新，上拉加载更多
 */
public class MyRewardListFragment extends BaseFragment implements XListView.XListViewListener {

	View contentView;
	XListView listView;
	MultiItemAdapter adapter;
	List<Reward> items = new ArrayList<Reward>();
	/**
	 * Set only through newInstance and passed unchanged with every request.
	 */
	String category;
	//0 下拉刷新，1上拉加载更多
	int loadMode = 0;

	/**
	 * Wraps each Reward in an AdapterItem whose newView inflates a coupon row and caches four
	 * TextViews in a ViewHolder in the order title, rate, acquire time, expire time; bindInfo
	 * reads them back by that index, and bindView refills a reused row.
	 */
	private List<AdapterItem> buildItems(List<Reward> itemList) {
		List<AdapterItem> items = new ArrayList<AdapterItem>();
		for (final Reward item : itemList) {
			AdapterItem adapterItem = new AdapterItem(item) {

				@Override
				public View newView(Context context, int position, Object data) {
					View cell = LayoutInflater.from(context).inflate(
							R.layout.fragment_interest_ticket_item, null);
					TextView titleText = (TextView) cell.findViewById(R.id.tvRateDes);
					TextView moneyText = (TextView) cell.findViewById(R.id.tvRate);
					TextView acquireText = (TextView) cell.findViewById(R.id.tvGetTime);
					TextView expireText = (TextView) cell.findViewById(R.id.tvExpiredTime);
					cell.setTag(new ViewHolder(titleText, moneyText, acquireText, expireText));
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
					View[] views = ((ViewHolder) convertView.getTag()).getViews();
					Reward reward = (Reward) data;
					((TextView) views[0]).setText(reward.getTitle());
					((TextView) views[1]).setText(reward.getMoney() + "%");
					((TextView) views[2]).setText(reward.getAcquire());
					((TextView) views[3]).setText(reward.getExpire());
				}
			};
			items.add(adapterItem);
		}
		return items;
	}

	/**
	 * Stops the header or footer state; after a load-more it scrolls to the first new row, e.g. 10
	 * old plus 10 new gives items.size() 20 minus count 10, position 10.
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

	public static MyRewardListFragment newInstance(String category) {
		MyRewardListFragment fragment = new MyRewardListFragment();
		fragment.category = category;
		return fragment;
	}

	private void loadData(final int offset) {
		UserAccountManager.getInstance(getContext()).loadRewardList(offset,
				category, new HttpCallback<List<Reward>>() {

					@Override
					public void onSuccess(List<Reward> data) {
						// Only the first page decides which view fills contentLayout; later pages
						// just append.
						if (offset == 0) {
							contentLayout.removeAllViews();
							if (data.isEmpty()) {
								contentLayout.addView(createEmptyView());
								return;
							}
							contentLayout.addView(contentView);
						}
						if (loadMode == 0) {
							items.clear();
						}
						items.addAll(data);
						// adapter.addItems appends, so onRefresh empties the adapter first to keep
						// rows from repeating.
						adapter.addItems(buildItems(data));
						listView.setAdapter(adapter);
						finishLoading(data.size());
					}

					@Override
					public void onFailure(String code, String msg) {
						finishLoading(0);
						// A failed later page keeps the loaded rows and shows a toast; a failed
						// first page replaces the content with the failure view.
						if (offset != 0) {
							DialogUtil.showToast(getContext(), msg);
						} else {
							contentLayout.removeAllViews();
							contentLayout.addView(createFailureView());
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		loadMode = 0;
		adapter.setItems(new ArrayList<AdapterItem>());
		loadData(0);
	}

	@Override
	public void onLoadMore() {
		loadMode = 1;
		// The number of rows already loaded is the offset of the next page.
		loadData(this.items.size());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater
				.inflate(R.layout.fragment_invest, container, false);
		getContentLayout().addView(createLoadingView());
		loadData(0);
		listView = (XListView) contentView.findViewById(R.id.lvInvestList);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		adapter = new MultiItemAdapter(getContext());
		return contentLayout;
	}

}
