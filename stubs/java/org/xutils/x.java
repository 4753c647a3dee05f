/*
 * Stand-in for xUtils' entry point (xUtils is not served by a registry here).
 * x.http().post does a real form POST over HttpURLConnection on a worker thread
 * and calls back on the main thread: onSuccess with the body, or onError; then onFinished.
 */
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class x {
    private static final Http HTTP = new Http();

    public static Http http() {
        return HTTP;
    }

    public static final class Http {
        /**
         * Returns nothing in this stub, unlike xUtils, whose post returns a Callback.Cancelable;
         * onCancelled is never called here.
         */
        public void post(RequestParams params, Callback.CommonCallback<String> callback) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    String body = send(params);
                    mainHandler.post(() -> {
                        callback.onSuccess(body);
                        callback.onFinished();
                    });
                } catch (IOException e) {
                    mainHandler.post(() -> {
                        callback.onError(e, false);
                        callback.onFinished();
                    });
                }
            }).start();
        }

        private static String send(RequestParams params) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(params.getUri()).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBody().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
