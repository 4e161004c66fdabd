/*
 * Records a new gesture password by having the user draw it twice and then saving it through
 * UserAccountManager.setGesturePwd. The next button acts as a two-step switch keyed on its own
 * label. While it reads lockpattern_goon, it captures the first drawing and relabels itself for
 * confirmation; otherwise it encodes the second drawing and compares the two. onPatternDetected
 * stores any drawing of four or more cells in the pattern field, which both steps read. On a
 * successful save the gesture is marked set, the activity is finished, and IntHolder(4003) is
 * posted.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gesture.lock.LockPatternView;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.Base64Codec;
import com.nornenex.ezhouxing.util.DialogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class GestureSetupFragment extends BaseFragment implements LockPatternView.OnPatternListener {

    private LockPatternView patternView;
    private Button nextButton;
    private TextView tipText;
    /**
     * Encoded strings of the two drawings; the confirmation step saves only when they are equal.
     */
    private String firstPattern;
    private String secondPattern;

    public static GestureSetupFragment newInstance() {
        return new GestureSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesture_setup, container, false);
        patternView = (LockPatternView) view.findViewById(R.id.lock_pattern);
        patternView.setOnPatternListener(this);
        nextButton = (Button) view.findViewById(R.id.btnSetup);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is taken from the button text, so the first step runs only while the
                // label equals the lockpattern_goon string.
                if (nextButton.getText().toString().equals(getString(R.string.lockpattern_goon))) {
                    firstPattern = patternToString(pattern);
                    if (TextUtils.isEmpty(firstPattern)) {
                        DialogUtil.showToast(getContext(), "请绘制有效手势图案后再继续！");
                        return;
                    }
                    // pattern is cleared so the confirmation step cannot reuse the first drawing,
                    // and the user must draw again.
                    pattern = null;
                    patternView.clearPattern();
                    patternView.enableInput();
                    tipText.setText(R.string.lockpattern_try_again);
                    tipText.setTextColor(getResources().getColor(R.color.generic_name_color));
                    // From here on the label no longer matches lockpattern_goon, so every later
                    // click takes the confirmation branch.
                    nextButton.setText(R.string.lockpattern_confirm);
                } else {

                    // If no valid drawing was accepted since step one, pattern is null and this
                    // gives an empty string, which cannot equal the non-empty first pattern.
                    secondPattern = patternToString(pattern);

                    if (!firstPattern.equals(secondPattern)) {
                        DialogUtil.showToastRes(getContext(), R.string.lockpattern_not_equal);
                        // On a mismatch only the view is reset; firstPattern and the label stay,
                        // so the user repeats just the confirmation.
                        patternView.clearPattern();
                        patternView.enableInput();
                    } else {
                        saveGesture(secondPattern);
                    }
                }
            }
        });

        // Read only inside the click handler, so assigning it after the listener is set is early
        // enough.
        tipText = (TextView) view.findViewById(R.id.tvGesturePwdSettingTip);

        patternView.clearPattern();
        patternView.enableInput();

        return view;
    }

    /**
     * The local set flag is written only on success, so a failed request leaves it unchanged.
     */
    private void saveGesture(String gesture) {
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(getContext());
        UserAccountManager.getInstance(getContext()).setGesturePwd(gesture, new HttpCallback() {

            @Override
            public void onSuccess(Object result) {
                DialogUtil.showToast(getContext(), "手势密码设置成功！");
                UserAccountManager.setGesturePwdSet(getContext(), "1");
                loadingDialog.dismiss();
                // The 4003 event is posted even when the activity is already finishing, so
                // registered subscribers such as GesturePwdSettingFragment still refresh.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
                // 手势密码设置成功
                EventBus.getDefault().post(new IntHolder(4003));
            }

            @Override
            public void onFailure(String code, String msg) {
                DialogUtil.showToast(getContext(), msg);
                loadingDialog.dismiss();
            }
        });
    }

    // ======================================================================================
    // LockPatternView
    // ======================================================================================

    List<LockPatternView.Cell> pattern;

    /**
     * Start, cell-added and cleared callbacks are required by the listener interface and are left
     * empty here.
     */
    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // The thresholds match GestureAuthFragment's: fewer than two cells are cleared silently,
        // two or three are cleared with a toast, and four or more are stored, so a saved gesture
        // always has at least four cells.
        if (pattern.size() < 2) {
            patternView.clearPattern();
        } else if (pattern.size() < 4) {
            DialogUtil.showToastRes(getContext(), R.string.lockpattern_recording_incorrect_too_short);
            patternView.clearPattern();
        } else {
            this.pattern = pattern;
        }
    }

    /**
     * Must encode exactly like GestureAuthFragment.patternToString, because the saved string is
     * what is later sent at login. For example, row 2, column 0 gives index 6 and encodeTable[42].
     */
    private String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null || pattern.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            int row = cell.getRow();
            int col = cell.getColumn();
            int index = row * 3 + col;
            sb.append(Base64Codec.encodeTable[index * 7]);
        }
        return sb.toString();
    }
}
