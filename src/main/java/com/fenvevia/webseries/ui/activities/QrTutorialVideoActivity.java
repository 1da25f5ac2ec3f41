/*
 * Plays a tutorial video from a URL passed in the launching intent, with an optional title and a
 * spinner shown until the stream is ready. onCreate reads the extras and closes the screen with an
 * error toast if the URL is empty. Otherwise it wires a media controller and the prepared, error
 * and completion listeners. Playback starts only in the prepared callback and is paused in
 * onPause.
 */
package com.fenvevia.webseries.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.webseries.R;

import toast.ToastMessages;

public class QrTutorialVideoActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the URL is required, while an empty title leaves the
     * layout's text unchanged.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_tutorial_video);

        videoView = findViewById(R.id.video_view_qr_tutorial);
        progressBar = findViewById(R.id.progress_bar_qr_video);
        ImageView imageBack = findViewById(R.id.image_view_qr_video_back);
        TextView textTitle = findViewById(R.id.text_view_qr_video_title);

        imageBack.setOnClickListener(v -> finish());

        String videoUrl = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        if (!TextUtils.isEmpty(title)) {
            textTitle.setText(title);
        }

        // Nothing can play without a URL, so the screen closes, and the return skips the rest of
        // the player setup.
        if (TextUtils.isEmpty(videoUrl)) {
            ToastMessages.error(this, "Tutorial video URL not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(videoUrl));

        // Runs once the stream is ready, so the spinner stays visible and playback waits until
        // preparation finishes.
        videoView.setOnPreparedListener(mediaPlayer -> {
            progressBar.setVisibility(View.GONE);
            // Re-anchor the controller once the video dimensions are known
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> controller.setAnchorView(videoView));
            videoView.start();
        });

        // Returning false leaves VideoView's default error handling in place after the spinner is
        // hidden and the toast is shown.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            ToastMessages.error(this, "Unable to play tutorial video", Toast.LENGTH_SHORT).show();
            return false;
        });

        // Rewinds when playback ends, so the next play starts from the beginning.
        videoView.setOnCompletionListener(mediaPlayer -> videoView.seekTo(0));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }
}
