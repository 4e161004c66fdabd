// Stand-in for the outside payment SDK's card number helper.
package com.zenbevio.secure.f;

public class h {

    /** The card number's last four digits. */
    public static String c(String cardNo) {
        if (cardNo == null) {
            return "";
        }
        return cardNo.length() <= 4 ? cardNo : cardNo.substring(cardNo.length() - 4);
    }
}
