/*
 * Shows one pageable list of borrow items for a category and sort field, with an optional banner
 * pager above it, inside the base fragment's content layout. onCreateView shows a loading view and
 * calls loadData(0). The list's pull-to-refresh and load-more callbacks call loadData again with
 * offset 0 or with the current row count. Each successful response appends to borrows, turns the
 * new rows into adapter items through buildItems, and ends the spinner through finishLoading,
 * while loadMode records which of the two gestures started the request. An event-bus event with
 * value 4007 forces a refresh.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.Banner;
import com.nornenex.ezhouxing.bean.BannerBorrowList;
import com.nornenex.ezhouxing.bean.Borrow;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.CircleProgressView;
import com.nornenex.ezhouxing.ui.view.IndexLayout;
import com.nornenex.ezhouxing.ui.view.MyScrollViewPager;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.ui.view.XListView.XListViewListener;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FinanceListFragment extends BaseFragment implements XListViewListener {

	/**
	 * Set only through newInstance and passed unchanged to every loadBorrowList call together with
	 * sortField; both may be empty strings.
	 */
	private String categoryId;
	private String sortField;
	/**
	 * The inflated list and banner layout; it goes into contentLayout only after a first page
	 * loads, replacing the loading or failure view.
	 */
	private View contentView;
	XListView listView;
	MultiItemAdapter adapter;

	/**
	 * 0 means first load or refresh and 1 means load more; loadData reads it to clear or keep
	 * borrows, and finishLoading reads it to pick which spinner to stop.
	 */
	int loadMode = 0;
	/**
	 * Every row loaded so far, in list order; its size is the offset of the next load-more
	 * request.
	 */
	List<Borrow> borrows = new ArrayList<Borrow>();
	private IndexLayout indexLayout;
	private LinearLayout dotLayout;
	private MyScrollViewPager bannerPager;
	private List<View> bannerViews;

	public static FinanceListFragment newInstance(String categoryId,
			String sortField) {
		FinanceListFragment fragment = new FinanceListFragment();
		fragment.categoryId = categoryId;
		fragment.sortField = sortField;
		return fragment;
	}

	/**
	 * Stops the spinner that loadMode names. On refresh it scrolls to the top. On load more,
	 * borrows already holds the new rows, so with 20 old rows and 10 new ones it selects 30 - 10 =
	 * 20, the first new row.
	 */
	private void finishLoading(int size) {
		if (loadMode == 0) {
			listView.stopRefresh();
			listView.setSelection(0);
		} else {
			listView.stopLoadMore();
			listView.setSelection(borrows.size() - size);
		}
	}

	private void showBanners(List<Banner> banners) {
		if (banners == null || banners.isEmpty()) {
			bannerPager.setVisibility(View.GONE);
		} else {
			// The pager is built only once, so later refreshes that return banners leave the
			// existing pages and their click targets as they are.
			if (bannerViews == null || bannerViews.isEmpty()) {
				bannerViews = new ArrayList<View>();
				for (int i = 0; i < banners.size(); i++) {
					ImageView img = new ImageView(getContext());
					// Captured as final so each page's click listener opens its own banner's link,
					// passed as arg3 of action 1001.
					final Banner banner = banners.get(i);

					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Action action = new Action(1001);
							action.arg3 = banner.getLinkUrl();
							startAction(action);
						}
					});

					ImageLoaderUtil.getInstance().displayImage(
							banner.getImgUrl(), img);
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);

					bannerViews.add(img);
				}

				// Pages rotate every 4000 ms, and dotLayout holds one dot per page that switches
				// between the focused and normal drawables.
				bannerPager.setupBanner(getContext(), bannerViews, 4000,
						dotLayout, R.layout.ad_bottom_item, R.id.ad_item_v,
						R.drawable.dot_focused, R.drawable.dot_normal);
			}
		}
	}

	/**
	 * Wraps each borrow in an AdapterItem. newView inflates and tags a fresh row, and bindView
	 * refills a recycled one; both go through fillView, so new and reused rows look the same.
	 */
	private List<AdapterItem> buildItems(List<Borrow> borrows) {
		List<AdapterItem> items = new ArrayList<AdapterItem>();
		for (Borrow item : borrows) {
			items.add(new AdapterItem(item) {
				@Override
				public View newView(Context cxt, int position, Object dataObj) {
					View view = LayoutInflater.from(cxt).inflate(
							R.layout.finance_listview_item, null);
					TextView titleLeft = (TextView) view
							.findViewById(R.id.tvTitleLeft);
					ImageView ivSales = (ImageView) view
							.findViewById(R.id.ivSales);
					TextView showPercent = (TextView) view
							.findViewById(R.id.tvShowPercent);
					TextView showPercentFloat = (TextView) view
							.findViewById(R.id.tvShowPercentFloat);
					TextView limitTime = (TextView) view
							.findViewById(R.id.tvLimitTime);
					TextView limitType = (TextView) view
							.findViewById(R.id.tvLimitType);
					TextView balance = (TextView) view
							.findViewById(R.id.tvBalance);
					CircleProgressView progressView = (CircleProgressView) view
							.findViewById(R.id.cpvProgress);
					TextView tvCirclePercent = (TextView) view
							.findViewById(R.id.tvCirclePercent);
					ImageView ivShowIcon = (ImageView) view
							.findViewById(R.id.tvShowIcon);
					ImageView ivChannelIcon = (ImageView) view
							.findViewById(R.id.ivChannelIcon);

					// The order of these views fixes the indexes 0 to 10 that fillView reads back,
					// so adding or moving a view means changing both places.
					view.setTag(new ViewHolder(titleLeft, ivSales,
							showPercent, showPercentFloat, limitTime,
							limitType, balance, progressView, tvCirclePercent,
							ivShowIcon, ivChannelIcon));

					fillView(cxt, position, view, dataObj);

					return view;
				}

				@Override
				public void bindView(Context cxt, int position, View convertView, Object dataObj) {
					fillView(cxt, position, convertView, dataObj);
				}
				
				public void fillView(Context cxt, int position, View convertView, Object dataObj) {
					ViewHolder holder = (ViewHolder) convertView.getTag();
					View[] viewHolder = holder.getViews();
					TextView titleLeft = (TextView) viewHolder[0];
					ImageView ivSales = (ImageView) viewHolder[1];
					TextView showPercent = (TextView) viewHolder[2];
					TextView showPercentFloat = (TextView) viewHolder[3];
					TextView limitTime = (TextView) viewHolder[4];
					TextView limitType = (TextView) viewHolder[5];
					TextView balance = (TextView) viewHolder[6];
					CircleProgressView progressView =(CircleProgressView) viewHolder[7];
					TextView tvCirclePercent = (TextView) viewHolder[8];
					ImageView ivShowIcon = (ImageView) viewHolder[9];
					ImageView ivChannelIcon = (ImageView) viewHolder[10];
					final Borrow item = (Borrow) dataObj;

					titleLeft.setText(item.getTitle());
					showPercent.setText(item.getIntrest());
					showPercentFloat.setText(item.getIntrestFloat());

					limitTime.setText(item.getTerm());
					limitType.setText(item.getTermType());

					// Appended to an empty string so setText always receives text, whatever type
					// getNeed returns.
					balance.setText(item.getNeed() + "");

					tvCirclePercent.setText(item.getProgress() + "%");
					progressView.setIsClockWise(true);
					// The label shows getProgress while the ring gets getProgressBar cast to int,
					// which drops any fraction, so 99.6 draws as 99 and the row stays enabled
					// until the value reaches 100.
					progressView.setProgress((int) item.getProgressBar());
					
					// Sold out or expired items are shown greyed out
					boolean disabled = item.getProgressBar() >= 100
							|| item.isExpire();
					// Each of the three optional images is hidden when its URL is null or empty
					// and shown otherwise, so a recycled row never keeps the previous row's
					// visibility.
					if (TextUtils.isEmpty(item.getImgUrl())) {
						ivShowIcon.setVisibility(View.GONE);
					} else {
						ivShowIcon.setVisibility(View.VISIBLE);
						ImageLoaderUtil.getInstance().displayImage(
								item.getImgUrl(), ivShowIcon);
					}
					
					if (TextUtils.isEmpty(item.getActImageUrl())) {
						ivSales.setVisibility(View.GONE);
					} else {
						ivSales.setVisibility(View.VISIBLE);
						ImageLoaderUtil.getInstance().displayImage(
								item.getActImageUrl(), ivSales);
					}
					
					if (TextUtils.isEmpty(item.getChannelImgUrl())) {
						ivChannelIcon.setVisibility(View.GONE);
					} else {
						ivChannelIcon.setVisibility(View.VISIBLE);
						ImageLoaderUtil.getInstance().displayImage(
								item.getChannelImgUrl(), ivChannelIcon);
					}
					
					// Both branches set every colour and the ring state, since a recycled row may
					// come from the other state.
					if ( disabled ){
						int color = getResources().getColor(R.color.gray_text);
						titleLeft.setTextColor(color);
						showPercent.setTextColor(color);
						showPercentFloat.setTextColor(color);
						limitTime.setTextColor(color);
						limitType.setTextColor(color);
						balance.setTextColor(color);
						progressView.setProgressDisabledColor(true);
						
					} else {
						int color = getResources().getColor(R.color.gray_text_name);
						titleLeft.setTextColor(color);
						showPercent.setTextColor(getResources().getColor(R.color.red));
						showPercentFloat.setTextColor(getResources().getColor(R.color.red));
						limitTime.setTextColor(color);
						limitType.setTextColor(color);
						balance.setTextColor(color);
						progressView.setProgressDisabledColor(false);
					}
					
					// A new listener is set on every bind, so a click opens the detail of the
					// borrow shown now, sending its id in arg3 with the finance-detail title.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Action action = new Action(29);
							action.arg3 = item.getId();
							startActionWithTitleRes(action, R.string.title_finance_detail);
						}
					});
				}
			});
		}
		return items;
	}

	private void loadData(final int offset) {
		BorrowApi.getInstance(getContext()).loadBorrowList(offset, categoryId,
				sortField, new HttpCallback<BannerBorrowList>() {

					@Override
					public void onSuccess(BannerBorrowList result) {
						// A first page replaces the loading or failure view with the list layout.
						if (offset == 0) {
							contentLayout.removeAllViews();
							contentLayout.addView(contentView);
						}

						// Refresh drops the previous rows only here; onRefresh already emptied the
						// adapter, so the adapter and borrows hold the same rows.
						if (loadMode == 0) {
							borrows.clear();
						}
						borrows.addAll(result.borrows);
						List<AdapterItem> items = buildItems(result.borrows);
						adapter.addItems(items);
						
						// finishLoading runs after setAdapter, so the selection it sets applies to
						// the newly set rows.
						listView.setAdapter(adapter);
						finishLoading(result.borrows.size());

						// Banners are read only from a first-page response.
						if (offset == 0) {
							showBanners(result.banners);
						}
					}

					@Override
					public void onFailure(String code, String message) {
						// Stops whichever spinner is running, even though no rows arrived.
						finishLoading(0);
						// A failed later page only shows a toast and keeps the loaded rows. A
						// failed first page replaces the content: code "-2" gets the empty view,
						// and any other code gets the failure view.
						if (offset != 0) {
							DialogUtil.showToast(getContext(), message);
						} else {
							contentLayout.removeAllViews();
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
		// The adapter is emptied before the request, while borrows is cleared only when the
		// response arrives in loadData.
		loadMode = 0;
		adapter.setItems(new ArrayList<AdapterItem>());
		loadData(0);
	}

	@Override
	public void onLoadMore() {
		loadMode = 1;
		// The argument is the number of rows already loaded, not a page number. With 20 rows
		// loaded it requests from 20, so "offset == 0" in loadData means a first load or refresh.
		loadData(borrows.size());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.layout_finance, container,
				false);
		// Registered here and unregistered in onDestroyView, so refresh events reach the fragment
		// only while its view exists.
		EventBus.getDefault().register(this);

		getContentLayout().addView(createLoadingView());
		// The callback uses listView and adapter, which are assigned below, so it relies on
		// running after this method returns.
		loadData(0);

		indexLayout = (IndexLayout) contentView.findViewById(R.id.ilContent);
		indexLayout.setTopBarHeight(0);
		bannerPager = (MyScrollViewPager) contentView.findViewById(R.id.vpBanner);
		dotLayout = (LinearLayout) contentView.findViewById(R.id.llDot);

		listView = (XListView) contentView.findViewById(R.id.xlFinanceList);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);

		adapter = new MultiItemAdapter(getContext());

		return contentLayout;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * The event bus calls this on the main thread for posted objects; only an IntHolder with value
	 * 4007 has an effect, a full refresh.
	 */
	public void onEventMainThread(Object eventObj) {
		if (eventObj instanceof IntHolder) {
			IntHolder intHolder = (IntHolder) eventObj;
			switch (intHolder.value) {
			case 4007:
				onRefresh();
				break;
			}
		}
	}

}
