/*
 * Builds the single Retrofit instance that every screen uses to reach the server, with OkHttp
 * timeouts, callbacks on the main thread, and converters for plain strings and JSON.
 */
package com.fenvevia.webseries.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class apiClient {
    /**
     * The app's server: the stand-in in stubs/ on this machine. Tests point it at their own
     * server.
     */
    public static String API_URL = "http://localhost:8095/api/";

    /**
     * Cached across calls and rebuilt by getClient when API_URL differs from the URL it was built
     * with.
     */
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        // Comparing base URLs lets a new API_URL take effect on the next getClient call. Retrofit
        // requires base URLs to end in a slash, as API_URL does.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(API_URL)) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(API_URL)
                    .client(okHttpClient)
                    // Callbacks run on the main thread, where the screens touch their views.
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
