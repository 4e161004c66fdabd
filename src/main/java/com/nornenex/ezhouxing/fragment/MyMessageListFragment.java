/*
 * Shows one category of site messages in a pull-to-refresh list that pages from the server by row
 * offset and rebuilds its rows on each refresh. onCreateView either shows a notice pointing to
 * message settings, when the stored receive_message value is "0", or starts the first load.
 * loadMessages fills messages and the adapter, and finishLoadAndSelect ends the pull gesture.
 * Tapping a row or its delete icon goes through operateMessage, whose success sets needRefresh and
 * reloads. The fragment is registered on EventBus from onCreateView to onDestroyView, where it may
 * post an IntHolder carrying 4005, and it reacts to 4004 by re-reading the setting.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.SiteMessage;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.ui.view.XListView;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.DialogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyMessageListFragment extends BaseFragment implements XListView.XListViewListener {

    XListView listView;
    MultiItemAdapter adapter;
    String category;
    View rootView;
    /**
     * Rows held so far, in adapter order; its size is the offset onLoadMore sends and the base for
     * the selection after an append.
     */
    List<SiteMessage> messages = new ArrayList<>();
    /**
     * 0 while a refresh is pending and 1 after a load-more; it decides whether a reply is dropped
     * as stale, whether messages is cleared, and how finishLoadAndSelect ends the gesture.
     */
    int loadMode = 0;
    private boolean receiveDisabled = false;
    /**
     * Set only when a read or delete update succeeds; onDestroyView reads it.
     */
    private boolean needRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_notice, container, false);
        // category comes from the argument set by newInstance and is sent with every load request.
        category = (String) getSerializableArgument();
        // Registered here and unregistered in onDestroyView, so events are handled only while this
        // view exists.
        EventBus.getDefault().register(this);

        listView = (XListView) rootView.findViewById(R.id.xlNoticeList);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        adapter = new MultiItemAdapter(getContext());

        // Only the exact stored string "0" disables receiving; any other stored value loads
        // messages.
        receiveDisabled = "0".equals(DataStore.getInternalData(getContext(), "receive_message"));

        if (receiveDisabled) {
            final View disabledView = createTextView("你已屏蔽消息接收，如需查看，请打开消息设置");
            disabledView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActionWithTitle(new Action(36), "消息设置");
                }
            });
            getContentLayout().addView(disabledView);
        } else {
            getContentLayout().addView(createLoadingView());

            loadMessages(0);
        }

        // contentLayout is returned, and rootView is added to it only once a first page with rows
        // arrives.
        return contentLayout;
    }

    /**
     * Builds one adapter item per message; each item keeps the message it was built from, and
     * fillView reads that captured message rather than its data argument.
     */
    private List<AdapterItem> toAdapterItems(List<SiteMessage> messages) {
        List<AdapterItem> items = new ArrayList<>();
        for (final SiteMessage message : messages) {
            items.add(new AdapterItem(message) {
                @Override
                public View newView(Context cxt, int position, Object data) {
                    // Inflated without a parent, so the root's layout params from the XML are not
                    // applied.
                    View view = LayoutInflater.from(cxt).inflate(R.layout.fragment_notice_item2, null);

                    ImageView ivReadIcon = (ImageView) view.findViewById(R.id.ivReadIcon);
                    TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                    TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    ImageView ivDelete = (ImageView) view.findViewById(R.id.ivDelete);

                    // The holder stores the five views in this order and fillView reads them back
                    // by index 0 to 4, so both lists must change together.
                    view.setTag(new ViewHolder(ivReadIcon, tvTitle, tvContent, tvTime, ivDelete));

                    fillView(cxt, position, view, data);

                    return view;
                }

                @Override
                public void bindView(Context cxt, int position, View view, Object data) {
                    fillView(cxt, position, view, data);
                }

                public void fillView(Context cxt, int position, View view, Object data) {

                    View[] vs = ((ViewHolder) view.getTag()).getViews();
                    ImageView ivReadIcon = (ImageView) vs[0];
                    TextView tvTitle = (TextView) vs[1];
                    TextView tvContent = (TextView) vs[2];
                    TextView tvTime = (TextView) vs[3];
                    ImageView ivDelete = (ImageView) vs[4];

                    // The replacements change the message itself, so later binds of the same row
                    // find nothing left to replace. For example, "&amp;lt;b&amp;gt;" becomes
                    // "<b>", which Html.fromHtml then renders as bold.
                    message.title = message.title.replace("&amp;lt;", "<");
                    message.title = message.title.replace("&amp;gt;", ">");
                    tvTitle.setText(Html.fromHtml(message.title));
                    message.content = message.content.replace("&amp;lt;", "<");
                    message.content = message.content.replace("&amp;gt;", ">");
                    tvContent.setText(Html.fromHtml(message.content));
                    tvTime.setText(CommonUtils.normalizeDate(message.time));

                    if (message.read) {
                        ivReadIcon.setImageResource(R.drawable.notice_read);
                    } else {
                        ivReadIcon.setImageResource(R.drawable.notice_unread);
                    }

                    // Listeners are set again on every bind, so a reused row acts on the message
                    // it now shows.
                    ivDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the delete flag "1" with a null read flag.
                            operateMessage(message.id, null, "1");
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps on read rows send nothing, so no loading dialog appears for
                            // them.
                            if (!message.read) {
                                operateMessage(message.id, "1", null);
                            }
                        }
                    });
                }
            });
        }

        return items;
    }

    /**
     * offset is the number of rows already loaded. After 20 rows, load-more
     * requests 20. Only 0 means a first load, which swaps the content views.
     */
    private void loadMessages(final int offset) {
        UserAccountManager.getInstance(getContext()).loadMessages(offset, category, new HttpCallback<List<SiteMessage>>() {
            @Override
            public void onSuccess(List<SiteMessage> data) {
                // A load-more answer that arrives after a refresh began belongs to the old list.
                if (offset != 0 && loadMode == 0) {
                    return;
                }

                // Only a first page replaces the loading, empty or failure view; an empty first
                // page shows the empty view and returns before messages is touched.
                if (offset == 0) {
                    if (data == null || data.isEmpty()) {
                        getContentLayout().removeAllViews();
                        getContentLayout().addView(createEmptyView());
                        return;
                    }

                    contentLayout.removeAllViews();
                    contentLayout.addView(rootView);
                }

                // Clearing is keyed on loadMode (0 for refresh, 1 for load-more), not on offset.
                if (loadMode == 0) {
                    messages.clear();
                }
                messages.addAll(data);

                // Only the new page becomes items; addItems appends them after any rows already
                // held, and setAdapter is called again on every reply.
                List<AdapterItem> dataItems = toAdapterItems(data);
                adapter.addItems(dataItems);
                listView.setAdapter(adapter);

                finishLoadAndSelect(data.size());
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // The gesture is ended first, so the pull state is reset whichever error display
                // follows.
                finishLoadAndSelect(0);

                // A failed load-more keeps the current rows and shows the server message; a failed
                // first load replaces the content with the failure view.
                if (offset != 0) {
                    DialogUtil.showToast(MyMessageListFragment.this.getContext(), errMsg);
                } else {
                    contentLayout.removeAllViews();
                    contentLayout.addView(createFailureView());
                }
            }
        });
    }

    /**
     * readFlag and deleteFlag are passed through as given, null meaning this call leaves that
     * field unset; the loading dialog stays until one of the callbacks dismisses it.
     */
    private void operateMessage(String messageId, String readFlag, String deleteFlag) {
        final Dialog dialog = DialogUtil.showLoadingDialog(this.getContext());

        UserAccountManager.getInstance(this.getContext()).updateMessage(
                messageId, readFlag, deleteFlag, new HttpCallback() {
                    @Override
                    public void onSuccess(Object data) {

                        dialog.dismiss();

                        DialogUtil.showToast(MyMessageListFragment.this.getContext(), "消息操作成功！");

                        needRefresh = true;

                        // A successful change reloads from offset 0 instead of editing the row, so
                        // the list is rebuilt from the server's reply.
                        onRefresh();
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg) {
                        dialog.dismiss();

                        DialogUtil.showToast(MyMessageListFragment.this.getContext(), "消息操作失败！");
                    }
                });
    }

    public static MyMessageListFragment newInstance(String category) {
        MyMessageListFragment f = new MyMessageListFragment();
        // category is kept in the argument Bundle, so a recreated fragment reads it back.
        f.setSerializableArgument(category);
        return f;
    }

    /**
     * Ends the gesture that matches loadMode. After an append the selection moves to the first new
     * row: with 20 rows held and 15 appended, messages.size() is 35 and the selection is 35 - 15 =
     * 20.
     */
    private void finishLoadAndSelect(int count) {

        if (loadMode == 0) {
            listView.stopRefresh();
            listView.setSelection(0);
        } else {
            listView.stopLoadMore();
            listView.setSelection(messages.size() - count);
        }
    }

    @Override
    public void onRefresh() {
        loadMode = 0;
        // The adapter is emptied at once. messages is cleared only when data arrives, because loadMode
        // is 0.
        adapter.setItems(new ArrayList<AdapterItem>());
        loadMessages(0);
    }

    @Override
    public void onLoadMore() {
        // loadMode = 1 only marks "append". The request offset is the current row count.
        loadMode = 1;
        loadMessages(messages.size());
    }

    @Override
    public void onDestroyView() {
        // Because needRefresh is set only by a successful update, 4005 is posted only if this view
        // changed a message.
        if (needRefresh) {
            EventBus.getDefault().post(new IntHolder(4005));
        }
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus calls this on the main thread for every posted event, since the parameter type is
     * Object; only an IntHolder with value 4004 is acted on.
     */
    public void onEventMainThread(Object o) {
        if (o instanceof IntHolder) {
            IntHolder event = (IntHolder) o;
            if (event.value == 4004) {
                receiveDisabled = "0".equals(DataStore.getInternalData(getContext(), "receive_message"));
                // If receiving is now on, the loading view is shown and the list refreshes; if it
                // is still off, the screen is left as it is.
                if (!receiveDisabled) {
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(createLoadingView());
                    onRefresh();
                }
            }
        }
    }
}
