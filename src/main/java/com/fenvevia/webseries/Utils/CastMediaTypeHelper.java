/*
 * Maps a stream URL to the MIME type sent with a cast load request, and maps a live flag to the
 * cast stream-type code.
 */
package com.fenvevia.webseries.Utils;

import android.text.TextUtils;

import java.util.Locale;

public final class CastMediaTypeHelper {
    private CastMediaTypeHelper() {
    }

    /**
     * Uses substring tests rather than suffix tests, so query strings do not matter, and it checks
     * manifest formats first: "clip.mp4/master.m3u8" is treated as HLS. Empty input and unknown
     * extensions both fall back to video/mp4.
     */
    public static String resolveContentType(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return "video/mp4";
        }
        String normalized = streamUrl.toLowerCase(Locale.US);
        if (normalized.contains(".m3u8")) {
            return "application/x-mpegURL";
        }
        if (normalized.contains(".mpd")) {
            return "application/dash+xml";
        }
        if (normalized.contains(".ism/manifest") || normalized.contains(".isml/manifest")) {
            return "application/vnd.ms-sstr+xml";
        }
        if (normalized.contains(".mp4")) {
            return "video/mp4";
        }
        if (normalized.contains(".webm")) {
            return "video/webm";
        }
        if (normalized.contains(".mkv")) {
            return "video/x-matroska";
        }
        if (normalized.contains(".mp3")) {
            return "audio/mpeg";
        }
        if (normalized.contains(".aac")) {
            return "audio/aac";
        }
        return "video/mp4";
    }

    // Cast stream type: 2 for live, 1 for buffered.
    public static int resolveStreamType(boolean isLiveStream) {
        return isLiveStream ? 2 : 1;
    }
}
