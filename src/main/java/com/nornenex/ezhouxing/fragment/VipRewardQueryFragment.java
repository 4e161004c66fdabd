/*
 * Lets the user choose a date range, either with one of three preset tabs or by picking each end
 * date in a dialog, and then opens the VIP reward list for that range. onCreateView must run
 * first: it binds the views, reads the reward type from the incoming Action and applies the
 * one-week tab, so both date fields start filled. The tab handler and the date picker both write
 * into the same two TextViews. queryRewards reads whatever text those fields hold when the button
 * is pressed, so the last change wins.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.CommonUtils;

import java.util.Calendar;
import java.util.Date;

public class VipRewardQueryFragment extends BaseFragment {

    UserInfo userInfo;
    /**
     * Copied from the incoming Action's arg3 and handed unchanged to the result screen in its own
     * arg3.
     */
    String rewardType;

    TextView tabWeek;
    TextView tabMonth;
    TextView tabMonth3;

    TextView startDateText;
    TextView endDateText;
    ImageView calendarStartIcon;
    ImageView calendarEndIcon;

    Button queryButton;

    /**
     * One shared listener serves all six clickable views and dispatches on view id; a view whose
     * id has no case is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvTabWeek: {
                    selectTab(0);
                    break;
                }
                case R.id.tvTabMonth: {
                    selectTab(1);
                    break;
                }
                case R.id.tvTabMonth3: {
                    selectTab(2);
                    break;
                }
                case R.id.ivCalendarStart: {
                    showDatePicker(true);
                    break;
                }
                case R.id.ivCalendarEnd: {
                    showDatePicker(false);
                    break;
                }
                case R.id.btnQuery: {
                    queryRewards();
                    break;
                }
            }
        }
    };

    public static VipRewardQueryFragment newInstance() {
        return new VipRewardQueryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vip_reward_query, container, false);
        userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
        // If no Action was attached, action is null and reading arg3 on the next line throws.
        Action action = (Action) getSerializableArgument();
        rewardType = action.arg3;
        tabWeek = (TextView) rootView.findViewById(R.id.tvTabWeek);
        tabWeek.setOnClickListener(clickListener);
        tabMonth = (TextView) rootView.findViewById(R.id.tvTabMonth);
        tabMonth.setOnClickListener(clickListener);
        tabMonth3 = (TextView) rootView.findViewById(R.id.tvTabMonth3);
        tabMonth3.setOnClickListener(clickListener);
        startDateText = (TextView) rootView.findViewById(R.id.tvStartDate);
        endDateText = (TextView) rootView.findViewById(R.id.tvEndDate);
        calendarStartIcon = (ImageView) rootView.findViewById(R.id.ivCalendarStart);
        calendarStartIcon.setOnClickListener(clickListener);
        calendarEndIcon = (ImageView) rootView.findViewById(R.id.ivCalendarEnd);
        calendarEndIcon.setOnClickListener(clickListener);
        queryButton = (Button) rootView.findViewById(R.id.btnQuery);
        queryButton.setOnClickListener(clickListener);
        // Selecting the week tab here fills both date fields with defaults, so a query made
        // without any further input still has a range.
        selectTab(0);
        return rootView;
    }

    /**
     * Sets the start date to now minus the tab's period and the end date to now. It then restyles
     * all three tabs so only the chosen one uses its selected drawable and white text, while the
     * others use their plain drawable and light blue text. An index other than 0, 1 or 2 changes
     * nothing.
     */
    private void selectTab(int index) {
        Date now = new Date();
        switch (index) {
            case 0: {
                Calendar c = Calendar.getInstance();
                // Moving WEEK_OF_MONTH back by one shifts the time back seven days, also across
                // month and year boundaries.
                c.add(Calendar.WEEK_OF_MONTH, -1);
                startDateText.setText(CommonUtils.formatDate(c.getTimeInMillis()));
                endDateText.setText(CommonUtils.formatDate(now.getTime()));
                tabWeek.setBackgroundResource(R.drawable.tab_left_selected);
                tabWeek.setTextColor(getResources().getColor(R.color.generic_white_color));
                tabMonth.setBackgroundResource(R.drawable.tab_center);
                tabMonth.setTextColor(getResources().getColor(R.color.my_info_light_blue));
                tabMonth3.setBackgroundResource(R.drawable.tab_right);
                tabMonth3.setTextColor(getResources().getColor(R.color.my_info_light_blue));
                break;
            }
            case 1: {
                Calendar c = Calendar.getInstance();
                // Calendar clamps the day when the target month is shorter: going back one month
                // from the 31st into a 30-day month lands on the 30th.
                c.add(Calendar.MONTH, -1);
                startDateText.setText(CommonUtils.formatDate(c.getTimeInMillis()));
                endDateText.setText(CommonUtils.formatDate(now.getTime()));
                tabWeek.setBackgroundResource(R.drawable.tab_left);
                tabWeek.setTextColor(getResources().getColor(R.color.my_info_light_blue));
                tabMonth.setBackgroundResource(R.drawable.tab_center_selected);
                tabMonth.setTextColor(getResources().getColor(R.color.generic_white_color));
                tabMonth3.setBackgroundResource(R.drawable.tab_right);
                tabMonth3.setTextColor(getResources().getColor(R.color.my_info_light_blue));
                break;
            }
            case 2: {
                Calendar c = Calendar.getInstance();
                // The same clamping applies here, so three months back from the 31st can land on
                // the 30th or earlier, depending on the target month's length.
                c.add(Calendar.MONTH, -3);
                startDateText.setText(CommonUtils.formatDate(c.getTimeInMillis()));
                endDateText.setText(CommonUtils.formatDate(now.getTime()));
                tabWeek.setBackgroundResource(R.drawable.tab_left);
                tabWeek.setTextColor(getResources().getColor(R.color.my_info_light_blue));
                tabMonth.setBackgroundResource(R.drawable.tab_center);
                tabMonth.setTextColor(getResources().getColor(R.color.my_info_light_blue));
                tabMonth3.setBackgroundResource(R.drawable.tab_right_selected);
                tabMonth3.setTextColor(getResources().getColor(R.color.generic_white_color));
                break;
            }
        }
    }

    /**
     * A new DatePicker is created on every call, so it opens on its default date rather than the
     * date currently shown. isStart decides which field the confirmed choice overwrites.
     */
    private void showDatePicker(final boolean isStart) {
        final DatePicker picker = new DatePicker(getContext());
        DialogUtil.showViewDialog(getContext(), picker, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DatePicker months are zero-based, hence the +1. The parts are joined without
                // zero-padding, so a picked zero-based month 2 and day 5 produce year-3-5.
                String date = picker.getYear() + "-" + (picker.getMonth() + 1) + "-" +  picker.getDayOfMonth();
                if (isStart) {
                    startDateText.setText(date);
                } else {
                    endDateText.setText(date);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The dates go out as the displayed text, whether a tab or the picker wrote it, in arg4 and
     * arg5, with the reward type in arg3.
     */
    private void queryRewards() {
        // 59 is the index FragmentFactory maps to MyVipRewardListFragment.
        Action action = new Action(59);
        action.arg3 = rewardType;
        action.arg4 = startDateText.getText().toString();
        action.arg5 = endDateText.getText().toString();
        startActionWithTitleRes(action, R.string.title_my_vip_query_result);
    }
}
