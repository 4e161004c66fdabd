/*
 * Shows a news list in an XListView, filled at view creation from five NewsItem records built
 * locally rather than requested from a server. onCreateView clears newsList, fills it, wraps each
 * item in an AdapterItem and hands them to a MultiItemAdapter. Each row is built or refilled
 * through a shared fillViews that uses a ViewHolder. Tapping any row starts the same Action, and
 * the fragment registers itself as the list's XListViewListener.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.NewsItem;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverNewsListFragment extends BaseFragment implements
        XListView.XListViewListener {
    private View rootView;
    /**
     * Looked up in onCreateView, then given the adapter and this fragment as its listener.
     */
    private XListView listView;

    /**
     * This is a field, so it outlives the fragment's view; onCreateView clears it before filling it.
     */
    private List<NewsItem> newsList = new ArrayList<NewsItem>();

    public static DiscoverNewsListFragment newInstance() {
        return new DiscoverNewsListFragment();
    }

    /**
     * Builds one anonymous AdapterItem per news item. newView inflates and tags a new row, and
     * bindView refills a recycled one; both go through fillViews, so the text and click handler
     * always match the bound item.
     */
    private List<AdapterItem> buildAdapterItems(List<NewsItem> source) {
        List<AdapterItem> items = new ArrayList<AdapterItem>();
        for (NewsItem news : source) {
            items.add(new AdapterItem(news) {
                @Override
                public View newView(Context context, int position, Object data) {
                    View view = LayoutInflater.from(context).inflate(
                            R.layout.item_listview_news_discover, null);
                    ImageView ivIconView = (ImageView) view.findViewById(R.id.ivNewsItemIcon);
                    TextView tvTitleView = (TextView) view
                            .findViewById(R.id.tvNewsItemTitle);
                    TextView tvContentView = (TextView) view
                            .findViewById(R.id.tvNewsItemContent);
                    TextView tvTimeView = (TextView) view
                            .findViewById(R.id.tvNewsItemTime);
                    // The holder keeps icon, title, content and time in this order, and fillViews
                    // casts index 0 to ImageView and indexes 1 to 3 to TextView, so the order must
                    // not change.
                    view.setTag(new ViewHolder(ivIconView, tvTitleView, tvContentView,
                            tvTimeView));
                    fillViews(context, position, view, data);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view, Object data) {
                    fillViews(context, position, view, data);
                }

                public void fillViews(Context context, int position, View view, Object data) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    View[] views = holder.getViews();
                    ImageView ivIconView = (ImageView) views[0];
                    TextView tvTitleView = (TextView) views[1];
                    TextView tvContentView = (TextView) views[2];
                    TextView tvTimeView = (TextView) views[3];
                    NewsItem news = (NewsItem) data;
                    // The id is not displayed.
                    ImageLoaderUtil.getInstance().displayImage(news.iconUrl, ivIconView);
                    tvTitleView.setText(news.title);
                    tvContentView.setText(news.content);
                    tvTimeView.setText(news.time);

                    // A new listener is set each time the row is filled and replaces the earlier
                    // one. Every row starts the same Action, whatever its position or news item.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startAction(new Action(43));
                        }
                    });
                }
            });
        }
        return items;
    }

    /**
     * Appends five items to newsList without clearing it, so the caller must clear first, as
     * onCreateView does, or each call adds five more.
     */
    private void fillSampleNews() {
        for (int i = 0; i < 5; i++) {
            NewsItem news = new NewsItem();
            // The id is the loop index as text, so i = 2 gives id "2".
            news.id = i + "";
            news.iconUrl = "";
            // i and 1 are appended as text one after the other, not added, so i = 2 gives the
            // suffix "21".
            news.title = "这是标题" + i + 1;
            news.content = "这是内容" + i + 1;
            news.time = "2015-14-1" + i;
            newsList.add(news);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to container here; the fragment returns this view and the framework
        // attaches it.
        rootView = inflater.inflate(R.layout.fragment_discover_newslist,
                container, false);
        TextView tvTitle = (TextView) rootView
                .findViewById(R.id.tvGenericTitle);
        tvTitle.setText("最新资讯");

        listView = (XListView) rootView.findViewById(R.id.xlNewsList);

        // This runs on every onCreateView. The list is cleared before it is filled and the
        // adapter is built.
        newsList.clear();
        fillSampleNews();
        // The adapter gets AdapterItems built from the list as it is now; later changes to
        // newsList do not reach it unless a new adapter is built.
        List<AdapterItem> items = buildAdapterItems(newsList);
        listView.setAdapter(new MultiItemAdapter(getContext(), items));
        // Registers this fragment as the XListViewListener, so the list calls back onRefresh and
        // onLoadMore below.
        listView.setXListViewListener(this);
        return rootView;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }
}
