/*
 * Shows the signed-in user's registered devices and lets them remove active ones. After a login
 * check, onCreate calls loadDevices, which fetches device counts and a JSON device array from the
 * server. getValueByName picks each field out of the response values, and renderDevices turns the
 * array into one inflated row per device. A row's remove button opens confirmRemove, whose
 * positive button calls removeDevice. A successful removal calls loadDevices again, so the list
 * and counts are rebuilt from the server. The user id and token are read from PrefManager on each
 * request, and showLoading and showNoDevices switch the progress bar and the empty-state text.
 */
package com.fenvevia.webseries.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;
import com.fenvevia.webseries.entity.ApiValue;

import java.util.List;

import toast.ToastMessages;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageDevicesActivity extends AppCompatActivity {

    private LinearLayout linearLayoutDeviceList;
    private TextView textViewDeviceSubtitle;
    private TextView textViewDeviceSummary;
    private TextView textViewNoDevices;
    private ProgressBar progressBarDevices;

    private PrefManager prf;
    /**
     * Holds the platform ANDROID_ID of this handset, which is compared with each row's device_uid
     * to tag the current device; it stays empty until onCreate reads it.
     */
    private String currentDeviceUid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_devices);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.manage_devices_title));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        prf = new PrefManager(getApplicationContext());

        linearLayoutDeviceList = findViewById(R.id.linear_layout_device_list);
        textViewDeviceSubtitle = findViewById(R.id.text_view_device_subtitle);
        textViewDeviceSummary = findViewById(R.id.text_view_device_summary);
        textViewNoDevices = findViewById(R.id.text_view_no_devices);
        progressBarDevices = findViewById(R.id.progress_bar_devices);

        currentDeviceUid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Placeholder counts (limit 3, none active) stay on screen until a response replaces them,
        // and the same defaults fill in any value the server omits.
        textViewDeviceSubtitle.setText(getString(R.string.manage_devices_subtitle, "3"));
        textViewDeviceSummary.setText(getString(R.string.manage_devices_summary, "0", "3"));

        // Runs after the views are bound; a logged-out user is sent to LoginActivity and this
        // screen closes before any request is made.
        if (!"TRUE".equals(prf.getString("LOGGED"))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        loadDevices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs both a numeric user id and a non-empty token; without either the empty state is shown
     * and no request is sent.
     */
    private void loadDevices() {
        final Integer userId = getSignedInUserId();
        final String token = prf.getString("TOKEN_USER");
        if (userId == null || TextUtils.isEmpty(token)) {
            showNoDevices();
            return;
        }

        showLoading(true);

        apiRest rest = apiClient.getClient().create(apiRest.class);
        Call<ApiResponse> call = rest.getUserDevices(userId, token);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                showLoading(false);

                // Covers HTTP errors and an empty body, which show a server-error toast, as
                // distinct from a well-formed reply with a non-200 code handled below.
                if (!response.isSuccessful() || response.body() == null) {
                    showNoDevices();
                    ToastMessages.error(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                    return;
                }

                ApiResponse apiResponse = response.body();
                // The null check comes first because getCode() is compared as an Integer, and
                // unboxing a null would throw; the server's message is shown if present, otherwise
                // a generic no-data text.
                if (apiResponse.getCode() == null || apiResponse.getCode() != 200) {
                    showNoDevices();
                    String message = apiResponse.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.manage_devices_no_data);
                    }
                    ToastMessages.info(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each value comes back as an empty string when missing, so the defaults below
                // decide what is shown. For example, a reply carrying only active_devices = 2
                // shows a summary of 2 out of 3.
                String maxActiveDevices = getValueByName(apiResponse.getValues(), "max_active_devices");
                String activeDevices = getValueByName(apiResponse.getValues(), "active_devices");
                String devicesJson = getValueByName(apiResponse.getValues(), "devices_json");

                if (TextUtils.isEmpty(maxActiveDevices)) {
                    maxActiveDevices = "3";
                }
                if (TextUtils.isEmpty(activeDevices)) {
                    activeDevices = "0";
                }

                textViewDeviceSubtitle.setText(getString(R.string.manage_devices_subtitle, maxActiveDevices));
                textViewDeviceSummary.setText(getString(R.string.manage_devices_summary, activeDevices, maxActiveDevices));

                renderDevices(devicesJson);
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                showLoading(false);
                showNoDevices();
                ToastMessages.error(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the device list from scratch; any JSON parse error clears every row added so far,
     * so a partly broken array shows the empty state rather than a partial list.
     */
    private void renderDevices(String devicesJson) {
        linearLayoutDeviceList.removeAllViews();
        textViewNoDevices.setVisibility(View.GONE);

        try {
            // An empty or missing string becomes an empty array, which adds no rows and ends in
            // showNoDevices.
            JSONArray jsonArray = TextUtils.isEmpty(devicesJson) ? new JSONArray() : new JSONArray(devicesJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped without counting as rows.
                if (item == null) continue;

                // A missing id becomes -1, which later disables removal for that row.
                final int deviceId = item.optInt("id", -1);
                String deviceUid = item.optString("device_uid", "");
                String deviceName = item.optString("device_name", "");
                String platform = item.optString("platform", "");
                String appVersion = item.optString("app_version", "");
                String status = item.optString("status", "");
                String lastSeen = item.optString("last_seen", "");

                // An empty local id never matches, so a row whose device_uid is also empty is not
                // tagged as this device.
                boolean isCurrentDevice = !TextUtils.isEmpty(currentDeviceUid) && currentDeviceUid.equals(deviceUid);
                // Any status other than "active", compared case-insensitively, is treated as
                // removed.
                boolean isActive = "active".equalsIgnoreCase(status);

                View row = LayoutInflater.from(this).inflate(R.layout.item_manage_device, linearLayoutDeviceList, false);

                TextView textViewDeviceName = row.findViewById(R.id.text_view_device_name);
                TextView textViewDeviceMeta = row.findViewById(R.id.text_view_device_meta);
                TextView textViewDeviceLastSeen = row.findViewById(R.id.text_view_device_last_seen);
                TextView textViewDeviceStatus = row.findViewById(R.id.text_view_device_status);
                Button buttonRemoveDevice = row.findViewById(R.id.button_remove_device);

                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = getString(R.string.manage_devices_unknown_device);
                }
                if (TextUtils.isEmpty(platform)) {
                    platform = getString(R.string.manage_devices_unknown_platform);
                }

                StringBuilder nameText = new StringBuilder(deviceName);
                if (isCurrentDevice) {
                    nameText.append(" • ").append(getString(R.string.manage_devices_this_device));
                }
                textViewDeviceName.setText(nameText.toString());

                StringBuilder metaText = new StringBuilder(platform);
                if (!TextUtils.isEmpty(appVersion)) {
                    metaText.append(" | v").append(appVersion);
                }
                textViewDeviceMeta.setText(metaText.toString());

                if (!TextUtils.isEmpty(lastSeen)) {
                    textViewDeviceLastSeen.setVisibility(View.VISIBLE);
                    textViewDeviceLastSeen.setText(getString(R.string.manage_devices_last_seen, lastSeen));
                } else {
                    textViewDeviceLastSeen.setVisibility(View.GONE);
                }

                // Only active devices with a positive id get an enabled remove button; all others
                // are dimmed to 0.6 alpha and labelled as removed.
                if (isActive) {
                    textViewDeviceStatus.setText(getString(R.string.manage_devices_active));
                    buttonRemoveDevice.setEnabled(deviceId > 0);
                    buttonRemoveDevice.setAlpha(deviceId > 0 ? 1f : 0.6f);
                    buttonRemoveDevice.setText(getString(R.string.manage_devices_remove));
                } else {
                    textViewDeviceStatus.setText(getString(R.string.manage_devices_removed));
                    buttonRemoveDevice.setEnabled(false);
                    buttonRemoveDevice.setAlpha(0.6f);
                    buttonRemoveDevice.setText(getString(R.string.manage_devices_removed));
                }

                // The listener is attached to every row, but disabled buttons do not fire it, and
                // confirmRemove also rejects ids of zero or less.
                buttonRemoveDevice.setOnClickListener(v -> confirmRemove(deviceId));

                linearLayoutDeviceList.addView(row);
            }
        } catch (Exception ignored) {
            linearLayoutDeviceList.removeAllViews();
        }

        // Reached after a normal render and after a parse failure, so both end in the empty-state
        // text when no row was added.
        if (linearLayoutDeviceList.getChildCount() == 0) {
            showNoDevices();
        }
    }

    private void confirmRemove(final int deviceId) {
        // A guard that repeats the button's enabled rule, so an id of -1 or 0 never reaches the
        // server.
        if (deviceId <= 0) return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.manage_devices_remove_title))
                .setMessage(getString(R.string.manage_devices_remove_message))
                .setPositiveButton(getString(R.string.manage_devices_remove), (dialog, which) -> removeDevice(deviceId))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Returns silently if the stored credentials are unusable, with no toast and the loading state
     * unchanged.
     */
    private void removeDevice(final int deviceId) {
        final Integer userId = getSignedInUserId();
        final String token = prf.getString("TOKEN_USER");
        if (userId == null || TextUtils.isEmpty(token)) {
            return;
        }

        showLoading(true);

        apiRest rest = apiClient.getClient().create(apiRest.class);
        Call<ApiResponse> call = rest.removeUserDevice(userId, token, deviceId);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                showLoading(false);

                // Any failed HTTP status, empty body, missing code or code other than 200 shows
                // the same removal-failed toast and leaves the list as it was.
                if (!response.isSuccessful() || response.body() == null || response.body().getCode() == null || response.body().getCode() != 200) {
                    ToastMessages.error(getApplicationContext(), getString(R.string.manage_devices_remove_failed), Toast.LENGTH_SHORT).show();
                    return;
                }

                String message = response.body().getMessage();
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.done);
                }
                ToastMessages.success(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                // Reloads rather than editing the row in place, so the active count and the row
                // states come from the server after removal.
                loadDevices();
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                showLoading(false);
                ToastMessages.error(getApplicationContext(), getString(R.string.manage_devices_remove_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoading(boolean isLoading) {
        progressBarDevices.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears existing rows as well, so stale devices never show alongside the empty-state text.
     */
    private void showNoDevices() {
        linearLayoutDeviceList.removeAllViews();
        textViewNoDevices.setVisibility(View.VISIBLE);
    }

    /**
     * Integer.parseInt throws on a null, empty or non-numeric stored id; every such case is mapped
     * to null, which callers treat as not signed in.
     */
    private Integer getSignedInUserId() {
        try {
            return Integer.parseInt(prf.getString("ID_USER"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first value whose name matches case-insensitively, skipping null entries; a
     * missing list, no match or a null value all yield an empty string.
     */
    private String getValueByName(List<ApiValue> values, String targetName) {
        if (values == null || values.size() == 0 || TextUtils.isEmpty(targetName)) {
            return "";
        }

        for (ApiValue item : values) {
            if (item == null) continue;
            if (targetName.equalsIgnoreCase(item.getName())) {
                return item.getValue() == null ? "" : item.getValue();
            }
        }
        return "";
    }
}
