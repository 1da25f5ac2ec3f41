/*
 * Keeps the signed-in user's subscription state in preferences through PrefManager: the subscribed
 * flags, a dot-separated ticket whose first segment is URL-safe base64 JSON carrying an "exp" time
 * in seconds, and both active and pending plan details. Server name/value lists go through
 * updateFromApiValues, which routes recognised names into the stored keys. ensureValidTicketAsync
 * calls the check endpoint when the ticket is missing or near expiry, and concurrent callers share
 * one in-flight request through a static lock, callback list and flag. Plan expiry comes from a
 * plan duration or explicit API dates; the ticket's exp fills it in only when no expiry is stored
 * or the metadata source is neither "api" nor "local".
 */
package com.fenvevia.webseries.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;
import com.fenvevia.webseries.entity.ApiValue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionAccessManager {
    /**
     * onComplete is called on every path of ensureValidTicketAsync, whether the refresh was
     * skipped, succeeded or failed, so callers should re-read state instead of assuming a new
     * ticket.
     */
    public interface EnsureTicketCallback {
        void onComplete();
    }

    /**
     * Immutable snapshot built by getCurrentPlanDetails; zero or empty fields mean the value is
     * unknown or the stored metadata was not marked "api" or "local".
     */
    public static class PlanDetails {
        private final boolean subscribed;
        private final int planId;
        private final String planName;
        private final double planPrice;
        private final int durationDays;
        private final long startAtMs;
        private final long expireAtMs;

        public PlanDetails(boolean subscribed, int planId, String planName, double planPrice, int durationDays, long startAtMs, long expireAtMs) {
            this.subscribed = subscribed;
            this.planId = planId;
            this.planName = planName;
            this.planPrice = planPrice;
            this.durationDays = durationDays;
            this.startAtMs = startAtMs;
            this.expireAtMs = expireAtMs;
        }

        public boolean isSubscribed() { return subscribed; }
        public int getPlanId() { return planId; }
        public String getPlanName() { return planName; }
        public double getPlanPrice() { return planPrice; }
        public int getDurationDays() { return durationDays; }
        public long getStartAtMs() { return startAtMs; }
        public long getExpireAtMs() { return expireAtMs; }
    }

    /**
     * Boolean-like keys hold strings and are compared to the exact text "TRUE", so "true" or "1"
     * counts as false.
     */
    private static final String KEY_LOGGED = "LOGGED";
    private static final String KEY_ID_USER = "ID_USER";
    private static final String KEY_TOKEN_USER = "TOKEN_USER";
    private static final String KEY_SUBSCRIBED = "SUBSCRIBED";
    private static final String KEY_NEW_SUBSCRIBE_ENABLED = "NEW_SUBSCRIBE_ENABLED";
    private static final String KEY_SUBSCRIPTION_TICKET = "SUBSCRIPTION_TICKET";
    private static final String KEY_SUB_PLAN_ID = "SUBSCRIPTION_PLAN_ID";
    private static final String KEY_SUB_PLAN_NAME = "SUBSCRIPTION_PLAN_NAME";
    private static final String KEY_SUB_PLAN_PRICE = "SUBSCRIPTION_PLAN_PRICE";
    private static final String KEY_SUB_PLAN_DURATION_DAYS = "SUBSCRIPTION_PLAN_DURATION_DAYS";
    private static final String KEY_SUB_PLAN_START_MS = "SUBSCRIPTION_PLAN_START_MS";
    private static final String KEY_SUB_PLAN_EXPIRE_MS = "SUBSCRIPTION_PLAN_EXPIRE_MS";
    /**
     * Holds "api" when updateFromApiValues wrote a plan field, or "local" after
     * commitPendingPlanAsActive; any other value makes the plan fields untrusted and lets the
     * ticket expiry overwrite the stored expiry.
     */
    private static final String KEY_SUB_PLAN_META_SOURCE = "SUBSCRIPTION_PLAN_META_SOURCE";
    /**
     * A plan chosen before purchase is kept here until commitPendingPlanAsActive copies it or
     * clearPendingPlanSelection drops it.
     */
    private static final String KEY_PENDING_SUB_PLAN_ID = "PENDING_SUBSCRIPTION_PLAN_ID";
    private static final String KEY_PENDING_SUB_PLAN_NAME = "PENDING_SUBSCRIPTION_PLAN_NAME";
    private static final String KEY_PENDING_SUB_PLAN_PRICE = "PENDING_SUBSCRIPTION_PLAN_PRICE";
    private static final String KEY_PENDING_SUB_PLAN_DURATION_DAYS = "PENDING_SUBSCRIPTION_PLAN_DURATION_DAYS";

    /**
     * Static, so every instance shares one refresh request and one waiting list; the list and the
     * flag below are only touched while holding this lock.
     */
    private static final Object REFRESH_LOCK = new Object();
    private static final List<EnsureTicketCallback> pendingCallbacks = new ArrayList<>();
    private static boolean refreshInProgress = false;

    private final Context appContext;
    private final PrefManager prefManager;

    public SubscriptionAccessManager(Context context) {
        // The application context is kept so this object does not hold the caller's Activity
        // alive.
        this.appContext = context.getApplicationContext();
        prefManager = new PrefManager(appContext);
    }

    /**
     * An empty flag is ignored, but an empty non-null ticket is stored and so replaces the current
     * one; flags go first because storing the ticket triggers an expiry sync.
     */
    public void applySubscriptionState(String flag, String ticket) {
        if (!TextUtils.isEmpty(flag)) {
            setSubscriptionFlags(flag);
        }
        if (ticket != null) {
            setSubscriptionTicket(ticket);
        }
    }

    /**
     * Joins the caller's raw value with labelled user, key, flag and ticket fields, so a change to
     * any of them changes the string; a logged-out user gives e.g. "abc|guest" for raw "abc".
     */
    public String buildStateFingerprint(String raw) {
        if (!isLoggedIn()) {
            return safeValue(raw) + "|guest";
        }
        return safeValue(raw)
                + "|user=" + getUserIdRaw()
                + "|key=" + getUserKey()
                + "|sub=" + safeValue(prefManager.getString(KEY_SUBSCRIBED))
                + "|newsub=" + safeValue(prefManager.getString(KEY_NEW_SUBSCRIBE_ENABLED))
                + "|ticket=" + getSubscriptionTicket();
    }

    public void clearPendingPlanSelection() {
        prefManager.remove(KEY_PENDING_SUB_PLAN_ID);
        prefManager.remove(KEY_PENDING_SUB_PLAN_NAME);
        prefManager.remove(KEY_PENDING_SUB_PLAN_PRICE);
        prefManager.remove(KEY_PENDING_SUB_PLAN_DURATION_DAYS);
    }

    /**
     * Login keys are left alone; only subscription flags, ticket, active plan fields, metadata
     * source and pending selection are removed.
     */
    public void clearSubscriptionState() {
        prefManager.remove(KEY_NEW_SUBSCRIBE_ENABLED);
        prefManager.remove(KEY_SUBSCRIPTION_TICKET);
        prefManager.remove(KEY_SUBSCRIBED);
        prefManager.remove(KEY_SUB_PLAN_ID);
        prefManager.remove(KEY_SUB_PLAN_NAME);
        prefManager.remove(KEY_SUB_PLAN_PRICE);
        prefManager.remove(KEY_SUB_PLAN_DURATION_DAYS);
        prefManager.remove(KEY_SUB_PLAN_START_MS);
        prefManager.remove(KEY_SUB_PLAN_EXPIRE_MS);
        prefManager.remove(KEY_SUB_PLAN_META_SOURCE);
        clearPendingPlanSelection();
    }

    /**
     * Non-positive id or duration and empty name or price leave the existing active values in
     * place, while start time and source are always rewritten.
     */
    public void commitPendingPlanAsActive() {
        int planId = prefManager.getInt(KEY_PENDING_SUB_PLAN_ID);
        String planName = prefManager.getString(KEY_PENDING_SUB_PLAN_NAME);
        String planPrice = prefManager.getString(KEY_PENDING_SUB_PLAN_PRICE);
        int durationDays = prefManager.getInt(KEY_PENDING_SUB_PLAN_DURATION_DAYS);

        if (planId > 0) prefManager.setInt(KEY_SUB_PLAN_ID, planId);
        if (!TextUtils.isEmpty(planName)) prefManager.setString(KEY_SUB_PLAN_NAME, planName);
        if (!TextUtils.isEmpty(planPrice)) prefManager.setString(KEY_SUB_PLAN_PRICE, planPrice);
        if (durationDays > 0) prefManager.setInt(KEY_SUB_PLAN_DURATION_DAYS, durationDays);
        long startMs = System.currentTimeMillis();
        prefManager.setLong(KEY_SUB_PLAN_START_MS, startMs);
        prefManager.setString(KEY_SUB_PLAN_META_SOURCE, "local");
        if (durationDays > 0) {
            // The 24L makes the product long: 30 days gives 2,592,000,000 ms, which would overflow
            // an int.
            prefManager.setLong(KEY_SUB_PLAN_EXPIRE_MS, startMs + (durationDays * 24L * 60L * 60L * 1000L));
        } else {
            // Source was just set to "local", so the sync below only writes the ticket expiry if
            // no expiry is stored yet.
            syncCurrentPlanExpiryFromTicket();
        }
        clearPendingPlanSelection();
    }

    /**
     * Null callbacks become a no-op; skip paths complete synchronously on the calling thread, the
     * network path completes from the Retrofit callback.
     */
    public void ensureValidTicketAsync(apiRest rest, int refreshMarginSec, EnsureTicketCallback callback) {
        EnsureTicketCallback done = callback != null ? callback : new EnsureTicketCallback() {
            @Override
            public void onComplete() {
            }
        };

        if (!isLoggedIn() || !isSubscriptionUiEnabled()) {
            done.onComplete();
            return;
        }

        if (!isTicketMissingOrExpired(refreshMarginSec)) {
            done.onComplete();
            return;
        }

        Integer userId = getUserIdOrNull();
        int versionCode = getAppVersionCode();
        // A version code of -1 means the package lookup failed, and the check call needs it, so
        // the refresh is skipped.
        if (rest == null || userId == null || versionCode == -1) {
            done.onComplete();
            return;
        }

        boolean shouldCall;
        // Every caller is queued, but only the first one to find no refresh running starts the
        // request.
        synchronized (REFRESH_LOCK) {
            pendingCallbacks.add(done);
            shouldCall = !refreshInProgress;
            if (shouldCall) {
                refreshInProgress = true;
            }
        }

        if (!shouldCall) {
            // The callback already queued will be run by finishRefreshCallbacks when the running
            // request ends.
            return;
        }

        rest.check(versionCode, userId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Error responses and empty bodies leave stored state unchanged, yet waiting
                // callbacks are still released.
                if (response.isSuccessful() && response.body() != null) {
                    updateFromApiValues(response.body().getValues());
                }
                finishRefreshCallbacks();
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                finishRefreshCallbacks();
            }
        });
    }

    /**
     * The flag is reset and the list copied under the lock, then callbacks run outside it so a
     * callback may start a new refresh without blocking; exceptions are swallowed so one failing
     * callback does not stop the rest.
     */
    private void finishRefreshCallbacks() {
        List<EnsureTicketCallback> callbacks;
        synchronized (REFRESH_LOCK) {
            refreshInProgress = false;
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (int i = 0; i < callbacks.size(); i++) {
            try {
                callbacks.get(i).onComplete();
            } catch (Exception ignored) {
            }
        }
    }

    public PlanDetails getCurrentPlanDetails() {
        // Syncs first so an expiry missing from plan metadata is filled from the current ticket
        // before it is read.
        syncCurrentPlanExpiryFromTicket();
        boolean subscribed = isSubscriptionUiEnabled();
        String source = safeValue(prefManager.getString(KEY_SUB_PLAN_META_SOURCE));
        // Without an "api" or "local" source, id, name, price, duration and start are returned as
        // zero or empty, but expiry is still read.
        boolean hasTrustedPlanMetadata = "api".equalsIgnoreCase(source) || "local".equalsIgnoreCase(source);
        int planId = hasTrustedPlanMetadata ? prefManager.getInt(KEY_SUB_PLAN_ID) : 0;
        String planName = hasTrustedPlanMetadata ? safeValue(prefManager.getString(KEY_SUB_PLAN_NAME)) : "";
        double planPrice = 0d;
        try {
            String price = hasTrustedPlanMetadata ? prefManager.getString(KEY_SUB_PLAN_PRICE) : "";
            if (!TextUtils.isEmpty(price)) {
                // A malformed price is caught below and leaves planPrice at 0.
                planPrice = Double.parseDouble(price);
            }
        } catch (Exception ignored) {
        }
        int durationDays = hasTrustedPlanMetadata ? prefManager.getInt(KEY_SUB_PLAN_DURATION_DAYS) : 0;
        long startAtMs = hasTrustedPlanMetadata ? prefManager.getLong(KEY_SUB_PLAN_START_MS) : 0;
        long expireAtMs = prefManager.getLong(KEY_SUB_PLAN_EXPIRE_MS);
        return new PlanDetails(subscribed, planId, planName, planPrice, durationDays, startAtMs, expireAtMs);
    }

    public String getSubscriptionTicket() {
        return safeValue(prefManager.getString(KEY_SUBSCRIPTION_TICKET));
    }

    /**
     * Returns null for a missing id or one that does not parse as int, such as "12a".
     */
    public Integer getUserIdOrNull() {
        try {
            String idUser = getUserIdRaw();
            if (TextUtils.isEmpty(idUser)) {
                return null;
            }
            return Integer.parseInt(idUser);
        } catch (Exception ignored) {
            return null;
        }
    }

    public String getUserIdRaw() {
        return safeValue(prefManager.getString(KEY_ID_USER));
    }

    public String getUserKey() {
        return safeValue(prefManager.getString(KEY_TOKEN_USER));
    }

    public boolean isLoggedIn() {
        return "TRUE".equals(safeValue(prefManager.getString(KEY_LOGGED)));
    }

    /**
     * Access needs the SUBSCRIBED key itself, whereas subscription UI is enabled when either flag
     * reads "TRUE".
     */
    public boolean isSubscribedForAccess() {
        return "TRUE".equals(safeValue(prefManager.getString(KEY_SUBSCRIBED)));
    }

    public boolean isSubscriptionUiEnabled() {
        return "TRUE".equals(safeValue(prefManager.getString(KEY_SUBSCRIBED)))
                || "TRUE".equals(safeValue(prefManager.getString(KEY_NEW_SUBSCRIBE_ENABLED)));
    }

    /**
     * Example: exp 1000, now 900, margin 120 gives 1000 <= 1020, so true; a negative margin counts
     * as 0, and an unparseable ticket yields exp 0, which is always at or before now.
     */
    public boolean isTicketMissingOrExpired(int refreshMarginSec) {
        String ticket = getSubscriptionTicket();
        if (TextUtils.isEmpty(ticket)) {
            return true;
        }
        try {
            long exp = parseTicketExpirySeconds(ticket);
            long now = System.currentTimeMillis() / 1000L;
            return exp <= (now + Math.max(0, refreshMarginSec));
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Price is always written, even 0.0, while a null id, empty name or non-positive duration
     * keeps any previously stored pending value.
     */
    public void rememberPendingPlanSelection(Integer planId, String planName, double planPrice, int durationDays) {
        if (planId != null) {
            prefManager.setInt(KEY_PENDING_SUB_PLAN_ID, planId);
        }
        if (!TextUtils.isEmpty(planName)) {
            prefManager.setString(KEY_PENDING_SUB_PLAN_NAME, planName);
        }
        prefManager.setString(KEY_PENDING_SUB_PLAN_PRICE, String.valueOf(planPrice));
        if (durationDays > 0) {
            prefManager.setInt(KEY_PENDING_SUB_PLAN_DURATION_DAYS, durationDays);
        }
    }

    /**
     * The same string goes into both flag keys, so later checks read "TRUE" from either.
     */
    public void setSubscriptionFlags(String flag) {
        if (flag == null) return;
        prefManager.setString(KEY_NEW_SUBSCRIBE_ENABLED, flag);
        prefManager.setString(KEY_SUBSCRIBED, flag);
    }

    /**
     * Storing a ticket may refresh the plan expiry when plan metadata is missing or untrusted.
     */
    public void setSubscriptionTicket(String ticket) {
        if (ticket == null) return;
        prefManager.setString(KEY_SUBSCRIPTION_TICKET, ticket);
        syncCurrentPlanExpiryFromTicket();
    }

    public void syncCurrentPlanExpiryFromTicket() {
        // A ticket with no readable exp gives 0, which leaves the stored expiry untouched.
        long ticketExpiryMs = parseTicketExpiryToMillis(getSubscriptionTicket());
        if (ticketExpiryMs > 0 && shouldUseTicketExpiryAsPlanFallback()) {
            prefManager.setLong(KEY_SUB_PLAN_EXPIRE_MS, ticketExpiryMs);
        }
    }

    /**
     * Subscription flag and ticket names match case-sensitively; the other names match ignoring
     * case through equalsAny, and values that fail to parse are skipped without marking the plan
     * as API-sourced.
     */
    public void updateFromApiValues(List<ApiValue> values) {
        if (values == null) return;
        boolean touchedCurrentPlanDetails = false;
        for (int i = 0; i < values.size(); i++) {
            ApiValue value = values.get(i);
            if (value == null) continue;
            String name = value.getName();
            String val = value.getValue();
            if (TextUtils.isEmpty(name) || val == null) continue;

            if ("subscription".equals(name) || "subscribed".equals(name)) {
                setSubscriptionFlags(val);
            } else if ("subscription_ticket".equals(name)) {
                setSubscriptionTicket(val);
            } else if (equalsAny(name, "subscription_plan_id", "current_plan_id", "plan_id")) {
                Integer planId = tryParseInt(val);
                if (planId != null) {
                    prefManager.setInt(KEY_SUB_PLAN_ID, planId);
                    touchedCurrentPlanDetails = true;
                }
            } else if (equalsAny(name, "subscription_plan_name", "current_plan_name", "plan_name", "subscription_name")) {
                if (!TextUtils.isEmpty(val)) {
                    prefManager.setString(KEY_SUB_PLAN_NAME, val);
                    touchedCurrentPlanDetails = true;
                }
            } else if (equalsAny(name, "subscription_plan_price", "current_plan_price", "plan_price")) {
                Double price = tryParseDouble(val);
                if (price != null) {
                    prefManager.setString(KEY_SUB_PLAN_PRICE, String.valueOf(price));
                    touchedCurrentPlanDetails = true;
                }
            } else if (equalsAny(name, "subscription_plan_duration", "subscription_duration_days", "plan_duration", "plan_duration_days")) {
                Integer durationDays = tryParseInt(val);
                if (durationDays != null && durationDays > 0) {
                    prefManager.setInt(KEY_SUB_PLAN_DURATION_DAYS, durationDays);
                    touchedCurrentPlanDetails = true;
                }
            } else if (equalsAny(name, "subscription_start", "subscription_start_at", "plan_start", "plan_started_at")) {
                Long startAtMs = parseFlexibleDateToMillis(val);
                if (startAtMs != null && startAtMs > 0) {
                    prefManager.setLong(KEY_SUB_PLAN_START_MS, startAtMs);
                    touchedCurrentPlanDetails = true;
                }
            } else if (equalsAny(name, "subscription_expire", "subscription_expire_at", "subscription_end", "subscription_end_at", "plan_expire", "plan_expiry")) {
                Long expireAtMs = parseFlexibleDateToMillis(val);
                if (expireAtMs != null && expireAtMs > 0) {
                    prefManager.setLong(KEY_SUB_PLAN_EXPIRE_MS, expireAtMs);
                    touchedCurrentPlanDetails = true;
                }
            } else if (equalsAny(name, "APP_CAST_ENABLED", "app_cast_enabled")) {
                prefManager.setString("APP_CAST_ENABLED", val);
            } else if (equalsAny(name, "APP_CAST_ALLOWED_PLAN_IDS", "app_cast_allowed_plan_ids")) {
                prefManager.setString("APP_CAST_ALLOWED_PLAN_IDS", val);
            } else if (equalsAny(name, "APP_CAST_ALLOWED_PLAN_TIERS", "app_cast_allowed_plan_tiers")) {
                prefManager.setString("APP_CAST_ALLOWED_PLAN_TIERS", val);
            }
        }
        // The source becomes "api" only when a plan field was written; the final sync runs after
        // this, so a stored API expiry is not replaced by the ticket's.
        if (touchedCurrentPlanDetails) {
            prefManager.setString(KEY_SUB_PLAN_META_SOURCE, "api");
        }
        syncCurrentPlanExpiryFromTicket();
    }

    /**
     * Matches ignoring case; an empty name never matches.
     */
    private boolean equalsAny(String name, String... options) {
        if (TextUtils.isEmpty(name) || options == null) return false;
        for (int i = 0; i < options.length; i++) {
            if (name.equalsIgnoreCase(options[i])) return true;
        }
        return false;
    }

    /**
     * Returns -1 when the package cannot be found, which makes ensureValidTicketAsync skip the
     * refresh.
     */
    private int getAppVersionCode() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return -1;
        }
    }

    /**
     * Pure numbers of up to 10 characters are taken as epoch seconds, longer ones as milliseconds:
     * "1700000000" becomes 1700000000000, while a 13-digit value is used as is.
     */
    private Long parseFlexibleDateToMillis(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        String trimmed = raw.trim();
        if (TextUtils.isEmpty(trimmed)) return null;

        try {
            long numeric = Long.parseLong(trimmed);
            if (trimmed.length() <= 10) {
                return numeric * 1000L;
            }
            return numeric;
        } catch (Exception ignored) {
        }

        // Each pattern comes after its longer forms, because SimpleDateFormat.parse accepts a
        // matching prefix and would otherwise drop the time part or the 'Z'.
        String[] formats = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy"
        };

        for (int i = 0; i < formats.length; i++) {
            try {
                // A new non-lenient formatter per attempt avoids shared SimpleDateFormat state;
                // Locale.US fixes digit and text parsing, and patterns without 'Z' use the device
                // time zone.
                SimpleDateFormat format = new SimpleDateFormat(formats[i], Locale.US);
                format.setLenient(false);
                if (formats[i].contains("'Z'")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date parsed = format.parse(trimmed);
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Splits on '.', needs at least two segments, decodes the first one as URL-safe unpadded
     * base64 JSON and reads "exp"; any missing part or decoding failure gives 0.
     */
    private long parseTicketExpirySeconds(String ticket) {
        if (TextUtils.isEmpty(ticket)) {
            return 0;
        }
        String[] parts = ticket.split("\\.");
        if (parts.length < 2) {
            return 0;
        }
        try {
            byte[] payloadBytes = android.util.Base64.decode(parts[0], android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            String payloadJson = new String(payloadBytes, java.nio.charset.StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(payloadJson);
            return payload.optLong("exp", 0);
        } catch (Exception ignored) {
        }
        return 0;
    }

    private long parseTicketExpiryToMillis(String ticket) {
        long expirySeconds = parseTicketExpirySeconds(ticket);
        return expirySeconds > 0 ? expirySeconds * 1000L : 0;
    }

    /**
     * True when no expiry is stored or the plan metadata source is neither "api" nor "local".
     */
    private boolean shouldUseTicketExpiryAsPlanFallback() {
        if (prefManager.getLong(KEY_SUB_PLAN_EXPIRE_MS) <= 0) {
            return true;
        }
        String source = safeValue(prefManager.getString(KEY_SUB_PLAN_META_SOURCE));
        return !("api".equalsIgnoreCase(source) || "local".equalsIgnoreCase(source));
    }

    private Double tryParseDouble(String value) {
        try {
            if (TextUtils.isEmpty(value)) return null;
            return Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims before parsing, so " 7 " gives 7, while "7.5" or an empty value gives null.
     */
    private Integer tryParseInt(String value) {
        try {
            if (TextUtils.isEmpty(value)) return null;
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Turns null into "" so comparisons and the fingerprint never see null or the text "null".
     */
    private String safeValue(String value) {
        return value == null ? "" : value;
    }
}
