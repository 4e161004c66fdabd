// Stand-in for the outside HTTP library's callback; exactly one of its methods runs per request, on the main thread.
package org.kymjs.kjframe.http;

public abstract class j {
    /** Success with the raw response body. */
    public void a(String t) {
    }

    /** Failure: the HTTP status, or -1 when no answer came. */
    public void a(int errorNo, String strMsg) {
    }
}
