// Stand-in for the outside payment SDK's card checks.
package com.zenbevio.secure.f;

import com.zenbevio.secure.model.BankCard;

public class q {

    /** Whether the card is the one the pay info names (by card number). */
    public static boolean a(String cardNo, BankCard card) {
        return cardNo != null && cardNo.equals(card.a);
    }

    /** Whether the card cannot be used. */
    public static boolean a(BankCard card) {
        return !"0".equals(card.d);
    }
}
