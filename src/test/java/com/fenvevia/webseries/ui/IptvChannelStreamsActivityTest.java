/*
 * Tests for the per-channel streams screen. Each test starts from a signed-in user with
 * server.subscribe(1, 1) and launches the screen with a channel id, a name and the auto-play flag.
 * It then checks what happens next: the player Intent with source URL, type, headers and title,
 * the HomeActivity redirect carrying the required plan, or an on-screen message. The SUBSCRIBED
 * pref is set by the tests that expect playback or a plan refusal. The test without it is sent to
 * the subscribe dialog instead.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.Utils.IptvAccessGateHelper;
import com.fenvevia.webseries.ui.activities.HomeActivity;
import com.fenvevia.webseries.ui.activities.IptvChannelStreamsActivity;
import com.fenvevia.webseries.ui.activities.IptvPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IptvChannelStreamsActivityTest extends ServerTest {

    /**
     * Runs before every test, so each test starts with a signed-in user on plan 1.
     */
    @Before
    public void setUp() throws Exception {
        signIn();
        server.subscribe(1, 1); // Basic: tier 599
    }

    /**
     * Builds an explicit Intent with the three extras the screen reads. It waits the same way as
     * the channel-list launch, ending on a hidden progress view or a finishing screen.
     */
    private IptvChannelStreamsActivity launch(int channelId, boolean autoPlay) {
        Intent intent = new Intent(context(), IptvChannelStreamsActivity.class)
                .putExtra("channel_id", channelId)
                .putExtra("channel_name", "Channel " + channelId)
                .putExtra("iptv_auto_play_first_if_single", autoPlay);
        IptvChannelStreamsActivity activity = Robolectric.buildActivity(IptvChannelStreamsActivity.class, intent).setup().get();
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void singleStreamAutoPlaysWithInferredTypeAndHeaders() {
        prefs().setString("SUBSCRIBED", "TRUE");
        IptvChannelStreamsActivity activity = launch(11, true);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(IptvPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The expected URL is the server root (apiUrl without "/api/") plus a relative stream
        // path, so the screen resolves relative paths against that root. The type "m3u8" is taken
        // from the URL's extension.
        assertEquals(server.apiUrl().replace("/api/", "") + "/live/citynews/index.m3u8", player.getStringExtra("iptv_source_url"));
        assertEquals("m3u8", player.getStringExtra("iptv_source_type"));
        assertTrue(player.getStringExtra("iptv_headers_json").contains("Referer"));
        assertEquals("HD", player.getStringExtra("iptv_stream_title"));
    }

    @Test
    public void tappedStreamOpensPlayerAndBackendTypeWinsUnlessUnknown() {
        prefs().setString("SUBSCRIBED", "TRUE");
        // Channel 12 has two streams, so the auto-play flag (single stream only) does not start
        // anything.
        IptvChannelStreamsActivity activity = launch(12, true);
        RecyclerView rv = activity.findViewById(R.id.recycler_streams);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Laid out once here; the second click reuses the same layout pass.
        IptvAllChannelsActivityTest.laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Row 0 expects the backend's "hls" to be kept, and row 1 expects "mp4"; together they
        // cover the rule named in the test.
        assertEquals("hls", shadowOf(activity).getNextStartedActivity().getStringExtra("iptv_source_type"));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("iptv_source_type"));
    }

    @Test
    public void channelAbovePlanIsRefusedWithRequiredPack() {
        prefs().setString("SUBSCRIBED", "TRUE");
        IptvChannelStreamsActivity activity = launch(21, true);
        // Channel 21 is above plan 1. The redirect carries pack 2, its name and a message that
        // names the channel, and the required plan is kept as pending.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, IptvAccessGateHelper.getRequiredPackId(home));
        assertEquals("Standard", IptvAccessGateHelper.getRequiredPackName(home));
        assertEquals("Cricket Live needs the Standard plan.", IptvAccessGateHelper.getAccessMessage(home));
        assertTrue(IptvAccessGateHelper.hasPendingRequiredPlan(new IptvAccessGateHelper.ContextWrapper(context())));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsubscribedTapGoesToSubscribeDialog() {
        // Without the SUBSCRIBED pref the screen does not load streams. It hands off to the
        // subscribe dialog and saves channel 11 for after payment.
        IptvChannelStreamsActivity activity = launch(11, true);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OPEN_SUBSCRIBE_DIALOG_ON_RESUME", false));
        assertEquals(11, prefs().getInt("IPTV_PENDING_CHANNEL_ID"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownChannelShowsServerMessage() {
        IptvChannelStreamsActivity activity = launch(99, true);
        // For an unknown channel, the server's message goes into tv_empty.
        assertEquals("Channel not found", ((TextView) activity.findViewById(R.id.tv_empty)).getText().toString());
    }
}
