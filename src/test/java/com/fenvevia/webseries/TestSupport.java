/*
 * Gives the Robolectric tests shared helpers. startServer starts a StubServer and points the
 * static apiClient.API_URL at it, which later API calls read. prefs wraps the Robolectric
 * application in a new PrefManager, and signIn writes login keys through it. waitFor runs the main
 * looper until an asynchronous callback has had its effect.
 */
package com.fenvevia.webseries;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.stub.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in server, a signed-in user, and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    public static StubServer startServer() throws Exception {
        // Port 0 lets the server take any free port, so the URL has to be read back from apiUrl
        // after start.
        StubServer server = new StubServer(0).start();
        apiClient.API_URL = server.apiUrl();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static PrefManager prefs() {
        return new PrefManager(context());
    }

    /** Signs in seeded user 1 the way LoginActivity stores it. */
    public static void signIn() {
        PrefManager prf = prefs();
        // The token value only has to match what the server-side tests expect for user 1.
        prf.setString("LOGGED", "TRUE");
        prf.setString("ID_USER", "1");
        prf.setString("TOKEN_USER", "key-asha-1");
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in wall-clock time, not on the looper's clock, which idleFor
        // moves forward by 100 ms on each pass. The short sleep gives background threads time to
        // post their results.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
