/*
 * Fetches lending data from the server and turns the JSON replies into beans for an HttpCallback.
 * Each public loader builds a parameter set, sends it to an ApiConfig URL and handles the reply in
 * an anonymous LoggingHttpHandler. Its two-argument override forwards failures to
 * callback.onFailure. Its response override decodes the body (in every loader but loadCategories),
 * checks for code "0", parses with the static parseBorrow or the private helpers, and calls
 * onSuccess. Parse errors, empty results and non-zero codes are fed back into the failure
 * override, so they reach the caller as onFailure.
 */
package com.nornenex.ezhouxing.api;

import android.content.Context;
import android.text.TextUtils;

import com.nornenex.ezhouxing.bean.Banner;
import com.nornenex.ezhouxing.bean.BannerBorrowList;
import com.nornenex.ezhouxing.bean.Borrow;
import com.nornenex.ezhouxing.bean.BorrowExtend;
import com.nornenex.ezhouxing.bean.BorrowIntroduction;
import com.nornenex.ezhouxing.bean.BorrowRewards;
import com.nornenex.ezhouxing.bean.CategoryNode;
import com.nornenex.ezhouxing.bean.InsuranceItem;
import com.nornenex.ezhouxing.bean.InvestRecord;
import com.nornenex.ezhouxing.bean.Reward;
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
 * One instance is shared per process through getInstance; the context it was built with is the one
 * loadBorrowWithRewards passes to UserAccountManager.
 */
public class BorrowApi extends BaseApi {

    /**
     * Created lazily by getInstance; it stays null until the first call.
     */
    private static BorrowApi instance;

    public BorrowApi(Context context) {
        super(context);
    }

