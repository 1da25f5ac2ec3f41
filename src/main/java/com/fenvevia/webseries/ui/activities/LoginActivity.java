/*
 * Signs a user in. login checks both fields locally and posts them to user/login. On a 200 code it
 * stores the id, token and LOGGED in PrefManager, passes the subscription values to
 * SubscriptionAccessManager and closes the screen. Any other answer shows the server's message or
 * a fallback text.
 */
package com.fenvevia.webseries.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.Utils.SubscriptionAccessManager;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;
import com.fenvevia.webseries.entity.ApiValue;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with email and password and keeps the user, its key and its subscription state.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText editTextEmail;
    private EditText editTextPassword;
    private TextView textViewError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editTextEmail = findViewById(R.id.edit_text_login_email);
        editTextPassword = findViewById(R.id.edit_text_login_password);
        textViewError = findViewById(R.id.text_view_login_error);
        findViewById(R.id.button_login).setOnClickListener(v -> login());
    }

    private void login() {
        String email = editTextEmail.getText().toString().trim();
        // The password is not trimmed, so spaces count as part of it; the email is trimmed.
        String password = editTextPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            textViewError.setText(getString(R.string.login_empty));
            return;
        }
        // Clears any earlier error before the request is sent.
        textViewError.setText("");
        apiClient.getClient().create(apiRest.class).login(email, password).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                ApiResponse body = response.body();
                // Success needs a body whose code is exactly 200. An HTTP error status has no
                // parsed body, so it lands here and shows the generic text.
                if (body == null || body.getCode() == null || body.getCode() != 200) {
                    String message = body == null ? null : body.getMessage();
                    textViewError.setText(TextUtils.isEmpty(message) ? getString(R.string.login_failed) : message);
                    return;
                }
                PrefManager prf = new PrefManager(getApplicationContext());
                // valueOf stores missing values as empty strings rather than skipping them.
                prf.setString("ID_USER", valueOf(body.getValues(), "id"));
                prf.setString("TOKEN_USER", valueOf(body.getValues(), "token"));
                // LOGGED is set to TRUE only after the id and token are stored.
                prf.setString("LOGGED", "TRUE");
                // The subscription state is applied last, from the subscription and
                // subscription_ticket values, which are empty when absent.
                new SubscriptionAccessManager(getApplicationContext()).applySubscriptionState(
                        valueOf(body.getValues(), "subscription"),
                        valueOf(body.getValues(), "subscription_ticket"));
                // Closing returns to the previous screen, such as Home, whose onResume redraws the
                // status.
                finish();
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                // A network failure shows error_server, and the text stays until the next attempt.
                textViewError.setText(getString(R.string.error_server));
            }
        });
    }

    /**
     * Returns the first pair with this name. A null value or no match gives "": if token is
     * absent, the result is "".
     */
    private static String valueOf(List<ApiValue> values, String name) {
        if (values != null) {
            for (ApiValue value : values) {
                if (value != null && name.equals(value.getName())) {
                    return value.getValue() == null ? "" : value.getValue();
                }
            }
        }
        return "";
    }
}
