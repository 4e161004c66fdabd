/*
 * Fetches app-level data from the server: the home screen payload, update information and the
 * current API version, plus a helper that downloads or installs an APK. Each request method builds
 * an `o` of parameters and passes `ApiConfig.encodeRequest(params)` and a URL to `a_2.b` with an
 * anonymous `LoggingHttpHandler`. Its `onResponse` decrypts the body with `ResponseDecoder`,
 * parses it as JSON and treats code "0" as success. Every other outcome goes through the
 * overridden `a`, which hands the error number and message to `callback.onFailure`. Two calls
 * change shared state for later requests: `loadHomeData` writes the returned token into
 * `UserAccountManager`, and `fetchVersion` rewrites the static `ApiConfig.apiVersion`.
 */
package com.nornenex.ezhouxing.api;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.nornenex.ezhouxing.bean.Banner;
import com.nornenex.ezhouxing.bean.Borrow;
import com.nornenex.ezhouxing.bean.Bulletin;
import com.nornenex.ezhouxing.bean.HomeData;
import com.nornenex.ezhouxing.bean.UpdateInfo;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.net.LoggingHttpHandler;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ResponseDecoder;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.a_2;
import org.kymjs.kjframe.http.l;
import org.kymjs.kjframe.http.o;

/**
 * Shares the same request and response shape as the other `BaseApi` subclasses; the context handed
 * to `super` is later read as `this.context` to reach `UserAccountManager`.
 */
public class AppApi extends BaseApi {
    /**
     * Lazily created by `getInstance` and kept for the life of the process.
     */
    private static AppApi instance;

    public AppApi(Context context) {
        super(context);
    }

