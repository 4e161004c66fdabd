/*
 * Shows the signed-in user's account page: onCreateView binds the rows, routes every click through
 * one shared listener, and fills the labels from UserAccountManager's current user. Rows open
 * other screens through the startAction variants, except the avatar row, which opens a picker. The
 * picker's camera and gallery choices come back through onActivityResult, are compressed to a file
 * in an ezhouxing folder on external storage, and are uploaded as PNG bytes. photoFileName links
 * the camera launch to its result and is kept in the instance state across recreation. IntHolder
 * events 4003 and 4008 refresh the labels, and logout clears the session and posts 4002.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.bean.VipInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.view.BaseDialog;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.StorageUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;

public class UserInfoFragment extends BaseFragment {

    LinearLayout profileLayout;
    LinearLayout nameLayout;
    LinearLayout certfLayout;
    LinearLayout infoLayout;
    LinearLayout telLayout;
    LinearLayout emailLayout;
    LinearLayout cardLayout;
    LinearLayout pwdLayout;
    LinearLayout vipLayout;
    TextView nameText;
    TextView certfResultText;
    TextView telText;
    TextView emailText;
    TextView cardStatusText;
    TextView gesturePwdStatusText;
    TextView vipCertificateResultText;
    Button logoutButton;

    LinearLayout gesturePwdLayout;
    /**
     * Snapshot of the current user taken by refreshUserInfo; null when nobody is signed in, which
     * the info and VIP rows check before using it.
     */
    UserInfo userInfo;
    /**
     * Avatar source picker, kept so takePhoto and pickFromGallery can dismiss it before launching
     * another activity.
     */
    BaseDialog pickerDialog;
    
    /**
     * Name of the last image file in the app folder; takePhoto sets it before launching the
     * camera, and the camera result reads it back to find the picture.
     */
    private String photoFileName;

    /**
     * One listener serves both the page rows and the two options inside the picker dialog, so the
     * tvCamera and tvPicture cases below only fire from the dialog.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.liProfile:
                    View pickerView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_avatar_picker, null);
                    // Passing this same listener makes the picker's choices land in the tvCamera
                    // and tvPicture cases of this switch.
                    pickerView.findViewById(R.id.tvCamera).setOnClickListener(this);
                    pickerView.findViewById(R.id.tvPicture).setOnClickListener(this);
                    pickerDialog = (BaseDialog) DialogUtil.showViewDialog(getContext(), pickerView, null);
                    break;
                case R.id.layoutGesturePwd:
                    startActionWithTitle(new Action(52), "设置手势密码");
                    break;
                case R.id.liCertf:
                    startActionWithTitle(new Action(12), "实名认证");
                    break;
                case R.id.liInfo:
                    // The profile row opens only for a user whose real-name status is set;
                    // otherwise, including when there is no user, a toast asks for authentication
                    // first.
                    if (userInfo != null && userInfo.userRealStatus) {
                        startActionWithTitle(new Action(13), "个人资料");
                    } else {
                        DialogUtil.showToast(getContext(), getResources().getString(R.string.user_info_auth_need));
                    }
                    break;
                case R.id.liEmail:
                    startActionWithTitle(new Action(16), "邮箱地址");
                    break;
                case R.id.liCard:
                    // The card row carries arg1 = 3 and goes through startActionIfLoggedIn instead
                    // of opening directly like the other rows.
                    Action action = new Action(55);
                    action.arg1 = 3;
                    startActionIfLoggedIn(action, "资金账户", true);
                    break;
                case R.id.liPwd:
                    startActionWithTitle(new Action(20), "修改密码");
                    break;

                case R.id.liVip:
                    // With no current user the VIP row starts Action 1 instead of checking VIP
                    // state.
                    if (userInfo != null) {
                        openVipApply();
                    } else {
                        startAction(new Action(1));
                    }
                    break;
                case R.id.btnLogout:
                    logout();
                    break;
                case R.id.tvCamera:
                    takePhoto();
                    break;
                case R.id.tvPicture:
                    pickFromGallery();
                    break;
                default:
                    break;
            }
        }
    };

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }
    
    /**
     * A null bitmap comes from a failed decode in onActivityResult and ends here with a toast;
     * otherwise the bitmap is re-encoded as PNG and sent, and either outcome is reported only as a
     * toast.
     */
    private void uploadAvatar(Bitmap bitmap) {
        if (bitmap == null) {
            DialogUtil.showToast(getContext(), "没有选择有效头像图片！");
            return;
        }
        byte[] bytes = CommonUtils.bitmapToPngBytes(bitmap);
        UserAccountManager.getInstance(getContext()).uploadAvatar(bytes, new HttpCallback() {

            @Override
            public void onSuccess(Object object) {
                DialogUtil.showToast(getContext(), "更新头像成功！");
            }

            @Override
            public void onFailure(String errorNo, String strMsg) {
                DialogUtil.showToast(getContext(), "更新头像失败：" + strMsg);
            }
        });
    }

    /**
     * Rereads the current user and copies its real-name status, name, phone, email, VIP state,
     * gesture-lock setting and card binding into the labels; with no current user every label
     * keeps its previous text. It writes to the bound views, so onCreateView calls it only after
     * binding them.
     */
    private void refreshUserInfo() {
        userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
        if (userInfo != null) {
            int authResId = userInfo.userRealStatus ? R.string.user_info_auth_name_yes : R.string.user_info_auth_name_no;
            certfResultText.setText(getResources().getString(authResId));
            nameText.setText(userInfo.userName);
            telText.setText(userInfo.userPhone);
            emailText.setText(userInfo.userEmail);
            refreshVipStatus();
            if (UserAccountManager.isGestureLockEnabled(getContext()))
                gesturePwdStatusText.setText("已开启");
            else
                gesturePwdStatusText.setText("未开启");
            refreshCardStatus();
        }
    }
    
    /**
     * Shows bound if at least one finance entry has a non-empty card id: for two entries whose ids
     * are empty and then non-empty, hasCards goes false, then true. A null or empty list returns
     * early and leaves the label unchanged.
     */
    private void refreshCardStatus() {
        if (userInfo.financeList == null || userInfo.financeList.isEmpty())
            return;
        boolean hasCards = false;
        for (UserFinance finance : userInfo.financeList) {
            hasCards = !TextUtils.isEmpty(finance.getCardId()) || hasCards;
        }
        if (hasCards)
            cardStatusText.setText("已绑定");
        else
            cardStatusText.setText("未绑定");
    }

    /**
     * Checks run in order: no VIP info, already VIP, application pending, then total tendered
     * against the VIP threshold. For example a tender total of 5000 against a rule of 3000 opens
     * Action 56, while 2000 shows the same apply-condition toast as missing VIP info.
     */
    private void openVipApply() {
        VipInfo vipInfo = userInfo.vipInfo;
        if (vipInfo == null) {
            DialogUtil.showToastRes(getContext(), R.string.my_vip_apply_condition);
        } else if (vipInfo.isVip()) {
            DialogUtil.showToastRes(getContext(), R.string.my_vip_yes);
        } else if (vipInfo.isApply()) {
            DialogUtil.showToastRes(getContext(), R.string.my_vip_applying);
        } else if (userInfo.getTenderTotal() >= vipInfo.getVipRule()) {
            startActionWithTitleRes(new Action(56), R.string.title_my_vip_certificate);
        } else {
            DialogUtil.showToastRes(getContext(), R.string.my_vip_apply_condition);
        }
    }

    /**
     * Uses the same order as openVipApply: already VIP, then applying, with missing info and every
     * other state shown as unverified.
     */
    private void refreshVipStatus() {
        VipInfo vipInfo = userInfo.vipInfo;
        if (vipInfo == null) {
            vipCertificateResultText.setText("未验证");
        } else if (vipInfo.isVip()) {
            vipCertificateResultText.setText("已验证");
        } else if (vipInfo.isApply()) {
            vipCertificateResultText.setText("验证中");
        } else {
            vipCertificateResultText.setText("未验证");
        }
    }
    
    /**
     * Request code 1002 sends the chosen image to the gallery branch of onActivityResult.
     */
    private void pickFromGallery() {
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        startActivityForResult(
                          new Intent(Intent.ACTION_PICK,
                                     android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                          1002);
    }

    /**
     * The camera writes to a file named from the current time in milliseconds, in the ezhouxing
     * folder on external storage. Request code 1001 routes the result to the camera branch of
     * onActivityResult, which rebuilds the same path from photoFileName.
     */
    private void takePhoto() {
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        // Without mounted external storage there is nowhere to write the photo, so the camera is
        // not launched.
        if (!StorageUtil.isExternalStorageMounted()) {  
            DialogUtil.showToast(getContext(), "没有SD卡！");  
            return;  
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/ezhouxing/");
        if (!photoDir.exists())
            photoDir.mkdir();
        photoFileName = System.currentTimeMillis() + ".jpg";
        Uri imageUri = Uri.fromFile(new File(photoDir, photoFileName));
        intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("autofocus", true);
        // A failure to start the camera, such as no app handling the intent, is only printed.
        try {
            startActivityForResult(intent, 1001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the session as logged out in internal data under a key built from the session id,
     * clears the token and current user, posts event 4002, starts Action 1 and finishes the
     * hosting activity. Session state is cleared before the event is posted.
     */
    private void logout() {
        DataStore.setInternalData(getContext(), GlobalConfig.sessionId + "user_log_out_", "1");
        UserAccountManager.getInstance(getContext()).token = null;
        UserAccountManager.getInstance(getContext()).setCurrentUser(null);
        EventBus.getDefault().post(new IntHolder(4002));
        startAction(new Action(1));
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture, or a fragment no longer attached, ends here with nothing
        // uploaded.
        if (resultCode != Activity.RESULT_OK || getActivity() == null)
            return;
        Uri imageUri;
        switch (requestCode) {            
            case 1001: //from camera
                // Rebuilds the path takePhoto passed to the camera from photoFileName, compresses
                // that file in place, then decodes a downsampled bitmap for upload.
                File picDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ezhouxing/");
                File picFile = new File(picDir, photoFileName);
                CommonUtils.compressImageFile(picFile.getPath(), picFile.getPath());
                Bitmap bitmap = CommonUtils.decodeSampledBitmap(picFile.getPath(), 100.0F, 50.0F);
                uploadAvatar(bitmap);
                break;                
            case 1002: //from gallery
                // The gallery returns a content URI, so the image is read through the content
                // resolver and saved as a compressed copy under a new timestamped name before
                // decoding; any failure in these steps is only printed.
                imageUri = data.getData();
                try {
                    InputStream srcImageInput = getActivity().getContentResolver().openInputStream(imageUri);
                    File appPicDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ezhouxing/");
                    if (!appPicDir.exists())
                        appPicDir.mkdirs();
                    photoFileName = System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(appPicDir, photoFileName);
                    CommonUtils.saveCompressedBitmap(srcImageInput, imageFile.getPath());
                    Bitmap bm = CommonUtils.decodeSampledBitmap(imageFile.getPath(), 100.0F, 50.0F);
                    uploadAvatar(bm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_userinfo, container, false);
        // Restores the name saved in onSaveInstanceState so a camera result that arrives after
        // recreation still finds its file.
        if (savedInstanceState != null)
            photoFileName = savedInstanceState.getString("photoFileName");
        // Pairs with the unregister in onDestroyView, which ties the subscription to the view's
        // lifetime.
        EventBus.getDefault().register(this);
        profileLayout = (LinearLayout) contentView.findViewById(R.id.liProfile);
        profileLayout.setOnClickListener(clickListener);

        nameLayout = (LinearLayout) contentView.findViewById(R.id.liName);

        certfLayout = (LinearLayout) contentView.findViewById(R.id.liCertf);
        certfLayout.setOnClickListener(clickListener);

        infoLayout = (LinearLayout) contentView.findViewById(R.id.liInfo);
        infoLayout.setOnClickListener(clickListener);

        telLayout = (LinearLayout) contentView.findViewById(R.id.liTel);
        telLayout.setOnClickListener(clickListener);

        emailLayout = (LinearLayout) contentView.findViewById(R.id.liEmail);
        emailLayout.setOnClickListener(clickListener);

        cardLayout = (LinearLayout) contentView.findViewById(R.id.liCard);
        cardLayout.setOnClickListener(clickListener);

        pwdLayout = (LinearLayout) contentView.findViewById(R.id.liPwd);
        pwdLayout.setOnClickListener(clickListener);

        vipLayout = (LinearLayout) contentView.findViewById(R.id.liVip);
        vipLayout.setOnClickListener(clickListener);
        
        gesturePwdLayout = (LinearLayout) contentView.findViewById(R.id.layoutGesturePwd);
        gesturePwdLayout.setOnClickListener(clickListener);

        nameText = (TextView) contentView.findViewById(R.id.tvName);
        certfResultText = (TextView) contentView.findViewById(R.id.tvCertfResult);
        telText = (TextView) contentView.findViewById(R.id.tvTel);
        emailText = (TextView) contentView.findViewById(R.id.tvEmail);
        cardStatusText = (TextView) contentView.findViewById(R.id.tvCardStatus);
        gesturePwdStatusText = (TextView) contentView.findViewById(R.id.tvGesturePwdStatus);
        vipCertificateResultText = (TextView) contentView.findViewById(R.id.tvVipCertificateResult);
        logoutButton = (Button) contentView.findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(clickListener);

        refreshUserInfo();
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this fragment, and its result needs the name takePhoto chose.
        outState.putString("photoFileName", photoFileName);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Because the parameter is Object, EventBus delivers every posted event here on the main
     * thread; only IntHolder values 4003 and 4008 refresh the labels, and 4003 is posted by
     * VipCertificateFragment after a successful VIP application.
     */
    public void onEventMainThread(Object event) {
        if (!(event instanceof IntHolder))
            return;
        IntHolder holder = (IntHolder) event;
        switch (holder.value) {
            case 4003:
            case 4008:
                refreshUserInfo();
                break;

        }

    }
}
