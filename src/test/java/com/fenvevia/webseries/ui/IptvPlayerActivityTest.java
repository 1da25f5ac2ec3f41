/*
 * Starts its own StubServer instead of extending ServerTest, and stops it in finally. It opens the
 * player with a stream URL, a headers JSON, a channel name and a stream title, for a user who is
 * subscribed but holds no ticket. It waits until the VideoView has been given a URI, then checks
 * that a ticket now exists and that the URI, headers, play state and title were passed through.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.stub.StubServer;
import com.fenvevia.webseries.ui.activities.IptvPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IptvPlayerActivityTest {
    @Test
    public void refreshesTicketThenPlaysStreamWithItsHeaders() throws Exception {
        StubServer server = startServer();
        try {
            signIn();
            server.subscribe(1, 1);
            prefs().setString("SUBSCRIBED", "TRUE"); // subscribed, but no ticket yet
            Intent intent = new Intent(context(), IptvPlayerActivity.class)
                    .putExtra("iptv_source_url", "http://localhost/live/a.m3u8")
                    .putExtra("iptv_headers_json", "{\"Referer\":\"http://localhost/\"}")
                    .putExtra("iptv_channel_name", "City News")
                    .putExtra("iptv_stream_title", "HD");
            IptvPlayerActivity activity = Robolectric.buildActivity(IptvPlayerActivity.class, intent).setup().get();
            VideoView video = activity.findViewById(R.id.video_view_iptv);
            // mUri is a private VideoView field read by reflection; polling it waits until the
            // activity hands the stream to the view.
            waitFor(() -> ReflectionHelpers.getField(video, "mUri") != null);

            // The call with 300 returns false, so a ticket was fetched during the launch.
            assertFalse(new SubscriptionAccessManager(context()).isTicketMissingOrExpired(300));
            assertEquals(Uri.parse("http://localhost/live/a.m3u8"), ReflectionHelpers.getField(video, "mUri"));
            // The JSON extra has been turned into the header map that is passed to the view.
            Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
            assertEquals("http://localhost/", headers.get("Referer"));
            // START means start() was called after the URI was set.
            assertEquals(ShadowVideoView.START, ((ShadowVideoView) shadowOf(video)).getCurrentVideoState());
            // The title joins the channel name and stream title with an en dash.
            assertEquals("City News – HD", ((TextView) activity.findViewById(R.id.text_view_iptv_title)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
