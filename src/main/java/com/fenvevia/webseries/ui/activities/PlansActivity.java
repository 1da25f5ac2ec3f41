/*
 * Lists the plans and starts payment. onCreate reads the method extra and loads the plan list, and
 * each plan becomes a tappable row priced in APP_CURRENCY from settings. select records the plan
 * with SubscriptionAccessManager, then opens QrPaymentActivity or MultiGatewayPaymentActivity with
 * the plan id, title and price.
 */
package com.fenvevia.webseries.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.webseries.Pay.MultiGatewayPaymentActivity;
import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.Plan;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the server's plans; a tap remembers the plan and opens the payment screen of the chosen
 * method ("qr" for the QR form, any other for the multi-gateway checkout).
 */
public class PlansActivity extends AppCompatActivity {
    private LinearLayout linearLayoutPlans;
    private TextView textViewEmpty;
    /**
     * Null when no method extra is given, which leads to the multi-gateway screen.
     */
    private String method;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        linearLayoutPlans = findViewById(R.id.linear_layout_plans);
        textViewEmpty = findViewById(R.id.text_view_plans_empty);
        method = getIntent().getStringExtra("method");

        apiClient.getClient().create(apiRest.class).getPlans().enqueue(new Callback<List<Plan>>() {
            @Override
            public void onResponse(@NonNull Call<List<Plan>> call, @NonNull Response<List<Plan>> response) {
                List<Plan> plans = response.body();
                // An empty list shows the layout's default empty text, while onFailure replaces
                // that text with error_server.
                if (plans == null || plans.isEmpty()) {
                    textViewEmpty.setVisibility(View.VISIBLE);
                    return;
                }
                // Empty if Home has not yet stored APP_CURRENCY.
                String currency = new PrefManager(getApplicationContext()).getString("APP_CURRENCY");
                for (Plan plan : plans) {
                    TextView row = new TextView(PlansActivity.this);
                    // plan_row gets the title, price, currency and duration in days.
                    row.setText(getString(R.string.plan_row, plan.getTitle(), trimPrice(plan.getPrice()), currency, plan.getDuration()));
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    row.setPadding(0, 24, 0, 24);
                    // Each listener captures its own plan from the loop.
                    row.setOnClickListener(v -> select(plan));
                    linearLayoutPlans.addView(row);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Plan>> call, @NonNull Throwable t) {
                textViewEmpty.setText(getString(R.string.error_server));
                textViewEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    private void select(Plan plan) {
        // The plan is recorded first, whichever payment method follows.
        new SubscriptionAccessManager(getApplicationContext()).rememberPendingPlanSelection(
                plan.getId(), plan.getTitle(), plan.getPrice(), plan.getDuration());
        Intent intent;
        if ("qr".equals(method)) {
            intent = new Intent(this, QrPaymentActivity.class);
            // The QR screen receives the price as a double, the multi-gateway screen as a String,
            // so each must read the extra in its own type.
            intent.putExtra("price", plan.getPrice());
        } else {
            intent = new Intent(this, MultiGatewayPaymentActivity.class);
            intent.putExtra("price", String.valueOf(plan.getPrice()));
        }
        intent.putExtra("plan", plan.getId());
        intent.putExtra("name", plan.getTitle());
        startActivity(intent);
        // Replaces the default transition with the slide animations.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    private static String trimPrice(double price) {
        // Whole prices lose the decimal: 10.0 gives 10 and 9.5 stays 9.5, because rint equals the
        // price only for exact integers.
        return price == Math.rint(price) ? String.valueOf((long) price) : String.valueOf(price);
    }
}
