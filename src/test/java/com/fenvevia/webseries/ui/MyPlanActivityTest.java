/*
 * Tests for the current-plan screen. With a stub server, the first test waits for the plan loaded
 * from the server, checks the status and dates, and follows the upgrade button. The upgrade dialog
 * lists the payment methods enabled in prefs, and the chosen method goes into the PlansActivity
 * Intent. The second test covers the screen closing for a guest and for a signed-in user without a
 * plan.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.stub.StubServer;
import com.fenvevia.webseries.ui.activities.LoginActivity;
import com.fenvevia.webseries.ui.activities.MyPlanActivity;
import com.fenvevia.webseries.ui.activities.PlansActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPlanActivityTest {
    private static String text(MyPlanActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPlanFromServerAndUpgradeOpensPlansWithMethod() throws Exception {
        StubServer server = startServer();
        try {
            signIn();
            server.subscribe(1, 2);
            prefs().setString("SUBSCRIBED", "TRUE");
            prefs().setString("APP_CURRENCY", "INR");
            prefs().setString("APP_GPLAY_ENABLED", "TRUE");
            prefs().setString("APP_QR_PAYMENT_ENABLED", "TRUE");
            MyPlanActivity activity = Robolectric.buildActivity(MyPlanActivity.class).setup().get();
            // The plan text comes from the server asynchronously, so the test polls until it
            // matches.
            waitFor(() -> text(activity, R.id.text_view_plan_name_value).equals("Plan: Standard (999 INR)"));
            assertEquals("Active", text(activity, R.id.text_view_plan_status));
            // Both dates were filled in, not left at the placeholder.
            assertNotEquals("Start: -", text(activity, R.id.text_view_plan_start_value));
            assertNotEquals("Expire: -", text(activity, R.id.text_view_plan_expire_value));

            activity.findViewById(R.id.relative_layout_upgrade_plan).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = dialog.getListView();
            // Two methods are listed because both enable flags are "TRUE", and QR Payment is
            // second.
            assertEquals(2, items.getCount());
            assertEquals("QR Payment", items.getItemAtPosition(1));
            shadowOf(items).performItemClick(1);
            Intent plans = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlansActivity.class.getName(), plans.getComponent().getClassName());
            assertEquals("qr", plans.getStringExtra("method"));

            // The flags are read again on each click, so turning both off on the same screen makes
            // the next tap show a toast instead.
            prefs().setString("APP_GPLAY_ENABLED", "FALSE");
            prefs().setString("APP_QR_PAYMENT_ENABLED", "FALSE");
            activity.findViewById(R.id.relative_layout_upgrade_plan).performClick();
            assertEquals("No payment method available", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void closesWithoutLoginOrPlan() {
        MyPlanActivity guest = Robolectric.buildActivity(MyPlanActivity.class).setup().get();
        // A guest is sent to login and the screen finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());

        signIn();
        MyPlanActivity unsubscribed = Robolectric.buildActivity(MyPlanActivity.class).setup().get();
        // A signed-in user without a plan gets a toast and the screen finishes without starting
        // anything.
        assertTrue(unsubscribed.isFinishing());
        assertEquals("No active premium plan", ShadowToast.getTextOfLatestToast());
    }
}
