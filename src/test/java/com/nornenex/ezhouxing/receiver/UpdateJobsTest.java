/*
 * Exercises the update flow. Discover's update row fetches the server's version info and compares
 * it with the package's versionName: here the server's version is 1.0, so 0.9 is offered an update
 * and 1.0 is up to date. The chosen download is queued with the system DownloadManager into the
 * package's folder under the public Downloads directory. Storage is laid out again before every
 * test. Tests that download set the storage state to mounted first, because with storage removed
 * downloadApk only toasts.
 */
package com.nornenex.ezhouxing.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.AppApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The app update: the version fetch, Discover's update check, the download and ServiceReceiver. */
public class UpdateJobsTest extends AppTestCase {
	/**
	 * The name matches the package name and the version "1.0" passed to downloadApk.
	 */
	private static final String APK = "com.nornenex.ezhouxing_1.0.apk";

	private final DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

	/** Opens Discover as an app of versionName version and clicks its update row. */
	private GenericActivity checkUpdateAs(String version) throws InterruptedException {
		// The app reads this shadowed versionName as its own version, so it must be set before the
		// update row is clicked.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = version;
		GenericActivity discover = open(new Action(1005), null);
		// findViewById can return null until the page's views are in place, hence the null check
		// before isShown.
		await(() -> discover.findViewById(R.id.rlVersionUpdate) != null && discover.findViewById(R.id.rlVersionUpdate).isShown());
		discover.findViewById(R.id.rlVersionUpdate).performClick();
		return discover;
	}

	/** External storage laid out as on a device: the public Downloads folder under its root. */
	@Before
	public void storage() {
		// Both the storage root and the public directory point at this temp folder, so the public
		// Downloads folder resolves under it.
		java.nio.file.Path root = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(root);
		ShadowEnvironment.setExternalStoragePublicDirectory(root);
	}

	private File apkFile() {
		// Downloads/<package name>/<APK>, the path both the download request and the installer
		// intent must use.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				context.getPackageName() + File.separator + APK);
	}

	@Test
	public void discoverOffersTheNewVersionAndQueuesItsDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		checkUpdateAs("0.9");
		await(() -> dialogTexts().contains("立即更新"));
		// The dialog's texts come in order: title, change notes, then the two buttons, each
		// followed by "|".
		assertEquals("发现新版本|1. 修复已知问题\n2. 优化投资体验|稍后再说|立即更新|", dialogTexts());
		clickInDialog("立即更新");
		assertEquals("已开始下载升级包，完成后会提示您安装！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(downloads).getRequestCount());
		Cursor queued = downloads.query(new DownloadManager.Query());
		queued.moveToFirst();
		// The id of the only queued row looks up the shadow request, so its URI, title and
		// destination can be checked.
		DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
		assertEquals(server.baseAddress() + "/download/app.apk", shadowOf(request).getUri().toString());
		assertEquals(APK, shadowOf(request).getTitle());
		assertEquals(apkFile().getPath(), shadowOf(request).getDestination().getPath());
	}

	@Test
	public void upToDateOrPutOffNothingIsDownloaded() throws Exception {
		checkUpdateAs("1.0");
		// Version 1.0 equals the server's, so only a toast comes up and no dialog.
		await(() -> "已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
		checkUpdateAs("0.9");
		await(() -> dialogTexts().contains("稍后再说"));
		clickInDialog("稍后再说");
		// Putting off closes the dialog and queues nothing.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void failedCheckShowsItsReason() throws Exception {
		// an address on the stand-in with no update service: it answers 404
		ApiConfig.updateAddress = server.baseAddress() + "/old/";
		checkUpdateAs("0.9");
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// failing on a null.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检查更新失败："));
		// Restores the normal update address for the checks that follow.
		ApiConfig.updateAddress = server.baseAddress() + "/";
	}

	@Test
	public void downloadNeedsStorageAndInstallsAnApkAlreadyThere() throws Exception {
		// The request count of 0 checked further down also covers this call with storage removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AppApi.downloadApk(context, server.baseAddress() + "/download/app.apk", "1.0");
		assertEquals("没有足够的存储空间！", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apkFile().getParentFile().mkdirs();
		// An existing file at the target path makes downloadApk skip the download and start the
		// installer on that file.
		assertTrue(apkFile().createNewFile());
		AppApi.downloadApk(context, server.baseAddress() + "/download/app.apk", "1.0");
		assertEquals(0, shadowOf(downloads).getRequestCount());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apkFile().getPath(), install.getData().getPath());
	}

	@Test
	public void finishedDownloadGoesToTheInstallerAndItsNotificationToTheDownloads() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppApi.downloadApk(context, server.baseAddress() + "/download/app.apk", "1.0");
		Cursor queued = downloads.query(new DownloadManager.Query());
		queued.moveToFirst();
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		// Marks the request successful and creates the file, so the finished download has both its
		// status and its file when the completion broadcast comes.
		shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		apkFile().getParentFile().mkdirs();
		apkFile().createNewFile();

		// The broadcast carries the queued id, and idle lets the receiver handle it before the
		// started activity is read.
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apkFile().getPath(), install.getData().getPath());

		context.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		idle();
		// A click on the download notification opens the system downloads list.
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
