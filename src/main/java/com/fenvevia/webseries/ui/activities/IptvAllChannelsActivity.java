/*
 * Loads the signed-in user's IPTV channels and lets them narrow the list with plan-tier chips,
 * group chips and a search box, showing the result in a three-column grid. loadChannels fetches
 * the list asynchronously. On a 200 code it fills allChannels, rebuilds the plan filters from the
 * response, then calls renderPlanChips, renderGroupChips and applyFilters in that order, because
 * the group chips depend on the selected tier and the grid depends on both selections.
 * selectedPlanTier, selectedGroupTitle and searchQuery are shared filter state: each chip tap or
 * keystroke rewrites one of them and re-runs the same chain. A locked channel, or a denied
 * response, sends the user to HomeActivity with extras asking it to open a subscribe dialog; other
 * channels open IptvChannelStreamsActivity.
 */
package com.fenvevia.webseries.ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.IptvAccessGateHelper;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.IptvChannelItem;
import com.fenvevia.webseries.entity.IptvChannelsResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IptvAllChannelsActivity extends AppCompatActivity {
    /**
     * Extra key set to true on every launch of IptvChannelStreamsActivity from this screen.
     */
    private static final String EXTRA_AUTO_PLAY_FIRST_IF_SINGLE = "iptv_auto_play_first_if_single";
    /**
     * Extra key put on the HomeActivity intent by both the access-denied path and the
     * locked-channel path.
     */
    private static final String EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME = "OPEN_SUBSCRIBE_DIALOG_ON_RESUME";
    /**
     * Sentinel for selectedGroupTitle meaning no group filter. It is compared by equals against
     * trimmed group titles, so a channel whose group is literally this string would be treated as
     * All.
     */
    private static final String GROUP_ALL = "__ALL__";
    private final Gson gson = new Gson();
    /**
     * Unfiltered list from the last 200 response. applyFilters always derives the visible grid
     * from it and never changes it.
     */
    private final List<IptvChannelItem> allChannels = new ArrayList<>();
    private ImageView btnBack;
    private RecyclerView recyclerView;
    private View progress;
    private TextView tvStatus;
    private TextView tvEmpty;
    private AppCompatEditText etSearch;
    private View groupsWrap;
    private LinearLayout groupsContainer;
    private TextView tvGroupsLabel;
    private View groupFiltersWrap;
    private LinearLayout groupFiltersContainer;
    private ChannelAdapter adapter;
    /**
     * Tier 0 means All: every filter loop skips the tier check unless the value is positive.
     */
    private int selectedPlanTier = 0;
    /**
     * Plan chips are drawn in this order. onCreate rebuilds it through resetDefaultPlanFilters,
     * and applyPlanFiltersFromResponse may replace it after a load.
     */
    private final List<Integer> planFilterOrder = new ArrayList<>(Arrays.asList(
            0, 1999, 999, 599));
    /**
     * Tier-to-label map read by getPlanChipTitle. Labels from the response are added on top of the
     * defaults.
     */
    private final Map<Integer, String> planFilterLabels = new HashMap<>();
    private String selectedGroupTitle = GROUP_ALL;
    /**
     * Raw text from the search box. It is trimmed and lowercased only when filtering.
     */
    private String searchQuery = "";
    /**
     * Non-empty only when the response denies access without the eligible_only visibility.
     * applyFilters then shows it in tvStatus above a non-empty grid.
     */
    private String accessBannerMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iptv_all_channels);

        btnBack = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.recycler_channels);
        progress = findViewById(R.id.progress);
        tvStatus = findViewById(R.id.tv_status);
        tvEmpty = findViewById(R.id.tv_empty);
        etSearch = findViewById(R.id.et_search);
        groupsWrap = findViewById(R.id.groups_wrap);
        groupsContainer = findViewById(R.id.groups_container);
        tvGroupsLabel = findViewById(R.id.tv_groups_label);
        groupFiltersWrap = findViewById(R.id.group_filters_wrap);
        groupFiltersContainer = findViewById(R.id.group_filters_container);
        // The plan map and order are filled before any load, so chips have labels even if the
        // response sends none.
        resetDefaultPlanFilters();

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        // The adapter keeps this list and refills it in place through replace. The activity never
        // keeps a reference to it.
        adapter = new ChannelAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The search box may be absent from the layout, so filtering by text is optional.
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke re-runs the full filter over allChannels, with no delay or
                    // batching.
                    searchQuery = s == null ? "" : s.toString();
                    applyFilters();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        adapter.setListener(new ChannelAdapter.Listener() {
            @Override
            public void onClick(IptvChannelItem item) {
                // The lock check comes first so a locked channel never reaches the streams screen.
                if (item.isLocked()) {
                    handleLockedChannelTap(item);
                    return;
                }
                Intent i = new Intent(IptvAllChannelsActivity.this, IptvChannelStreamsActivity.class);
                i.putExtra("channel_id", item.getId());
                i.putExtra("channel_name", item.getName());
                i.putExtra("channel_group", item.getGroupTitle());
                i.putExtra("channel_logo", item.getLogoUrl());
                i.putExtra(EXTRA_AUTO_PLAY_FIRST_IF_SINGLE, true);
                startActivity(i);
                overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
            }
        });

        loadChannels();
    }

    /**
     * Reads the user id and token from PrefManager and requests the channel list. The response is
     * routed to showError, handleIptvAccessDenied or the render chain.
     */
    private void loadChannels() {
        showLoading("Loading channels...");
        PrefManager prefMgr = new PrefManager(getApplicationContext());
        // A missing or non-numeric stored id leaves 0, because the parse exception is swallowed.
        Integer userId = 0;
        try {
            userId = Integer.parseInt(prefMgr.getString("ID_USER"));
        } catch (Exception ignored) {
        }
        String token = prefMgr.getString("TOKEN_USER");

        apiRest service = apiClient.getClient().create(apiRest.class);
        Call<IptvChannelsResponse> call = service.getIptvChannels(userId, token);
        call.enqueue(new Callback<IptvChannelsResponse>() {
            @Override
            public void onResponse(@NonNull Call<IptvChannelsResponse> call,
                    @NonNull Response<IptvChannelsResponse> response) {
                IptvChannelsResponse res = response.body();
                if (res == null) {
                    // A non-2xx HTTP reply has no parsed body. Its error body is decoded as the
                    // same type, so a JSON error such as code 403 still reaches the branches
                    // below.
                    res = parseErrorBody(response.errorBody());
                }
                if (res == null) {
                    showError("Failed to load channels");
                    return;
                }
                // This code is the field inside the JSON, not the HTTP status.
                if (res.getCode() != null && res.getCode() == 200) {
                    // A denial with menu visibility eligible_only leaves the screen. A plain
                    // denial still shows the list, with accessBannerMessage as a banner.
                    if (!res.isAccessAllowed() && isEligibleOnly(res)) {
                        handleIptvAccessDenied(res);
                        return;
                    }
                    if (!res.isAccessAllowed()) {
                        accessBannerMessage = TextUtils.isEmpty(res.getAccessMessage())
                                ? "Required plan needed to play IPTV channels."
                                : res.getAccessMessage();
                    } else {
                        accessBannerMessage = "";
                    }
                    List<IptvChannelItem> list = res.getItems();
                    allChannels.clear();
                    if (list != null) {
                        allChannels.addAll(list);
                    }
                    // Runs before renderPlanChips, which reads planFilterOrder and
                    // selectedPlanTier.
                    applyPlanFiltersFromResponse(res, allChannels);
                    // Needed because applyFilters' empty-list branch does not hide the progress
                    // view.
                    progress.setVisibility(View.GONE);
                    renderPlanChips();
                    renderGroupChips();
                    applyFilters();
                } else if (res.getCode() != null && res.getCode() == 403) {
                    handleIptvAccessDenied(res);
                } else {
                    showError(TextUtils.isEmpty(res.getMessage()) ? "Channel API error" : res.getMessage());
                }
            }

            @Override
            public void onFailure(@NonNull Call<IptvChannelsResponse> call, @NonNull Throwable t) {
                // Covers connection failures and exceptions raised while reading the response. A
                // throwable without a message falls back to a generic text.
                showError(t.getMessage() == null ? "Network error" : t.getMessage());
            }
        });
    }

    /**
     * Shows only the spinner and the status text. The grid and both chip rows stay hidden until
     * the load finishes.
     */
    private void showLoading(String msg) {
        progress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        if (groupsWrap != null) {
            groupsWrap.setVisibility(View.GONE);
        }
        if (groupFiltersWrap != null) {
            groupFiltersWrap.setVisibility(View.GONE);
        }
        if (tvGroupsLabel != null) {
            tvGroupsLabel.setVisibility(View.GONE);
        }
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(msg);
    }

    /**
     * tvStatus gets a fixed headline, while the specific message goes to tvEmpty and a toast.
     */
    private void showError(String msg) {
        progress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvStatus.setVisibility(View.VISIBLE);
        if (groupsWrap != null) {
            groupsWrap.setVisibility(View.GONE);
        }
        if (groupFiltersWrap != null) {
            groupFiltersWrap.setVisibility(View.GONE);
        }
        if (tvGroupsLabel != null) {
            tvGroupsLabel.setVisibility(View.GONE);
        }
        tvStatus.setText("Unable to load channels");
        tvEmpty.setText(msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Nullable
    private IptvChannelsResponse parseErrorBody(@Nullable ResponseBody errorBody) {
        if (errorBody == null) {
            return null;
        }
        try {
            String json = errorBody.string();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return gson.fromJson(json, IptvChannelsResponse.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isEligibleOnly(@Nullable IptvChannelsResponse response) {
        // Case-insensitive comparison. A null response or null visibility gives false.
        return response != null && "eligible_only".equalsIgnoreCase(response.getMenuVisibility());
    }

    /**
     * The message uses the access message first, then the general message, then a fixed default;
     * for example, an empty access message with the message "Expired" shows "Expired". CLEAR_TOP
     * with SINGLE_TOP brings an existing HomeActivity in the task to the front instead of stacking
     * a new one. finish() keeps back navigation from returning to a denied screen.
     */
    private void handleIptvAccessDenied(@NonNull IptvChannelsResponse response) {
        String msg = TextUtils.isEmpty(response.getAccessMessage())
                ? TextUtils.isEmpty(response.getMessage())
                ? "Required plan needed to watch IPTV channels."
                : response.getMessage()
                : response.getAccessMessage();
        Intent intent = new Intent(IptvAllChannelsActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME, true);
        IptvAccessGateHelper.putRequiredPlanExtras(intent,
                response.getRequiredPackId(),
                response.getRequiredPackName(),
                response.getRequiredPackPrice(),
                msg);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        startActivity(intent);
        finish();
    }

    /**
     * Saves the tapped channel as pending playback, arms the helper's resume-after-payment step,
     * then opens HomeActivity with the plan extras. This screen is not finished, so back returns
     * here. The tier number, as text, fills the argument slot that the denied path fills with the
     * pack price, and the pack id is 0.
     */
    private void handleLockedChannelTap(@NonNull IptvChannelItem item) {
        String requiredName = item.getRequiredPlanLabel();
        int requiredTier = item.getRequiredPlanTier();
        String planText = "Required plan: " + requiredName;
        IptvAccessGateHelper.savePendingIptvPlayback(
                new IptvAccessGateHelper.ContextWrapper(getApplicationContext()),
                item.getId(),
                item.getName(),
                item.getGroupTitle(),
                item.getLogoUrl(),
                true,
                0,
                requiredName,
                String.valueOf(requiredTier),
                planText);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME, true);
        IptvAccessGateHelper.putRequiredPlanExtras(intent,
                0,
                requiredName,
                String.valueOf(requiredTier),
                planText);
        Toast.makeText(this, planText, Toast.LENGTH_SHORT).show();
        IptvAccessGateHelper.armResumeAfterPayment(
                new IptvAccessGateHelper.ContextWrapper(getApplicationContext()));
        startActivity(intent);
    }

    /**
     * Rebuilds the group chips for the tier now selected. If the selected group has no channel in
     * that tier, the selection falls back to All; for example, "Sports" under tier 599 with no
     * Sports channel carrying 599 becomes All. It must run before applyFilters, which reads
     * selectedGroupTitle.
     */
    private void renderGroupChips() {
        if (groupFiltersWrap == null || groupFiltersContainer == null || tvGroupsLabel == null) {
            return;
        }
        List<String> groups = collectGroupsForSelectedPlan();
        groupFiltersContainer.removeAllViews();
        // With no groups, the row and its label are hidden and the group filter is cleared, so
        // applyFilters cannot keep a stale group.
        if (groups.isEmpty()) {
            selectedGroupTitle = GROUP_ALL;
            tvGroupsLabel.setVisibility(View.GONE);
            groupFiltersWrap.setVisibility(View.GONE);
            return;
        }
        if (!GROUP_ALL.equals(selectedGroupTitle) && !groups.contains(selectedGroupTitle)) {
            selectedGroupTitle = GROUP_ALL;
        }
        tvGroupsLabel.setVisibility(View.VISIBLE);
        groupFiltersWrap.setVisibility(View.VISIBLE);
        addGroupChip(GROUP_ALL, "All Groups", GROUP_ALL.equals(selectedGroupTitle));
        for (final String group : groups) {
            addGroupChip(group, group, group.equals(selectedGroupTitle));
        }
    }

    /**
     * Builds one styled, clickable group chip. A tap stores the group, rebuilds every chip so only
     * the tapped one is drawn as selected, and re-filters the grid.
     */
    private void addGroupChip(final String groupTitle, String label, boolean selected) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setGravity(android.view.Gravity.CENTER);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        chip.setPadding(dp(14), dp(8), dp(14), dp(8));
        chip.setMinHeight(dp(34));
        chip.setTypeface(chip.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
        chip.setTextColor(ContextCompat.getColor(this, selected
                ? R.color.plan_chip_text_selected
                : R.color.plan_chip_text));
        chip.setBackgroundResource(selected
                ? R.drawable.bg_iptv_group_chip_selected
                : R.drawable.bg_iptv_group_chip);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(5), dp(2), dp(5), dp(2));
        chip.setLayoutParams(params);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGroupTitle = groupTitle;
                renderGroupChips();
                applyFilters();
            }
        });
        groupFiltersContainer.addView(chip);
    }

    /**
     * Gathers distinct group titles of channels in the selected tier, or of all channels for tier
     * 0. safeGroup is used so the keys match the comparison in applyFilters. The result is sorted
     * case-insensitively, so the set's insertion order does not matter.
     */
    private List<String> collectGroupsForSelectedPlan() {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (IptvChannelItem item : allChannels) {
            if (selectedPlanTier > 0 && !item.hasPlanTier(selectedPlanTier)) {
                continue;
            }
            set.add(safeGroup(item.getGroupTitle()));
        }
        List<String> out = new ArrayList<>(set);
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private String safeGroup(String group) {
        // Null or empty becomes "Ungrouped". A title of only spaces is not empty and trims to an
        // empty string.
        return TextUtils.isEmpty(group) ? "Ungrouped" : group.trim();
    }

    /**
     * Keeps a channel only if it passes the tier check, the group check, and a search match on its
     * name or group; all three must hold. The result is sorted by lowercased name and handed to
     * the adapter. Example: the query " News " becomes "news" and matches a channel named "BBC
     * News" or one in the group "News".
     */
    private void applyFilters() {
        if (allChannels.isEmpty()) {
            // With nothing loaded, the import hint replaces the chip rows that the render methods
            // may just have shown.
            adapter.replace(Collections.emptyList());
            recyclerView.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
            if (groupsWrap != null) {
                groupsWrap.setVisibility(View.GONE);
            }
            if (groupFiltersWrap != null) {
                groupFiltersWrap.setVisibility(View.GONE);
            }
            if (tvGroupsLabel != null) {
                tvGroupsLabel.setVisibility(View.GONE);
            }
            tvStatus.setText("No imported channels found.");
            tvEmpty.setText("Import IPTV playlist from admin panel first.");
            return;
        }

        // Locale.US keeps lowercasing independent of the device locale, so matching behaves the
        // same everywhere.
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.US);
        List<IptvChannelItem> filtered = new ArrayList<>();
        for (IptvChannelItem item : allChannels) {
            if (selectedPlanTier > 0 && !item.hasPlanTier(selectedPlanTier)) {
                continue;
            }
            String group = safeGroup(item.getGroupTitle());
            if (!GROUP_ALL.equals(selectedGroupTitle) && !group.equals(selectedGroupTitle)) {
                continue;
            }
            if (!TextUtils.isEmpty(query)) {
                String name = item.getName().toLowerCase(Locale.US);
                String g = group.toLowerCase(Locale.US);
                if (!name.contains(query) && !g.contains(query)) {
                    continue;
                }
            }
            filtered.add(item);
        }
        // Collections.sort is stable, so channels whose names differ only by case keep their
        // original relative order.
        Collections.sort(filtered, Comparator.comparing(channel -> channel.getName().toLowerCase(Locale.US)));
        adapter.replace(filtered);
        progress.setVisibility(View.GONE);
        if (filtered.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText("No channels matched");
            tvEmpty.setText("Try another search or plan.");
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            if (TextUtils.isEmpty(accessBannerMessage)) {
                tvStatus.setVisibility(View.GONE);
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(accessBannerMessage);
            }
        }
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, dp(5) gives
     * 13.75, which becomes 13.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics());
    }

    /**
     * Starts from the default tiers and labels. It then adds response labels whose keys parse as
     * integers and whose values are non-empty. A non-empty response order is bucketed by
     * normalizeTier and deduplicated in first-seen order; for example, [0, 1500, 1999, 2500]
     * becomes [0, 999, 1999]. Finally it ensures selectedPlanTier is one of the listed tiers.
     */
    private void applyPlanFiltersFromResponse(@Nullable IptvChannelsResponse res, List<IptvChannelItem> channels) {
        resetDefaultPlanFilters();

        if (res != null) {
            List<Integer> apiOrder = res.getPlanFilterOrder();
            Map<String, String> apiLabels = res.getPlanFilterLabels();
            if (apiLabels != null) {
                for (Map.Entry<String, String> entry : apiLabels.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    try {
                        int tier = Integer.parseInt(entry.getKey());
                        String label = entry.getValue();
                        if (!TextUtils.isEmpty(label)) {
                            planFilterLabels.put(tier, label);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            LinkedHashSet<Integer> normalized = new LinkedHashSet<>();
            if (apiOrder != null) {
                for (Integer tier : apiOrder) {
                    if (tier == null) {
                        continue;
                    }
                    int t = normalizeTier(tier);
                    if (tier == 0) {
                        t = 0;
                    }
                    normalized.add(t);
                }
            }
            if (!normalized.isEmpty()) {
                planFilterOrder.clear();
                planFilterOrder.addAll(normalized);
            }
        }

        // If the order has no All entry, it is replaced by the raw tiers found on the channels.
        // These tiers are not bucketed, so a channel tier of 1500 gives a chip labelled "1500
        // Plan" unless a label exists.
        boolean hasAll = false;
        for (Integer tier : planFilterOrder) {
            if (tier != null && tier == 0) {
                hasAll = true;
                break;
            }
        }
        if (!hasAll && channels != null) {
            LinkedHashSet<Integer> fromChannels = new LinkedHashSet<>();
            for (IptvChannelItem item : channels) {
                fromChannels.addAll(item.getPlanTiers());
            }
            if (!fromChannels.isEmpty()) {
                planFilterOrder.clear();
                planFilterOrder.addAll(fromChannels);
            }
        }

        if (planFilterOrder.isEmpty()) {
            resetDefaultPlanFilters();
        }

        boolean selectedExists = false;
        for (Integer tier : planFilterOrder) {
            if (tier != null && tier == selectedPlanTier) {
                selectedExists = true;
                break;
            }
        }
        // A selection missing from the new order falls back to the first chip. For example, with
        // the order [999, 599] and a selected tier of 0, the selection becomes 999.
        if (!selectedExists) {
            selectedPlanTier = planFilterOrder.get(0);
        }
    }

    /**
     * Restores the four built-in tiers, with All first, and their labels. Both the order and the
     * label map are cleared first, so stale response entries do not survive.
     */
    private void resetDefaultPlanFilters() {
        planFilterOrder.clear();
        planFilterOrder.add(0);
        planFilterOrder.add(1999);
        planFilterOrder.add(999);
        planFilterOrder.add(599);
        planFilterLabels.clear();
        planFilterLabels.put(0, "All");
        planFilterLabels.put(599, "599 Plan");
        planFilterLabels.put(999, "999 Plan");
        planFilterLabels.put(1999, "1999 Plan");
    }

    /**
     * Rebuilds every plan chip from planFilterOrder, giving the selected one bold text, the
     * selected background and higher elevation. Each call also makes the plan row visible.
     */
    private void renderPlanChips() {
        if (groupsWrap == null || groupsContainer == null) {
            return;
        }
        groupsContainer.removeAllViews();
        groupsWrap.setVisibility(View.VISIBLE);

        for (final int tier : planFilterOrder) {
            final boolean selected = tier == selectedPlanTier;
            TextView chip = new TextView(this);
            chip.setText(getPlanChipTitle(tier));
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setGravity(android.view.Gravity.CENTER);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            chip.setPadding(dp(16), dp(9), dp(16), dp(9));
            chip.setMinHeight(dp(38));
            chip.setTypeface(chip.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
            chip.setTextColor(ContextCompat.getColor(this, selected
                    ? R.color.plan_chip_text_selected
                    : R.color.plan_chip_text));
            chip.setBackgroundResource(selected
                    ? R.drawable.bg_iptv_group_chip_selected
                    : R.drawable.bg_iptv_group_chip);
            chip.setElevation(selected ? dp(4) : dp(2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(5), dp(2), dp(5), dp(2));
            chip.setLayoutParams(params);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order matters. The plan chips are redrawn for the highlight, then the
                    // group chips for the new tier, which may reset the group, and then the grid.
                    selectedPlanTier = tier;
                    renderPlanChips();
                    renderGroupChips();
                    applyFilters();
                }
            });
            groupsContainer.addView(chip);
        }
    }

    /**
     * An explicit label always wins. Otherwise a tier of 0 or less reads "All" and any other tier
     * reads like "1499 Plan".
     */
    private String getPlanChipTitle(int tier) {
        if (planFilterLabels.containsKey(tier)) {
            return planFilterLabels.get(tier);
        }
        if (tier <= 0) {
            return "All";
        }
        return tier + " Plan";
    }

    /**
     * Rounds a price down to the nearest built-in tier. For example, 5000 becomes 1999, 1500
     * becomes 999, 600 becomes 599, and 598 becomes 0 (All).
     */
    private int normalizeTier(int tier) {
        if (tier >= 1999) {
            return 1999;
        }
        if (tier >= 999) {
            return 999;
        }
        if (tier >= 599) {
            return 599;
        }
        return 0;
    }

    /**
     * Grid adapter that owns its item list and reports taps through Listener. Without a listener,
     * taps are ignored.
     */
    public static class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {
        private final List<IptvChannelItem> items;
        private Listener listener;

        public interface Listener {
            void onClick(IptvChannelItem item);
        }

        public ChannelAdapter(List<IptvChannelItem> items) {
            this.items = items;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Copies the given items into the adapter's own list, so later changes to the caller's
         * list do not reach the grid. notifyDataSetChanged then rebinds every visible row.
         */
        public void replace(List<IptvChannelItem> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_iptv_channel, parent, false);
            return new ChannelHolder(v);
        }

        /**
         * Binds the name, a meta line such as "Sports | 1 source" or "Ungrouped | 3 sources", and
         * the logo. Locked channels are shown only by a 0.55 alpha on the logo, since the lock
         * label is always hidden. The click listener captures this bind's item, so a recycled row
         * reports the channel it now shows.
         */
        @Override
        public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
            final IptvChannelItem item = items.get(position);
            holder.tvName.setText(item.getName());
            String group = item.getGroupTitle();
            if (TextUtils.isEmpty(group)) {
                group = "Ungrouped";
            }
            String meta = group + " | " + item.getStreamsCount() + " source" + (item.getStreamsCount() == 1 ? "" : "s");
            holder.tvMeta.setText(meta);
            holder.tvMeta.setVisibility(View.VISIBLE);
            holder.tvLock.setVisibility(View.GONE);
            holder.imageView.setAlpha(item.isLocked() ? 0.55f : 1f);

            // A non-empty logo URL is normalized and loaded with custom headers, with full disk
            // caching. The placeholder is shown while loading and on error.
            if (!TextUtils.isEmpty(item.getLogoUrl())) {
                String normalizedLogoUrl = normalizeLogoUrl(item.getLogoUrl());
                GlideUrl logoUrl = buildLogoGlideUrl(normalizedLogoUrl);
                Glide.with(holder.itemView.getContext())
                        .load(logoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.place_holder_channel)
                        .error(R.drawable.place_holder_channel)
                        .dontAnimate()
                        .fitCenter()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Drawable> target,
                                    boolean isFirstResource) {
                                // Returning false lets Glide carry on with its default handling,
                                // which shows the error drawable here.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                    Target<Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(holder.imageView);
            } else {
                // A recycled row may still be loading the previous channel's logo.
                Glide.with(holder.itemView.getContext()).clear(holder.imageView);
                holder.imageView.setImageResource(R.drawable.place_holder_channel);
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(item);
                    }
                }
            };
            // The same listener goes on the row and the logo, so a tap on either opens the same
            // channel.
            holder.itemView.setOnClickListener(clickListener);
            holder.imageView.setOnClickListener(clickListener);
        }

        private String normalizeLogoUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            String u = url.trim();
            if (u.startsWith("//")) {
                u = "https:" + u;
            } else if (!u.startsWith("http://") && !u.startsWith("https://")) {
                u = "https://" + u;
            }
            return u.replace(" ", "%20");
        }

        /**
         * Wraps the URL with User-Agent and Accept headers modelled on a mobile browser.
         * LazyHeaders attaches them to every request for this logo.
         */
        private GlideUrl buildLogoGlideUrl(String url) {
            return new GlideUrl(url,
                    new LazyHeaders.Builder()
                            .addHeader("User-Agent",
                                    "Mozilla/5.0 (Linux; Android 13) "
                                            + "AppleWebKit/537.36 (KHTML, like Gecko) "
                                            + "Chrome/122.0 Mobile Safari/537.36")
                            .addHeader("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                            .build());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once per inflated layout. Rows are then reused by
         * onBindViewHolder.
         */
        public static class ChannelHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView tvName;
            TextView tvMeta;
            TextView tvLock;

            public ChannelHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.img_logo);
                tvName = itemView.findViewById(R.id.tv_name);
                tvMeta = itemView.findViewById(R.id.tv_meta);
                tvLock = itemView.findViewById(R.id.tv_lock);
            }
        }
    }
}
