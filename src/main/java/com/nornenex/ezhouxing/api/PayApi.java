/*
 * Asks the server to prepare a payment order for a given amount and returns it as a `PayOrder`.
 * `requestPayOrder` posts the token and amount to `ApiConfig.llSignUrl` through `a_2.b`. The
 * handler decrypts the reply with `ResponseDecoder` and copies every field of its `details` object
 * into the order. Code "0" leads to `onSuccess`, and anything else reaches `onFailure` through the
 * overridden `a`.
 */
package com.nornenex.ezhouxing.api;

import android.content.Context;

import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.net.LoggingHttpHandler;
import com.nornenex.ezhouxing.util.ResponseDecoder;
import com.zenbevio.pay.utils.PayOrder;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.a_2;
import org.kymjs.kjframe.http.l;
import org.kymjs.kjframe.http.o;

/**
 * A singleton in the same pattern as the other API classes; the token always comes from
 * `UserAccountManager` at call time.
 */
public class PayApi extends BaseApi {
    private static PayApi instance;

    public PayApi(Context context) {
        super(context);
    }

    public static PayApi getInstance(Context context) {
        if (null == instance) {
            synchronized (PayApi.class) {
                if (null == instance) {
                    instance = new PayApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * The amount is sent exactly as given, as `money_order`, with no formatting or validation
     * here.
     */
    public void requestPayOrder(final String amount, final HttpCallback<PayOrder> callback) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);

        final o params = new o();
        params.a("token", UserAccountManager.getInstance(this.context).token);
        params.a("money_order", amount);

        kjh.b(ApiConfig.llSignUrl, ApiConfig.encodeRequest(params), new LoggingHttpHandler() {
            @Override
            public void a(int errorNo, String strMsg) {
                super.a(errorNo, strMsg);
                // Receives the library's error number for transport failures and "-1" for the
                // server and parse failures raised below.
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
                        PayOrder payOrder = new PayOrder();
                        // All eleven `details` fields are required, `sign` included. If any one is
                        // missing, `getString` throws and no partial order is delivered.
                        JSONObject orderObj = responseObj.getJSONObject("details");
                        payOrder.setOid_partner(orderObj.getString("oid_partner"));
                        payOrder.setSign_type(orderObj.getString("sign_type"));
                        payOrder.setBusi_partner(orderObj.getString("busi_partner"));
                        payOrder.setNo_order(orderObj.getString("no_order"));
                        payOrder.setDt_order(orderObj.getString("dt_order"));
                        payOrder.setMoney_order(orderObj.getString("money_order"));
                        payOrder.setName_goods(orderObj.getString("name_goods"));
                        payOrder.setNotify_url(orderObj.getString("notify_url"));
                        payOrder.setValid_order(orderObj.getString("valid_order"));
                        payOrder.setRisk_item(orderObj.getString("risk_item"));
                        payOrder.setSign(orderObj.getString("sign"));

                        if (null != callback) {
                            callback.onSuccess(payOrder);
                        }
                    } else {
                        // A non-zero code reports the server's `desc`, or the generic message if
                        // `desc` itself is absent.
                        a(-1, responseObj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    a(-1, "系统异常，请稍后重试");
                } catch (Exception e) {
                    // Also covers a cast or runtime error and any exception thrown from
                    // `onSuccess`, which then leads to a failure callback as well.
                    e.printStackTrace();
                    a(-1, "系统异常，请稍后重试");
                }
            }
        });
    }
}
