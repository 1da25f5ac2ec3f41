/*
 * Runs the home screen. onCreate wires the buttons and asks the server for settings; the check
 * callback stores APP_* values, hands all values to SubscriptionAccessManager and redraws the
 * status line. onResume redraws the status and then does one of two things. If the intent asks for
 * the subscribe dialog, it shows the dialog once. Otherwise, if a payment resume is armed, it
 * syncs the subscription state and tries to replay the refused channel. onNewIntent keeps
 * getIntent current, so extras sent to a reused Home reach onResume.
 */
package com.fenvevia.webseries.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.IptvAccessGateHelper;
import com.fenvevia.webseries.Utils.MultiGatewayPaymentUiHelper;
import com.fenvevia.webseries.Utils.PaymentSubscriptionSyncHelper;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;
import com.fenvevia.webseries.entity.ApiValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The start screen: loads the app settings from the server, opens the other screens and shows the
 * subscribe dialog that the IPTV screens ask for.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Boolean extra on the incoming intent. It is removed once read, so each request opens the
     * dialog only once.
     */
    private static final String EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME = "OPEN_SUBSCRIBE_DIALOG_ON_RESUME";

    private PrefManager prf;
    private SubscriptionAccessManager subscriptionAccessManager;
    private TextView textViewStatus;
    /**
     * Stops a second sync from starting when onResume runs again before the first sync's callback;
     * that callback clears it.
     */
    private boolean syncInFlight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        prf = new PrefManager(getApplicationContext());
        subscriptionAccessManager = new SubscriptionAccessManager(getApplicationContext());

        textViewStatus = findViewById(R.id.text_view_home_status);
        findViewById(R.id.button_home_channels).setOnClickListener(v -> open(IptvAllChannelsActivity.class));
        findViewById(R.id.button_home_my_plan).setOnClickListener(v -> open(MyPlanActivity.class));
        findViewById(R.id.button_home_devices).setOnClickListener(v -> open(ManageDevicesActivity.class));
        findViewById(R.id.button_home_login).setOnClickListener(v -> open(LoginActivity.class));

        loadSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, onResume would still read the old intent and miss the dialog request.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        renderStatus();
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME, false)) {
            // Removing the extra first keeps a later onResume, such as after the plans screen
            // closes, from showing the dialog again.
            intent.removeExtra(EXTRA_OPEN_SUBSCRIBE_DIALOG_ON_RESUME);
            showSubscribeDialog(intent);
        } else if (!syncInFlight && IptvAccessGateHelper.isResumeAfterPaymentArmed(
                new IptvAccessGateHelper.ContextWrapper(getApplicationContext()))) {
            // Back from a payment: re-check the subscription, then play the channel that was
            // refused.
            syncInFlight = true;
            // The callback runs after the retries finish. isFinishing keeps playback from being
            // launched from a closing screen.
            PaymentSubscriptionSyncHelper.syncSubscriptionStateWithRetry(this, () -> {
                syncInFlight = false;
                renderStatus();
                if (!isFinishing()) {
                    IptvAccessGateHelper.tryResumePendingIptvPlayback(this);
                }
            });
        }
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void renderStatus() {
        // A logged-in user's raw id is shown through home_user; otherwise the guest text is shown.
        String user = subscriptionAccessManager.isLoggedIn()
                ? getString(R.string.home_user, subscriptionAccessManager.getUserIdRaw())
                : getString(R.string.home_guest);
        String plan = getString(subscriptionAccessManager.isSubscribedForAccess()
                ? R.string.home_subscribed : R.string.home_not_subscribed);
        textViewStatus.setText(user + "\n" + plan);
    }

    /**
     * The server's check answer carries the APP_* settings, which are kept under their own names
     * for the other screens, and the user's subscription state.
     */
    private void loadSettings() {
        Integer userId = subscriptionAccessManager.getUserIdOrNull();
        int versionCode;
        try {
            // The app's version code is sent as the first path value of check. If the package info
            // is not found, no request is made and the stored settings stay as they were.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // A guest is sent as user 0.
        apiClient.getClient().create(apiRest.class)
                .check(versionCode, userId == null ? 0 : userId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                        // A failed HTTP status, an empty body or missing values leaves everything
                        // unchanged; onFailure likewise ignores network errors.
                        if (!response.isSuccessful() || response.body() == null || response.body().getValues() == null) {
                            return;
                        }
                        for (ApiValue value : response.body().getValues()) {
                            // Only names starting with APP_ are stored, such as APP_CURRENCY read
                            // by PlansActivity. Entries with a null name or value are skipped.
                            if (value != null && value.getName() != null && value.getValue() != null
                                    && value.getName().startsWith("APP_")) {
                                prf.setString(value.getName(), value.getValue());
                            }
                        }
                        // Receives the full list, not just the APP_ entries, so it can read the
                        // subscription values.
                        subscriptionAccessManager.updateFromApiValues(response.body().getValues());
                        renderStatus();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                    }
                });
    }

    private void showSubscribeDialog(Intent intent) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscribe);
        // The plan line is filled only when the intent names a required pack; otherwise the
        // layout's default text stays.
        String packName = IptvAccessGateHelper.getRequiredPackName(intent);
        if (!TextUtils.isEmpty(packName)) {
            TextView plan = dialog.findViewById(R.id.text_view_subscribe_plan);
            plan.setText(getString(R.string.subscribe_required_plan, packName));
        }
        TextView message = dialog.findViewById(R.id.text_view_subscribe_message);
        message.setText(IptvAccessGateHelper.getAccessMessage(intent));
        // The required-plan extras are cleared after being read, so they do not carry over to a
        // later dialog built from the same intent.
        IptvAccessGateHelper.removeRequiredPlanExtras(intent);

        MultiGatewayPaymentUiHelper.bindSubscribeCard(this, dialog, prf);
        View card = dialog.findViewById(R.id.card_view_instamojo_payment);
        card.setOnClickListener(v -> {
            dialog.dismiss();
            Intent plans = new Intent(this, PlansActivity.class);
            // PlansActivity treats any method other than qr as the multi-gateway checkout.
            plans.putExtra("method", "multigateway");
            startActivity(plans);
        });
        dialog.show();
    }
}
