/*
 * Shows a paged list of withdrawal records for the payType taken from Action arg3, with
 * pull-to-refresh and load-more on an XListView. loadHistory requests records from an offset.
 * Offset 0 swaps the content layout to the list, the empty view or the failure view, and later
 * offsets append rows. payItems mirrors the loaded rows, so its size is the next offset. loadMode
 * records which gesture started the request, so updateListState stops the matching indicator.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * 提现记录
 */
public class MyCashListFragment extends BaseFragment implements XListView.XListViewListener{


    XListView listView;
    MultiItemAdapter adapter;
    View pageView;

    /**
     * Its size is both the next request offset and the basis for the scroll position after
     * load-more.
     */
    List<PayItem> payItems = new ArrayList<>();
    //0 下拉刷新，1上拉加载更多
    int loadMode = 0;
    /**
     * Passed unchanged to loadWithdrawRecords; it stays empty when no Action is supplied.
     */
    String payType = "";

    public static MyCashListFragment newInstance() {
        return new MyCashListFragment();
    }

    /**
     * Wraps each PayItem in an AdapterItem. newView inflates a row and stores its five TextViews
     * in a ViewHolder, and fillViews reads them back by index, so the constructor order and the
     * views[] indices must match.
     */
    private List<AdapterItem> toAdapterItems(List<PayItem> items){

        List<AdapterItem> adapterItems = new ArrayList<>();
        for (PayItem item : items){
            AdapterItem adapterItem = new AdapterItem(item) {
                @Override
                public View newView(Context context, int position, Object item) {

                    View view = LayoutInflater.from(context).inflate(R.layout.list_item_cash_history, null);
                    TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    TextView tvChannel = (TextView) view.findViewById(R.id.tvChannel);
                    TextView tvCashFee = (TextView) view.findViewById(R.id.tvCashFee);
                    TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
                    view.setTag(new ViewHolder(tvAmount, tvTime, tvChannel, tvCashFee, tvStatus));
                    fillViews(context, position, view, item);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view, Object item) {

                    fillViews(context, position, view, item);
                }

                public void fillViews(Context context, int position, View view, Object item) {

                    View[] views = ((ViewHolder)view.getTag()).getViews();
                    TextView tvAmount = (TextView) views[0];
                    TextView tvTime = (TextView) views[1];
                    TextView tvChannel = (TextView) views[2];
                    TextView tvCashFee = (TextView) views[3];
                    TextView tvStatus = (TextView) views[4];
                    PayItem payItem = (PayItem) item;
                    tvTime.setText(payItem.time);
                    tvAmount.setText("金额：" + payItem.amount + "元");
                    String cashFee = payItem.feeInfo;
                    // An empty fee hides the fee line entirely instead of showing an empty label.
                    if (TextUtils.isEmpty(cashFee)) {
                        tvCashFee.setText("");
                        tvCashFee.setVisibility(View.GONE);
                    } else {
                        tvCashFee.setText("手续费：" + payItem.feeInfo + "元");
                        tvCashFee.setVisibility(View.VISIBLE);
                    }

                    tvChannel.setText("渠道：" + payItem.channel);
                    tvStatus.setText(payItem.result);
                }
            };

            adapterItems.add(adapterItem);
        }

        return adapterItems;
    }


    private void loadHistory(final int offset) {

        UserAccountManager.getInstance(getContext()).loadWithdrawRecords(offset, payType, new HttpCallback<List<PayItem>>() {
            @Override
            public void onFailure(String errCode, String errMessage) {
                // Count 0 stops the active indicator without shifting the list.
                updateListState(0);
                if (offset == 0) {
                    contentLayout.removeAllViews();
                    contentLayout.addView(createFailureView());
                } else {
                    //toast
                    DialogUtil.showToast(getContext(), errMessage);
                }
            }

            @Override
            public void onSuccess(List<PayItem> items) {
                //初始加载成功显示布局
                if (offset == 0) {
                    // An empty first page shows the empty view and returns early, leaving payItems
                    // and the adapter as they were.
                    if (items == null || items.isEmpty()) {
                        getContentLayout().removeAllViews();
                        getContentLayout().addView(createEmptyView());
                        return;
                    } else {
                        contentLayout.removeAllViews();
                        contentLayout.addView(pageView);
                    }
                }
                //后续页没有列表时按空页处理
                if (items == null) {
                    items = new ArrayList<>();
                }

                //重置内存
                if (offset == 0) {
                    payItems.clear();
                }

                //写入内存
                payItems.addAll(items);

                // Only the newly loaded items are converted and appended, and the adapter is
                // reattached after each load.
                List<AdapterItem> adapterItems = toAdapterItems(items);
                adapter.addItems(adapterItems);
                listView.setAdapter(adapter);


                updateListState(items.size());
            }
        });

    }

    /**
     * Stops the indicator that matches loadMode. Example: in load-more mode, payItems grew from 20
     * to 30 with count 10, so the selection is 30 - 10 = 20, the first new row.
     */
    private void updateListState(int count) {

        if (loadMode == 0) {
            //下拉刷新
            listView.stopRefresh();
            listView.setSelection(0);
        } else {
            //上拉加载更多
            listView.stopLoadMore();
            listView.setSelection(payItems.size() - count);
        }
    }

    @Override
    public void onRefresh() {
        //下拉刷新
        loadMode = 0;
        // The adapter is emptied before the request, while payItems is cleared only when the
        // offset-0 load succeeds.
        adapter.setItems(new ArrayList<AdapterItem>());
        loadHistory(0);
    }

    @Override
    public void onLoadMore() {
        //上拉加载更多
        loadMode = 1;
        // Example: with 20 records loaded, the next request starts at offset 20.
        loadHistory(payItems.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pageView = inflater.inflate(R.layout.fragment_pay_history, container, false);
        // A loading placeholder fills the content layout until the first response replaces it.
        getContentLayout().addView(createLoadingView());

        Action action = (Action) getSerializableArgument();
        if (action != null) {
            payType =  action.arg3;
        }

        loadHistory(0);

        listView = (XListView)pageView.findViewById(R.id.xlPayList);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        adapter = new MultiItemAdapter(getContext());
        // Returns the base content layout rather than pageView; pageView is inserted only after a
        // non-empty first page.
        return contentLayout;
    }

}
