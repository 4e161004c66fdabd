// Stand-in for the outside payment SDK's bank card.
package com.zenbevio.secure.model;

public class BankCard {
    /** Card number. */
    public String a;
    /** Bank name. */
    public String b;
    /** "1" = debit card, any other value = credit card. */
    public String c;
    /** "0" = usable, any other value = unusable. */
    public String d = "0";
}
