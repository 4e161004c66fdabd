/*
 * Loads content for home and invitation screens: banners, invite entries, the list of invited
 * users and the rewards earned from them. Every method posts `ApiConfig.encodeRequest(params)`
 * with the user's token to a fixed `ApiConfig` URL through `a_2.b`. Its handler decrypts the reply
 * with `ResponseDecoder`, treats code "0" as success and maps the JSON into beans. All failures go
 * through the overridden `a`, which forwards the error number and message to `callback.onFailure`.
 * The two invite-list calls report `onSuccess(null)` when the server sends no list, so callers
 * must handle a null result.
 */
package com.nornenex.ezhouxing.api;

import android.content.Context;
import android.text.TextUtils;

import com.nornenex.ezhouxing.bean.Banner;
import com.nornenex.ezhouxing.bean.InviteInfo;
import com.nornenex.ezhouxing.bean.InviteList;
import com.nornenex.ezhouxing.bean.InviteReward;
import com.nornenex.ezhouxing.bean.InviteRewardList;
import com.nornenex.ezhouxing.bean.RecordTriple;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.net.LoggingHttpHandler;
import com.nornenex.ezhouxing.util.ResponseDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.a_2;
import org.kymjs.kjframe.http.l;
import org.kymjs.kjframe.http.o;

/**
 * A singleton in the same pattern as `AppApi`: it holds the first context it is given and reads
 * the token from `UserAccountManager` on every call.
 */
public class HomeApi extends BaseApi {
    private static HomeApi instance;

    public HomeApi(Context context) {
        super(context);
    }

