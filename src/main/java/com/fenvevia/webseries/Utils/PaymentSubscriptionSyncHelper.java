/*
 * Asks the server, through the check call, for the current user's subscription state and stores
 * the result with SubscriptionAccessManager. It repeats the request until a subscription with a
 * non-empty ticket is seen or the attempts run out, then runs a callback on the main thread. The
 * public entry point uses the application context, a main-looper Handler and 8 attempts. Each
 * retry is posted 1200 ms later on that Handler and reads the user id and app version again. Each
 * attempt either schedules the next one or runs onFinished.
 */
package com.fenvevia.webseries.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class PaymentSubscriptionSyncHelper {

    /**
     * With 8 attempts, the retry delays alone add up to 7 × 1200 = 8400 ms, plus network time.
     */
    private static final long RETRY_DELAY_MS = 1200L;
    private static final int MAX_ATTEMPTS = 8;

    private PaymentSubscriptionSyncHelper() {
    }

    public static void runOnMainThread(Handler mainHandler, Runnable runnable) {
        runOnMain(mainHandler, runnable);
    }

    /**
     * attemptsLeft includes the current attempt, so a value of 1 means no retry follows.
     */
    public static void retrySyncSubscriptionState(Context context, Handler mainHandler, int attemptsLeft, Runnable onFinished) {
        syncSubscriptionStateWithRetryInternal(context, mainHandler, attemptsLeft, onFinished);
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; the int cast keeps only its low 32 bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
        } catch (Exception ignored) {
            // -1 makes the caller skip the request and finish immediately.
            return -1;
        }
    }

    private static Integer getEffectiveUserId(Context context) {
        try {
            PrefManager prefManager = new PrefManager(context);
            // A missing or non-numeric ID throws and becomes null, and an ID of zero or less also
            // gives null.
            int prefUserId = Integer.parseInt(prefManager.getString("ID_USER"));
            return prefUserId > 0 ? prefUserId : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void runOnMain(Handler mainHandler, Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Runs inline when already on the main thread; otherwise it posts to mainHandler, which
        // must be bound to the main looper for the callback to land there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void syncSubscriptionStateWithRetry(Context context, Runnable onFinished) {
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        syncSubscriptionStateWithRetryInternal(appContext, mainHandler, MAX_ATTEMPTS, onFinished);
    }

    private static void syncSubscriptionStateWithRetryInternal(Context context, Handler mainHandler, int attemptsLeft, Runnable onFinished) {
        Context appContext = context;
        Integer userId = getEffectiveUserId(appContext);
        int versionCode = getAppVersionCode(appContext);

        // A missing user or version ends the chain at once, with no retry.
        if (userId == null || versionCode <= 0) {
            runOnMain(mainHandler, onFinished);
            return;
        }

        apiRest apiInterface = apiClient.getClient().create(apiRest.class);
        apiInterface.check(versionCode, userId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                SubscriptionAccessManager accessManager = new SubscriptionAccessManager(appContext);
                // A failed response or null body skips the update, but the stored state is still
                // checked, so an already stored subscription ends the retries.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        accessManager.updateFromApiValues(response.body().getValues());
                    } catch (Exception ignored) {
                    }
                }

                boolean isSubscribed;
                try {
                    // Both the access flag and a non-blank ticket are required, and any exception
                    // counts as not subscribed, which leads to a retry.
                    isSubscribed = accessManager.isSubscribedForAccess()
                            && !accessManager.getSubscriptionTicket().trim().isEmpty();
                } catch (Exception ignored) {
                    isSubscribed = false;
                }

                // Starting from 8, the chain stops after the call made with attemptsLeft equal to
                // 1, which is the 8th request.
                if (isSubscribed || attemptsLeft <= 1) {
                    runOnMain(mainHandler, onFinished);
                    return;
                }

                mainHandler.postDelayed(() -> retrySyncSubscriptionState(appContext, mainHandler, attemptsLeft - 1, onFinished), RETRY_DELAY_MS);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network failures use up the same attempt budget as unsubscribed responses.
                if (attemptsLeft <= 1) {
                    runOnMain(mainHandler, onFinished);
                    return;
                }

                mainHandler.postDelayed(() -> retrySyncSubscriptionState(appContext, mainHandler, attemptsLeft - 1, onFinished), RETRY_DELAY_MS);
            }
        });
    }

}
