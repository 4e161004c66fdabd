/*
 * Drives the account screens through GenericActivity against StandInServer by typing into fields,
 * clicking, and reading toasts, labels and started screens. Each test makes its own user through
 * loginNewUser, or registered for a logged-out user, and uses new phone numbers, because the
 * server keeps its data across tests. Validation tests run arrays of steps, each filling the form
 * and checking the toast of the next click; the rows follow the order in which the screen checks
 * its fields. The last step then reaches the server, and the test awaits its error toast. Flows
 * across screens peek at the started Intent, check it with startedScreen, then open it.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.ui.GenericActivity;
import com.nornenex.ezhouxing.util.DataStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** Login, register, forgotten and changed password, e-mail, phone, real name, user info and message setting. */
public class AccountJobsTest extends AppTestCase {
	/**
	 * The password loginNewUser registers every user with; tests log in with it and save it by
	 * this value.
	 */
	private static final String PASSWORD = "secret123";
	/**
	 * Added to the time-based number so that phones made in quick succession differ.
	 */
	private static int phones;
	/**
	 * The same singleton the screens use, so the user and token they set are visible here.
	 */
	private final UserAccountManager manager = UserAccountManager.getInstance(context);

	/** The lock a test turned on would send other tests' login screens to the gesture login. */
	@After
	public void turnTheLockOff() {
		// Runs after every test, including those that never turn the lock on.
		UserAccountManager.setGestureLockEnabled(context, "0");
	}

	@Test
	public void loginLogsInSavesTheAccountAndCloses() throws Exception {
		String[] user = registered();
		UserAccountManager.setGestureLockEnabled(context, "0");
		// Recording starts here, so the list holds only what the login posts.
		List<Integer> events = postedEvents();
		GenericActivity screen = open(new Action(1), "");
		type(screen, R.id.edtName, user[0]);
		type(screen, R.id.edtPassword, PASSWORD);
		click(screen, R.id.btnLogin);
		// The login answer arrives from the server on the looper, and the screen finishing marks
		// that it has been handled.
		await(screen::isFinishing);
		assertEquals(user[0], manager.getCurrentUser().userName);
		assertNotNull(manager.token);
		assertEquals(user[0], DataStore.getInternalData(context, GlobalConfig.sessionId + "user_account_"));
		// The event code is compared as it stands; it only has to have been posted at least once.
		assertTrue(events.contains(4001));
		assertEquals(context.getString(R.string.fragment_login_success), toast());
	}

	@Test
	public void loginAnswersEmptyFieldsAndAWrongPassword() throws Exception {
		String[] user = registered();
		UserAccountManager.setGestureLockEnabled(context, "0");
		Action action = new Action(1);
		action.arg9 = true;
		GenericActivity screen = open(action, "");
		// The empty-field checks run locally, so their toasts appear at once. Only the wrong
		// password needs a server round trip, hence the await.
		click(screen, R.id.btnLogin);
		assertEquals(context.getString(R.string.fragment_login_need_account), toast());
		type(screen, R.id.edtName, user[0]);
		click(screen, R.id.btnLogin);
		assertEquals(context.getString(R.string.fragment_login_need_pwd), toast());
		type(screen, R.id.edtPassword, "wrong123");
		click(screen, R.id.btnLogin);
		await(() -> "用户名或密码错误".equals(toast()));
		assertFalse(screen.isFinishing());
		assertFalse(UserAccountManager.isLoggedIn(context));
	}

	@Test
	public void loginLinksToForgottenPasswordAndRegister() {
		UserAccountManager.setGestureLockEnabled(context, "0");
		GenericActivity screen = open(new Action(1), "");
		click(screen, R.id.tvForgetPassword);
		// Action 2 is started without a title and prints as null; Action 4 is started with an
		// empty title.
		assertEquals("2 null", startedScreen(screen));
		click(screen, R.id.tvRegist);
		assertEquals("4 ", startedScreen(screen));
	}

