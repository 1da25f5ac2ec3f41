/*
 * Drives HomeActivity against the server field inherited from ServerTest, with user 1 signed in
 * before each test. Server state such as a subscription is set before launch. Each test launches
 * the activity through Robolectric, waits on the main looper for the server's answers to be
 * stored, then checks preferences, views and the activities the shadow recorded as started.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.Utils.IptvAccessGateHelper;
import com.fenvevia.webseries.ui.activities.HomeActivity;
import com.fenvevia.webseries.ui.activities.IptvAllChannelsActivity;
import com.fenvevia.webseries.ui.activities.IptvChannelStreamsActivity;
import com.fenvevia.webseries.ui.activities.PlansActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    @Test
    public void storesServerSettingsAndSubscriptionAndOpensScreens() {
        // Gives user 1 plan 3. The assertions after the wait expect the server settings to be
        // stored by the time SUBSCRIBED reads TRUE.
        server.subscribe(1, 3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> "TRUE".equals(prefs().getString("SUBSCRIBED")));
        assertEquals("INR", prefs().getString("APP_CURRENCY"));
        assertEquals("webseries@upi", prefs().getString("APP_QR_UPI_ID"));
        assertEquals("999,1999", prefs().getString("APP_CAST_ALLOWED_PLAN_TIERS"));
        assertEquals(3, prefs().getInt("SUBSCRIPTION_PLAN_ID"));
        // The status text joins the sign-in line and the active-plan line with a newline.
        assertEquals("Signed in as user 1\nPremium active",
                ((TextView) home.findViewById(R.id.text_view_home_status)).getText().toString());

        home.findViewById(R.id.button_home_channels).performClick();
        assertEquals(IptvAllChannelsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscribeDialogShowsRequiredPlanAndGatewayCardOpensPlans() {
        prefs().setString("APP_MULTI_GATEWAY_HEADLINE", "Pay online");
        // With this extra the activity shows the subscribe dialog once resumed, filled from the
        // required-plan extras, and then removes those extras from its intent.
        Intent intent = new Intent(context(), HomeActivity.class).putExtra("OPEN_SUBSCRIBE_DIALOG_ON_RESUME", true);
        IptvAccessGateHelper.putRequiredPlanExtras(intent, 3, "Premium", "1999.0", "Cinema Max needs the Premium plan.");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Required plan: Premium", ((TextView) dialog.findViewById(R.id.text_view_subscribe_plan)).getText().toString());
        assertEquals("Cinema Max needs the Premium plan.", ((TextView) dialog.findViewById(R.id.text_view_subscribe_message)).getText().toString());
        assertEquals("Pay online", ((TextView) dialog.findViewById(R.id.text_view_multi_gateway_headline)).getText().toString());
        assertFalse(IptvAccessGateHelper.hasRequiredPlanExtras(home.getIntent()));

        // Tapping the gateway card starts PlansActivity and dismisses the dialog.
        dialog.findViewById(R.id.card_view_instamojo_payment).performClick();
        Intent plans = shadowOf(home).getNextStartedActivity();
        assertEquals(PlansActivity.class.getName(), plans.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resumesRefusedChannelOnceAfterPayment() {
        IptvAccessGateHelper.ContextWrapper wrapper = new IptvAccessGateHelper.ContextWrapper(context());
        // Channel 31 is saved and armed before launch, as if access had been refused and payment
        // had started.
        IptvAccessGateHelper.savePendingIptvPlayback(wrapper, 31, "Cinema Max", "Movies", "", true, 3, "Premium", "1999", "");
        IptvAccessGateHelper.armResumeAfterPayment(wrapper);
        server.subscribe(1, 3); // the payment went through

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The arm is cleared when the resume runs, so its absence shows that the resume has
        // finished.
        waitFor(() -> !IptvAccessGateHelper.isResumeAfterPaymentArmed(wrapper));
        Intent streams = shadowOf(home).getNextStartedActivity();
        // Other activities may be started first, so the recorded starts are drained until the
        // streams screen appears.
        while (streams != null && !IptvChannelStreamsActivity.class.getName().equals(streams.getComponent().getClassName())) {
            streams = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(streams);
        assertEquals(31, streams.getIntExtra("channel_id", 0));
        // The resumed launch asks the streams screen to play at once when the channel has a single
        // stream.
        assertTrue(streams.getBooleanExtra("iptv_auto_play_first_if_single", false));
        assertFalse(IptvAccessGateHelper.hasPendingRequiredPlan(wrapper));
    }
}
