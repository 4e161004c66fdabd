/*
 * Shows sign-in days as a one-row GridView and starts a sign-in Action when any cell is tapped.
 * onCreateView calls setupGrid, which fills signDays with twenty locally built cells and sizes the
 * grid to twenty columns. The cells then go through an AdapterItem whose fillViews styles each day
 * by its state. The tap handler ignores which cell was chosen and starts an Action that carries
 * the sign URL with the user's token and a page title.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.SignDay;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DiscoverSignFragment extends BaseFragment {
    private View rootView;
    private GridView gridView;
    /**
     * Kept as a field across onCreateView calls; setupGrid clears it before refilling it, so
     * repeated calls do not add duplicate cells.
     */
    private List<SignDay> signDays = new ArrayList<SignDay>();

    public static DiscoverSignFragment newInstance() {
        return new DiscoverSignFragment();
    }

    /**
     * Each SignDay becomes an anonymous AdapterItem. newView inflates a cell and stores the month,
     * day and state views in a ViewHolder in that order, and both newView and bindView finish in
     * fillViews.
     */
    private List<AdapterItem> buildAdapterItems(List<SignDay> source) {
        List<AdapterItem> items = new ArrayList<AdapterItem>();
        for (SignDay signedDay : source) {
            items.add(new AdapterItem(signedDay) {
                @Override
                public View newView(Context context, int position, Object data) {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_gridview_discover_sign, null);
                    TextView tvMonth = (TextView) view.findViewById(R.id.tvSignMonth);
                    TextView tvDay = (TextView) view.findViewById(R.id.tvSignDay);
                    TextView tvState = (TextView) view.findViewById(R.id.tvSignState);
                    view.setTag(new ViewHolder(tvMonth, tvDay, tvState));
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
                    TextView tvMonth = (TextView) views[0];
                    TextView tvDay = (TextView) views[1];
                    TextView tvState = (TextView) views[2];
                    SignDay cell = (SignDay) data;
                    tvMonth.setText(cell.month);
                    tvDay.setText(cell.day);
                    // The state label is cleared first because a recycled cell may still show text
                    // from an earlier state; states "1" and "2" then set it again.
                    tvState.setText("");
                    // States are compared as strings, so a null state matches no branch and does
                    // not throw. "0" gets the signed background and no label, "1" the signed
                    // background with a green label, and "2" the unsigned background with a red
                    // label. Any other value leaves the cell's earlier colors and background in
                    // place.
                    if ("0".equals(cell.state)) {
                        tvDay.setTextColor(Color.parseColor("#ffffff"));
                        tvDay.setBackgroundDrawable(getResources().getDrawable(R.drawable.signed_circle_bg));
                    } else if ("1".equals(cell.state)) {
                        tvDay.setTextColor(Color.parseColor("#ffffff"));
                        tvDay.setBackgroundDrawable(getResources().getDrawable(R.drawable.signed_circle_bg));
                        tvState.setText("已补签");
                        tvState.setTextColor(getResources().getColor(R.color.green));
                    } else if ("2".equals(cell.state)) {
                        tvDay.setTextColor(Color.parseColor("#ffffff"));
                        tvDay.setBackgroundDrawable(getResources().getDrawable(R.drawable.unsigned_circle_bg));

                        tvState.setText("补签");
                        tvState.setTextColor(getResources().getColor(R.color.red));
                    }

                }
            });
        }
        return items;
    }

    /**
     * Appends the current user's token as an "&token=" parameter to ApiConfig.signUrl. The Action
     * carries that URL in arg3 and the page title string in arg4.
     */
    private void signIn() {
        String tokenParam = "&token=" + UserAccountManager.getInstance(getContext()).token;
        Action action = new Action(1001);
        action.arg3 = ApiConfig.signUrl + tokenParam;
        action.arg4 = getString(R.string.title_user_sign);
        startAction(action);
    }

    /**
     * Must run after gridView is found, because it reads the grid's layout params. The cast holds
     * only while the grid sits in a LinearLayout; with any other parent it throws
     * ClassCastException.
     */
    private void setupGrid() {
        signDays.clear();
        for (int i = 0; i < 20; i++) {
            SignDay cell = new SignDay();
            cell.month = "5";
            cell.day = "" + i;
            // i % 3 cycles the states across the cells; i = 4 gives day "4" with state "1", and i
            // = 5 gives state "2".
            cell.state = "" + (i % 3);
            signDays.add(cell);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // The width is columns times column width, 20 × 110 = 2200 pixels, so all twenty cells fit
        // in one row. Changing the cell count means changing both 20s and this product together.
        params.width = 110 * 20;
        gridView.setNumColumns(20);
        gridView.setColumnWidth(110);
        gridView.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_discover_sign, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gvSignDate);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvGenericTitle);
        tvTitle.setText("签到");

        // setupGrid must run before buildAdapterItems, which reads the signDays that it fills.
        setupGrid();
        List<AdapterItem> items = buildAdapterItems(signDays);
        gridView.setAdapter(new MultiItemAdapter(getContext(), items));

        // Every cell tap calls signIn, whatever its position or state.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                signIn();
            }
        });

        return rootView;
    }
}
