/*
 * Extends ListView with a header TextView whose height grows as the user drags down at the top,
 * and a footer TextView that loads more on a click or an upward drag past the end. onTouchEvent
 * tracks the finger's raw Y between events, resizes the header or sums footerPull, and on release
 * starts a refresh or a load once the drag passes threshold. refreshing and loading stay true
 * until the owner calls stopRefresh or stopLoadMore, and the listener gets onRefresh or onLoadMore
 * when each starts.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh at the top and load-more at its footer. Both are off until
 * setPullRefreshEnable / setPullLoadEnable turn them on.
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener listener;
    private TextView headerView;
    private TextView footerView;
    private boolean pullRefreshEnabled;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private boolean loading;
    private int headerHeight;
    private float footerPull;
    private float lastY = -1;
    // 触发刷新或加载所需的拖动距离
    private int threshold;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 60 dp in px; also the footer's height and the header's height while refreshing.
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);

        headerView = createTextView(context, "下拉刷新");
        setHeight(headerView, 0);
        // Added as not selectable, so tapping the header does not select a list item.
        addHeaderView(headerView, null, false);

        footerView = createTextView(context, "加载更多");
        setHeight(footerView, 0);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
    }

    private TextView createTextView(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        return tv;
    }

    private void setHeight(View view, int height) {
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
    }

    private void setHeaderHeight(int height) {
        // Never negative, so dragging back up past the top stops at 0.
        headerHeight = Math.max(height, 0);
        setHeight(headerView, headerHeight);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            stopRefresh();
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        // The footer is shown only while load-more is on; a height of 0 hides it.
        setHeight(footerView, enable ? threshold : 0);
    }

    public void stopRefresh() {
        refreshing = false;
        headerView.setText("下拉刷新");
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerView.setText("加载更多");
    }

    private void startRefresh() {
        refreshing = true;
        headerView.setText("正在刷新…");
        setHeaderHeight(threshold);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Prevents double requests: no load while one runs, during a refresh, or while disabled.
        if (pullLoadEnabled && !loading && !refreshing) {
            loading = true;
            footerView.setText("正在加载…");
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // -1 means no baseline yet, after a release or before any DOWN, so this MOVE gives
                // a delta of 0.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header follows half the finger's travel, e.g. a 40 px drag adds 20 px; once
                // it is open, moving up shrinks it too.
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight > 0 || deltaY > 0)) {
                    // 下拉：头部随手指拉开
                    setHeaderHeight(headerHeight + (int) (deltaY / 2));
                    headerView.setText(headerHeight > threshold ? "松开刷新" : "下拉刷新");
                } else if (pullLoadEnabled && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    // 在底部继续上拉
                    footerPull -= deltaY;
                }
                break;
            // UP, CANCEL and any other action end the gesture: a header past threshold starts a
            // refresh, and a shorter one closes.
            default:
                lastY = -1;
                if (!refreshing && headerHeight > 0) {
                    if (headerHeight > threshold) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                // footerPull counts only upward travel at the end, e.g. three moves of 30 px give
                // 90, above the 60 px threshold at density 1.
                if (footerPull > threshold) {
                    startLoadMore();
                }
                footerPull = 0;
                break;
        }
        // The list still scrolls normally, since every event is also passed to ListView.
        return super.onTouchEvent(ev);
    }
}
