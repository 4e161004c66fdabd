// Billing stand-in for the outside payment SDK: order text and result parsing.
package com.zenbevio.pay.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    /** The order as a JSON text; unset fields are left out. */
    public static String a(PayOrder order) {
        JSONObject json = new JSONObject();
        try {
            json.put("oid_partner", order.oid_partner);
            json.put("sign_type", order.sign_type);
            json.put("busi_partner", order.busi_partner);
            json.put("no_order", order.no_order);
            json.put("dt_order", order.dt_order);
            json.put("money_order", order.money_order);
            json.put("name_goods", order.name_goods);
            json.put("notify_url", order.notify_url);
            json.put("valid_order", order.valid_order);
            json.put("risk_item", order.risk_item);
            json.put("sign", order.sign);
            json.put("user_id", order.user_id);
            json.put("id_no", order.id_no);
            json.put("acct_name", order.acct_name);
            json.put("id_type", order.id_type);
            json.put("flag_modify", order.flag_modify);
            json.put("card_no", order.card_no);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** Parses a result text; never null (an empty object for a text that is not JSON). */
    public static JSONObject a(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
