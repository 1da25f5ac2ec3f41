/*
 * Shows the signed-in user's current subscription plan with its start and expiry times, and offers
 * a way to upgrade. onCreate sends logged-out users to LoginActivity and closes the screen when
 * SubscriptionAccessManager reports the subscription UI disabled; onResume repeats that second
 * check. Each refreshPlanDetails call first renders the details the manager already holds, then
 * asks the server through check, passes the returned values to the manager and renders again. The
 * upgrade row opens a dialog listing the payment methods whose preference flags are on, and the
 * chosen method code is passed to PlansActivity.
 */
package com.fenvevia.webseries.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import toast.ToastMessages;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPlanActivity extends AppCompatActivity {
    private PrefManager prf;

    private TextView text_view_plan_status;
    private TextView text_view_plan_name_value;
    private TextView text_view_plan_start_value;
    private TextView text_view_plan_expire_value;
    private RelativeLayout relative_layout_upgrade_plan;
    private SubscriptionAccessManager subscriptionAccessManager;
    /**
     * Set while a check request is pending, so the refreshes from onCreate and the following
     * onResume do not start overlapping requests.
     */
    private boolean planRefreshInFlight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plan);
        prf = new PrefManager(getApplicationContext());
        subscriptionAccessManager = new SubscriptionAccessManager(getApplicationContext());

        if (!"TRUE".equals(prf.getString("LOGGED"))) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
            finish();
            return;
        }

        // The login check runs first, so a logged-out user goes to login even when the
        // subscription UI is also disabled.
        if (!subscriptionAccessManager.isSubscriptionUiEnabled()) {
            ToastMessages.info(getApplicationContext(), "No active premium plan", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.my_plan));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initViews();
        initActions();
        refreshPlanDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is null only if onCreate never reached its creation; this check also closes
        // the screen if the subscription UI was switched off while it was in the background.
        if (subscriptionAccessManager != null && !subscriptionAccessManager.isSubscriptionUiEnabled()) {
            finish();
            return;
        }
        refreshPlanDetails();
    }

    private void initViews() {
        text_view_plan_status = findViewById(R.id.text_view_plan_status);
        text_view_plan_name_value = findViewById(R.id.text_view_plan_name_value);
        text_view_plan_start_value = findViewById(R.id.text_view_plan_start_value);
        text_view_plan_expire_value = findViewById(R.id.text_view_plan_expire_value);
        relative_layout_upgrade_plan = findViewById(R.id.relative_layout_upgrade_plan);
    }

    private void initActions() {
        if (relative_layout_upgrade_plan != null) {
            relative_layout_upgrade_plan.setOnClickListener(v -> showUpgradeSubscriptionDialog());
        }
    }

    private void refreshPlanDetails() {
        // Renders cached details at once, so the screen is filled even when no network call
        // follows or the call fails.
        renderPlanDetails();
        if (subscriptionAccessManager == null) {
            return;
        }
        if (!subscriptionAccessManager.isLoggedIn() || !subscriptionAccessManager.isSubscriptionUiEnabled()) {
            return;
        }

        // Errors while building the REST client are swallowed; the cached render above is then all
        // the user sees.
        try {
            apiRest rest = apiClient.getClient().create(apiRest.class);
            refreshPlanDetailsFromServer(rest);
        } catch (Exception ignored) {
        }
    }

    private void refreshPlanDetailsFromServer(apiRest rest) {
        if (planRefreshInFlight || rest == null) {
            return;
        }

        Integer userId = getCurrentUserIdOrNull();
        int versionCode = getCurrentAppVersionCode();
        // A missing user id or an unreadable version code (-1) skips the request, since both are
        // sent to check.
        if (userId == null || versionCode <= 0) {
            return;
        }

        planRefreshInFlight = true;
        rest.check(versionCode, userId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call,
                                   @NonNull Response<ApiResponse> response) {
                planRefreshInFlight = false;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // Errors while applying the values are ignored; renderPlanDetails below
                        // still runs and shows whatever the manager holds.
                        subscriptionAccessManager.updateFromApiValues(response.body().getValues());
                    } catch (Exception ignored) {
                    }
                }

                // Skips the render once the activity is closing; on both success and failure the
                // in-flight flag is cleared first, so the next refresh can proceed.
                if (!isFinishing()) {
                    runOnUiThread(MyPlanActivity.this::renderPlanDetails);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call,
                                  @NonNull Throwable throwable) {
                planRefreshInFlight = false;
                if (!isFinishing()) {
                    runOnUiThread(MyPlanActivity.this::renderPlanDetails);
                }
            }
        });
    }

    private void renderPlanDetails() {
        SubscriptionAccessManager.PlanDetails details = subscriptionAccessManager.getCurrentPlanDetails();
        boolean isSubscribed = details != null && details.isSubscribed();

        long now = System.currentTimeMillis();
        long expireAtMs = details == null ? 0L : details.getExpireAtMs();
        // An expiry of 0 means no expiry is known, so a subscribed plan with expireAtMs 0 shows as
        // Active rather than Expired.
        boolean isExpired = expireAtMs > 0L && expireAtMs < now;

        if (text_view_plan_status != null) {
            if (!isSubscribed) {
                text_view_plan_status.setText("No active plan");
                text_view_plan_status.setTextColor(getResources().getColor(R.color.gray));
            } else if (isExpired) {
                text_view_plan_status.setText("Expired");
                text_view_plan_status.setTextColor(getResources().getColor(R.color.red));
            } else {
                text_view_plan_status.setText("Active");
                text_view_plan_status.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        }

        String planNameValue = "-";
        String planStartValue = "-";
        String planExpireValue = "-";

        if (details != null) {
            String planName = details.getPlanName();
            if (planName != null) {
                planName = planName.trim();
            }
            if (planName != null && !planName.isEmpty()) {
                // The price and the stored currency are appended only when the price is positive,
                // and only to a plan name that is not blank after trimming.
                if (details.getPlanPrice() > 0.0) {
                    planName = planName + " (" + trimPrice(details.getPlanPrice()) + " " +
                            prf.getString("APP_CURRENCY") + ")";
                }
                planNameValue = planName;
            }

            planStartValue = formatPlanDate(details.getStartAtMs());
            planExpireValue = formatPlanDate(details.getExpireAtMs());
        }

        text_view_plan_name_value.setText("Plan: " + planNameValue);
        text_view_plan_start_value.setText("Start: " + planStartValue);
        text_view_plan_expire_value.setText("Expire: " + planExpireValue);
    }

    /**
     * Non-positive timestamps show "-"; others are formatted in the device's default time zone
     * with US month names and a 12-hour clock.
     */
    private String formatPlanDate(long timestampMillis) {
        if (timestampMillis <= 0L) return "-";
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
            return format.format(new Date(timestampMillis));
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Whole amounts drop their decimals and others keep up to two digits: 199.0 gives "199" and
     * 49.5 gives "49.5".
     */
    private String trimPrice(double price) {
        long intPrice = (long) price;
        if (price == intPrice) {
            return String.valueOf(intPrice);
        }
        return new DecimalFormat("#.##").format(price);
    }

    /**
     * Reads the integer versionCode of the installed package; -1 marks a lookup failure, which
     * stops the server refresh.
     */
    private int getCurrentAppVersionCode() {
        try {
            PackageManager pm = getPackageManager();
            return pm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Trims the stored id before parsing; a null, blank or non-numeric value gives null.
     */
    private Integer getCurrentUserIdOrNull() {
        try {
            String userId = prf.getString("ID_USER");
            if (userId == null) return null;
            userId = userId.trim();
            if (userId.isEmpty()) return null;
            return Integer.parseInt(userId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds two parallel lists, display labels and method codes, in a fixed order, so a dialog
     * index maps straight to its code. For example, with only the second and fourth flags on,
     * index 1 sends "cash".
     */
    private void showUpgradeSubscriptionDialog() {
        List<String> items = new ArrayList<>();
        List<String> methods = new ArrayList<>();

        if ("TRUE".equals(prf.getString("APP_PAYG_ENABLED"))) {
            items.add("PhonePe Payment");
            methods.add("pg");
        }
        if ("TRUE".equals(prf.getString("APP_GPLAY_ENABLED"))) {
            items.add("UPI / Card Payment");
            methods.add("gp");
        }
        if ("TRUE".equals(prf.getString("APP_QR_PAYMENT_ENABLED"))) {
            items.add("QR Payment");
            methods.add("qr");
        }
        if ("TRUE".equals(prf.getString("APP_CASH_ENABLED"))) {
            items.add("Subscription Activation Form");
            methods.add("cash");
        }

        // With no flag enabled, an error toast is shown instead of an empty dialog.
        if (items.isEmpty()) {
            ToastMessages.error(getApplicationContext(), "No payment method available", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Upgrade Subscription")
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
                    // Guards the index against the method list before passing the code as the
                    // "method" extra.
                    if (which < 0 || which >= methods.size()) return;
                    Intent intent = new Intent(this, PlansActivity.class);
                    intent.putExtra("method", methods.get(which));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

}
