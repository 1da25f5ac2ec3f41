package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.stub.StubServer;
import com.fenvevia.webseries.ui.activities.QrPaymentActivity;
import com.fenvevia.webseries.ui.activities.QrTutorialVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QrPaymentActivityTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        signIn();
        prefs().setString("APP_CURRENCY", "INR");
        prefs().setString("APP_QR_SHOW_UPI", "TRUE");
        prefs().setString("APP_QR_UPI_ID", "webseries@upi");
        prefs().setString("APP_QR_SHOW_MOBILE", "true");
        // The empty mobile number, although its show flag is true, is what the first test expects
        // to hide the mobile section and to make the copy icon toast "Mobile Number not
        // available".
        prefs().setString("APP_QR_MOBILE", "");
        prefs().setString("APP_QR_VIDEO_URL", "http://localhost/qr.mp4");
        // The spaces, hyphen and plus sign are kept on purpose, because the WhatsApp link asserted
        // in the first test must hold only the digits 919876543210.
        prefs().setString("APP_QR_SUPPORT_WHATSAPP", "+91 98765-43210");
        // The image-read permission is granted up front, because submit() expects the select click
        // to start an ACTION_PICK intent at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * Plan 2 at price 999.0 must show as "Standard - 999 INR", with the decimals dropped and the
     * currency taken from APP_CURRENCY.
     */
    private static QrPaymentActivity launch() {
        Intent intent = new Intent(context(), QrPaymentActivity.class)
                .putExtra("plan", 2).putExtra("name", "Standard").putExtra("price", 999.0);
        return Robolectric.buildActivity(QrPaymentActivity.class, intent).setup().get();
    }

    /** Types the reference, picks the screenshot through the gallery result and submits. */
    private static AlertDialog submit(QrPaymentActivity activity, String reference, File screenshot) {
        ((EditText) activity.findViewById(R.id.text_input_edit_text_qr_reference)).setText(reference);
        // The select click must start an activity for result, so the picked file can be delivered
        // through receiveResult as if the gallery had returned it.
        activity.findViewById(R.id.select_file_qr).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        // The dialog and toast counts are taken before pay is tapped, so the wait below only ends
        // on feedback from this submission.
        int dialogs = ShadowDialog.getShownDialogs().size();
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.payButtonQr).performClick();
        // Ending the wait takes two more dialogs than before, or one more toast, so a single new
        // dialog is not enough.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs + 1 || ShadowToast.shownToastCount() > toasts);
        // This returns null when the answer came as a toast, as in the reused-reference case,
        // where the caller ignores the result.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work posted by the button handler, such as starting
        // WhatsApp or finishing, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The given text is written as the file's bytes, so the server's stored copy can be compared
     * to it byte for byte.
     */
    private static File screenshot(String content) throws Exception {
        File file = File.createTempFile("shot", ".png");
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void showsConfiguredSectionsAndSubmitsReferenceWithScreenshot() throws Exception {
        QrPaymentActivity activity = launch();
        assertEquals("Standard - 999 INR", ((TextView) activity.findViewById(R.id.text_view_qr_payment_plan_price)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_qr_upi_section).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_qr_mobile_section).getVisibility());
        // The QR image section is expected to stay hidden, even though setUp writes no setting for
        // it.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_qr_image_section).getVisibility());

        activity.findViewById(R.id.image_view_qr_copy_upi).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("webseries@upi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.image_view_qr_copy_mobile).performClick();
        assertEquals("Mobile Number not available", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_qr_watch_video).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrTutorialVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://localhost/qr.mp4", video.getStringExtra("url"));

        // The reference is padded with spaces, and the stored value must come back trimmed as
        // "UTR123".
        AlertDialog dialog = submit(activity, " UTR123 ", screenshot("png-bytes"));
        assertEquals(1, server.qrSubmissions().size());
        StubServer.QrSubmission stored = server.qrSubmissions().get(0);
        assertEquals("UTR123", stored.reference);
        assertEquals(2, stored.planId);
        assertEquals("png-bytes", new String(stored.file));
        // The infos field must carry the plan name and the price in INR on separate lines.
        assertTrue(stored.infos.contains("Plan: Standard\nPrice: 999 INR"));

        // The negative button must open a wa.me link with the encoded verification message and
        // finish the activity.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://wa.me/919876543210?text=" + Uri.encode(
                "Hi, I submitted QR payment for subscription. Please verify my request."), whatsapp.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersPendingDuplicateAndUsedReference() throws Exception {
        // The first submission by user 1 is accepted and left pending, so every later one by the
        // same user is refused.
        press(submit(launch(), "UTR-1", screenshot("a")), DialogInterface.BUTTON_POSITIVE);

        QrPaymentActivity second = launch();
        AlertDialog pending = submit(second, "UTR-2", screenshot("b"));
        // The server's 409 message is shown in the returned dialog, and its positive button closes
        // the activity.
        assertEquals("Your earlier payment is still being reviewed.",
                ((TextView) pending.findViewById(android.R.id.message)).getText().toString());
        press(pending, DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());

        // Switching to user 2 gets past the per-user pending check, so the reference check is
        // reached.
        prefs().setString("ID_USER", "2");
        prefs().setString("TOKEN_USER", "key-ravi-2");
        QrPaymentActivity reused = launch();
        // "utr-1" differs from "UTR-1" only in case and must still be refused, with a toast
        // instead of a dialog.
        submit(reused, "utr-1", screenshot("c"));
        assertEquals("This reference was already used.", ShadowToast.getTextOfLatestToast());
        assertFalse(reused.isFinishing());
        // The refused attempt must not be stored, so only the first submission remains.
        assertEquals(1, server.qrSubmissions().size());
    }

    @Test
    public void formNeedsReferenceAndScreenshot() {
        QrPaymentActivity activity = launch();
        // Both checks run in the app before any upload: the missing reference is flagged on the
        // field first, then the missing screenshot is reported by toast.
        activity.findViewById(R.id.payButtonQr).performClick();
        assertEquals("UTR / WhatsApp Number is mandatory",
                ((EditText) activity.findViewById(R.id.text_input_edit_text_qr_reference)).getError().toString());
        ((EditText) activity.findViewById(R.id.text_input_edit_text_qr_reference)).setText("UTR9");
        activity.findViewById(R.id.payButtonQr).performClick();
        assertEquals("Screenshot upload mandatory", ShadowToast.getTextOfLatestToast());
        assertTrue(server.qrSubmissions().isEmpty());
    }

    @Test
    public void tutorialVideoPlaysUrlOrClosesWithoutOne() {
        // Started without a url extra, the tutorial activity must toast and finish. With a url, it
        // must load that address into the VideoView and show the title extra.
        QrTutorialVideoActivity none = Robolectric.buildActivity(QrTutorialVideoActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Tutorial video URL not available", ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(context(), QrTutorialVideoActivity.class)
                .putExtra("url", "http://localhost/qr.mp4").putExtra("title", "How to pay");
        QrTutorialVideoActivity playing = Robolectric.buildActivity(QrTutorialVideoActivity.class, intent).setup().get();
        assertEquals("http://localhost/qr.mp4", ((org.robolectric.shadows.ShadowVideoView) shadowOf(
                (android.widget.VideoView) playing.findViewById(R.id.video_view_qr_tutorial))).getVideoURIString());
        assertEquals("How to pay", ((TextView) playing.findViewById(R.id.text_view_qr_video_title)).getText().toString());
    }
}
