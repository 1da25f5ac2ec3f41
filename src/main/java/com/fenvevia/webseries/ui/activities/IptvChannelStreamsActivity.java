/*
 * Shows the playable sources of one IPTV channel and sends a tapped source to the player, or sends
 * the user back to HomeActivity when access or subscription is missing. onCreate reads the channel
 * fields from intent extras, fills the header, wires the adapter and then calls loadStreams. The
 * Retrofit callback picks one outcome: an empty message, an access-denied redirect, an automatic
 * start of a single source, or the visible list. Taps and the automatic start both go through
 * handleStreamClick, which checks the subscription flags in PrefManager before it builds the
 * player intent. The channel fields set in onCreate are reused by both redirect paths and by the
 * player intent.
 */
package com.fenvevia.webseries.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.IptvAccessGateHelper;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.IptvChannelStreamsResponse;
import com.fenvevia.webseries.entity.IptvStreamItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IptvChannelStreamsActivity extends AppCompatActivity {

    /**
     * Set to true on both redirects to HomeActivity; the receiving side must read the same key
     * string.
     */
    private static final String EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME = "OPEN_SUBSCRIBE_DIALOG_ON_RESUME";
    /**
     * Read once in onCreate; when true and the fetch returns exactly one stream, that stream is
     * opened without a tap.
     */
    private static final String EXTRA_AUTO_PLAY_FIRST_IF_SINGLE = "iptv_auto_play_first_if_single";

    private ImageView btnBack;
    private ImageView imgLogo;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private RecyclerView recyclerView;
    private View progress;
    private TextView tvEmpty;
    private TextView tvInfo;

    /**
     * Defaults to 0 when the extra is absent, and is still sent to the backend and saved with
     * pending playback.
     */
    private int channelId;
    private String channelName;
    private String channelGroup;
    private String channelLogo;
    private boolean autoPlayFirstIfSingle = false;
    private StreamAdapter adapter;
    /**
     * Used only by parseErrorBody, to read non-2xx bodies into the same response type as
     * successful ones.
     */
    private final Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iptv_channel_streams);

        channelId = getIntent().getIntExtra("channel_id", 0);
        channelName = getIntent().getStringExtra("channel_name");
        channelGroup = getIntent().getStringExtra("channel_group");
        channelLogo = getIntent().getStringExtra("channel_logo");
        autoPlayFirstIfSingle = getIntent().getBooleanExtra(EXTRA_AUTO_PLAY_FIRST_IF_SINGLE, false);

        btnBack = findViewById(R.id.btn_back);
        imgLogo = findViewById(R.id.img_logo);
        tvTitle = findViewById(R.id.tv_title);
        tvSubtitle = findViewById(R.id.tv_subtitle);
        recyclerView = findViewById(R.id.recycler_streams);
        progress = findViewById(R.id.progress);
        tvEmpty = findViewById(R.id.tv_empty);
        tvInfo = findViewById(R.id.tv_info);

        // Null and empty extras both fall back to fixed text, so the header never shows a blank
        // title or subtitle.
        tvTitle.setText(TextUtils.isEmpty(channelName) ? "Channel" : channelName);
        tvSubtitle.setText(TextUtils.isEmpty(channelGroup) ? "Select a source to play" : channelGroup);
        if (!TextUtils.isEmpty(channelLogo)) {
            // Runs only for a non-empty logo, otherwise the layout's own image stays. The
            // placeholder is also the error image, so a broken URL still shows the default
            // drawable.
            Glide.with(this)
                    .load(normalizeLogoUrl(channelLogo))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.place_holder_channel)
                    .error(R.drawable.place_holder_channel)
                    .dontAnimate()
                    .fitCenter()
                    .into(imgLogo);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter keeps this list and replace clears and refills it, so it must be a mutable
        // list such as this ArrayList.
        adapter = new StreamAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);

        btnBack.setOnClickListener(v -> onBackPressed());
        adapter.setListener(item -> handleStreamClick(item));

        // The streams are fetched once per onCreate, so a recreated activity requests them again.
        loadStreams();
    }

    private void loadStreams() {
        // The progress view stays visible until one of the callbacks hides it.
        progress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        PrefManager prefManager = new PrefManager(getApplicationContext());
        // If the stored ID is missing or not a number, parseInt throws and the request is sent
        // with userId 0.
        Integer userId = 0;
        try {
            userId = Integer.parseInt(prefManager.getString("ID_USER"));
        } catch (Exception ignored) {
        }
        String tokenUser = prefManager.getString("TOKEN_USER");

        // On Android, Retrofit runs enqueue callbacks on the main thread, which lets them touch
        // views directly.
        apiClient.getClient().create(apiRest.class)
                .getIptvChannelStreams(channelId, userId, tokenUser)
                .enqueue(new Callback<IptvChannelStreamsResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<IptvChannelStreamsResponse> call,
                                           @NonNull Response<IptvChannelStreamsResponse> response) {
                        progress.setVisibility(View.GONE);
                        IptvChannelStreamsResponse body = response.body();
                        // A non-2xx response has no body, so the error body is parsed instead. For
                        // example, an HTTP 403 carrying a JSON code of 403 still reaches the
                        // access-denied branch below.
                        if (body == null) {
                            body = parseErrorBody(response.errorBody());
                        }
                        if (body == null) {
                            showEmpty("Failed to load streams");
                            return;
                        }
                        // getCode is a boxed Integer, so the null check comes before the
                        // comparison to keep unboxing from throwing.
                        if (body.getCode() != null && body.getCode() == 200) {
                            // Even a code of 200 can deny access, so this flag is checked before
                            // any items are shown.
                            if (!body.isAccessAllowed()) {
                                handleIptvAccessDenied(body);
                                return;
                            }
                            List<IptvStreamItem> items = body.getItems();
                            // The list is filled before branching, so in the automatic case the
                            // single item is already in the adapter behind the player.
                            adapter.replace(items);
                            if (items.isEmpty()) {
                                showEmpty("No streams available for this channel.");
                            } else if (autoPlayFirstIfSingle && items.size() == 1) {
                                // The list stays behind the player, for when the user comes back.
                                recyclerView.setVisibility(View.VISIBLE);
                                // handleStreamClick may finish this activity and redirect home
                                // when the user is not subscribed.
                                handleStreamClick(items.get(0));
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                tvEmpty.setVisibility(View.GONE);
                                // This hint is only set when several sources are listed.
                                tvInfo.setText("Premium users can play. Free users will be redirected to subscription.");
                            }
                        } else if (body.getCode() != null && body.getCode() == 403) {
                            handleIptvAccessDenied(body);
                        } else {
                            // Any code other than 200 or 403 shows the backend message, or a fixed
                            // text when that message is empty.
                            showEmpty(TextUtils.isEmpty(body.getMessage())
                                    ? "Channel streams unavailable"
                                    : body.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<IptvChannelStreamsResponse> call, @NonNull Throwable t) {
                        progress.setVisibility(View.GONE);
                        // The throwable's message is shown as is when present.
                        showEmpty(t.getMessage() == null ? "Network error" : t.getMessage());
                    }
                });
    }

    /**
     * The message is chosen in order: the access message, then the general message, then fixed
     * text. For example, an empty access message and a message of "Plan X" give "Plan X".
     */
    private void handleIptvAccessDenied(@NonNull IptvChannelStreamsResponse res) {
        String msg = TextUtils.isEmpty(res.getAccessMessage())
                ? (TextUtils.isEmpty(res.getMessage()) ? "Required plan needed to play this channel." : res.getMessage())
                : res.getAccessMessage();
        // The channel fields and required pack are stored before leaving, because this activity
        // finishes and its fields go with it.
        IptvAccessGateHelper.savePendingIptvPlayback(
                new IptvAccessGateHelper.ContextWrapper(getApplicationContext()),
                channelId,
                channelName,
                channelGroup,
                channelLogo,
                true,
                res.getRequiredPackId(),
                res.getRequiredPackName(),
                res.getRequiredPackPrice(),
                msg
        );
        Intent i = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are cleared and the
        // existing instance gets the intent through onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME, true);
        // The required pack goes on the intent as well as into saved state.
        IptvAccessGateHelper.putRequiredPlanExtras(i,
                res.getRequiredPackId(),
                res.getRequiredPackName(),
                res.getRequiredPackPrice(),
                msg);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        startActivity(i);
        // Finishing keeps Back from returning to a channel the user cannot play.
        finish();
    }

    private void handleStreamClick(@NonNull IptvStreamItem item) {
        // The local subscription flags are checked here, so a source from an allowed response can
        // still be gated on the device.
        if (!checkSUBSCRIBED()) {
            // No pack is known on this path, so id 0 and empty strings are stored, and no plan
            // extras are put on the intent below.
            IptvAccessGateHelper.savePendingIptvPlayback(
                    new IptvAccessGateHelper.ContextWrapper(getApplicationContext()),
                    channelId,
                    channelName,
                    channelGroup,
                    channelLogo,
                    true,
                    0,
                    "",
                    "",
                    "Premium subscription required to play."
            );
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME, true);
            startActivity(i);
            Toast.makeText(this, "Premium subscription required to play.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String sourceUrl = item.getSourceUrl();
        // An empty URL only shows a toast, and the user stays on the list.
        if (TextUtils.isEmpty(sourceUrl)) {
            Toast.makeText(this, "Invalid IPTV source URL.", Toast.LENGTH_SHORT).show();
            return;
        }
        String sourceType = resolveSourceType(item.getSourceType(), sourceUrl);
        Intent intent = new Intent(this, IptvPlayerActivity.class);
        intent.putExtra("iptv_source_url", sourceUrl);
        intent.putExtra("iptv_source_type", sourceType);
        // Headers and DRM fields are passed through unchanged, and any of them may be null.
        intent.putExtra("iptv_headers_json", item.getHeadersJson());
        intent.putExtra("iptv_drm_type", item.getDrmType());
        intent.putExtra("iptv_drm_key_id", item.getDrmKeyId());
        intent.putExtra("iptv_drm_key_value", item.getDrmKeyValue());
        intent.putExtra("iptv_channel_name", TextUtils.isEmpty(channelName) ? "Live Channel" : channelName);
        intent.putExtra("iptv_stream_title", TextUtils.isEmpty(item.getTitle()) ? "IPTV Stream" : item.getTitle());
        intent.putExtra("iptv_channel_logo", TextUtils.isEmpty(channelLogo) ? "" : channelLogo);
        startActivity(intent);
    }

    /**
     * The backend type is trimmed and lowercased and kept when it is usable. For example, " HLS "
     * gives "hls", while "unknown" with a URL ending in "/live.m3u8" gives "m3u8".
     */
    private String resolveSourceType(String backendType, String sourceUrl) {
        String normalized = TextUtils.isEmpty(backendType) ? "" : backendType.trim().toLowerCase();
        if (TextUtils.isEmpty(normalized) || "unknown".equals(normalized)) {
            normalized = inferTypeFromUrl(sourceUrl);
        }
        return TextUtils.isEmpty(normalized) ? "url" : normalized;
    }

    private String inferTypeFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "url";
        }
        String u = url.toLowerCase();
        if (u.contains(".m3u8")) return "m3u8";
        if (u.contains(".mpd")) return "mpd";
        if (u.contains(".mp4")) return "mp4";
        if (u.contains(".mkv")) return "mkv";
        if (u.contains(".mov")) return "mov";
        if (u.contains(".webm")) return "webm";
        if (u.contains(".ts")) return "ts";
        if (u.contains(".flv")) return "flv";
        if (u.contains(".mpg") || u.contains(".mpeg")) return "mpeg";
        if (u.contains(".m4v")) return "m4v";
        return "url";
    }

    /**
     * The flags are read fresh on every call, and either one being exactly "TRUE" counts as
     * subscribed.
     */
    private boolean checkSUBSCRIBED() {
        PrefManager prefManager = new PrefManager(getApplicationContext());
        return prefManager.getString("SUBSCRIBED").equals("TRUE")
                || prefManager.getString("NEW_SUBSCRIBE_ENABLED").equals("TRUE");
    }

    @Nullable
    private IptvChannelStreamsResponse parseErrorBody(@Nullable ResponseBody errorBody) {
        if (errorBody == null) {
            return null;
        }
        try {
            String raw = errorBody.string();
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            return gson.fromJson(raw, IptvChannelStreamsResponse.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The progress view is left alone, so callers hide it first.
     */
    private void showEmpty(@NonNull String msg) {
        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(msg);
    }

    private String normalizeLogoUrl(@Nullable String rawLogo) {
        if (TextUtils.isEmpty(rawLogo)) {
            return "";
        }
        String logo = rawLogo.trim();
        if (logo.startsWith("//")) {
            logo = "https:" + logo;
        } else if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
            logo = "https://" + logo;
        }
        return logo.replace(" ", "%20");
    }

    /**
     * A static nested class, so it holds no reference to the activity, and clicks reach the
     * activity only through Listener.
     */
    public static class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.StreamHolder> {

        public interface Listener {
            void onClick(IptvStreamItem item);
        }

        private final List<IptvStreamItem> items;
        private Listener listener;

        public StreamAdapter(List<IptvStreamItem> items) {
            this.items = items;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * The whole list is replaced and every row is rebound, with no item-level change events.
         */
        public void replace(List<IptvStreamItem> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public StreamHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_iptv_stream, parent, false);
            return new StreamHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull StreamHolder holder, int position) {
            IptvStreamItem item = items.get(position);
            String title = item.getTitle();
            // A title that is empty or looks like a URL is replaced by a 1-based label, so the
            // third row becomes "Source 3".
            if (TextUtils.isEmpty(title) || looksLikeUrl(title)) {
                title = "Source " + (position + 1);
            }
            holder.tvTitle.setText(title);

            List<String> meta = new ArrayList<>();
            // The raw backend type is shown uppercased rather than the resolved one. For example,
            // a type of "hls" with headers and DRM reads "HLS | Headers | DRM".
            meta.add(TextUtils.isEmpty(item.getSourceType()) ? "url" : item.getSourceType().toUpperCase());
            if (item.hasHeaders()) {
                meta.add("Headers");
            }
            if (item.hasDrm()) {
                meta.add("DRM");
            }
            holder.tvMeta.setText(TextUtils.join(" | ", meta));
            // The URL row gets fixed text and is hidden, so a source URL is never shown in the
            // list.
            holder.tvUrl.setText("Secure stream");
            holder.tvUrl.setVisibility(View.GONE);

            // The listener is rebound on every bind and captures this row's item, and taps are
            // ignored while no listener is set.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(item);
                }
            });
        }

        /**
         * The input is trimmed and lowercased first, and the "://" test alone also covers the
         * three scheme prefixes.
         */
        private boolean looksLikeUrl(String value) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            String v = value.trim().toLowerCase();
            return v.startsWith("http://")
                    || v.startsWith("https://")
                    || v.startsWith("rtmp://")
                    || v.contains(".m3u8")
                    || v.contains(".mpd")
                    || v.contains("://");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the three row views once per holder, so binding does not repeat findViewById.
         */
        public static class StreamHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvMeta;
            TextView tvUrl;

            public StreamHolder(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvMeta = itemView.findViewById(R.id.tv_meta);
                tvUrl = itemView.findViewById(R.id.tv_url);
            }
        }
    }
}
