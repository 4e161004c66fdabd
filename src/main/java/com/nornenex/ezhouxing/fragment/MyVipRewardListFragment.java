/*
 * Shows a one-shot list of VIP reward records for the type and date range carried in the
 * fragment's Action argument. onCreateView puts a loading view in contentLayout, inflates the page
 * and its list with both pull gestures off, then calls loadRewards; the callback replaces the
 * loading view with the page, an empty view or a failure view. Each RecordTriple becomes an
 * AdapterItem whose row shows first as the time, second as an amount and third in the status line.
 * There is no paging or refresh, so the list is built once per request.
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
import com.nornenex.ezhouxing.bean.RecordTriple;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 尊享奖励查询结果：arg3 奖励类型，arg4/arg5 起止日期
 */
public class MyVipRewardListFragment extends BaseFragment {

    XListView listView;
    View pageView;

    public static MyVipRewardListFragment newInstance() {
        return new MyVipRewardListFragment();
    }

    /**
     * Builds one AdapterItem per record; newView caches the time, money and status TextViews in a
     * ViewHolder in that order, fillViews reads them back by index, and bindView refills a reused
     * row.
     */
    private List<AdapterItem> toAdapterItems(List<RecordTriple> items) {

        List<AdapterItem> adapterItems = new ArrayList<>();
        for (RecordTriple item : items) {
            AdapterItem adapterItem = new AdapterItem(item) {
                @Override
                public View newView(Context context, int position, Object item) {

                    View view = LayoutInflater.from(context).inflate(R.layout.fragment_income_detail_item, null);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    TextView tvMoney = (TextView) view.findViewById(R.id.tvMoney);
                    TextView tvTitle = (TextView) view.findViewById(R.id.tvStatus);
                    view.setTag(new ViewHolder(tvTime, tvMoney, tvTitle));
                    fillViews(context, position, view, item);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view, Object item) {

                    fillViews(context, position, view, item);
                }

                public void fillViews(Context context, int position, View view, Object item) {

                    View[] views = ((ViewHolder) view.getTag()).getViews();
                    RecordTriple reward = (RecordTriple) item;
                    ((TextView) views[0]).setText(reward.first);
                    ((TextView) views[1]).setText(reward.second + "元");
                    ((TextView) views[2]).setText(reward.third);
                }
            };

            adapterItems.add(adapterItem);
        }

        return adapterItems;
    }

    private void loadRewards(String type, String startDate, String endDate) {

        UserAccountManager.getInstance(getContext()).loadVipRewardDetail(type, startDate, endDate, new HttpCallback<List<RecordTriple>>() {
            @Override
            public void onFailure(String errCode, String errMessage) {
                contentLayout.removeAllViews();
                contentLayout.addView(createFailureView());
            }

            @Override
            public void onSuccess(List<RecordTriple> items) {
                contentLayout.removeAllViews();
                // An empty result shows the empty view instead of the page, and the adapter is
                // only set when there are rows.
                if (items.isEmpty()) {
                    contentLayout.addView(createEmptyView());
                } else {
                    contentLayout.addView(pageView);
                    listView.setAdapter(new MultiItemAdapter(getContext(), toAdapterItems(items)));
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pageView = inflater.inflate(R.layout.fragment_pay_history, container, false);
        // The loading view stays until the callback swaps contentLayout's children.
        getContentLayout().addView(createLoadingView());

        listView = (XListView) pageView.findViewById(R.id.xlPayList);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        // The argument must be an Action; arg3 to arg5 go to the request unchanged.
        Action action = (Action) getSerializableArgument();
        loadRewards(action.arg3, action.arg4, action.arg5);
        return contentLayout;
    }

}
