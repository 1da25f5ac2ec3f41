/*
 * Tests for the device list screen. launch() waits until the device progress bar hides or the
 * screen finishes. The tests check the rows, the active-device summary, removal through a
 * confirmation dialog (and that it persists on the server), the redirect to login, and the empty
 * state with a toast for a refused token or an unreachable server.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.ui.activities.LoginActivity;
import com.fenvevia.webseries.ui.activities.ManageDevicesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageDevicesActivityTest extends ServerTest {

    private static String text(ManageDevicesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finishing is also a stop condition, because a signed-out user is sent to login.
     */
    private static ManageDevicesActivity launch() {
        ManageDevicesActivity activity = Robolectric.buildActivity(ManageDevicesActivity.class).setup().get();
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.progress_bar_devices).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void listsDevicesAndRemovalSticks() {
        signIn();
        ManageDevicesActivity activity = launch();
        LinearLayout list = activity.findViewById(R.id.linear_layout_device_list);
        // All three devices are listed, including the removed one. The summary counts only active
        // devices, and a removed row's button is disabled.
        assertEquals(3, list.getChildCount());
        assertEquals("2 of 3 devices active", text(activity, R.id.text_view_device_summary));
        Button removed = list.getChildAt(2).findViewById(R.id.button_remove_device);
        assertFalse(removed.isEnabled());

        list.getChildAt(0).findViewById(R.id.button_remove_device).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Removal only happens after the positive button of the confirmation dialog is tapped.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1 of 3 devices active".equals(text(activity, R.id.text_view_device_summary)));
        assertEquals("Pixel 7 removed", ShadowToast.getTextOfLatestToast());
        // The row is updated in place rather than dropped, so it stays at index 0.
        assertEquals("Removed", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_device_status)).getText().toString());

        // A fresh screen reloads from the server, so the count of one proves the removal was
        // stored there.
        ManageDevicesActivity reopened = launch();
        assertEquals("1 of 3 devices active", text(reopened, R.id.text_view_device_summary));
    }

    @Test
    public void notLoggedInGoesToLogin() {
        ManageDevicesActivity activity = launch();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRefusalAndFailureShowEmptyState() {
        signIn();
        // A replaced token makes the server refuse, which shows the empty state and a session
        // toast.
        prefs().setString("TOKEN_USER", "stale-key");
        ManageDevicesActivity refused = launch();
        assertEquals(View.VISIBLE, refused.findViewById(R.id.text_view_no_devices).getVisibility());
        assertEquals("Session expired, please sign in again", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the request fails outright, which shows a different toast.
        server.stop();
        ManageDevicesActivity failed = launch();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.text_view_no_devices).getVisibility());
        assertEquals("Server error, please try again", ShadowToast.getTextOfLatestToast());
    }
}
