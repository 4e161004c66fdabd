// Stand-in for the outside HTTP library's client: real HTTP with java.net on a background thread.
package org.kymjs.kjframe;

import android.os.Handler;
import android.os.Looper;

import org.kymjs.kjframe.http.j;
import org.kymjs.kjframe.http.l;
import org.kymjs.kjframe.http.o;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a_2 {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http");
        t.setDaemon(true);
        return t;
    });

    private final l config;

    public a_2() {
        this(new l());
    }

    public a_2(l config) {
        this.config = config;
    }

    /** POST: the params go as a form body k=v&k2=v2, values as given. */
    public void b(String url, o params, j callback) {
        String query = params.a().toString();
        request("POST", url, query.isEmpty() ? "" : query.substring(1), callback);
    }

    /** GET: url followed by the params' query. */
    public void a(String url, o params, j callback) {
        String query = params.a().toString();
        if (!query.isEmpty() && url.contains("?")) {
            query = "&" + query.substring(1);
        }
        request("GET", url + query, null, callback);
    }

    private void request(final String method, final String url, final String body, final j callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            int status = -1;
            String result;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(l.d);
                conn.setReadTimeout(l.d);
                conn.setUseCaches(config.f > 0);
                conn.setRequestMethod(method);
                if (body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                status = conn.getResponseCode();
                if (status >= 200 && status < 300) {
                    result = read(conn.getInputStream());
                } else {
                    result = conn.getResponseMessage();
                }
                conn.disconnect();
            } catch (Exception e) {
                status = -1;
                result = e.toString();
            }
            final boolean ok = status >= 200 && status < 300;
            final int code = status;
            final String text = result;
            main.post(() -> {
                if (ok) {
                    callback.a(text);
                } else {
                    callback.a(code, text);
                }
            });
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