    /**
     * Double-checked creation under the class lock, so only the first caller's context is ever
     * stored; later calls ignore their argument. The constructor stays public, so instances made
     * directly are separate from this one.
     */
    public static AppApi getInstance(Context context) {
        if (null == instance) {
            synchronized (AppApi.class) {
                if (null == instance) {
                    instance = new AppApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * 调用系统下载器下载APK
     */
    public static void downloadApk(Context context, String url, String version) {
        // `DownloadManager` only exists from API level 9, so older devices fall through to a plain
        // `ACTION_VIEW` intent instead.
        if (Build.VERSION.SDK_INT >= 9) {
            // For package `p` and version "2.1" the name is `p_2.1.apk`, so every version gets its
            // own file and an older download is never taken for a newer one.
            String apkName = context.getPackageName() + "_" + version + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setShowRunningNotification(true);
            // Both the existence check and the `DownloadManager` destination live on external
            // storage, so nothing is attempted unless it is mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Must match the folder given to `setDestinationInExternalPublicDir` below, or the
                // `exists()` check would never see a finished download.
                String folderPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + context.getPackageName();
                File folderFile = new File(folderPath);
                if (!folderFile.exists()) {
                    // The return value of `mkdir` is ignored; only one level is created, so this
                    // relies on the public Downloads directory already existing.
                    folderFile.mkdir();
                }
                File file = new File(folderFile.getAbsolutePath() + File.separator + apkName);
                // A file already present for this version is installed directly, and no new
                // download is queued.
                if (file.exists()) {
                    CommonUtils.installApk(context, file.getAbsolutePath());
                } else {
                    // 设置下载路径
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, context.getPackageName() + File.separator + apkName);
                    // 设置显示标题
                    request.setTitle(apkName);
                    request.setDescription(apkName);
                    request.setVisibleInDownloadsUi(true);
                    // Uses the application context, so the lookup does not depend on the caller's
                    // lifetime; `enqueue` returns at once and the download runs in the system
                    // service.
                    DownloadManager dm = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                }
            } else {
                DialogUtil.showToast(context, "没有足够的存储空间！");
            }
        } else {
            // Hands the URL to whichever app handles it; `context` must be able to start an
            // activity from here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * Posts to `ApiConfig.homeUrl` and parses banners, borrows and notices into one `HomeData`.
     * `callback` may be null, in which case only the token update takes effect.
     */
    public void loadHomeData(final HttpCallback<HomeData> callback) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);

        final o params = new o();
        params.a("none", "1");
        // The token is passed to `params.a` only when non-empty, so a signed-out user sends just
        // the fixed `none` pair.
        String token = UserAccountManager.getInstance(this.context).token;
        if (!TextUtils.isEmpty(token)) {
            params.a("token", token);
        }

        // Logs only the URL, never the parameters, which may contain the token.
        System.out.println("Request.start:" + ApiConfig.homeUrl);
        kjh.b(ApiConfig.homeUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
            @Override
            public void a(int errorNo, String strMsg) {
                super.a(errorNo, strMsg);
                if (null != callback) {
                    callback.onFailure(errorNo + "", strMsg);
                }
            }

            @Override
            public void onResponse(String responseAll) {
                super.onResponse(responseAll);
                // the response carries the session token, so its body is not logged
                System.out.println("Request.end__:" + ApiConfig.homeUrl);
                try {
                    // The raw body must be decrypted before parsing; a body that does not decrypt
                    // to JSON throws `JSONException` and is reported with the generic message.
                    JSONObject responseObj = new JSONObject(ResponseDecoder.decryptResponse(responseAll));
                    String code = responseObj.getString("code");
                    if (code.equalsIgnoreCase("0")) {
                        // The token is stored before any list is parsed, so a later parse failure
                        // still leaves the new token in `UserAccountManager`.
                        UserAccountManager.getInstance(AppApi.this.context).token = responseObj.getString("token");

                        HomeData homeData = new HomeData();

                        homeData.banners = new ArrayList<Banner>();
                        // The `banners`, `borrows` and `notice` keys are all required. A missing
                        // key throws `JSONException`, and a non-array value throws
                        // `ClassCastException`, which the final catch handles.
                        JSONArray bannerArray = (JSONArray) responseObj.get("banners");
                        for (int i = 0; i < bannerArray.length(); ++i) {
                            Banner item = new Banner();
                            JSONObject iterObj = (JSONObject) bannerArray.get(i);
                            item.setId(iterObj.getString("id"));
                            item.setTitle(iterObj.getString("title"));
                            item.setImgUrl(iterObj.getString("imgurl"));
                            item.setLinkUrl(iterObj.getString("linkurl"));

                            homeData.banners.add(item);
                        }

                        homeData.borrows = new ArrayList<Borrow>();
                        JSONArray borrowArray = (JSONArray) responseObj.get("borrows");
                        for (int i = 0; i < borrowArray.length(); ++i) {
                            JSONObject iterObj = (JSONObject) borrowArray.get(i);
                            // Borrow parsing is shared with `BorrowApi.parseBorrow`, so field
                            // rules for borrows live there rather than here.
                            Borrow item = BorrowApi.parseBorrow(iterObj);

                            homeData.borrows.add(item);
                        }

                        homeData.bulletins = new ArrayList<Bulletin>();
                        // The server key is `notice` although the list is stored as `bulletins`;
                        // each entry needs all five string fields.
                        JSONArray bulletinArray = (JSONArray) responseObj.get("notice");
                        for (int i = 0; i < bulletinArray.length(); ++i) {
                            JSONObject iterObj = (JSONObject) bulletinArray.get(i);
                            Bulletin bulletin = new Bulletin();

                            bulletin.setKey(iterObj.getString("key"));
                            bulletin.setTitle(iterObj.getString("title"));
                            bulletin.setValue(iterObj.getString("value"));
                            bulletin.setImgUrl(iterObj.getString("imgurl"));
                            bulletin.setChild(iterObj.getString("child"));

                            homeData.bulletins.add(bulletin);
                        }

                        if (null != callback) {
                            // If `onSuccess` itself throws, the catches below run and `onFailure`
                            // is also called with the generic message.
                            callback.onSuccess(homeData);
                        }
                    } else {
                        // A non-zero code reports the server's `desc`; if `desc` is missing,
                        // `getString` throws and the generic message is sent instead.
                        a(-1, responseObj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "系统错误，请稍后再试！");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    a(-1, "系统错误，请稍后再试！");
                } catch (Exception e) {
                    e.printStackTrace();
                    a(-1, "系统错误，请稍后再试！");
                }
            }
        });
    }

    /**
     * Sends `os` and `ver` to the update endpoint and reports whatever update fields the server
     * returns.
     */
    public void checkUpdate(final String version, final HttpCallback<UpdateInfo> callback) {
        try {
            final l config = new l();
            config.f = 0;

            final a_2 kjh = new a_2(config);

            final o params = new o();
            params.a("os", "android");
            // String concatenation turns a null `version` into the text "null" instead of
            // throwing.
            params.a("ver", version + "");

            // Uses `updateAddress` rather than the rebuilt API URLs, so this call does not depend
            // on `fetchVersion` having run.
            kjh.b(ApiConfig.updateAddress + "modules/app/index.php?&mod=app", ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
                @Override
                public void a(int errorNo, String strMsg) {
                    super.a(errorNo, strMsg);
                    if (null != callback) {
                        callback.onFailure(errorNo + "", strMsg);
                    }
                }

                @Override
                public void onResponse(String responseAll) {
                    super.onResponse(responseAll);
                    try {
                        JSONObject responseObj = new JSONObject(ResponseDecoder.decryptResponse(responseAll));
                        String code = responseObj.getString("code");
                        if (code.equalsIgnoreCase("0")) {
                            UpdateInfo updateInfo = new UpdateInfo();
                            // Each field is optional. Keys that are absent are not set on
                            // `UpdateInfo`, so callers must cope with whatever it holds by
                            // default.
                            if (responseObj.has("url")) {
                                updateInfo.setDownloadUrl(responseObj.getString("url"));
                            }
                            // The server key is spelled `verion`, and the same spelling is read in
                            // `fetchVersion`.
                            if (responseObj.has("verion")) {
                                updateInfo.setVersion(responseObj.getString("verion"));
                            }
                            if (responseObj.has("upgrade")) {
                                // `upgrade` is passed on as a raw string; this method does not
                                // interpret it.
                                updateInfo.setForceUpdate(responseObj.getString("upgrade"));
                            }
                            if (responseObj.has("release_note")) {
                                updateInfo.setReleaseNote(responseObj.getString("release_note"));
                            }
                            if (null != callback) {
                                callback.onSuccess(updateInfo);
                            }
                        } else {
                            a(-1, responseObj.getString("desc"));
                        }
                    } catch (JSONException e) {
                        a(-1, "系统异常，请稍后重试");
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        a(-1, "系统异常，请稍后重试");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the update endpoint for the current API version and stores it globally before reporting
     * success.
     */
    public void fetchVersion(final HttpCallback callback) {
        try {
            final l config = new l();
            config.f = 0;

            final a_2 kjh = new a_2(config);

            final o params = new o();
            params.a("os", "android");

            // The `fun=getversion` query selects this call on the same path `checkUpdate` uses.
            kjh.b(ApiConfig.updateAddress + "modules/app/index.php?&mod=app&fun=getversion", ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
                @Override
                public void a(int errorNo, String strMsg) {
                    super.a(errorNo, strMsg);
                    if (null != callback) {
                        callback.onFailure(errorNo + "", strMsg);
                    }
                }

                @Override
                public void onResponse(String responseAll) {
                    super.onResponse(responseAll);
                    try {
                        JSONObject responseObj = new JSONObject(ResponseDecoder.decryptResponse(responseAll));
                        String code = responseObj.getString("code");
                        if (code.equalsIgnoreCase("0")) {
                            // Without a `verion` key the stored version and URLs stay as they
                            // were, yet the callback still reports success.
                            if (responseObj.has("verion")) {
                                // The shared static is written first, so the version is already in
                                // place when `rebuildUrls` runs. Requests started before this
                                // response arrives use the URLs that existed then.
                                ApiConfig.apiVersion = responseObj.getString("verion");
                                //重新构造api的地址
                                ApiConfig.rebuildUrls();
                            }

                            if (null != callback) {
                                // The success value carries no data; callers use it only as a
                                // signal that the version step finished.
                                callback.onSuccess("");
                            }
                        } else {
                            a(-1, responseObj.getString("desc"));
                        }
                    } catch (JSONException e) {
                        a(-1, "系统异常，请稍后重试");
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        a(-1, "系统异常，请稍后重试");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
