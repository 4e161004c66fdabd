// Billing stand-in for the outside payment SDK: the order that the payment call takes.
package com.zenbevio.pay.utils;

public class PayOrder {
    String oid_partner;
    String sign_type;
    String busi_partner;
    String no_order;
    String dt_order;
    String money_order;
    String name_goods;
    String notify_url;
    String valid_order;
    String risk_item;
    String sign;
    String user_id;
    String id_no;
    String acct_name;
    String id_type;
    String flag_modify;
    String card_no;

    public void setOid_partner(String oid_partner) {
        this.oid_partner = oid_partner;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public void setBusi_partner(String busi_partner) {
        this.busi_partner = busi_partner;
    }

    public void setNo_order(String no_order) {
        this.no_order = no_order;
    }

    public void setDt_order(String dt_order) {
        this.dt_order = dt_order;
    }

    public void setMoney_order(String money_order) {
        this.money_order = money_order;
    }

    public void setName_goods(String name_goods) {
        this.name_goods = name_goods;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public void setValid_order(String valid_order) {
        this.valid_order = valid_order;
    }

    public void setRisk_item(String risk_item) {
        this.risk_item = risk_item;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public void setAcct_name(String acct_name) {
        this.acct_name = acct_name;
    }

    public void setId_type(String id_type) {
        this.id_type = id_type;
    }

    public void setFlag_modify(String flag_modify) {
        this.flag_modify = flag_modify;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }
}
