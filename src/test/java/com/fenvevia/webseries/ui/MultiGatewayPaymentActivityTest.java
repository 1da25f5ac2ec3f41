/*
 * Tests for the multi-gateway checkout. openCheckout launches the screen, captures the browser
 * Intent, checks the formatted amount, keeps requestId and opens the URL so the stub server
 * records the checkout. The tests then change that transaction on the server and bring control
 * back by pause/resume, by a deep link, by recreation or by the Check Status button. They wait for
 * the success, pending or failed dialog title. controller and requestId are shared between
 * openCheckout and each test.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fenvevia.webseries.Pay.MultiGatewayPaymentActivity;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.ui.activities.FinishActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MultiGatewayPaymentActivityTest extends ServerTest {
    /**
     * Kept so tests can pause, resume, recreate or deliver a new Intent to the screen that
     * openCheckout opened.
     */
    private ActivityController<MultiGatewayPaymentActivity> controller;
    /**
     * The checkout request id from the last browser Intent. It stays unchanged when validation
     * fails and no checkout starts.
     */
    private String requestId;

    @Before
    public void setUp() throws Exception {
        // The pending plan is stored the way the plan list stores it, so a successful payment has
        // something to commit.
        signIn();
        new SubscriptionAccessManager(context()).rememberPendingPlanSelection(3, "Premium", 1999.0, 90);
    }

    /** Opens the screen for a plan and follows the checkout it launches, as the browser would. */
    private MultiGatewayPaymentActivity openCheckout(int plan, String price) throws Exception {
        Intent intent = new Intent(context(), MultiGatewayPaymentActivity.class)
                .putExtra("plan", plan).putExtra("name", "Premium").putExtra("price", price);
        controller = Robolectric.buildActivity(MultiGatewayPaymentActivity.class, intent).setup();
        MultiGatewayPaymentActivity activity = controller.get();
        // Either a dialog appears (validation failed) or a checkout Intent is queued; peek leaves
        // the Intent for getNextStartedActivity.
        waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        if (checkout != null) {
            Uri uri = checkout.getData();
            // The price is normalized to two decimals: both "1,999.00" and "1999.0" become
            // "1999.00".
            assertEquals("1999.00", uri.getQueryParameter("amount"));
            requestId = uri.getQueryParameter("requestId");
            // Opening the URL makes the request the browser would make, which records the checkout
            // on the stub server.
            new URL(uri.toString()).openStream().close();
        }
        return activity;
    }

    /**
     * Returns an empty string when no dialog is showing or the view is absent, so waitForTitle
     * keeps polling instead of failing at once.
     */
    private static String dialogTitle(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? ((TextView) dialog.findViewById(id)).getText().toString() : "";
    }

    private static void waitForTitle(int id, String title) {
        waitFor(() -> title.equals(dialogTitle(id)));
    }

    @Test
    public void successAfterReturnSyncsCommitsPlanAndOpensFinish() throws Exception {
        MultiGatewayPaymentActivity activity = openCheckout(3, "1,999.00");
        assertEquals(requestId, server.checkouts().get(0).requestId);
        server.completeTransaction(requestId);

        // Pausing and resuming stands in for returning from the browser; the resume triggers the
        // status check.
        controller.pause().resume();
        waitForTitle(R.id.text_view_success_title, "Payment successful");
        SubscriptionAccessManager manager = new SubscriptionAccessManager(context());
        assertTrue(manager.isSubscribedForAccess());
        assertEquals("Premium", manager.getCurrentPlanDetails().getPlanName());
        // A committed payment clears both the pending plan and the stored transaction.
        assertEquals(0, prefs().getInt("PENDING_SUBSCRIPTION_PLAN_ID"));
        assertEquals("", prefs().getString("MG_CURRENT_TRX"));

        ShadowDialog.getLatestDialog().findViewById(R.id.button_success_start).performClick();
        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals("Your subscription is active.", finish.getStringExtra("title"));
        assertTrue(activity.isFinishing());

        FinishActivity done = Robolectric.buildActivity(FinishActivity.class, finish).setup().get();
        assertEquals("Your subscription is active.", ((TextView) done.findViewById(R.id.text_view_finish_title)).getText().toString());
    }

    @Test
    public void unpaidEndsPendingAndCheckStatusSucceedsOnceCompleted() throws Exception {
        // The transaction is left unpaid, so the check after resume ends in the pending dialog.
        openCheckout(3, "1999.0");
        controller.pause().resume();
        waitForTitle(R.id.text_view_pending_title, "Payment pending");
        assertFalse(new SubscriptionAccessManager(context()).isSubscribedForAccess());

        server.completeTransaction(requestId);
        // Check Status asks the server again after the transaction completes.
        controller.get().findViewById(R.id.btnCheckStatus).performClick();
        waitForTitle(R.id.text_view_success_title, "Payment successful");
    }

    @Test
    public void failedTransactionShowsFailedAndCheckAgainRechecks() throws Exception {
        openCheckout(3, "1999.0");
        server.failTransaction(requestId);
        controller.pause().resume();
        waitForTitle(R.id.text_view_failed_title, "Payment failed");
        Dialog failed = ShadowDialog.getLatestDialog();
        failed.findViewById(R.id.button_failed_check_again).performClick();
        // "Check again" must show a new dialog instance, not just leave the old failed one on
        // screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != failed && "Payment failed".equals(dialogTitle(R.id.text_view_failed_title)));
    }

    @Test
    public void deepLinkReturnChecksItsRequestId() throws Exception {
        MultiGatewayPaymentActivity activity = openCheckout(3, "1999.0");
        server.completeTransaction(requestId);
        // The deep link carries the request id with a prefix, and the screen must match it to its
        // own checkout.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("webseries://desiflixclose?requestId=PAY3_" + requestId));
        // resolveActivity confirms that the manifest routes this link to the payment screen.
        assertEquals(MultiGatewayPaymentActivity.class.getName(),
                activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        controller.newIntent(back);
        waitForTitle(R.id.text_view_success_title, "Payment successful");
    }

    @Test
    public void recreatedScreenChecksItsOpenCheckoutInsteadOfOpeningAnother() throws Exception {
        openCheckout(3, "1999.0");
        server.completeTransaction(requestId);
        // After recreation the screen checks the checkout that is already open, starts no new
        // browser Intent and leaves one checkout on the server.
        controller.recreate(); // rotation while the checkout is open
        waitForTitle(R.id.text_view_success_title, "Payment successful");
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1, server.checkouts().size());
    }

    @Test
    public void invalidPlanOrPriceFails() throws Exception {
        // Plan 0 and a non-numeric price are both rejected before any checkout reaches the server.
        openCheckout(0, "1999.0");
        waitForTitle(R.id.text_view_failed_message, "Invalid plan selected");
        openCheckout(3, "free");
        waitForTitle(R.id.text_view_failed_message, "Invalid plan price");
        assertTrue(server.checkouts().isEmpty());
    }
}
