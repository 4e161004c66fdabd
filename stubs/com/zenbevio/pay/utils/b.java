// Billing stand-in for the outside payment SDK: answers every payment as not paid.
package com.zenbevio.pay.utils;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class b {

    /** Off by default and never set by the app; only a test's own call may set it to answer paid. */
    public static boolean answerPaidForTest = false;

    /** Sends the handler one Message with what and a JSON String obj holding ret_code and ret_msg. */
    public void a(String content, Handler handler, int what, Activity activity, boolean flag) {
        JSONObject result = new JSONObject();
        try {
            // Only answerPaidForTest decides the reply; content, activity and flag are ignored,
            // unlike the SDK.
            result.put("ret_code", answerPaidForTest ? "0000" : "1006");
            result.put("ret_msg", answerPaidForTest ? "交易成功" : "支付未完成");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendMessage(handler.obtainMessage(what, result.toString()));
    }
}