	@Test
	public void registerGetsACodeRegistersAndLogsIn() throws Exception {
		// Names are "reg" plus 8 digits of nanoTime, for example reg12345678, which fits the 6 to
		// 20 character rule the form checks.
		String name = "reg" + System.nanoTime() % 100000000L;
		String phone = newPhone();
		List<Integer> events = postedEvents();
		GenericActivity screen = open(new Action(4), "");
		fillRegisterForm(screen, name, phone, PASSWORD, name + "@example.com");
		TextView sms = screen.findViewById(R.id.btnSmsCode);
		// Clicked directly instead of through click, so the countdown state is checked before the
		// looper runs.
		sms.performClick();
		assertFalse(sms.isEnabled());
		assertTrue(sms.getText().toString().endsWith("秒后重新获取"));
		await(() -> "验证码获取成功".equals(toast()));
		// The code is read from the server, so no real SMS is needed.
		type(screen, R.id.edtSmsCode, server.smsCode(phone));
		((CheckBox) screen.findViewById(R.id.cbServiceInfo)).setChecked(true);
		// The agreement box is checked first; without it the form stops before any request, as the
		// next test shows.
		click(screen, R.id.btnRegister);
		await(screen::isFinishing);
		assertEquals("注册成功！", toast());
		assertEquals(name, manager.getCurrentUser().userName);
		assertEquals(phone, manager.getCurrentUser().userMobile);
		assertTrue(events.contains(4001));
	}

