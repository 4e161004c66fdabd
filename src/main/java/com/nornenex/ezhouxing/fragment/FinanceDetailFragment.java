/*
 * Shows the detail screen for one borrow project. onCreateView reads the project id from the
 * fragment's argument Action, starts loadBorrow and looks up the layout's views, while the content
 * area shows a loading view. When a load succeeds, the result is stored in borrow, the
 * once-per-second countdown is posted on the shared handler, showBorrow fills the views, and the
 * inflated root replaces the loading view; a null result or a failure shows a failure view
 * instead. The commit button and each extend row turn clicks into Action objects handed to the
 * base class. An IntHolder event with value 4007 reloads the project, and onDestroyView
 * unregisters from EventBus and stops the countdown.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.Borrow;
import com.nornenex.ezhouxing.bean.BorrowExtend;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.AdapterView.AdapterItem;
import com.nornenex.ezhouxing.ui.AdapterView.MultiItemAdapter;
import com.nornenex.ezhouxing.ui.AdapterView.ViewHolder;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FinanceDetailFragment extends BaseFragment {

    private ImageView borrowImage;
    private TextView titleText;
    private TextView leftTimeText;
    private TextView percentText;
    private TextView projectMoneyText;
    private TextView leftMoneyText;
    private TextView limitTimeText;
    private TextView timeUnitText;
    private TextView progressText;
    private TextView publishTimeText;
    private TextView finishTimeText;
    private ProgressBar progressBar;
    private Button commitButton;
    private ListView extendListView;
    private LinearLayout timeLayout;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;

    private String projectId;
    /**
     * Null until the first successful load; the countdown is only posted after this is set, and
     * the commit click and countdownTask both read it.
     */
    private Borrow borrow;
    private View rootView;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it; both
     * countdownTask and the success path of loadBorrow use it.
     */
    private Handler handler = new Handler();
    // Refreshes the remaining-time display once per second
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            try {
                Date now = new Date();
                Date deadline = CommonUtils.parseDateTime(borrow.getEndTime());
                // Milliseconds to the deadline, truncated to whole seconds just below; the value
                // turns negative once the end time has passed, which is why the finished branch
                // hides the digits.
                long left = deadline.getTime() - now.getTime();
                left /= 1000;
                // Example: 90061 seconds left gives day 1, hour 1, minute 1 and second 1, since
                // 86400 + 3600 + 60 + 1 = 90061.
                long day = left / (60 * 60 * 24);
                long hour = (left / (60 * 60)) % 24;
                long minutes = (left / 60) % 60;
                long seconds = left % 60;
                if (isFinished(borrow)) {
                    leftTimeText.setText("已结束");
                    timeLayout.setVisibility(View.GONE);
                } else {
                    timeLayout.setVisibility(View.VISIBLE);
                    dayText.setText(CommonUtils.padTwoDigits(day));
                    hourText.setText(CommonUtils.padTwoDigits(hour));
                    minuteText.setText(CommonUtils.padTwoDigits(minutes));
                    secondText.setText(CommonUtils.padTwoDigits(seconds));
                }
                // Rescheduled in both branches, so the task keeps running until onDestroyView
                // removes it; an exception thrown earlier, such as from parsing the end time,
                // skips this line and ends the loop.
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static FinanceDetailFragment newInstance() {
        return new FinanceDetailFragment();
    }

    /**
     * Fills the views from a loaded Borrow; it is called from the load callback after borrow is
     * assigned, so every view field must already be looked up.
     */
    private void showBorrow(Borrow borrow) {
        ImageLoaderUtil.getInstance().displayImage(borrow.getImgUrl(), borrowImage);
        titleText.setText(borrow.getTitle());
        percentText.setText(borrow.getLilv());
        limitTimeText.setText(borrow.getTerm());
        timeUnitText.setText(borrow.getTermType());
        projectMoneyText.setText(borrow.getAmount() + "元");
        leftMoneyText.setText(borrow.getNeed() + "元");
        progressText.setText(borrow.getProgress());
        progressBar.setProgress((int) borrow.getProgressBar());
        // Keeps the first ten characters of each time string; a string shorter than ten characters
        // makes substring throw.
        publishTimeText.setText(borrow.getVerifyTime().substring(0, 10));
        finishTimeText.setText(borrow.getEndTime().substring(0, 10));

        // With a null or empty list, the list view keeps whatever adapter it had before.
        if (borrow.extendList != null && !borrow.extendList.isEmpty()) {
            List<AdapterItem> items = buildExtendItems(borrow);
            MultiItemAdapter adapter = new MultiItemAdapter(getContext(), items);
            extendListView.setAdapter(adapter);
        }

        // A finished project gets the disabled background and the completion text, so the button
        // can no longer start an investment.
        if (isFinished(borrow)) {
            commitButton.setBackgroundResource(R.drawable.generic_btn_unenabled);
            commitButton.setEnabled(false);
            commitButton.setText(R.string.finance_invest_complete);
        }
    }

    private void setupCommitButton() {
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAccountManager userAccountManager = UserAccountManager.getInstance(getContext());
                // Without a logged-in user, action type 1 is started instead of the confirm flow.
                if (userAccountManager.getCurrentUser() == null) {
                    startAction(new Action(1));
                } else {
                    Action action = new Action(34);
                    // Here arg3 carries the project id and arg4 the pay type; the extend rows put
                    // the key in arg3 instead.
                    action.arg3 = projectId;
                    action.arg4 = borrow.getPayType();
                    startActionWithTitleRes(action, R.string.title_finance_confirm);
                }
            }
        });
    }

    private void loadBorrow(String borrowId) {
        BorrowApi borrowApi = BorrowApi.getInstance(getContext());
        borrowApi.loadBorrowDetail(borrowId, new HttpCallback<Borrow>() {
            @Override
            public void onSuccess(Borrow resultBean) {
                // A null body is routed to onFailure with code -2, so both failure paths end on
                // the same failure view.
                if (resultBean == null) {
                    onFailure("-2", "没有查询到有效数据！");
                } else {
                    borrow = resultBean;
                    handler.post(countdownTask);
                    showBorrow(resultBean);
                    // Replaces the loading view added in onCreateView with the filled root layout.
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(rootView);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                getContentLayout().removeAllViews();
                getContentLayout().addView(createFailureView());
            }
        });
    }

    /**
     * A project counts as finished when its progress reaches 100 or it is marked expired.
     */
    private boolean isFinished(Borrow borrow) {
        return (borrow.getProgressBar() >= 100) || borrow.isExpire();
    }

    /**
     * Builds one adapter item per extend entry; each item inflates its own row in newView and
     * rebinds an existing row in bindView.
     */
    private List<AdapterItem> buildExtendItems(Borrow borrow) {
        List<AdapterItem> items = new ArrayList<>();
        for (BorrowExtend item : borrow.extendList) {
            AdapterItem adapterItem = new AdapterItem(item) {
                @Override
                public View newView(Context context, int position, Object data) {
                    View view = LayoutInflater.from(context).inflate(R.layout.list_item_finace_extend, null);
                    TextView titleText = (TextView) view.findViewById(R.id.tvExtendTitle);
                    TextView valueText = (TextView) view.findViewById(R.id.tvExtendValue);
                    TextView tipText = (TextView) view.findViewById(R.id.tvActionTip);
                    // The holder stores title, value and tip in that order, and bindExtend reads
                    // them back by index 0, 1 and 2, so the two must stay in step.
                    view.setTag(new ViewHolder(titleText, valueText, tipText));
                    bindExtend(context, position, view, data);
                    return view;
                }

                @Override
                public void bindView(Context context, int position, View view, Object data) {
                    bindExtend(context, position, view, data);
                }

                public void bindExtend(Context context, int position, View view, Object data) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    View[] views = holder.getViews();
                    TextView titleText = (TextView) views[0];
                    TextView valueText = (TextView) views[1];
                    TextView tipText = (TextView) views[2];

                    final BorrowExtend extend = (BorrowExtend) data;
                    titleText.setText(extend.getTitle());
                    valueText.setText(extend.getValue());
                    // The investway row hides its tip with INVISIBLE, which keeps the tip's space
                    // in the layout, and its click does nothing.
                    if ("investway".equals(extend.getKey())) {
                        tipText.setVisibility(View.INVISIBLE);
                    } else {
                        tipText.setVisibility(View.VISIBLE);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String key = extend.getKey();
                            if (!"investway".equals(key)) {
                                int actionType;
                                // insurance maps to action type 31, investrecord to 33 and any
                                // other key to 32; for example, a row keyed investrecord starts
                                // type 33 with the row's title as the screen title.
                                if ("insurance".equals(key)) {
                                    actionType = 31;
                                } else if ("investrecord".equals(key)) {
                                    actionType = 33;
                                } else {
                                    actionType = 32;
                                }
                                Action action = new Action(actionType);
                                // arg3 is the row key and arg4 the project id, the reverse of how
                                // the commit button fills them.
                                action.arg3 = key;
                                action.arg4 = projectId;
                                startActionWithTitle(action, extend.getTitle());
                            }
                        }
                    });
                }
            };
            items.add(adapterItem);
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_finance_detail, container, false);
        EventBus.getDefault().register(this);
        // Without an argument Action there is no project id, so only the loading view is shown and
        // nothing is loaded.
        Action action = (Action) getSerializableArgument();
        if (action != null) {
            getContentLayout().addView(createLoadingView());
            projectId = action.arg3;
            // loadBorrow starts before the view lookups below, and showBorrow in its callback
            // writes to those fields.
            loadBorrow(projectId);
            commitButton = (Button) rootView.findViewById(R.id.btnCommit);
            setupCommitButton();
            borrowImage = (ImageView) rootView.findViewById(R.id.ivBorrowImg);
            titleText = (TextView) rootView.findViewById(R.id.tvTitle);
            leftTimeText = (TextView) rootView.findViewById(R.id.tvLeftTime);
            percentText = (TextView) rootView.findViewById(R.id.tvPercent);
            projectMoneyText = (TextView) rootView.findViewById(R.id.tvProjectMoney);
            leftMoneyText = (TextView) rootView.findViewById(R.id.tvLeftMoney);
            limitTimeText = (TextView) rootView.findViewById(R.id.tvLimitTime);
            timeUnitText = (TextView) rootView.findViewById(R.id.tvTimeUnit);
            progressText = (TextView) rootView.findViewById(R.id.tvProgress);
            publishTimeText = (TextView) rootView.findViewById(R.id.tvPublishTime);
            finishTimeText = (TextView) rootView.findViewById(R.id.tvFinishTime);
            progressBar = (ProgressBar) rootView.findViewById(R.id.pbFinance);
            dayText = (TextView) rootView.findViewById(R.id.tvDay);
            hourText = (TextView) rootView.findViewById(R.id.tvHour);
            minuteText = (TextView) rootView.findViewById(R.id.tvMinutes);
            secondText = (TextView) rootView.findViewById(R.id.tvSeconds);
            timeLayout = (LinearLayout) rootView.findViewById(R.id.layoutTime);
            extendListView = (ListView) rootView.findViewById(R.id.lvExtends);
        } else {
            getContentLayout().removeAllViews();
            getContentLayout().addView(createLoadingView());
        }
        // Returns the base class's content layout, not rootView; rootView is only added into it
        // after a successful load.
        return contentLayout;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Removing the callback stops the countdown from touching views after they are gone.
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

    /**
     * EventBus finds this method by its name and delivers to it on the main thread; it receives
     * every posted object, and only an IntHolder with value 4007 reloads the current project.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof IntHolder) {
            int value = ((IntHolder) object).value;
            if (value == 4007) {
                loadBorrow(projectId);
            }
        }
    }
}
