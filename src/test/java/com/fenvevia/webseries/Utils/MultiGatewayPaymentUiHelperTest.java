/*
 * Tests that MultiGatewayPaymentUiHelper.bindSubscribeCard fills the multi-gateway card of the
 * subscribe layout from the APP_MULTI_GATEWAY_* preferences. The same method is called on a view
 * tree inflated without a parent and then on a Dialog holding that layout. Each call reads the
 * preferences afresh, so changes between calls show up on the next bind.
 */
package com.fenvevia.webseries.Utils;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevia.webseries.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.appcompat.app.AppCompatActivity;

@RunWith(RobolectricTestRunner.class)
public class MultiGatewayPaymentUiHelperTest {
    @Test
    public void cardIsHiddenWhenOffAndShowsTextsAndLogoWhenOn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_subscribe, null);
        View card = root.findViewById(R.id.card_view_instamojo_payment);
        ImageView logo = root.findViewById(R.id.image_view_multi_gateway_logo);

        // Spaces around false are ignored and the card is hidden. An empty value leaves the card
        // visible.
        prefs().setString("APP_MULTI_GATEWAY_ENABLED", " false ");
        MultiGatewayPaymentUiHelper.bindSubscribeCard(activity, root, prefs());
        assertEquals(View.GONE, card.getVisibility());

        prefs().setString("APP_MULTI_GATEWAY_ENABLED", "");
        // A headline made only of spaces falls back to the default text. With no image URL the
        // logo uses FIT_CENTER, and a set URL switches it to CENTER_CROP.
        prefs().setString("APP_MULTI_GATEWAY_HEADLINE", "   ");
        MultiGatewayPaymentUiHelper.bindSubscribeCard(activity, root, prefs());
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Multi Payment Gateway", ((TextView) root.findViewById(R.id.text_view_multi_gateway_headline)).getText().toString());
        assertEquals("Pay with Card / Wallet / UPI", ((TextView) root.findViewById(R.id.text_view_multi_gateway_subheadline)).getText().toString());
        assertEquals(ImageView.ScaleType.FIT_CENTER, logo.getScaleType());

        prefs().setString("APP_MULTI_GATEWAY_SUBHEADLINE", "Card or UPI");
        prefs().setString("APP_MULTI_GATEWAY_IMAGE_URL", "http://localhost/logo.png");
        // The content view is set before binding so that the dialog holds the card's views for the
        // helper to find.
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_subscribe);
        MultiGatewayPaymentUiHelper.bindSubscribeCard(activity, dialog, prefs());
        assertEquals("Card or UPI", ((TextView) dialog.findViewById(R.id.text_view_multi_gateway_subheadline)).getText().toString());
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) dialog.findViewById(R.id.image_view_multi_gateway_logo)).getScaleType());
    }
}
