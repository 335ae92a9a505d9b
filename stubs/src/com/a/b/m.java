// Stand-in for the HTTP request library's queue: sends each request with HttpURLConnection on a worker thread.
package com.a.b;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class m {
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "http-request");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<l> pending = new ArrayList<>();

    /** Adds the request and sends it. */
    public void c(final l request) {
        synchronized (pending) {
            pending.add(request);
        }
        executor.execute(() -> {
            Object answer = null;
            boolean ok = false;
            try {
                answer = request.parse(fetch(request));
                ok = true;
            } catch (Exception e) {
                android.util.Log.d("m", request.method + " " + request.url + ": " + e);
            }
            final Object result = answer;
            final boolean success = ok;
            mainHandler.post(() -> {
                synchronized (pending) {
                    pending.remove(request);
                }
                if (request.cancelled) {
                    return;
                }
                if (success) {
                    request.listener.onResponse(result);
                } else if (request.errorListener != null) {
                    request.errorListener.V();
                }
            });
        });
    }

    /** Drops every pending request with this tag: none of its listeners will be called. */
    public void cancelAll(Object tag) {
        synchronized (pending) {
            for (l request : pending) {
                if (tag.equals(request.mTag)) {
                    request.cancelled = true;
                }
            }
        }
    }

    private static String fetch(l request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(request.bi.timeoutMs);
            connection.setReadTimeout(request.bi.timeoutMs);
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new java.io.IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
                return text.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