    /**
     * Only the first caller's context is kept; later arguments are ignored once `instance` is set.
     */
    public static HomeApi getInstance(Context context) {
        if (null == instance) {
            synchronized (HomeApi.class) {
                if (null == instance) {
                    instance = new HomeApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * Fetches only the banner list, using the same field mapping as `AppApi.loadHomeData`.
     */
    public void loadBanners(final HttpCallback<List<Banner>> callback) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);

        final o params = new o();
        // Unlike `loadHomeData`, the token is passed even when it is null or empty.
        params.a("token", UserAccountManager.getInstance(this.context).token);

        kjh.b(ApiConfig.bannersUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
            @Override
            public void a(int errorNo, String strMsg) {
                super.a(errorNo, strMsg);
                // The `a(-1, ...)` calls below end up here too, so `onFailure` receives "-1" for
                // server and parse errors.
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
                        List<Banner> retList = new ArrayList<Banner>();
                        // `banners` is required and must be an array; each entry needs `id`,
                        // `title`, `imgurl` and `linkurl`, or the whole list fails.
                        JSONArray bannerArray = (JSONArray) responseObj.get("banners");
                        for (int i = 0; i < bannerArray.length(); ++i) {
                            Banner item = new Banner();
                            JSONObject iterObj = (JSONObject) bannerArray.get(i);
                            item.setId(iterObj.getString("id"));
                            item.setTitle(iterObj.getString("title"));
                            item.setImgUrl(iterObj.getString("imgurl"));
                            item.setLinkUrl(iterObj.getString("linkurl"));

                            retList.add(item);
                        }

                        if (null != callback) {
                            callback.onSuccess(retList);
                        }
                    } else {
                        a(-1, responseObj.getString("desc"));
                    }
                } catch (JSONException e) {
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
     * Returns the `invite` array as `InviteInfo` entries, each with key, value, title, image and
     * link strings.
     */
    public void loadInvites(final HttpCallback<List<InviteInfo>> callback) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);

        final o params = new o();
        params.a("token", UserAccountManager.getInstance(this.context).token);

        kjh.b(ApiConfig.inviteUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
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
                        List<InviteInfo> retList = new ArrayList<InviteInfo>();
                        // The cast assumes `invite` is an array; only `JSONException` is caught in
                        // this method.
                        JSONArray inviteArray = (JSONArray) responseObj.get("invite");
                        for (int i = 0; i < inviteArray.length(); ++i) {
                            InviteInfo item = new InviteInfo();
                            JSONObject iterObj = (JSONObject) inviteArray.get(i);
                            // All five fields are required; one missing field makes `getString`
                            // throw and drops the whole list.
                            item.key = iterObj.getString("key");
                            item.value = iterObj.getString("value");
                            item.title = iterObj.getString("title");
                            item.imgUrl = iterObj.getString("imgurl");
                            item.linkUrl = iterObj.getString("linkurl");

                            retList.add(item);
                        }

                        if (null != callback) {
                            callback.onSuccess(retList);
                        }
                    } else {
                        a(-1, responseObj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "系统错误，请稍后再试！");
                }
            }
        });
    }

    /**
     * Returns the users invited by the current account together with their count.
     */
    public void loadInviteList(final HttpCallback<InviteList> callback) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);

        final o params = new o();
        String token = UserAccountManager.getInstance(this.context).token;
        // As in `loadHomeData`, the token is passed only when non-empty.
        if (!TextUtils.isEmpty(token)) {
            params.a("token", token);
        }

        kjh.b(ApiConfig.inviteListUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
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
                        // `isNull` is true both for a missing key and for a JSON null. In either
                        // case success is reported with a null `InviteList` rather than an empty
                        // one.
                        if (responseObj.isNull("invitelist")) {
                            if (null != callback) {
                                callback.onSuccess(null);
                            }
                        } else {
                            JSONObject inviteObj =  responseObj.getJSONObject("invitelist");

                            InviteList retItem = new InviteList();
                            // `num` is kept as the server's string; it is not checked against the
                            // number of entries in `list`.
                            retItem.count = inviteObj.getString("num");
                            retItem.items = new ArrayList<RecordTriple>();
                            JSONArray inviteArray = (JSONArray) inviteObj.get("list");
                            for (int i = 0; i < inviteArray.length(); ++i) {
                                RecordTriple subItem = new RecordTriple();
                                JSONObject iterObj = (JSONObject) inviteArray.get(i);
                                // Each `RecordTriple` holds username, mobile and invite time in
                                // that order, and readers rely on that positional order.
                                subItem.first = iterObj.getString("username");
                                subItem.second = iterObj.getString("mobile");
                                subItem.third = iterObj.getString("invitetime");

                                retItem.items.add(subItem);
                            }

                            if (null != callback) {
                                callback.onSuccess(retItem);
                            }
                        }
                    } else {
                        // Server errors are prefixed with a fixed failure text before the server's
                        // `desc`.
                        a(-1, "获取数据失败！" + responseObj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "系统错误，请稍后再试！");
                }
            }
        });
    }

    /**
     * Returns rewards earned from invited users' investments, following the same shape as
     * `loadInviteList`.
     */
    public void loadInviteReward(final HttpCallback<InviteRewardList> callback) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);

        final o params = new o();
        params.a("token", UserAccountManager.getInstance(this.context).token);

        kjh.b(ApiConfig.inviteRewardUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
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
                        // As with `invitelist`, a missing or null `invitereward` gives
                        // `onSuccess(null)`.
                        if (responseObj.isNull("invitereward")) {
                            if (null != callback) {
                                callback.onSuccess(null);
                            }
                        } else {
                            JSONObject rewardObj =  responseObj.getJSONObject("invitereward");

                            InviteRewardList retItem = new InviteRewardList();
                            // `num` is again copied as a string; the list below is parsed
                            // independently of it.
                            retItem.count = rewardObj.getString("num");
                            retItem.items = new ArrayList<InviteReward>();
                            JSONArray rewardArray = (JSONArray) rewardObj.get("list");
                            for (int i = 0; i < rewardArray.length(); ++i) {
                                InviteReward subItem = new InviteReward();
                                JSONObject iterObj = (JSONObject) rewardArray.get(i);
                                // Every entry must carry `invester`, `borrowname`, `investtime`
                                // and `profit`, spelled as the server sends them.
                                subItem.invester = iterObj.getString("invester");
                                subItem.borrowName = iterObj.getString("borrowname");
                                subItem.investTime = iterObj.getString("investtime");
                                subItem.profit = iterObj.getString("profit");

                                retItem.items.add(subItem);
                            }

                            if (null != callback) {
                                callback.onSuccess(retItem);
                            }
                        }
                    } else {
                        a(-1, "获取数据失败！" + responseObj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "系统错误，请稍后再试！");
                }
            }
        });
    }
}
