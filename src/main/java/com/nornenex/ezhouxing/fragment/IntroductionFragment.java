/*
 * Shows a borrow's introduction, fetched by BorrowApi.loadIntroductions with the Action argument's
 * arg3 and arg4. A result of exactly one entry with non-empty htmlIntroduce is rendered in the
 * WebView. Any other non-empty result becomes list rows, and each row shows either its value as
 * HTML-styled text or, when it has children, a strip of cells built by createFlowView. The content
 * layout holds the loading view first, then rootView on success or the failure view on error. An
 * empty result also gets the failure view.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.BorrowIntroduction;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class IntroductionFragment extends BaseFragment {

    /**
     * Builds one cell for a child entry. The height comes from the finace_introduction_flow_height
     * dimension, the width wraps its content, and the weight is 0, so cells keep their own width
     * instead of sharing the strip.
     */
    private View createFlowView(Context context, BorrowIntroduction item) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.list_item_finance_introduction_flow, null);
        view.setGravity(Gravity.CENTER);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivFlowIcon);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(item.getTitle());
        int height = context.getResources().getDimensionPixelSize(
                R.dimen.finace_introduction_flow_height);
        LinearLayout.LayoutParams params;
        // With no image URL the icon is hidden and 5dp padding is added on all sides. Otherwise
        // the image is loaded into the icon through ImageLoaderUtil and no padding is set.
        if (TextUtils.isEmpty(item.getImgUrl())) {
            ivIcon.setVisibility(View.GONE);
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height);
            params.weight = 0;
            int padding = DialogUtil.dpToPx(getContext(), 5);
            view.setPadding(padding, padding, padding, padding);

        } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height);
            params.weight = 0;
            ImageLoaderUtil.getInstance().displayImage(item.getImgUrl(), ivIcon);
        }

        view.setLayoutParams(params);
        return view;
    }

    private View rootView;
    private ListView listView;
    private WebView webView;

    public static IntroductionFragment newInstance() {
        return new IntroductionFragment();
    }

    /**
     * Turns each entry into a list row. newView inflates the row and tags it with a ViewHolder,
     * and bindView refills a reused row from that tag.
     */
    private List<AdapterItem> createItems(List<BorrowIntroduction> itemList) {
        List<AdapterItem> items = new ArrayList<>();
        for (final BorrowIntroduction item : itemList) {
            AdapterItem adapterItem = new AdapterItem(item) {

                @Override
                public View newView(Context context, int position,
                                    Object data) {

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(
                            R.layout.list_item_finance_introduction, null);

                    TextView tvTitle = (TextView) view
                            .findViewById(R.id.tvTitle);
                    TextView tvValue = (TextView) view
                            .findViewById(R.id.tvValue);
                    LinearLayout llFlow = (LinearLayout) view
                            .findViewById(R.id.llUseFlow);

                    ViewHolder holder = new ViewHolder(tvTitle, tvValue, llFlow);
                    view.setTag(holder);

                    bindFields(context, position, view, data);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view,
                                     Object data) {
                    bindFields(context, position, view, data);
                }

                // Reads the views by index in ViewHolder constructor order: title, value, flow
                // container.
                public void bindFields(Context context, int position, View view,
                                       Object data) {
                    ViewHolder holder = (ViewHolder) view.getTag();

                    View[] views = holder.getViews();

                    TextView tvTitle = (TextView) views[0];
                    TextView tvValue = (TextView) views[1];
                    LinearLayout llFlow = (LinearLayout) views[2];

                    BorrowIntroduction it = (BorrowIntroduction) data;

                    tvTitle.setText(it.getTitle());

                    // An entry with at least one child shows the flow strip and hides the value
                    // text. An entry whose child list is null or empty shows its value instead.
                    if (it.getChild() != null && !it.getChild().isEmpty()) {
                        tvValue.setVisibility(View.GONE);
                        llFlow.setVisibility(View.VISIBLE);
                        List<BorrowIntroduction> children = it.getChild();

                        // Reused rows keep the cells from their last binding, so the strip is
                        // emptied before the cells are added again; without this, cells would pile
                        // up when rows are recycled.
                        llFlow.removeAllViews();

                        for (BorrowIntroduction child : children) {
                            llFlow.addView(createFlowView(context, child));
                        }

                    } else {
                        llFlow.setVisibility(View.GONE);
                        tvValue.setVisibility(View.VISIBLE);
                        // Html.fromHtml turns the value's markup into styled text, since a
                        // TextView does not render raw HTML.
                        tvValue.setText(Html.fromHtml(it.getValue()));
                    }
                }

            };
            items.add(adapterItem);
        }
        return items;
    }

    private void loadIntroduction(String key, String borrowId) {
        BorrowApi.getInstance(getContext()).loadIntroductions(key,
                borrowId, new HttpCallback<List<BorrowIntroduction>>() {

                    @Override
                    public void onFailure(String errorCode, String message) {
                        getContentLayout().removeAllViews();
                        getContentLayout().addView(createFailureView());
                    }

                    @Override
                    public void onSuccess(List<BorrowIntroduction> result) {
                        if (result != null && !result.isEmpty()) {
                            getContentLayout().removeAllViews();
                            getContentLayout().addView(rootView);
                            // Only a result with exactly one entry uses the WebView; two entries
                            // that both carry htmlIntroduce still go to the list.
                            if (result.size()==1 && !TextUtils.isEmpty(result.get(0).htmlIntroduce)) {
                                listView.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                                // A null base URL loads the HTML string as inline content with no
                                // origin to resolve relative links against.
                                webView.loadDataWithBaseURL(null,result.get(0).htmlIntroduce,"text/html","utf-8",null);
                            }else{
                                listView.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                List<AdapterItem> items = createItems(result);
                                listView.setAdapter(new MultiItemAdapter(
                                        getContext(), items));
                            }

                        } else {
                            // A null or empty result goes through onFailure with code "-2", so it
                            // shows the same failure view as a network error.
                            onFailure("-2", "没有数据");
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_introduction, container,
                false);
        getContentLayout().addView(createLoadingView());
        Action action = (Action) getSerializableArgument();
        // The callback uses listView and webView, which are looked up below, so they must be
        // assigned before any response is handled.
        loadIntroduction(action.arg3, action.arg4);

        listView = (ListView) rootView.findViewById(R.id.lvIntroduction);
        webView = (WebView) rootView.findViewById(R.id.webIntroduce);
        // Zoom, a wide viewport and overview mode let wide HTML fit the screen and still be
        // zoomed. DOM storage, file access, the app cache and multiple windows are turned on for
        // the loaded page.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        return contentLayout;
    }


}
