// Stand-in for the outside payment SDK's pay info.
package com.zenbevio.secure.model;

public class e {
    private final String a;

    public e(String cardNo) {
        this.a = cardNo;
    }

    /** The card number of the card this payment uses. */
    public String b() {
        return a;
    }
}
