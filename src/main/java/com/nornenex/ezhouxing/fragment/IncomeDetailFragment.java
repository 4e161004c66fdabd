/*
 * Shows one investment's detail header above a paged list of its payments, both taken from
 * UserAccountManager.loadInvestDetail for the product id carried in the Action argument.
 * onCreateView shows a loading view, starts the first load at offset 0, and then sets up the
 * XListView and adapter. Pull-to-refresh and load-more both go through loadDetail, and the offset
 * decides whether a page replaces or extends the list. Each page with a detail rebinds the header,
 * appends its payments to items and the adapter, and calls finishLoad. finishLoad uses loadMode to
 * pick which indicator stops and where the list scrolls.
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
import com.nornenex.ezhouxing.bean.FinanceItem;
import com.nornenex.ezhouxing.bean.ReceivePayment;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class IncomeDetailFragment extends BaseFragment implements
        XListView.XListViewListener {
    /**
     * Detail layout holding the header fields and the payment list, placed into the content layout
     * once the first page returns a detail.
     */
    View rootView;
    TextView title, money, time, status;
    TextView annualYield, dueTime, investTime, expireTime, interest, investMoney;
    TextView incomeMoney, incomeTotal;
    XListView listView;

    MultiItemAdapter adapter;
    /**
     * 0 means refresh and 1 means load-more. It is set just before each loadDetail call and read
     * in finishLoad to decide which indicator stops and the scroll position.
     */
    int loadMode = 0;

    /**
     * Read from the Action argument's arg3 in onCreateView and sent with every request.
     */
    String productId;
    /**
     * Payments loaded so far, kept in the same order as the adapter rows; its size is the next
     * load-more offset and is used in finishLoad to position the list.
     */
    List<ReceivePayment> items = new ArrayList<>();

    public static IncomeDetailFragment newInstance() {
        return new IncomeDetailFragment();
    }

    /**
     * Wraps each payment in an AdapterItem. newView inflates a row and keeps its three TextViews
     * in a ViewHolder tag, and bindView refills a reused row from that tag.
     */
    private List<AdapterItem> createItems(List<ReceivePayment> itemList) {
        List<AdapterItem> items = new ArrayList<>();
        for (final ReceivePayment item : itemList) {
            AdapterItem adapterItem = new AdapterItem(item) {

                @Override
                public View newView(Context context, int position,
                                    Object data) {

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(
                            R.layout.fragment_income_detail_item, null);

                    TextView tvMoney = (TextView) view
                            .findViewById(R.id.tvMoney);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    TextView tvStatus = (TextView) view
                            .findViewById(R.id.tvStatus);
                    ViewHolder holder = new ViewHolder(tvMoney, tvTime,
                            tvStatus);
                    view.setTag(holder);

                    bindFields(context, position, view, data);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view,
                                     Object data) {
                    bindFields(context, position, view, data);
                }

                // The views are read back by index in the order they were passed to the ViewHolder
                // constructor (money, time, status), so both places must change together.
                public void bindFields(Context context, int position, View view,
                                       Object data) {
                    ViewHolder holder = (ViewHolder) view.getTag();

                    View[] views = holder.getViews();

                    TextView tvMoney = (TextView) views[0];
                    TextView tvTime = (TextView) views[1];
                    TextView tvStatus = (TextView) views[2];

                    ReceivePayment item = (ReceivePayment) data;

                    tvMoney.setText(item.amount);
                    tvTime.setText(item.time);
                    tvStatus.setText(item.status);
                }
            };
            items.add(adapterItem);
        }
        return items;
    }

    /**
     * size is the number of rows just appended. items already includes them, so with 10 old rows
     * and 5 new ones the selection is 15 - 5 = 10, the first new row. An empty load-more passes
     * 0, which keeps the selection at the last row.
     */
    private void finishLoad(int size) {
        if (loadMode == 0) {
            listView.stopRefresh();
            listView.setSelection(0);
        } else {
            listView.stopLoadMore();
            listView.setSelection(items.size() - size);
        }
    }

    /**
     * An empty statusText falls back to the pending amount, and a null reward shows "0.0".
     */
    private void bindDetail(FinanceItem detail) {
        // detail.product is dereferenced with no null check, so every detail passed here must
        // carry a product.
        title.setText(detail.product.getTitle());
        money.setText(detail.investMoney);
        time.setText(detail.investTime);
        if (!TextUtils.isEmpty(detail.statusText))
            status.setText(detail.statusText);
        else
            status.setText("待收：" + detail.pendingMoney + "元");

        annualYield.setText(detail.product.getLilv());
        // Term and term type are joined with no separator, so the second value must carry its own
        // unit text.
        dueTime.setText(detail.product.getTerm() + detail.product.getTermType());

        // The same investTime is shown raw in the top time field and normalized here.
        investTime.setText(CommonUtils.normalizeDate(detail.investTime));

        expireTime.setText(CommonUtils.normalizeDate(detail.product.getEndTime()));

        if (detail.reward != null) {
            interest.setText(detail.reward.getMoney());
        } else {
            interest.setText("0.0");
        }

        investMoney.setText(detail.investMoney);

        incomeMoney.setText(detail.incomeMoney);

        incomeTotal.setText(detail.incomeTotal);
    }

    /**
     * offset is 0 for the first page or a refresh, otherwise the count of rows
     * already loaded.
     */
    private void loadDetail(final int offset) {
        UserAccountManager.getInstance(getContext()).loadInvestDetail(offset,
                productId, new HttpCallback<FinanceItem>() {

                    @Override
                    public void onSuccess(FinanceItem detail) {
                        // A null detail on the first page shows the empty view and returns,
                        // leaving items and the adapter as they were.
                        if (offset == 0) {
                            if (detail == null) {
                                getContentLayout().removeAllViews();
                                getContentLayout().addView(createEmptyView());
                                return;
                            } else {
                                // A non-null first page swaps the loading, empty or failure view
                                // for rootView.
                                contentLayout.removeAllViews();
                                contentLayout.addView(rootView);
                            }

                        }

                        // Clearing keys on offset, so a refresh answer clears even after a later
                        // load-more gesture.
                        if (offset == 0) {
                            items.clear();
                        }

                        // The header is rebound on every page with a detail, including load-more
                        // pages.
                        if (detail != null) {
                            bindDetail(detail);
                        }

                        // A load-more that returns no detail or no payments still ends the footer
                        // spinner and tells the user there is nothing more.
                        if (offset != 0 && (detail == null
                                || detail.payments == null || detail.payments.isEmpty())) {
                            finishLoad(0);
                            DialogUtil.showToast(getContext(), "没有更多数据了！");
                        } else if (detail.payments != null && !detail.payments.isEmpty()) {
                            items.addAll(detail.payments);
                            List<AdapterItem> adapterItems = createItems(detail.payments);
                            adapter.addItems(adapterItems);
                            // The adapter is set again on every page; finishLoad then sets the
                            // selection that positions the list.
                            listView.setAdapter(adapter);

                            finishLoad(detail.payments.size());
                        } else {
                            // A first page with a detail but no payments shows the header over an
                            // empty list and only stops the refresh indicator.
                            finishLoad(0);
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String message) {
                        // With size 0, a failed refresh jumps to the top and a failed load-more
                        // keeps the selection at items.size().
                        finishLoad(0);
                        // A failed load-more keeps the rows already shown and only toasts the
                        // message. A failed first page or refresh replaces the whole content with
                        // the failure view.
                        if (offset != 0) {
                            DialogUtil.showToast(getContext(), message);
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
        // This empties the adapter at once. items itself is cleared in onSuccess, because offset is
        // 0.
        adapter.setItems(new ArrayList<AdapterItem>());
        // Offset 0 makes onSuccess clear items and rebind the view, the same as the first load.
        loadDetail(0);
    }

    @Override
    public void onLoadMore() {
        loadMode = 1;
        // The offset is the count already held: with 10 payments loaded, the request asks for rows
        // from offset 10.
        loadDetail(items.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_income_detail, container,
                false);

        title = (TextView) rootView.findViewById(R.id.tvName);
        money = (TextView) rootView.findViewById(R.id.tvMoney);
        time = (TextView) rootView.findViewById(R.id.tvTime);
        status = (TextView) rootView.findViewById(R.id.tvStatus);

        annualYield = (TextView) rootView.findViewById(R.id.tvAnnualYield);
        dueTime = (TextView) rootView.findViewById(R.id.tvDueTime);
        investTime = (TextView) rootView.findViewById(R.id.tvInvestTime);
        expireTime = (TextView) rootView.findViewById(R.id.tvExpireTime);
        interest = (TextView) rootView.findViewById(R.id.tvInterest);
        investMoney = (TextView) rootView.findViewById(R.id.tvInvestMoney);

        incomeMoney = (TextView) rootView.findViewById(R.id.tvIncomeMoney);
        incomeTotal = (TextView) rootView.findViewById(R.id.tvIncomeTotal);

        // This loading view stays until the first response replaces it with rootView, the empty
        // view or the failure view.
        getContentLayout().addView(createLoadingView());

        // The argument must be an Action; a missing argument would fail on the arg3 read.
        Action action = (Action) getSerializableArgument();
        productId = action.arg3;
        // The callback uses listView and adapter, which are assigned below, so they must be set
        // before any response is handled.
        loadDetail(0);

        listView = (XListView) rootView.findViewById(R.id.nsDetailList);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        adapter = new MultiItemAdapter(getContext());
        // contentLayout is returned rather than rootView, because the callbacks swap its children
        // between the loading, empty, failure and detail views.
        return contentLayout;
    }
}
