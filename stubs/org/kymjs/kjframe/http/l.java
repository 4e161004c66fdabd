// Stand-in for the outside HTTP library's request settings.
package org.kymjs.kjframe.http;

public class l {
    /** Connect and read timeout in ms. */
    public static int d = 5000;
    /** Cache lifetime in minutes; 0 = no cache (no cache is kept by this stand-in). */
    public int f;
}
