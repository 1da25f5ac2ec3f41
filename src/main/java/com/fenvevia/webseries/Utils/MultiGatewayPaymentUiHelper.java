/*
 * Shows or hides the multi-gateway payment card in a subscribe dialog or view, depending on a
 * stored preference flag. When the card is shown, it fills the headline, subheadline and logo from
 * preferences, falling back to fixed text and a local icon. The Dialog overload takes the window's
 * decor view and passes it to the View overload, which uses isEnabled. The logo gets different
 * padding and scaling depending on whether a remote image URL is set; a remote image is loaded
 * with Glide.
 */
package com.fenvevia.webseries.Utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;

public final class MultiGatewayPaymentUiHelper {

    private MultiGatewayPaymentUiHelper() {
    }

    /**
     * Anything other than "FALSE" (case ignored, whitespace trimmed) counts as enabled, so a null
     * PrefManager or a missing value also counts as enabled.
     */
    public static boolean isEnabled(PrefManager prefManager) {
        String enabled = prefManager != null ? prefManager.getString("APP_MULTI_GATEWAY_ENABLED") : null;
        return !"FALSE".equalsIgnoreCase(safe(enabled));
    }

    public static void bindSubscribeCard(Context context, Dialog dialog, PrefManager prefManager) {
        if (dialog == null) {
            return;
        }
        // A dialog without a window gives a null root, so the View overload returns without
        // touching any view.
        View root = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
        bindSubscribeCard(context, root, prefManager);
    }

    public static void bindSubscribeCard(Context context, View root, PrefManager prefManager) {
        // Unlike isEnabled, a null PrefManager here leaves the card's visibility unchanged.
        if (root == null || prefManager == null) {
            return;
        }

        CardView multiGatewayCard = root.findViewById(R.id.card_view_instamojo_payment);
        if (multiGatewayCard == null) {
            return;
        }

        boolean enabled = isEnabled(prefManager);
        // GONE removes the card from layout entirely, and the text and logo are only filled in
        // while it is visible.
        multiGatewayCard.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) {
            return;
        }

        // Any of these views may be absent from the layout; each one is null-checked before use.
        TextView title = root.findViewById(R.id.text_view_multi_gateway_headline);
        TextView subtitle = root.findViewById(R.id.text_view_multi_gateway_subheadline);
        ImageView logo = root.findViewById(R.id.image_view_multi_gateway_logo);

        String headline = safe(prefManager.getString("APP_MULTI_GATEWAY_HEADLINE"));
        String subheadline = safe(prefManager.getString("APP_MULTI_GATEWAY_SUBHEADLINE"));
        String imageUrl = safe(prefManager.getString("APP_MULTI_GATEWAY_IMAGE_URL"));

        if (title != null) {
            title.setText(TextUtils.isEmpty(headline) ? "Multi Payment Gateway" : headline);
        }

        if (subtitle != null) {
            subtitle.setText(TextUtils.isEmpty(subheadline) ? "Pay with Card / Wallet / UPI" : subheadline);
        }

        if (logo != null) {
            // With no URL, the local icon is shown with 10dp padding and FIT_CENTER. Otherwise
            // Glide loads the URL with 4dp padding and CENTER_CROP, caching it on disk and using
            // the same icon as placeholder and error image.
            if (TextUtils.isEmpty(imageUrl)) {
                applyPlaceholderLogoStyle(logo);
                logo.setImageResource(R.drawable.ic_upi);
            } else {
                applyRemoteLogoStyle(logo);
                Glide.with(context)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_upi)
                        .error(R.drawable.ic_upi)
                        .into(logo);
            }
        }
    }

    /**
     * Turns null into "" and trims, so a whitespace-only preference counts as empty and triggers
     * the defaults.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static void applyPlaceholderLogoStyle(ImageView logo) {
        int padding = dp(10, logo);
        logo.setPadding(padding, padding, padding, padding);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private static void applyRemoteLogoStyle(ImageView logo) {
        int padding = dp(4, logo);
        logo.setPadding(padding, padding, padding, padding);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Converts dp to pixels using the view's display metrics; the cast truncates, for example 10dp
     * at density 2.75 gives 27.5, stored as 27 px.
     */
    private static int dp(int value, View view) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                view.getResources().getDisplayMetrics()
        );
    }
}
