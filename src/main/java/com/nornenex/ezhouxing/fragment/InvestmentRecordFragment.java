/*
 * Lists the investment records of one borrow, loaded by BorrowApi.loadInvestRecords with the
 * Action argument's arg3 and arg4, under a count of how many records there are. onCreateView
 * checks the argument, clears records, starts the load, and then looks up the list and count views
 * and creates the adapter. A non-empty result is appended to records and the adapter, and rootView
 * replaces the loading view. An empty result shows the empty view, and a failure shows the failure
 * view.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.InvestRecord;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class InvestmentRecordFragment extends BaseFragment {
    private View rootView;
    private ListView listView;
    private TextView personNumView;

    public static InvestmentRecordFragment newInstance() {
        return new InvestmentRecordFragment();
    }

    /**
     * Cleared for each new view; every successful load appends here, and its size is the count shown.
     */
    List<InvestRecord> records = new ArrayList<>();
    MultiItemAdapter adapter;

    /**
     * Wraps each record in an AdapterItem whose row keeps person, time and money TextViews in a
     * ViewHolder tag for reuse.
     */
    private List<AdapterItem> createItems(List<InvestRecord> source) {
        List<AdapterItem> items = new ArrayList<>();
        for (final InvestRecord record : source) {
            AdapterItem item = new AdapterItem(record) {

                @Override
                public View newView(Context context, int position,
                                    Object data) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.item_listview_record,
                            null);

                    TextView tvPerson = (TextView) view
                            .findViewById(R.id.tvPerson);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    TextView tvMoney = (TextView) view
                            .findViewById(R.id.tvMoney);

                    ViewHolder holder = new ViewHolder(tvPerson, tvTime,
                            tvMoney);
                    view.setTag(holder);
                    bindFields(context, position, view, data);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view,
                                     Object data) {
                    bindFields(context, position, view, data);
                }

                // The views are read by index in ViewHolder constructor order (person, time,
                // money), so the two places must stay in step.
                public void bindFields(Context context, int position, View view,
                                       Object data) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    View[] views = holder.getViews();

                    TextView tvPerson = (TextView) views[0];
                    TextView tvTime = (TextView) views[1];
                    TextView tvMoney = (TextView) views[2];
                    InvestRecord record = (InvestRecord) data;

                    tvPerson.setText(record.invester);
                    tvTime.setText(record.investTime);
                    tvMoney.setText(record.amount);

                }
            };
            items.add(item);
        }

        return items;
    }

    private void loadRecords(String key, String borrowId) {
        BorrowApi.getInstance(getContext()).loadInvestRecords(key, borrowId,
                new HttpCallback<List<InvestRecord>>() {

                    @Override
                    public void onSuccess(List<InvestRecord> result) {
                        if (result != null && !result.isEmpty()) {
                            records.addAll(result);
                            List<AdapterItem> items = createItems(result);
                            adapter.addItems(items);
                            listView.setAdapter(adapter);
                            // The count comes from records, not from this page: after 12 records
                            // it shows 12 followed by the fixed suffix.
                            personNumView.setText(records.size() + "人次");
                            getContentLayout().removeAllViews();
                            getContentLayout().addView(rootView);
                        } else {
                            getContentLayout().removeAllViews();
                            getContentLayout().addView(createEmptyView());
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String message) {
                        getContentLayout().removeAllViews();
                        getContentLayout().addView(createFailureView());
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_investment_record,
                container, false);
        getContentLayout().addView(createLoadingView());

        Action action = (Action) getSerializableArgument();
        // With no Action or an empty arg3, the failure view is shown and no request is sent;
        // listView, personNumView and adapter then stay unassigned.
        if (action == null || TextUtils.isEmpty(action.arg3)) {
            getContentLayout().removeAllViews();
            getContentLayout().addView(createFailureView());
            return contentLayout;
        }

        // records is a field that lives as long as the fragment instance, so it is emptied here to
        // keep a recreated view from counting the old records.
        records.clear();
        // The callback uses listView, personNumView and adapter, which are assigned below, so they
        // must be set before any response is handled.
        loadRecords(action.arg3, action.arg4);

        listView = (ListView) rootView.findViewById(R.id.xlRecordList);
        personNumView = (TextView) rootView.findViewById(R.id.tvPersonNum);

        adapter = new MultiItemAdapter(getContext());

        return contentLayout;
    }

}
