// Stand-in for the outside HTTP library's request parameters.
package org.kymjs.kjframe.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class o {
    private final Map<String, String> params = new LinkedHashMap<>();

    /** Adds one parameter; a null value is skipped. */
    public void a(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /** The params as "?k=v&k2=v2" in a fresh builder, empty without params. */
    public StringBuilder a() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb;
    }
}
