/*
 * Shows the title passed in the intent and, on continue, returns to an existing HomeActivity
 * instead of stacking a new one.
 */
package com.fenvevia.webseries.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.webseries.R;

/**
 * Closes a successful payment: shows its title and continues to Home.
 */
public class FinishActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        TextView title = findViewById(R.id.text_view_finish_title);
        title.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.button_finish_continue).setOnClickListener(v -> {
            Intent home = new Intent(this, HomeActivity.class);
            // CLEAR_TOP removes the screens above Home, such as the payment flow. SINGLE_TOP
            // reuses that Home, which then receives onNewIntent and onResume.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            finish();
        });
    }
}