    /**
     * Creation is double-checked under the class lock. Only the first caller's context is stored,
     * and every later call returns that same instance whatever context it passes, so the first
     * context is held for the life of the process.
     */
    public static BorrowApi getInstance(Context context) {
        if (instance == null) {
            synchronized (BorrowApi.class) {
                if (instance == null) {
                    instance = new BorrowApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * Maps one server borrow object onto a Borrow. The fifteen keys read with getString are
     * required, so one missing key throws JSONException and fails the caller's whole request. The
     * keys condition, b_paytype and channelimgurl are optional and are set only when present.
     * Server keys differ from setter names: for example, name goes to title, balance to need and
     * interest to lilv. The method is static so that loadBorrowWithRewards can reuse it.
     */
    public static Borrow parseBorrow(JSONObject jo) throws JSONException {
        Borrow borrow = new Borrow();
        borrow.setId(jo.getString("id"));
        borrow.setTitle(jo.getString("name"));
        borrow.setAmount(jo.getString("amount"));
        borrow.setNeed(jo.getString("balance"));
        borrow.setLilv(jo.getString("interest"));
        borrow.setTerm(jo.getString("term"));
        borrow.setTermType(jo.getString("termtype"));
        borrow.setTender(jo.getString("investtimes"));
        borrow.setMinInvest(jo.getString("mininvest"));
        borrow.setMaxInvest(jo.getString("maxinvest"));
        borrow.setEndTime(jo.getString("expire"));
        borrow.setVerifyTime(jo.getString("publish"));
        borrow.setImgUrl(jo.getString("imgurl"));
        borrow.setActImageUrl(jo.getString("actimgurl"));
        borrow.setActDesc(jo.getString("actdesc"));

        if (jo.has("condition")) {
            // getLong throws when condition exists but cannot be read as a long, which fails the
            // whole parse.
            borrow.setCondition(jo.getLong("condition"));
        }

        if (jo.has("b_paytype")) {
            borrow.setPayType(jo.getString("b_paytype"));
        }

        if (jo.has("channelimgurl")) {
            borrow.setChannelImgUrl(jo.getString("channelimgurl"));
        }

        return borrow;
    }

    /**
     * Builds a two-level CategoryNode from one category object. It returns null instead of
     * throwing on a JSONException, so loadCategories can drop that entry and keep the others.
     */
    private CategoryNode parseCategory(JSONObject jo) {

        CategoryNode node = null;

        try {
            node = new CategoryNode();

            node.setLabel(jo.getString("title"));
            node.setValue(jo.getString("value"));

            // subcategory is required even for a category without children; if it is missing, get
            // throws and the node is discarded.
            JSONArray subs = (JSONArray) jo.get("subcategory");
            // setChildren is called only when there is at least one subcategory, so an empty array
            // leaves the node with no children list assigned here.
            if (subs.length() > 0) {
                node.setChildren(new ArrayList<CategoryNode>());

                // Only one level is read; any subcategory inside a sub entry is ignored.
                for (int j = 0; j < subs.length(); j++) {
                    JSONObject sub = (JSONObject) subs.get(j);

                    CategoryNode subNode = new CategoryNode();
                    subNode.setLabel(sub.getString("title"));
                    subNode.setValue(sub.getString("value"));

                    node.getChildren().add(subNode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // The partly filled node is discarded, so callers never receive a half-parsed
            // category.
            node = null;
        }

        return node;
    }

    /**
     * Reads the extends array of a detail reply into BorrowExtend beans in server order. The array
     * and all five keys of each element are required, so this throws when extends is absent;
     * loadBorrowDetail checks has("extends") before calling.
     */
    private List<BorrowExtend> parseExtends(JSONObject result)
            throws JSONException {
        List<BorrowExtend> borrowExtends = new ArrayList<BorrowExtend>();
        JSONArray jsonExtends = result.getJSONArray("extends");
        JSONObject jsonExt = null;
        for (int i = 0; i < jsonExtends.length(); i++) {
            jsonExt = jsonExtends.getJSONObject(i);
            BorrowExtend borrowExtend = new BorrowExtend();
            borrowExtend.setTitle(jsonExt.getString("title"));
            borrowExtend.setKey(jsonExt.getString("key"));
            borrowExtend.setValue(jsonExt.getString("value"));
            borrowExtend.setImgUrl(jsonExt.getString("imgurl"));
            borrowExtend.setChild(jsonExt.getString("child"));
            borrowExtends.add(borrowExtend);
        }
        return borrowExtends;
    }

    /**
     * Used for both top-level and child entries in loadIntroductions. All four keys are required,
     * and a missing one throws.
     */
    private BorrowIntroduction parseIntroduction(JSONObject jo) throws JSONException{
        BorrowIntroduction introduction = new BorrowIntroduction();
        introduction.setKey(jo.getString("key"));
        introduction.setTitle(jo.getString("title"));
        introduction.setValue(jo.getString("value"));
        introduction.setImgUrl(jo.getString("imgurl"));

        return introduction;
    }


    /**
     * 加载借款列表
     */
    public void loadBorrowList(int start, String category, String sub, final HttpCallback<BannerBorrowList> callback) {
        // Requests one page of up to ten borrows starting at offset start; for example, a caller
        // stepping by ten passes 20 for the third page. The config is filled in before the client
        // is built from it, as in the other loaders that use encodeRequest.
        final l config = new l();
        config.f = 0;

        final a_2 http = new a_2(config);
        o params = new o();
        params.a("start", String.valueOf(start));
        params.a("limit", "10");
        // TextUtils.isEmpty treats null and "" the same, so either one leaves the filter out of
        // the request instead of sending an empty value.
        if (!TextUtils.isEmpty(category)) {
            params.a("category", category);
        }
        if (!TextUtils.isEmpty(sub)) {
            params.a("sub", sub);
        }
        System.out.println("Request.start:" + ApiConfig.financeListUrl);

        // Parameters go through ApiConfig.encodeRequest before sending, and the matching reply is
        // run through ResponseDecoder.decryptResponse below.
        http.b(ApiConfig.financeListUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {

            // This is the failure override. The base handler runs first, then the numeric error is
            // turned into a string for the callback; for example, errorNo -2 becomes
            // onFailure("-2", strMsg). The response override below also calls this method for its
            // own errors, so those take the same path to the caller.
            @Override
            public void a(int errorNo, String strMsg) {
                super.a(errorNo, strMsg);
                if (callback != null) {
                    callback.onFailure(errorNo + "", strMsg);
                }
            }

            @Override
            public void a(final String response) {
                super.a(response);

                System.out.println("Request.end__:" + ApiConfig.financeListUrl + ",result=" + response);
                try {
                    // The raw body is decoded before JSON parsing; a JSONException here or in any
                    // later step is reported as a(-1, "").
                    final JSONObject res = new JSONObject(ResponseDecoder.decryptResponse(response));

                    // The server signals success with code "0", compared ignoring case. Any other
                    // code sends the server's desc through the failure path with errorNo -1.
                    if (res.getString("code").equalsIgnoreCase("0")) {
                        //获取借款列表数据 ----
                        JSONArray borrows = (JSONArray) res.get("borrows");

                        int nCount = borrows.length();
                        // An empty borrows array is reported as failure -2 rather than as an empty
                        // success, so a pager sees onFailure("-2", "") once it runs past the last
                        // page.
                        if (nCount < 1) {
                            a(-2, "");
                        } else {

                            BannerBorrowList bb = new BannerBorrowList();
                            // banner 元素
                            if (res.has("banners")) {
                                // Banners are optional; without the key, bb.banners is left
                                // unassigned rather than set to an empty list.
                                bb.banners = new ArrayList<Banner>();
                                JSONArray banners = (JSONArray) res
                                        .get("banners");
                                for (int i = 0; i < banners.length(); i++) {
                                    Banner banner = new Banner();
                                    JSONObject bannerJO = (JSONObject) banners
                                            .get(i);
                                    banner.setId(bannerJO.getString("id"));
                                    banner.setTitle(bannerJO.getString("title"));
                                    banner.setImgUrl(bannerJO.getString("imgurl"));
                                    banner.setLinkUrl(bannerJO
                                            .getString("linkurl"));
                                    bb.banners.add(banner);
                                }
                            }
                            // 借款项元素

                            bb.borrows = new ArrayList<Borrow>();
                            // One row that fails parseBorrow aborts the whole page with -1, so a
                            // partly filled list is never delivered.
                            for (int i = 0; i < nCount; i++) {
                                JSONObject o = (JSONObject) borrows.get(i);
                                Borrow row = parseBorrow(o);
                                bb.borrows.add(row);
                            }

                            if (callback != null) {
                                // Reached only after every banner and borrow in the reply has
                                // parsed.
                                callback.onSuccess(bb);
                            }
                        }
                    } else {
                        // Goes through the failure override, giving onFailure("-1", desc).
                        a(-1, res.getString("desc"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "");
                }

            }
        });

    }

    /**
     * 加载分类
     */
    public void loadCategories(final HttpCallback<List<CategoryNode>> callback) {

        // Unlike the other loaders, this one uses a client with default settings, sends its empty
        // parameter set without encodeRequest, and parses the reply without ResponseDecoder.
        final a_2 http = new a_2();
        o params = new o();
        System.out.println("Request.start:" + ApiConfig.financeCategoryUrl);

        http.a(ApiConfig.financeCategoryUrl, params, new LoggingHttpHandler() {

            @Override
            public void a(int errorNo, String strMsg) {
                super.a(errorNo, strMsg);
                if (callback != null) {
                    callback.onFailure(errorNo + "", strMsg);
                }
            }

            @Override
            public void a(String response) {
                super.a(response);

                System.out.println("Request.end__:" + ApiConfig.financeCategoryUrl + ", result=" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    // Success again means code "0"; any other code reports desc with errorNo -1.
                    if (code.equalsIgnoreCase("0")) {
                        JSONArray categorys = (JSONArray) json.get("categorys");
                        int size = categorys.length();
                        if (size < 1) {
                            // An empty categorys array is reported as failure -2.
                            a(-2, "");
                        } else {
                            List<CategoryNode> list = new ArrayList<CategoryNode>();
                            for (int i = 0; i < size; i++) {
                                JSONObject obj = (JSONObject) categorys.get(i);
                                // Entries rejected by parseCategory come back null and are
                                // skipped. The list can therefore be shorter than the server
                                // array, and may even be empty while still delivered through
                                // onSuccess.
                                CategoryNode node = parseCategory(obj);
                                if (node != null)
                                    list.add(node);
                            }

                            if (callback != null) {
                                callback.onSuccess(list);
                            }
                        }
                    } else {
                        a(-1, json.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "");
                }
            }
        });

    }


    /**
     * 加载借款详情
     */
    public void loadBorrowDetail(String borrowId, final HttpCallback<Borrow> callback) {

        // Fetches a single borrow by id with the same encode and decode steps as loadBorrowList,
        // and adds extension fields when present.
        final l config = new l();
        config.f = 0;

        final a_2 http = new a_2(config);
        o params = new o();
        params.a("id", borrowId);
        System.out.println("Request.start:" + ApiConfig.borrowInfoUrl);

        http.b(ApiConfig.borrowInfoUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {

            @Override
            public void a(int errorNo, String strMsg) {
                super.a(errorNo, strMsg);
                if (callback != null) {
                    callback.onFailure(errorNo + "", strMsg);
                }
            }

            @Override
            public void a(final String response) {
                super.a(response);

                System.out.println("Request.end__:" + ApiConfig.borrowInfoUrl + ",result=" + response);
                try {
                    final JSONObject res = new JSONObject(ResponseDecoder.decryptResponse(response));

                    if (res.getString("code").equalsIgnoreCase("0")) {
                        // 获取借款详情数据
                        JSONObject borrow = res.getJSONObject("borrow");

                        // The borrow object is required; without it getJSONObject throws and the
                        // caller gets onFailure("-1", "").
                        Borrow row = parseBorrow(borrow);

                        // 扩展字段
                        if (res.has("extends")) {
                            // extends sits beside borrow in the reply rather than inside it, which
                            // is why parseExtends receives res. Without the key, extendList is not
                            // assigned.
                            row.extendList = parseExtends(res);
                        }

                        if (callback != null) {
                            callback.onSuccess(row);
                        }
                    } else {
                        a(-1, res.getString("desc"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "");
                }
            }
        });

    }

    /**
     * 加载投资记录
     */
    public void loadInvestRecords(String key, String borrowId, final HttpCallback<List<InvestRecord>> callback) {

        // loadInvestRecords, loadIntroductions and loadInsurance all post to ApiConfig.borrowUrl
        // with the same fun and id parameters. They differ only in the key the caller passes and
        // in how the reply is parsed.
        final l config = new l();
        config.f = 0;

        final a_2 http = new a_2(config);
        o params = new o();
        params.a("fun", key);
        params.a("id", borrowId);

        http.b(ApiConfig.borrowUrl, ApiConfig.encodeRequest(params),
                new LoggingHttpHandler() {

                    @Override
                    public void a(int errorNo, String strMsg) {
                        super.a(errorNo, strMsg);
                        if (callback != null) {
                            callback.onFailure(errorNo + "", strMsg);
                        }
                    }

                    @Override
                    public void a(
                            final String response) {
                        super.a(response);

                        try {
                            JSONObject json = new JSONObject(ResponseDecoder.decryptResponse(response));

                            if (json.getString("code").equalsIgnoreCase("0")) {

                                // A success reply without investrecord is reported as failure -2,
                                // whereas an empty investrecord array yields onSuccess with an
                                // empty list.
                                if (!json.has("investrecord")) {
                                    a(-2, "");
                                } else {
                                    JSONArray tenderArray = json.getJSONArray("investrecord");

                                    int nLen = tenderArray.length();

                                    List<InvestRecord> list = new ArrayList<InvestRecord>();
                                    for (int i = 0; i < nLen; i++) {
                                        JSONObject recordObj = (JSONObject) tenderArray
                                                .get(i);
                                        InvestRecord record = new InvestRecord();
                                        // invester, amount and investtime are all required; one
                                        // missing key fails the whole list with -1.
                                        record.invester = recordObj.getString("invester");
                                        record.amount = recordObj.getString("amount");
                                        record.investTime = recordObj.getString("investtime");
                                        list.add(record);
                                    }

                                    if (callback != null) {
                                        callback.onSuccess(list);
                                    }
                                }

                            } else {
                                // Unlike the other loaders, a non-zero code here is reported with
                                // errorNo -2 and the server's desc.
                                a(-2, json.getString("desc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            a(-1, "");
                        }


                    }
                });
    }

    /**
     * 加载信息批露
     */
    public void loadIntroductions(String key, String borrowId, final HttpCallback<List<BorrowIntroduction>> callback) {

        // Same borrowUrl request as loadInvestRecords; only the key and the reply parsing differ.
        final l config = new l();
        config.f = 0;

        final a_2 http = new a_2(config);
        o params = new o();
        params.a("fun", key);
        params.a("id", borrowId);

        http.b(ApiConfig.borrowUrl, ApiConfig.encodeRequest(params),
                new LoggingHttpHandler() {
                    @Override
                    public void a(int errorNo, String strMsg) {
                        super.a(errorNo, strMsg);
                        if (callback != null) {
                            callback.onFailure(errorNo + "", strMsg);
                        }
                    }

                    @Override
                    public void a(
                            final String response) {
                        super.a(response);
                        try {

                            JSONObject json = new JSONObject(ResponseDecoder.decryptResponse(response));

                            if (json.getString("code").equalsIgnoreCase("0")) {
                                List<BorrowIntroduction> list = new ArrayList<BorrowIntroduction>();
                                BorrowIntroduction introduction = null;

                                // A webintroduce string takes precedence: the result is then a
                                // single BorrowIntroduction holding only htmlIntroduce, and the
                                // introduce array is not read.
                                if (json.has("webintroduce")) {
                                    introduction = new BorrowIntroduction();
                                    introduction.htmlIntroduce = json.getString("webintroduce");
                                    list.add(introduction);
                                } else {
                                    // Without webintroduce, the introduce array is required; if it
                                    // is absent, the whole request fails with -1.
                                    JSONArray introduceArray = json.getJSONArray("introduce");
                                    for (int i = 0; i < introduceArray.length(); i++) {
                                        JSONObject introduceObj = introduceArray.getJSONObject(i);
                                        introduction = parseIntroduction(introduceObj);
                                        // child is read only when present and not JSON null. A
                                        // child that is not an array makes getJSONArray throw,
                                        // which fails the request with -1.
                                        if (introduceObj.has("child") && !introduceObj.isNull("child")) {
                                            introduction.setChild(new ArrayList<BorrowIntroduction>());
                                            JSONArray introduceChildArray = introduceObj.getJSONArray("child");
                                            // 子项为空时跳过该条目
                                            if (introduceChildArray == null || introduceChildArray.length() == 0) {
                                                // continue skips the list.add below, so the parent
                                                // entry itself is dropped, not just its children.
                                                // For example, three entries where the second has
                                                // child [] give a list of two.
                                                continue;
                                            }
                                            for (int j = 0; j < introduceChildArray.length(); j++) {
                                                BorrowIntroduction cintroduction = parseIntroduction(introduceChildArray.getJSONObject(j));
                                                introduction.getChild().add(cintroduction);
                                            }
                                        }
                                        // Entries without child, or with child null, are added
                                        // without a child list.
                                        list.add(introduction);
                                    }
                                }

                                if (callback != null) {
                                    callback.onSuccess(list);
                                }
                            } else {
                                // A non-zero code discards desc and reports onFailure("-1", "").
                                a(-1, "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            a(-1, "");
                        }
                    }
                });
    }

    /**
     * 加载保险记录
     */
    public void loadInsurance(String key, String borrowId, final HttpCallback<List<InsuranceItem>> callback) {

        // Reads title and value pairs from the insurance array, which is required on success; an
        // empty array gives onSuccess with an empty list.
        final l config = new l();
        config.f = 0;

        final a_2 http = new a_2(config);
        o params = new o();
        params.a("fun", key);
        params.a("id", borrowId);

        http.b(ApiConfig.borrowUrl, ApiConfig.encodeRequest(params),
                new LoggingHttpHandler() {

                    @Override
                    public void a(int errorNo, String strMsg) {
                        super.a(errorNo, strMsg);
                        if (callback != null) {
                            callback.onFailure(errorNo + "", strMsg);
                        }
                    }

                    @Override
                    public void a(
                            final String response) {
                        super.a(response);
                        try {
                            JSONObject json = new JSONObject(ResponseDecoder.decryptResponse(response));

                            if (json.getString("code").equalsIgnoreCase("0")) {
                                List<InsuranceItem> list = new ArrayList<InsuranceItem>();

                                JSONArray insuranceArray = json.getJSONArray("insurance");
                                for (int i = 0; i < insuranceArray.length(); i++) {
                                    JSONObject insuranceObj = insuranceArray.getJSONObject(i);
                                    InsuranceItem info = new InsuranceItem();
                                    info.setTitle(insuranceObj.getString("title"));
                                    info.setValue(insuranceObj.getString("value"));
                                    list.add(info);
                                }

                                if (callback != null) {
                                    callback.onSuccess(list);
                                }
                            } else {
                                a(-1, json.getString("desc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            a(-1, "");
                        }
                    }
                });
    }

    /**
     * 加载投资详情和红包
     */
    public void loadBorrowWithRewards(String borrowId, String token, final HttpCallback<BorrowRewards> callback) {

        // Sends the token along with the borrow id. Besides parsing the borrow and rewards, it
        // hands the whole reply to UserAccountManager.
        final l config = new l();
        config.f = 0;

        final a_2 http = new a_2(config);
        o params = new o();
        params.a("id", borrowId);
        params.a("token", token);

        System.out.println("Request.start:" + ApiConfig.investInfoUrl);

        http.b(ApiConfig.investInfoUrl, ApiConfig.encodeRequest(params),
                new LoggingHttpHandler() {
                    @Override
                    public void a(int errorNo, String strMsg) {
                        super.a(errorNo, strMsg);
                        if (callback != null) {
                            callback.onFailure(errorNo + "", strMsg);
                        }
                    }

                    @Override
                    public void a(final String response) {
                        super.a(response);

                        System.out
                                .println("Request.end__:" + ApiConfig.investInfoUrl + ",result=" + response);

                        try {
                            final JSONObject res = new JSONObject(ResponseDecoder.decryptResponse(response));

                            if (res.getString("code").equalsIgnoreCase("0")) {
                                BorrowRewards result = new BorrowRewards();
                                // The borrow is parsed before updateFinances runs, so a malformed
                                // borrow fails with -1 before UserAccountManager sees the reply. A
                                // reward that fails to parse still reports -1, but only after the
                                // update has already been applied.
                                result.borrow = BorrowApi.parseBorrow(res.getJSONObject("borrow"));

                                // 更新金额
                                UserAccountManager.getInstance(context).updateFinances(res);

                                // 红包
                                if (res.has("reward") && !res.isNull("reward")) {
                                    // rewards is assigned only when reward is present and not JSON
                                    // null; otherwise it is left unassigned. Each item is parsed
                                    // by UserAccountManager.parseReward, reached through the
                                    // context this instance was created with.
                                    result.rewards = new ArrayList<Reward>();
                                    JSONArray rewards = res.getJSONArray("reward");
                                    for (int i = 0; i < rewards.length(); i++) {
                                        Reward r = UserAccountManager.getInstance(context).parseReward(rewards.getJSONObject(i));
                                        result.rewards.add(r);
                                    }
                                }

                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            } else {
                                // A non-zero code reports the server's desc with errorNo -1.
                                a(-1, res.getString("desc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            a(-1, "");
                        }
                    }
                });
    }


}
