/*
 * Tests for sign-in on LoginActivity and for the plan list in PlansActivity. Sign-in is driven
 * through the form fields and button, and the tests check what lands in prefs and in
 * SubscriptionAccessManager. The plan tests open PlansActivity with a payment "method" extra, wait
 * for its three rows, tap one, and check the payment Intent and the pending-plan prefs.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevia.webseries.Pay.MultiGatewayPaymentActivity;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.ui.activities.LoginActivity;
import com.fenvevia.webseries.ui.activities.PlansActivity;
import com.fenvevia.webseries.ui.activities.QrPaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginAndPlansActivityTest extends ServerTest {

    /**
     * Fills both fields and taps the button; the screen reads the fields at click time.
     */
    private static void signInWith(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_text_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void signInStoresUserAndSubscription() {
        server.subscribe(1, 2);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(login, "asha@example.com", "asha-pass");
        // On success the login screen finishes, so that is the signal that the reply was stored.
        waitFor(login::isFinishing);
        assertEquals("TRUE", prefs().getString("LOGGED"));
        assertEquals("1", prefs().getString("ID_USER"));
        assertEquals("key-asha-1", prefs().getString("TOKEN_USER"));
        SubscriptionAccessManager manager = new SubscriptionAccessManager(context());
        assertTrue(manager.isSubscribedForAccess());
        // Returns false for a margin of 300, so sign-in also fetched a ticket.
        assertFalse(manager.isTicketMissingOrExpired(300));
    }

    @Test
    public void signInShowsEmptyFieldsAndRefusal() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.text_view_login_error);
        // An empty password is rejected before any request, so the error is already set without
        // waiting.
        signInWith(login, "asha@example.com", "");
        assertEquals("Enter your email and password", error.getText().toString());
        signInWith(login, "asha@example.com", "wrong");
        // A wrong password needs the server's reply, so the test polls until the error text is
        // filled.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Wrong email or password", error.getText().toString());
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("LOGGED"));
    }

    /**
     * The "method" extra picks the payment screen a tap opens. The wait for three rows covers the
     * asynchronous plan load.
     */
    private static PlansActivity plans(String method) {
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class,
                new Intent(context(), PlansActivity.class).putExtra("method", method)).setup().get();
        LinearLayout list = plans.findViewById(R.id.linear_layout_plans);
        waitFor(() -> list.getChildCount() == 3);
        return plans;
    }

    @Test
    public void planTapRemembersPlanAndOpensPaymentOfMethod() {
        prefs().setString("APP_CURRENCY", "INR");
        PlansActivity qr = plans("qr");
        LinearLayout list = qr.findViewById(R.id.linear_layout_plans);
        // The row text combines the plan name, price, the APP_CURRENCY pref and the duration in
        // days.
        assertEquals("Standard – 999 INR / 30 days", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        Intent payment = shadowOf(qr).getNextStartedActivity();
        assertEquals(QrPaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(2, payment.getIntExtra("plan", 0));
        assertEquals("Standard", payment.getStringExtra("name"));
        assertEquals(999.0, payment.getDoubleExtra("price", 0), 0);
        // The plan id and duration are stored before the payment screen opens, so payment can
        // commit them later.
        assertEquals(2, prefs().getInt("PENDING_SUBSCRIPTION_PLAN_ID"));
        assertEquals(30, prefs().getInt("PENDING_SUBSCRIPTION_PLAN_DURATION_DAYS"));

        PlansActivity gateway = plans("multigateway");
        ((LinearLayout) gateway.findViewById(R.id.linear_layout_plans)).getChildAt(2).performClick();
        Intent checkout = shadowOf(gateway).getNextStartedActivity();
        assertEquals(MultiGatewayPaymentActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(3, checkout.getIntExtra("plan", 0));
        // The multigateway screen gets the price as a String ("1999.0"), while the QR screen gets
        // a double. The two screens read different extra types.
        assertEquals("1999.0", checkout.getStringExtra("price"));
    }
}