	@Test
	public void registerChecksEachFieldInTurnAndTheCode() throws Exception {
		GenericActivity screen = open(new Action(4), "");
		String phone = newPhone();
		String[][] steps = {
				{"", "", "", "", "用户名不能为空！"},
				{"abc", "", "", "", "手机号码不能为空！"},
				{"abc", "2345", "", "", "手机号码格式不正确，请输入正确的手机号码"},
				{"abc", phone, "", "", "密码不能为空！"},
				{"abc", phone, "12", "mail", "邮箱格式不正确，请输入正确的邮箱地址"},
				{"abc", phone, "12", "a@b.cn", "用户名仅支持6-20位字母、数字或字母数字组合"},
				{"abcdef", phone, "12", "a@b.cn", "密码格式不正确，请输入6-20位数字、字母和符号"},
				{"abcdef", phone, PASSWORD, "a@b.cn", "短信验证码不能为空！"}};
		// The same screen is reused for every row. Each click fails a local check, so nothing is
		// sent to the server.
		for (String[] step : steps) {
			fillRegisterForm(screen, step[0], step[1], step[2], step[3]);
			click(screen, R.id.btnRegister);
			assertEquals(step[4], toast());
		}
		// A wrong code passes every local check, but with the agreement unchecked the form still
		// stops before sending.
		type(screen, R.id.edtSmsCode, "000000");
		click(screen, R.id.btnRegister);
		assertEquals("请先确认用户服务协议！", toast());
		((CheckBox) screen.findViewById(R.id.cbServiceInfo)).setChecked(true);
		// Now the request reaches the server, which rejects the code, and the screen stays open.
		click(screen, R.id.btnRegister);
		await(() -> "验证码错误".equals(toast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void registerCodeButtonWantsAValidPhone() {
		GenericActivity screen = open(new Action(4), "");
		TextView sms = screen.findViewById(R.id.btnSmsCode);
		// The checks run in the click listener and show their toast at once. The button stays
		// enabled because no code was requested.
		sms.performClick();
		assertEquals("手机号码不能为空！", toast());
		type(screen, R.id.edtTel, "1234");
		sms.performClick();
		assertEquals("手机号码格式不正确！", toast());
		assertTrue(sms.isEnabled());
	}

	@Test
	public void forgottenPasswordChecksTheCodeThenSetsTheNewPassword() throws Exception {
		String[] user = registered();
		List<Integer> events = postedEvents();
		// Opened with a null title, matching the "2 null" the login screen starts.
		GenericActivity screen = open(new Action(2), null);
		type(screen, R.id.edtName, user[0]);
		type(screen, R.id.edtPhone, user[1]);
		click(screen, R.id.btnCode);
		await(() -> "验证码获取成功".equals(toast()));
		type(screen, R.id.edtCode, server.smsCode(user[1]));
		click(screen, R.id.btnForget);
		// The next screen starts only once the server accepts the code. peek leaves the Intent in
		// place for startedScreen and open.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).peekNextStartedActivity();
		// startedScreen consumes the intent that was peeked; next still holds it for open.
		assertEquals("60 ", startedScreen(screen));

		// The started Intent carries the user name that the next screen shows.
		GenericActivity commit = open(next);
		assertEquals(user[0], label(commit, R.id.tvUserName));
		type(commit, R.id.edtNewPwd, "newpass456");
		type(commit, R.id.edtConfirmNewPwd, "newpass456");
		click(commit, R.id.btnForget);
		await(commit::isFinishing);
		assertEquals("找回密码成功！", toast());
		assertTrue(events.contains(4001));
		// The new password is saved under the same key rememberLogin writes.
		assertEquals("newpass456", DataStore.getInternalData(context, GlobalConfig.sessionId + "user_password_"));
		// Logging in with the new password shows that the server changed it, not only the saved
		// copy.
		call(cb -> manager.login(user[0], "newpass456", null, cb));
		assertEquals(user[0], manager.getCurrentUser().userName);
	}

	@Test
	public void forgottenPasswordAnswersMissingFieldsAndWrongData() throws Exception {
		String[] user = registered();
		GenericActivity screen = open(new Action(2), null);
		// The two buttons check different fields first: the code button asks for the name, and the
		// submit button, with a name given, asks for the phone.
		click(screen, R.id.btnCode);
		assertEquals("请输入用户名！", toast());
		type(screen, R.id.edtName, user[0]);
		click(screen, R.id.btnForget);
		assertEquals("请输入预留手机号码！", toast());
		// A fresh phone that belongs to no user makes the server reject the name and phone pair.
		type(screen, R.id.edtPhone, newPhone());
		click(screen, R.id.btnCode);
		await(() -> "用户名与手机号不匹配".equals(toast()));
		type(screen, R.id.edtPhone, user[1]);
		click(screen, R.id.btnForget);
		assertEquals("请输入短信验证码", toast());
		type(screen, R.id.edtCode, "000000");
		click(screen, R.id.btnForget);
		await(() -> "验证码错误".equals(toast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void newPasswordChecksItsFieldsAndNeedsACheckedCode() throws Exception {
		String[] user = registered();
		// Built by hand with the username extra, so this screen opens without any code having been
		// checked for the user.
		Intent intent = new Intent(context, GenericActivity.class);
		intent.putExtra("username", user[0]);
		intent.putExtra("EXTRA_ACTION", new Action(60));
		GenericActivity screen = open(intent);
		// Each row is new password, confirmation and expected toast. "abc" twice passes the
		// equality check and fails the format rule.
		String[][] steps = {{"", "", "新登录密码不可为空"}, {"abc", "", "确认密码不可为空"}, {"abc", "abd", "两次输入的密码不同"},
				{"abc", "abc", "密码格式不正确，请输入6-20位数字、字母和符号"}};
		for (String[] step : steps) {
			type(screen, R.id.edtNewPwd, step[0]);
			type(screen, R.id.edtConfirmNewPwd, step[1]);
			click(screen, R.id.btnForget);
			assertEquals(step[2], toast());
		}
		type(screen, R.id.edtNewPwd, "newpass456");
		type(screen, R.id.edtConfirmNewPwd, "newpass456");
		click(screen, R.id.btnForget);
		// All local checks pass, but without a checked code the server refuses and the screen
		// stays open.
		await(() -> "请先验证手机验证码".equals(toast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void passwordChangeWithAnSmsCode() throws Exception {
		// The account is saved as well as logged in, because the certification step below logs in
		// again.
		loginSaved();
		String phone = manager.getCurrentUser().userMobile;
		GenericActivity screen = open(new Action(20), "修改密码");
		type(screen, R.id.edtTel, phone);
		click(screen, R.id.btnSmsCode);
		await(() -> "验证码获取成功".equals(toast()));
		type(screen, R.id.edtSmsCode, server.smsCode(phone));
		type(screen, R.id.edtNewPwd, "changed789");
		click(screen, R.id.btnSubmit);
		await(screen::isFinishing);
		assertEquals("修改登录密码成功！", toast());
		// certification logs in again (autoLogin) with the saved password, now the new one
		GenericActivity certify = open(new Action(12), "实名认证");
		type(certify, R.id.edtName, "张三");
		type(certify, R.id.edtCardNum, "110101199001011234");
		click(certify, R.id.btnSubmit);
		await(() -> "认证成功！".equals(toast()));
	}

	@Test
	public void passwordChangeAnswersEachMistake() throws Exception {
		loginNewUser();
		GenericActivity screen = open(new Action(20), "修改密码");
		// Each row is phone, code, new password and expected toast. The last row fails only on the
		// empty password, and the code 000000 is then rejected by the server.
		String[][] steps = {{"", "", "", "手机号码不能为空！"}, {"123", "", "", "手机号码格式不正确！"},
				{manager.getCurrentUser().userMobile, "", "", "请输入短信收到的验证码！"},
				{manager.getCurrentUser().userMobile, "000000", "", "请输入新密码！"}};
		for (String[] step : steps) {
			type(screen, R.id.edtTel, step[0]);
			type(screen, R.id.edtSmsCode, step[1]);
			type(screen, R.id.edtNewPwd, step[2]);
			click(screen, R.id.btnSubmit);
			assertEquals(step[3], toast());
		}
		type(screen, R.id.edtNewPwd, "changed789");
		click(screen, R.id.btnSubmit);
		await(() -> "修改登录密码失败：验证码错误".equals(toast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void emailChangesWithAnSmsCodeAndTheScreenFollows() throws Exception {
		String name = loginNewUser();
		String phone = manager.getCurrentUser().userMobile;
		GenericActivity email = open(new Action(16), "邮箱地址");
		// Shows the address loginNewUser registered: the name followed by @example.com.
		assertEquals(name + "@example.com", label(email, R.id.tvEmail));
		click(email, R.id.tvUpdate);
		// Peeked before startedScreen consumes it, so it can still be opened next.
		Intent next = shadowOf(email).peekNextStartedActivity();
		assertEquals("18 修改邮箱地址", startedScreen(email));

		// Recording starts only here, so opening the first screen adds nothing to the list.
		List<Integer> events = postedEvents();
		GenericActivity change = open(next);
		type(change, R.id.edtTel, phone);
		click(change, R.id.btnSmsCode);
		await(() -> "验证码获取成功".equals(toast()));
		type(change, R.id.edtSmsCode, server.smsCode(phone));
		type(change, R.id.edtNewEmail, "new" + name + "@example.com");
		click(change, R.id.btnSubmit);
		await(change::isFinishing);
		assertEquals("修改邮箱成功！", toast());
		assertTrue(events.contains(4003));
		// The first screen, still open, shows the new address without being reopened.
		assertEquals("new" + name + "@example.com", label(email, R.id.tvEmail));
		// A fresh login returns the UserInfo from the server, showing the change was stored there.
		UserInfo user = (UserInfo) call(cb -> manager.login(name, PASSWORD, null, cb));
		assertEquals("new" + name + "@example.com", user.userEmail);
	}

	@Test
	public void emailChangeAnswersEachMistake() throws Exception {
		loginNewUser();
		String phone = manager.getCurrentUser().userMobile;
		GenericActivity screen = open(new Action(18), "修改邮箱地址");
		String[][] steps = {{"", "", "", "手机号码不能为空！"}, {"555", "", "", "手机号码格式不正确！"},
				{phone, "", "", "验证码不能为空！"}, {phone, "000000", "nomail", "无效的邮箱地址！"}};
		for (String[] step : steps) {
			type(screen, R.id.edtTel, step[0]);
			type(screen, R.id.edtSmsCode, step[1]);
			type(screen, R.id.edtNewEmail, step[2]);
			click(screen, R.id.btnSubmit);
			assertEquals(step[3], toast());
		}
		// The last row stopped on the invalid address before sending. With a valid address, the
		// wrong code now reaches the server.
		type(screen, R.id.edtNewEmail, "x@example.com");
		click(screen, R.id.btnSubmit);
		await(() -> "修改邮箱失败：验证码错误".equals(toast()));
	}

	@Test
	public void phoneScreenSendsACodeToTheUsersPhoneAndChecksItsFields() throws Exception {
		loginNewUser();
		UserInfo user = manager.getCurrentUser();
		GenericActivity screen = open(new Action(14), "");
		// The screen shows userPhone, while the code goes to userMobile; each is checked against
		// its own field.
		assertEquals(user.userPhone, label(screen, R.id.tvTel));
		click(screen, R.id.tvGetSmsCode);
		await(() -> "验证码获取成功".equals(toast()));
		// The server holds a code for the mobile number only if the screen requested one.
		assertNotNull(server.smsCode(user.userMobile));
		click(screen, R.id.btnSubmit);
		assertEquals("请填写短信验证码！", toast());
		type(screen, R.id.edtSmsCode, server.smsCode(user.userMobile));
		// With the code filled in, the next missing field is the ID number; the test stops before
		// a full submit.
		click(screen, R.id.btnSubmit);
		assertEquals("请填写身份证号码！", toast());
	}

	@Test
	public void accountVerificationChecksTheLoginPassword() throws Exception {
		loginNewUser();
		GenericActivity verify = open(new Action(19), "");
		type(verify, R.id.edtLoginPsw, "wrong123");
		click(verify, R.id.btnSubmit);
		// Checked right after the click: the wrong password starts no screen, even before the
		// answer arrives.
		assertNull(shadowOf(verify).peekNextStartedActivity());
		await(() -> "用户名或密码错误".equals(toast()));
		type(verify, R.id.edtLoginPsw, PASSWORD);
		click(verify, R.id.btnSubmit);
		// Only the correct password leads on, once the server has answered.
		await(() -> shadowOf(verify).peekNextStartedActivity() != null);
		assertEquals("20 重置登陆密码", startedScreen(verify));
	}

	@Test
	public void realNameIsVerifiedAndTheUserShownCertified() throws Exception {
		// Logged in with the account saved, because certification logs in again with the stored
		// account.
		String name = loginSaved();
		GenericActivity info = open(new Action(11), "账户信息");
		// Before certification, the profile row only shows a toast.
		click(info, R.id.liInfo);
		assertEquals(context.getString(R.string.user_info_auth_need), toast());
		click(info, R.id.liCertf);
		List<Integer> events = postedEvents();
		// Takes the screen the certify row started; recording began just before it opens.
		GenericActivity screen = open(shadowOf(info).getNextStartedActivity());
		type(screen, R.id.edtName, "张三");
		type(screen, R.id.edtCardNum, "110101199001011234");
		click(screen, R.id.btnSubmit);
		await(() -> "认证成功！".equals(toast()));
		assertTrue(events.contains(4003));
		// After success the form is locked: the name is disabled, submit is gone, and the ID is
		// masked to its first and last four digits, so 110101199001011234 becomes
		// 1101**********1234.
		assertFalse(screen.findViewById(R.id.edtName).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.btnSubmit).getVisibility());
		assertEquals("1101**********1234", label(screen, R.id.edtCardNum));
		assertEquals(context.getString(R.string.user_info_auth_name_yes),
				label(info, R.id.tvCertfResult));
		click(info, R.id.liInfo);
		Intent next = shadowOf(info).peekNextStartedActivity();
		assertEquals("13 个人资料", startedScreen(info));
		GenericActivity profile = open(next);
		assertEquals(name, label(profile, R.id.tvName));
		assertEquals("张三", label(profile, R.id.tvRealName));
		assertEquals("1101**********1234", label(profile, R.id.tvCardNum));
	}

	@Test
	public void realNameChecksNameAndIdNumber() throws Exception {
		loginSaved();
		GenericActivity screen = open(new Action(12), "实名认证");
		String[][] steps = {{"", "", "请输入真实姓名！"}, {"张三", "", "请输入身份证信息！"},
				{"张三", "11010119900101123", "请输入有效的身份证信息！"}};
		for (String[] step : steps) {
			type(screen, R.id.edtName, step[0]);
			type(screen, R.id.edtCardNum, step[1]);
			click(screen, R.id.btnSubmit);
			assertEquals(step[2], toast());
		}
		// No step reached the server, so the user is still not certified.
		assertFalse(manager.getCurrentUser().userRealStatus);
	}

	@Test
	public void userInfoShowsTheUserAndFollowsTheGestureSwitch() throws Exception {
		String name = loginNewUser();
		UserAccountManager.setGestureLockEnabled(context, "0");
		GenericActivity info = open(new Action(11), "账户信息");
		// Texts are taken from the root view, so every row of the screen is searched. Each value
		// is followed by '|', so it must match a whole text.
		String shown = texts(info.findViewById(R.id.liName).getRootView());
		assertTrue(shown, shown.contains(name + "|"));
		assertTrue(shown, shown.contains(manager.getCurrentUser().userPhone + "|"));
		assertTrue(shown, shown.contains(name + "@example.com|"));
		assertTrue(shown, shown.contains(context.getString(R.string.user_info_auth_name_no) + "|"));
		assertEquals("未开启", label(info, R.id.tvGesturePwdStatus));
		// The gesture row starts a screen, and clicking its lock switch there turns the lock on.
		// The info screen, still open, shows the change at once.
		click(info, R.id.layoutGesturePwd);
		click(open(shadowOf(info).getNextStartedActivity()), R.id.ivGestureLockState);
		assertEquals("已开启", label(info, R.id.tvGesturePwdStatus));
	}

	@Test
	public void avatarPickedFromTheGalleryIsUploaded() throws Exception {
		loginNewUser();
		GenericActivity info = open(new Action(11), "账户信息");
		click(info, R.id.liProfile);
		// The row opens a picker dialog. Choosing the picture entry closes the dialog and starts
		// an ACTION_PICK for a result.
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.tvPicture).performClick();
		assertFalse(picker.isShowing());
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri image = Uri.parse("content://media/external/images/media/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The content resolver returns a 40x40 PNG for this URI, so the screen has an image to
		// read.
		shadowOf(info.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
		// The pick result is delivered to the activity as the gallery would deliver it, which
		// starts the upload.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		await(() -> "更新头像成功！".equals(toast()));
		// The new image URL points into the server's images/head path.
		assertTrue(manager.getCurrentUser().userImage.startsWith(server.baseAddress() + "/images/head/"));
		// a small image is kept at quality 100: the first step of the JPEG's quantization table is 1
		File saved = new File(Environment.getExternalStorageDirectory(), "ezhouxing").listFiles()[0];
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		int table = 0;
		// Scans for the FF DB marker bytes. The table's first value sits 5 bytes on, after the
		// 2-byte marker, the 2-byte length and the precision and id byte.
		while ((jpeg[table] & 0xff) != 0xff || (jpeg[table + 1] & 0xff) != 0xdb) {
			table++;
		}
		assertEquals(1, jpeg[table + 5]);
	}

	@Test
	public void userInfoVipRowWithoutAUserAsksForLogin() {
		// The setup cleared the user, so the VIP row starts Action 1 with an empty title.
		GenericActivity info = open(new Action(11), "账户信息");
		click(info, R.id.liVip);
		assertEquals("1 ", startedScreen(info));
	}

	@Test
	public void cameraPhotoIsUploadedByTheUserInfoScreenRecreatedMeanwhile() throws Exception {
		loginNewUser();
		// The camera path needs mounted external storage to give the photo an output file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FragmentActivity screen = show(new UserInfoFragment());
		click(screen, R.id.liProfile);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvCamera).performClick();
		// The camera intent's output URI is a file path, and the test writes a 40x40 JPEG there
		// itself.
		Uri output = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream photo = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		// The activity is recreated between taking the photo and the result. The result goes to
		// the fragment the new activity restored, and the toast shows that fragment still finds
		// the photo.
		screen = recreate(screen);
		// The result is delivered straight to the restored fragment, with request code 1001 and no
		// data Intent.
		screen.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(1001, Activity.RESULT_OK, null);
		await(() -> "更新头像成功！".equals(toast()));
	}

	@Test
	public void logoutClearsTheSessionAndOpensLogin() throws Exception {
		loginNewUser();
		List<Integer> events = postedEvents();
		GenericActivity info = open(new Action(11), "账户信息");
		// Logout takes effect at once: the token, user, event, saved flag and started screen are
		// all checked without waiting.
		click(info, R.id.btnLogout);
		assertNull(manager.token);
		assertNull(manager.getCurrentUser());
		assertTrue(events.contains(4002));
		assertEquals("1", DataStore.getInternalData(context, GlobalConfig.sessionId + "user_log_out_"));
		assertEquals("1 ", startedScreen(info));
		assertTrue(info.isFinishing());
	}

	@Test
	public void messageSettingIsSavedPostedAndTheListFollows() throws Exception {
		loginNewUser();
		// Messages are turned off before the list opens, so the list first shows the blocked
		// notice.
		DataStore.setInternalData(context, "receive_message", "0");
		GenericActivity messages = open(new Action(8), "消息中心");
		await(() -> texts(messages.getWindow().getDecorView()).contains("你已屏蔽消息接收"));
		List<Integer> events = postedEvents();
		GenericActivity setting = open(new Action(36), "消息设置");
		CheckBox push = setting.findViewById(R.id.cBoxPush);
		// The switch starts unchecked because the setting is "0".
		assertFalse(push.isChecked());
		// One click saves "1", posts the event and makes the open list load its messages.
		push.performClick();
		assertEquals("1", DataStore.getInternalData(context, "receive_message"));
		assertTrue(events.contains(4004));
		await(() -> !texts(messages.getWindow().getDecorView()).contains("你已屏蔽消息接收")
				&& texts(messages.getWindow().getDecorView()).contains("欢迎"));
		// off and on again: the list loaded anew, not appended to
		push.performClick();
		// The second click turns messages back on. After two loads there is one row; a list that
		// had been appended to would count 2.
		push.performClick();
		await(() -> texts(messages.getWindow().getDecorView()).contains("欢迎"));
		// The list fragment is a child of the screen's fragment, found through the child fragment
		// manager under flContent.
		assertEquals(1, ((MyMessageListFragment) messages.getSupportFragmentManager().findFragmentById(R.id.content)
				.getChildFragmentManager().findFragmentById(R.id.flContent)).adapter.getCount());
	}

	// ---- helpers

	/** A user registered on the stand-in and not logged in: {name, phone}. */
	private String[] registered() throws InterruptedException {
		// Registering is done by loginNewUser; the user and token are then cleared, leaving the
		// account registered but logged out.
		String name = loginNewUser();
		String[] user = {name, manager.getCurrentUser().userMobile};
		manager.setCurrentUser(null);
		manager.token = null;
		return user;
	}

	/** A new logged-in user whose account is saved as the login screen saves it. */
	private String loginSaved() throws InterruptedException {
		// The saved account lets autoLogin run later, as the real-name screen does.
		String name = loginNewUser();
		rememberLogin();
		return name;
	}

	private static String newPhone() {
		// "15" plus 9 digits of microseconds plus the counter, zero-padded, so a sum ending in
		// 000000123 gives 15000000123. The prefix keeps these apart from loginNewUser's "13"
		// numbers.
		return "15" + String.format("%09d", (System.nanoTime() / 1000 + phones++) % 1000000000L);
	}

	private static void fillRegisterForm(Activity screen, String name, String phone, String password, String email) {
		// Every field is overwritten on each call, so an empty string clears what a previous step
		// typed.
		type(screen, R.id.edtName, name);
		type(screen, R.id.edtTel, phone);
		type(screen, R.id.edtPassword, password);
		type(screen, R.id.edtEmail, email);
	}

	private static String toast() {
		// The text of the latest toast; await polls it until the expected answer appears.
		return ShadowToast.getTextOfLatestToast();
	}
}
