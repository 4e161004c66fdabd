/*
 * Shows a pull-to-refresh list of hot activities built from three fixed HotActivity entries
 * created in onCreateView. Each entry becomes an AdapterItem for MultiItemAdapter. newView
 * inflates a row and stores its child views in a ViewHolder tag, and bindView reuses that tag to
 * refill a recycled row. The fragment registers itself as the list's listener, but its refresh and
 * load-more callbacks take no action, so the list never changes after creation.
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
import com.nornenex.ezhouxing.bean.HotActivity;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.ui.view.XListView.XListViewListener;

import java.util.ArrayList;
import java.util.List;

/** 发现 - 热门活动 */
public class DiscoverHotActivityFragment extends BaseFragment implements XListViewListener {

    private View rootView;
    private XListView listView;
    /**
     * Filled in place by addSampleActivities. createItems receives this same list, so its size
     * decides which row counts as the last.
     */
    private List<HotActivity> activities = new ArrayList<HotActivity>();

    public static DiscoverHotActivityFragment newInstance() {
        return new DiscoverHotActivityFragment();
    }

    /**
     * Wraps each item in an anonymous AdapterItem that captures the whole list, so fillView can
     * compare a row's position with the list size.
     */
    private List<AdapterItem> createItems(final List<HotActivity> items) {
        List<AdapterItem> listItems = new ArrayList<AdapterItem>();
        for (HotActivity item : items) {
            listItems.add(new AdapterItem(item) {
                @Override
                public View newView(final Context context, final int position, final Object data) {
                    View v = LayoutInflater.from(context).inflate(R.layout.item_listview_discover_hot, null);
                    View vSingleBottom = v.findViewById(R.id.vSingleBottom);
                    TextView tvDurationTime = (TextView) v.findViewById(R.id.tvDurationTime);
                    ImageView ivActivityImage = (ImageView) v.findViewById(R.id.ivActivityImage);
                    TextView tvDesc = (TextView) v.findViewById(R.id.tvDesc);
                    // The order here matters: fillView reads the holder's views by index 0 to 3 in
                    // exactly this order, so any change here must be mirrored there.
                    v.setTag(new ViewHolder(vSingleBottom, tvDurationTime, ivActivityImage, tvDesc));
                    fillView(context, position, v, data);
                    return v;
                }

                @Override
                public void bindView(Context context, int position, View v, Object data) {
                    fillView(context, position, v, data);
                }

                // Shared by newView and bindView, so fresh and recycled rows get the same content.
                // The bottom view is hidden only at the last position: with three items, position
                // 2 hides it while positions 0 and 1 show it, and recycled rows are reset to
                // visible.
                public void fillView(Context context, int position, View v, Object data) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    View[] views = holder.getViews();
                    View vSingleBottom = views[0];
                    TextView tvDurationTime = (TextView) views[1];
                    ImageView ivActivityImage = (ImageView) views[2];
                    TextView tvDesc = (TextView) views[3];

                    HotActivity activity = (HotActivity) data;
                    tvDurationTime.setText(activity.duration);
                    tvDesc.setText(activity.description);

                    if (position == items.size() - 1) { //last item
                        vSingleBottom.setVisibility(View.GONE);
                    } else {
                        vSingleBottom.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        return listItems;
    }

    private void addSampleActivities() {
        // Cleared first so that a repeated onCreateView, with the field kept on the same fragment
        // instance, does not append another three entries.
        activities.clear();
        // Creates three entries with ids "0", "1" and "2", and descriptions of "描述" followed by
        // the same index.
        for (int i = 0; i < 3; i++) {
            HotActivity activity = new HotActivity();
            activity.id = i + "";
            activity.duration = "2015-10-1" + i + "至2015-11-10";
            activity.imageUrl = "";
            activity.description = "描述" + i;
            activities.add(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discover_hot, container, false);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvGenericTitle);
        tvTitle.setText("最热活动");

        addSampleActivities();

        listView = (XListView) rootView.findViewById(R.id.xlActivitysList);
        List<AdapterItem> listItems = createItems(activities);
        MultiItemAdapter adapter = new MultiItemAdapter(getContext(), listItems);
        listView.setAdapter(adapter);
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
