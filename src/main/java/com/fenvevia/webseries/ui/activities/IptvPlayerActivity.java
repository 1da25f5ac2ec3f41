/*
 * Plays one channel stream. onCreate reads the source URL and title from the extras, and closes at
 * once with a toast if the URL is empty. Otherwise it asks SubscriptionAccessManager to make sure
 * the ticket is valid, using the API if needed, before play starts. play attaches the controls,
 * sets the parsed headers on the video request and starts playback; onPause pauses it.
 */
package com.fenvevia.webseries.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays one IPTV stream with its request headers, once the subscription ticket is fresh.
 */
public class IptvPlayerActivity extends AppCompatActivity {
    /**
     * Passed to ensureValidTicketAsync as its margin; 300 seconds is five minutes.
     */
    private static final int TICKET_REFRESH_MARGIN_SEC = 300;

    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iptv_player);
        videoView = findViewById(R.id.video_view_iptv);
        TextView title = findViewById(R.id.text_view_iptv_title);
        title.setText(getIntent().getStringExtra("iptv_channel_name") + " – "
                + getIntent().getStringExtra("iptv_stream_title"));

        String sourceUrl = getIntent().getStringExtra("iptv_source_url");
        if (TextUtils.isEmpty(sourceUrl)) {
            Toast.makeText(this, getString(R.string.player_unavailable), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // play runs from the callback, and if the user has left in the meantime, the isFinishing
        // check skips it.
        new SubscriptionAccessManager(getApplicationContext()).ensureValidTicketAsync(
                apiClient.getClient().create(apiRest.class), TICKET_REFRESH_MARGIN_SEC,
                () -> {
                    if (!isFinishing()) {
                        play(sourceUrl);
                    }
                });
    }

    private void play(String sourceUrl) {
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // only the toast appears.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, getString(R.string.player_unavailable), Toast.LENGTH_SHORT).show();
            return true;
        });
        // The headers go with the stream request: {"User-Agent":"x"} becomes one header.
        videoView.setVideoURI(Uri.parse(sourceUrl), parseHeaders(getIntent().getStringExtra("iptv_headers_json")));
        videoView.start();
    }

    /**
     * The stream's headers arrive as a JSON object of names to values; anything else means none.
     */
    private static Map<String, String> parseHeaders(String headersJson) {
        Map<String, String> headers = new HashMap<>();
        if (TextUtils.isEmpty(headersJson)) {
            return headers;
        }
        try {
            JSONObject json = new JSONObject(headersJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into text, so 5 becomes "5".
                headers.put(key, json.optString(key));
            }
        } catch (Exception ignored) {
        }
        return headers;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }
}
