/*
 * Shows the people registered through the user's invitations. At creation a loading view goes into
 * the content layout and the invite list is requested through HomeApi. The callback then replaces
 * the content layout's children with the inflated result layout, an empty view or a failure view.
 * On success the count label is set from the response and the list gets one adapter item per
 * record. Rows keep their views in a ViewHolder, so a recycled row is refilled without repeated
 * findViewById calls.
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
import com.nornenex.ezhouxing.bean.InviteList;
import com.nornenex.ezhouxing.bean.RecordTriple;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DiscoverInviteResultFragment extends BaseFragment {

    /**
     * The inflated result layout stays off screen until a non-empty response arrives and onSuccess
     * adds it to the content layout.
     */
    private View rootView;
    private TextView countView;
    private ListView listView;

    public static DiscoverInviteResultFragment newInstance() {
        return new DiscoverInviteResultFragment();
    }

    /**
     * Wraps each record in an anonymous AdapterItem. newView builds a fresh row and bindView
     * refills a reused one, and both end in fillViews, so a row's text always comes from the data
     * it is bound to.
     */
    private List<AdapterItem> buildAdapterItems(List<RecordTriple> source) {
        List<AdapterItem> items = new ArrayList<AdapterItem>();
        for (RecordTriple person : source) {
            items.add(new AdapterItem(person) {
                @Override
                public View newView(Context context, int position, Object data) {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_listview_invite_person, null);
                    TextView tvInviterView = (TextView) view.findViewById(R.id.tvItemInviter);
                    TextView tvPhoneView = (TextView) view.findViewById(R.id.tvItemPhoneNumber);
                    TextView tvTimeView = (TextView) view.findViewById(R.id.tvRegisterTime);
                    // The holder stores the inviter, phone and time views in this order, and
                    // fillViews reads them back by index 0, 1 and 2, so the two orders must match.
                    view.setTag(new ViewHolder(tvInviterView, tvPhoneView, tvTimeView));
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
                    TextView tvInviterView = (TextView) views[0];
                    TextView tvPhoneView = (TextView) views[1];
                    TextView tvTimeView = (TextView) views[2];
                    RecordTriple person = (RecordTriple) data;
                    tvInviterView.setText(person.first);
                    tvPhoneView.setText(person.second);
                    tvTimeView.setText(person.third);
                }
            });
        }
        return items;
    }

    private void loadInvitePersons() {
        HomeApi.getInstance(getContext()).loadInviteList(new HttpCallback<InviteList>() {

            @Override
            public void onSuccess(InviteList result) {
                // A null result, a null list and an empty list all lead to the empty view; only a
                // list with at least one record shows the result layout.
                if (result != null && result.items != null && !result.items.isEmpty()) {
                    // Clearing first removes the loading view or any earlier state, so only one
                    // child is shown at a time.
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(rootView);

                    // The label uses the response's count field, not items.size(); a count of 12
                    // shows as "12人".
                    countView.setText(result.count + "人");
                    List<AdapterItem> items = buildAdapterItems(result.items);
                    listView.setAdapter(new MultiItemAdapter(getContext(), items));

                } else {
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(createEmptyView());
                }
            }

            @Override
            public void onFailure(String error, String message) {
                // The error code and message are both ignored; any failure shows the same generic
                // failure view.
                getContentLayout().removeAllViews();
                getContentLayout().addView(createFailureView());
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because this layout is added to the content layout later, by the
        // callback, not to container.
        rootView = inflater.inflate(R.layout.fragment_invite_result, container, false);

        getContentLayout().addView(createLoadingView());

        loadInvitePersons();

        countView = (TextView) rootView.findViewById(R.id.tvRegisterNum);
        listView = (ListView) rootView.findViewById(R.id.xlInvitePerson);

        // Returns the inherited contentLayout, whose children the callbacks swap, rather than
        // rootView.
        return contentLayout;
    }
}
