/*
 * Tests syncSubscriptionStateWithRetry, which keeps asking the server for the subscription state
 * until it is reported as active or the attempts run out, then calls the finish callback once.
 * MockWebServer returns the queued answers one per request, in order. apiClient.API_URL is pointed
 * at it before each test, and waitFor runs the main looper until the callback has fired.
 */
package com.fenvevia.webseries.Utils;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;

import com.fenvevia.webseries.api.apiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentSubscriptionSyncHelperTest {
    /**
     * This is the answer shape the check reads: code 200 and a name/value list whose subscription
     * entry is FALSE.
     */
    private static final String UNSUBSCRIBED = "{\"code\":200,\"values\":[{\"name\":\"subscription\",\"value\":\"FALSE\"}]}";
    private final MockWebServer mock = new MockWebServer();
    private final AtomicInteger finished = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        mock.start();
        apiClient.API_URL = mock.url("/api/").toString();
    }

    @After
    public void tearDown() throws Exception {
        mock.shutdown();
    }

    @Test
    public void stopsAtFirstSubscribedAnswer() {
        signIn();
        mock.enqueue(new MockResponse().setBody(UNSUBSCRIBED));
        // A 500 counts as a failed attempt and the retries go on. The third answer, TRUE with a
        // ticket valid for one hour, ends the loop at three requests.
        mock.enqueue(new MockResponse().setResponseCode(500));
        mock.enqueue(new MockResponse().setBody("{\"code\":200,\"values\":[{\"name\":\"subscription\",\"value\":\"TRUE\"},"
                + "{\"name\":\"subscription_ticket\",\"value\":\"" + SubscriptionAccessManagerTest.ticket(System.currentTimeMillis() / 1000 + 3600) + "\"}]}"));
        PaymentSubscriptionSyncHelper.syncSubscriptionStateWithRetry(context(), finished::incrementAndGet);
        waitFor(() -> finished.get() == 1);
        assertEquals(3, mock.getRequestCount());
        assertTrue(new SubscriptionAccessManager(context()).isSubscribedForAccess());
    }

    @Test
    public void givesUpAfterEightAttempts() {
        signIn();
        // Ten answers are queued but only eight are requested, which shows the cap of 8 attempts.
        // The callback still fires once when the helper gives up.
        for (int i = 0; i < 10; i++) {
            mock.enqueue(new MockResponse().setBody(UNSUBSCRIBED));
        }
        PaymentSubscriptionSyncHelper.syncSubscriptionStateWithRetry(context(), finished::incrementAndGet);
        waitFor(() -> finished.get() == 1);
        assertEquals(8, mock.getRequestCount());
    }

    @Test
    public void finishesAtOnceWithoutUser() {
        // Without signIn there is no user, so the callback runs before the call returns and no
        // request is made.
        PaymentSubscriptionSyncHelper.syncSubscriptionStateWithRetry(context(), finished::incrementAndGet);
        assertEquals(1, finished.get());
        assertEquals(0, mock.getRequestCount());
    }
}
