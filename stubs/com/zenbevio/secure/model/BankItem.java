// Stand-in for the outside payment SDK's bank list item.
package com.zenbevio.secure.model;

public class BankItem {
    /** Shown text. */
    public String a;
    /** Bank code. */
    public String b;
    /** Card type. */
    public String c;
    /** "0" = selectable. */
    public String d;
}
