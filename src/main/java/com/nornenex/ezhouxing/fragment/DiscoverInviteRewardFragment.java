/*
 * Shows the rewards earned from invited users' investments. onCreateView puts a loading view into
 * the content layout, inflates the reward layout and requests the reward list through HomeApi. The
 * callback swaps the content layout's children for the reward layout, an empty view or a failure
 * view. On success a summary label is set and each reward becomes one adapter row. Rows hold their
 * four labels in a ViewHolder, and both newView and bindView fill them through a shared fillViews.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.HomeApi;
import com.nornenex.ezhouxing.bean.InviteReward;
import com.nornenex.ezhouxing.bean.InviteRewardList;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DiscoverInviteRewardFragment extends BaseFragment {
    /**
     * This layout stays detached until onSuccess receives a non-empty reward list and adds it to
     * the content layout.
     */
    private View rootView;
    private TextView totalRewardView;
    private ListView listView;

    public static DiscoverInviteRewardFragment newInstance() {
        return new DiscoverInviteRewardFragment();
    }

    /**
     * Each reward becomes an anonymous AdapterItem. The adapter calls newView for a new row and
     * bindView for a recycled one, and both write the row's text in fillViews, so a reused row
     * never keeps text from its previous reward.
     */
    private List<AdapterItem> buildAdapterItems(List<InviteReward> source) {
        List<AdapterItem> items = new ArrayList<AdapterItem>();
        for (InviteReward reward : source) {
            items.add(new AdapterItem(reward) {
                @Override
                public View newView(Context context, int position, Object data) {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_listview_invite_reward, null);
                    TextView tvInviteUserView = (TextView) view.findViewById(R.id.tvItemInviteUser);
                    TextView tvProductView = (TextView) view.findViewById(R.id.tvInvestmentProduct);
                    TextView tvTimeView = (TextView) view.findViewById(R.id.tvInvestmentTime);
                    TextView tvRewardView = (TextView) view.findViewById(R.id.tvInviteRewardMoney);
                    // The views are stored as user, product, time and reward, and fillViews reads
                    // them back by index 0 to 3 in that order.
                    view.setTag(new ViewHolder(tvInviteUserView, tvProductView, tvTimeView, tvRewardView));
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
                    TextView tvInviteUserView = (TextView) views[0];
                    TextView tvProductView = (TextView) views[1];
                    TextView tvTimeView = (TextView) views[2];
                    TextView tvRewardView = (TextView) views[3];
                    InviteReward reward = (InviteReward) data;
                    tvInviteUserView.setText(reward.invester);
                    tvProductView.setText(reward.borrowName);
                    tvTimeView.setText(reward.investTime);
                    // The profit gets the "元" suffix by string concatenation, so a profit of 50
                    // shows as "50元".
                    tvRewardView.setText(reward.profit + "元");
                }
            });
        }
        return items;
    }

    private void loadInviteRewards() {
        HomeApi.getInstance(getContext()).loadInviteReward(new HttpCallback<InviteRewardList>() {

            @Override
            public void onSuccess(InviteRewardList result) {
                // Any of a null result, a null list or an empty list falls through to the empty
                // view; only a non-empty list shows the reward layout.
                if (result != null && result.items != null && !result.items.isEmpty()) {
                    // Removing all children first drops the loading view so that only the chosen
                    // state is visible.
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(rootView);

                    totalRewardView.setText(result.count + "人");
                    List<AdapterItem> items = buildAdapterItems(result.items);
                    // A new adapter is built from this response's items each time, replacing any
                    // earlier one.
                    listView.setAdapter(new MultiItemAdapter(getContext(), items));

                } else {
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(createEmptyView());
                }
            }

            @Override
            public void onFailure(String error, String message) {
                // Neither the error nor the message is shown; every failure gets the same generic
                // failure view.
                getContentLayout().removeAllViews();
                getContentLayout().addView(createFailureView());
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the callback attaches it to the content layout
        // later.
        rootView = inflater.inflate(R.layout.fragment_invite_reward, container, false);

        getContentLayout().addView(createLoadingView());

        loadInviteRewards();

        totalRewardView = (TextView) rootView.findViewById(R.id.tvTotalNum);
        listView = (ListView) rootView.findViewById(R.id.xlInviteReward);

        // The fragment's view is the inherited contentLayout, not rootView, so the callbacks can
        // switch what it shows.
        return contentLayout;
    }
}
