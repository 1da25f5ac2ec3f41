/*
 * Starts a local server on a free port and points apiClient at it. It then builds HomeActivity
 * under Robolectric, waits until the settings are stored, prints every visible text view of the
 * screen as an indented tree and stops the server.
 */
package com.fenvevia.webseries;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.stub.StubServer;
import com.fenvevia.webseries.ui.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the server stand-in, then HomeActivity under Robolectric against it, printing what
 * the screen shows. Not a test; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0).start();
        // Set before the activity is built, so its first getClient call uses this server.
        apiClient.API_URL = server.apiUrl();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // APP_CURRENCY appears only once Home's check call has been answered, so the printed
        // screen includes the loaded status.
        TestSupport.waitFor(() -> !TestSupport.prefs().getString("APP_CURRENCY").isEmpty());
        System.out.println("Server: " + server.apiUrl());
        print(home.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        // Hidden views and all their children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
