/*
 * Lists recharge records in a pull-to-refresh list that pages from the server by record offset.
 * onCreateView shows a loading view, reads an optional filter from an Action argument and requests
 * the first page. loadPage appends each reply to payItems and the adapter, and finishLoadAndSelect
 * ends the gesture. onRefresh and onLoadMore set loadMode before requesting, and
 * finishLoadAndSelect reads it to choose how to finish.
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
import com.nornenex.ezhouxing.bean.PayItem;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class MyRechargeListFragment extends BaseFragment implements XListView.XListViewListener {

    XListView listView;
    MultiItemAdapter adapter;
    View rootView;
    /**
     * Records held so far; its size is the offset for the next page.
     */
    List<PayItem> payItems = new ArrayList<>();
    int loadMode = 0;
    /**
     * Sent with every request; it stays empty unless an Action argument is present.
     */
    String filter = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pay_history, container, false);

        getContentLayout().addView(createLoadingView());

        Action action = (Action) getSerializableArgument();
        if (action != null) {
            filter = action.arg3;
        }

        loadPage(0);

        listView = (XListView) rootView.findViewById(R.id.xlPayList);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        adapter = new MultiItemAdapter(getContext());

        return contentLayout;
    }

    private List<AdapterItem> toAdapterItems(List<PayItem> records) {
        List<AdapterItem> items = new ArrayList<>();
        // Builds one adapter item per record, each rendering through fillView on both creation and
        // rebinding.
        for (final PayItem record : records) {
            items.add(new AdapterItem(record) {
                @Override
                public View newView(Context cxt, int position, Object data) {
                    View view = LayoutInflater.from(cxt).inflate(R.layout.list_item_pay_history, null);

                    TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    TextView tvChannel = (TextView) view.findViewById(R.id.tvChannel);
                    TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);

                    // The holder order matches the indexes 0 to 3 that fillView reads back.
                    view.setTag(new ViewHolder(tvAmount, tvTime, tvChannel, tvStatus));

                    fillView(cxt, position, view, data);

                    return view;
                }

                @Override
                public void bindView(Context cxt, int position, View view, Object data) {
                    fillView(cxt, position, view, data);
                }

                public void fillView(Context cxt, int position, View view, Object data) {

                    View[] vs = ((ViewHolder) view.getTag()).getViews();
                    TextView tvAmount = (TextView) vs[0];
                    TextView tvTime = (TextView) vs[1];
                    TextView tvChannel = (TextView) vs[2];
                    TextView tvStatus = (TextView) vs[3];

                    // Text comes from the data argument, which is the record the item was built
                    // with.
                    PayItem item = (PayItem) data;

                    // The amount is concatenated as is, so an amount of 50 shows as "金额：50元".
                    tvAmount.setText("金额：" + item.amount + "元");
                    tvTime.setText(item.time);
                    tvChannel.setText("渠道：" + item.channel);
                    tvStatus.setText(item.result);

                }
            });
        }

        return items;
    }

    /**
     * offset is the number of records already loaded. Only 0 swaps the loading
     * view for the list or the empty or failure view.
     */
    private void loadPage(final int offset) {
        UserAccountManager.getInstance(getContext()).loadRechargeRecords(offset, filter, new HttpCallback<List<PayItem>>() {
            @Override
            public void onSuccess(List<PayItem> data) {
                // Only the first page swaps views; an empty first page shows the empty view and
                // skips the rest of this method.
                if (offset == 0) {
                    if (data == null || data.isEmpty()) {
                        getContentLayout().removeAllViews();
                        getContentLayout().addView(createEmptyView());
                        return;
                    }

                    contentLayout.removeAllViews();
                    contentLayout.addView(rootView);
                }
                // A later page with no list counts as an empty one.
                if (data == null) {
                    data = new ArrayList<>();
                }

                // Clearing depends on offset, so a first page clears even after a later load-more.
                if (offset == 0) {
                    payItems.clear();
                }
                payItems.addAll(data);

                // addItems appends only the new page; onRefresh empties the adapter beforehand, so
                // a first page does not stack on old rows.
                List<AdapterItem> dataItems = toAdapterItems(data);
                adapter.addItems(dataItems);
                listView.setAdapter(adapter);

                finishLoadAndSelect(data.size());
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // The gesture is ended before choosing between a toast for a later page and the
                // failure view for the first.
                finishLoadAndSelect(0);

                if (offset != 0) {
                    DialogUtil.showToast(MyRechargeListFragment.this.getContext(), errMsg);
                } else {
                    contentLayout.removeAllViews();
                    contentLayout.addView(createFailureView());
                }
            }
        });
    }

    /**
     * No argument is set here, so filter stays empty for fragments made by this method.
     */
    public static MyRechargeListFragment newInstance() {
        return new MyRechargeListFragment();
    }

    /**
     * After a refresh the list goes to the top; after an append it selects the first new record,
     * e.g. 40 held after 20 new gives position 40 - 20 = 20.
     */
    private void finishLoadAndSelect(int count) {

        if (loadMode == 0) {
            listView.stopRefresh();
            listView.setSelection(0);
        } else {
            listView.stopLoadMore();
            listView.setSelection(payItems.size() - count);
        }
    }

    @Override
    public void onRefresh() {
        loadMode = 0;
        // Rows disappear at once, while payItems is cleared only when the offset-0 reply arrives.
        adapter.setItems(new ArrayList<AdapterItem>());
        loadPage(0);
    }

    @Override
    public void onLoadMore() {
        loadMode = 1;
        // The offset is the count already held. loadMode = 1 only marks "append".
        loadPage(payItems.size());
    }
}
