/*
 * Fetches a payment configuration over HTTP and hands back either the parsed result or the failure
 * on the main thread. fetch builds a GET request with optional headers and enqueues it on a shared
 * OkHttp client. The OkHttp callback runs off the main thread and parses the body with Gson into
 * PaymentConfig before posting to the caller's Callback. Each call posts exactly one of onResult
 * or onError.
 */
package com.fenvevia.webseries.Utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the payment gateway configuration JSON and answers on the main thread.
 */
public class ConfigFetcher {
    public interface Callback {
        void onResult(PaymentConfig cfg);

        void onError(Exception e);
    }

    /**
     * One client serves every fetch, so the connection pool and dispatcher threads are shared
     * between them.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void fetch(String url, Map<String, String> headers, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        CLIENT.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the throws
                // below.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        throw new IOException("HTTP " + r.code());
                    }
                    PaymentConfig cfg = new Gson().fromJson(r.body().string(), PaymentConfig.class);
                    // Gson returns null for an empty body, and that case is reported through
                    // onError rather than passed on as a null config.
                    if (cfg == null) {
                        throw new IOException("Empty payment config");
                    }
                    mainHandler.post(() -> callback.onResult(cfg));
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }
}
