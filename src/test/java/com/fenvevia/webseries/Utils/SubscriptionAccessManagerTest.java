/*
 * Tests SubscriptionAccessManager, which turns name/value lists from the API into stored
 * subscription flags, a ticket, plan details and cast settings, all kept under PrefManager keys.
 * The values and ticket helpers build inputs in the server's format and are also used by
 * PaymentSubscriptionSyncHelperTest. The last test checks that concurrent ticket refreshes share a
 * single request, by replaying a StubServer answer through a delayed MockWebServer.
 */
package com.fenvevia.webseries.Utils;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;

import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiValue;
import com.fenvevia.webseries.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAccessManagerTest {
    private final SubscriptionAccessManager manager = new SubscriptionAccessManager(context());

    /**
     * Arguments alternate name and value. The JSON is built by hand and parsed with Gson so that
     * the ApiValue objects match those from a real response. Values are inserted without escaping,
     * so they must not contain quotes or backslashes.
     */
    static List<ApiValue> values(String... pairs) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(pairs[i]).append("\",\"value\":\"").append(pairs[i + 1]).append("\"}");
        }
        return new Gson().fromJson(json + "]", new TypeToken<List<ApiValue>>() { }.getType());
    }

    /**
     * The payload holds uid and exp in seconds and is base64url-encoded with no padding or line
     * breaks. The fixed .sig part after the dot is accepted by the manager in these tests.
     */
    static String ticket(long expSeconds) {
        String payload = "{\"uid\":1,\"exp\":" + expSeconds + "}";
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void serverValuesSetFlagsTicketPlanAndCastSettings() {
        long exp = nowSec() + 3600;
        // The start given in seconds becomes 1700000000000 ms, while the expiry already in ms is
        // kept as is. The lower-case app_cast_enabled is stored as APP_CAST_ENABLED, and the
        // trailing Subscription FALSE does not undo the earlier subscription TRUE.
        manager.updateFromApiValues(values("subscription", "TRUE", "subscription_ticket", ticket(exp),
                "CURRENT_PLAN_ID", "3", "plan_name", "Premium", "plan_price", "1999", "plan_duration_days", "90",
                "subscription_start", "1700000000", "subscription_expire", "1800000000000",
                "app_cast_enabled", "FALSE", "APP_CAST_ALLOWED_PLAN_TIERS", "999", "Subscription", "FALSE"));
        assertTrue(manager.isSubscribedForAccess());
        assertTrue(manager.isSubscriptionUiEnabled());
        SubscriptionAccessManager.PlanDetails plan = manager.getCurrentPlanDetails();
        assertEquals(3, plan.getPlanId());
        assertEquals("Premium", plan.getPlanName());
        assertEquals(1999.0, plan.getPlanPrice(), 0);
        assertEquals(90, plan.getDurationDays());
        assertEquals(1700000000000L, plan.getStartAtMs());
        assertEquals(1800000000000L, plan.getExpireAtMs()); // the API's expiry, not the ticket's
        assertEquals("FALSE", prefs().getString("APP_CAST_ENABLED"));
        assertEquals("999", prefs().getString("APP_CAST_ALLOWED_PLAN_TIERS"));
    }

    @Test
    public void datesAreReadInEachAcceptedForm() {
        TimeZone saved = TimeZone.getDefault();
        // Fixing the default zone makes the zone-less forms deterministic. They are read as local
        // time, five and a half hours ahead of UTC, so 05:30 local lands on the same instant as
        // UTC midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // A value in seconds and its millisecond form give the same result. Date-only forms
            // give local midnight: 1767225600000 minus 1767205800000 is 19,800,000 ms, which is
            // 5.5 hours.
            String[][] cases = {
                    {"1767225600", "1767225600000"},
                    {"1767225600000", "1767225600000"},
                    {"2026-01-01T00:00:00Z", "1767225600000"},
                    {"2026-01-01T05:30:00", "1767225600000"},
                    {"2026-01-01 05:30:00", "1767225600000"},
                    {"2026-01-01", "1767205800000"},
                    {"01-01-2026 05:30:00", "1767225600000"},
                    {"01-01-2026", "1767205800000"},
            };
            for (String[] c : cases) {
                manager.updateFromApiValues(values("plan_expiry", c[0]));
                assertEquals(c[0], Long.parseLong(c[1]), prefs().getLong("SUBSCRIPTION_PLAN_EXPIRE_MS"));
            }
            // An impossible calendar date is rejected rather than rolled over, so the expiry
            // stored by the last case stays.
            manager.updateFromApiValues(values("plan_expiry", "2026-02-30"));
            assertEquals(1767205800000L, prefs().getLong("SUBSCRIPTION_PLAN_EXPIRE_MS"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void ticketExpiryHonoursMarginAndFillsMissingPlanExpiry() {
        // With no ticket stored, the check reports missing even with a zero margin.
        assertTrue(manager.isTicketMissingOrExpired(0));
        manager.setSubscriptionTicket(ticket(nowSec() + 200));
        // The margin is in seconds: a ticket 200 s from expiry passes a 100 s margin and fails a
        // 300 s one.
        assertFalse(manager.isTicketMissingOrExpired(100));
        assertTrue(manager.isTicketMissingOrExpired(300));
        // With no stored plan expiry, the reported expiry comes from the ticket's exp converted to
        // ms, within 2 s of the expected value.
        assertEquals((nowSec() + 200) * 1000, manager.getCurrentPlanDetails().getExpireAtMs(), 2000);
        // Without trusted metadata only the expiry is reported.
        prefs().setInt("SUBSCRIPTION_PLAN_ID", 2);
        assertEquals(0, manager.getCurrentPlanDetails().getPlanId());

        // A ticket without a dot cannot be read and counts as missing. applySubscriptionState with
        // empty values clears the stored ticket.
        manager.setSubscriptionTicket("no-dot");
        assertTrue(manager.isTicketMissingOrExpired(0));
        manager.applySubscriptionState("", "");
        assertEquals("", manager.getSubscriptionTicket());
    }

    @Test
    public void pendingPlanIsCommittedAsActive() {
        // Committing sets start to the current time and expiry to start plus the duration, so 30
        // days adds 2,592,000,000 ms. The pending id is reset to 0 afterwards.
        manager.rememberPendingPlanSelection(2, "Standard", 999.0, 30);
        long before = System.currentTimeMillis();
        manager.commitPendingPlanAsActive();
        SubscriptionAccessManager.PlanDetails plan = manager.getCurrentPlanDetails();
        assertEquals(2, plan.getPlanId());
        assertEquals("Standard", plan.getPlanName());
        assertEquals(999.0, plan.getPlanPrice(), 0);
        assertTrue(plan.getStartAtMs() >= before);
        assertEquals(plan.getStartAtMs() + 30L * 24 * 3600 * 1000, plan.getExpireAtMs());
        assertEquals(0, prefs().getInt("PENDING_SUBSCRIPTION_PLAN_ID"));

        // A pending selection without a name or duration keeps the active ones.
        manager.rememberPendingPlanSelection(null, "", 0.0, 0);
        manager.commitPendingPlanAsActive();
        assertEquals("Standard", manager.getCurrentPlanDetails().getPlanName());
        assertEquals(0.0, manager.getCurrentPlanDetails().getPlanPrice(), 0);
    }

    @Test
    public void fingerprintFollowsLoginAndStateAndClearKeepsLogin() {
        // Without a login the fingerprint is the raw value plus guest. Once signed in it also
        // lists user id, key, the subscription flags and the ticket, so a change to any of them
        // changes the result.
        assertEquals("raw|guest", manager.buildStateFingerprint("raw"));
        signIn();
        String unsubscribed = manager.buildStateFingerprint("raw");
        manager.applySubscriptionState("TRUE", ticket(nowSec() + 3600));
        String subscribed = manager.buildStateFingerprint("raw");
        assertNotEquals(unsubscribed, subscribed);
        assertTrue(subscribed.startsWith("raw|user=1|key=key-asha-1|sub=TRUE|newsub=TRUE|ticket="));

        prefs().setString("APP_CAST_ENABLED", "TRUE");
        // Clearing wipes the flags and the ticket but keeps the login and cast settings, which
        // brings the fingerprint back to its unsubscribed value.
        manager.clearSubscriptionState();
        assertFalse(manager.isSubscriptionUiEnabled());
        assertEquals("", manager.getSubscriptionTicket());
        assertTrue(manager.isLoggedIn());
        assertEquals("TRUE", prefs().getString("APP_CAST_ENABLED"));
        assertEquals(unsubscribed, manager.buildStateFingerprint("raw"));
    }

    @Test
    public void ensureValidTicketSendsOneRequestForAllWaitingCallers() throws Exception {
        StubServer stub = startServer();
        MockWebServer mock = new MockWebServer();
        try {
            signIn();
            // User 1 gets plan 2 on the StubServer. Its check answer is fetched once,
            // synchronously, and queued as the only MockWebServer response.
            stub.subscribe(1, 2);
            manager.setSubscriptionFlags("TRUE");
            // Answers the way the server does, a little late so that every caller joins one refresh.
            mock.enqueue(new MockResponse().setBodyDelay(300, TimeUnit.MILLISECONDS).setBody(
                    new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                            .url(stub.apiUrl() + "check/7/1").build()).execute().body().string()));
            mock.start();
            apiClient.API_URL = mock.url("/api/").toString();
            apiRest rest = apiClient.getClient().create(apiRest.class);
            AtomicInteger done = new AtomicInteger();
            for (int i = 0; i < 3; i++) {
                // No ticket is stored, so the first call starts a refresh. The 300 ms body delay
                // keeps it in flight while the other two join it, and each of the three callbacks
                // fires once when it ends.
                manager.ensureValidTicketAsync(rest, 300, done::incrementAndGet);
            }
            waitFor(() -> done.get() == 3);
            assertEquals(1, mock.getRequestCount());
            assertEquals("/api/check/7/1", mock.takeRequest().getPath());
            assertFalse(manager.isTicketMissingOrExpired(300));

            // A fresh ticket needs no request.
            manager.ensureValidTicketAsync(rest, 300, done::incrementAndGet);
            assertEquals(4, done.get());
            assertEquals(1, mock.getRequestCount());
        } finally {
            mock.shutdown();
            stub.stop();
        }
    }
}
