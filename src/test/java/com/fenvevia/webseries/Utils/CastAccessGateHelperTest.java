/*
 * Tests how CastAccessGateHelper decides whether the current user may cast, and how
 * CastMediaTypeHelper picks a content type from a URL and a stream type from a live flag. Each
 * test writes preference keys directly and then reads the decision back through
 * canCurrentUserUseCast or applyCastMenuVisibility. Robolectric gives every test a fresh
 * application, so preferences do not carry over between tests.
 */
package com.fenvevia.webseries.Utils;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;

import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastAccessGateHelperTest {
    private static boolean allowed() {
        return CastAccessGateHelper.canCurrentUserUseCast(context());
    }

    /**
     * Writes a subscribed state and marks the plan fields as coming from the API. Passing 0 as the
     * id leaves the decision to the tier list.
     */
    private static void subscribeTo(int planId, String name, String price) {
        prefs().setString("SUBSCRIBED", "TRUE");
        prefs().setString("SUBSCRIPTION_PLAN_META_SOURCE", "api");
        prefs().setInt("SUBSCRIPTION_PLAN_ID", planId);
        prefs().setString("SUBSCRIPTION_PLAN_NAME", name);
        prefs().setString("SUBSCRIPTION_PLAN_PRICE", price);
    }

    @Test
    public void castMenuFollowsFlagAndPlan() {
        Menu menu = new MenuBuilder(context());
        menu.add(0, 7, 0, "Cast");
        assertTrue(CastAccessGateHelper.applyCastMenuVisibility(context(), menu, 7)); // nothing configured
        // An id with no matching menu item gives false even though nothing forbids casting.
        assertFalse(CastAccessGateHelper.applyCastMenuVisibility(context(), menu, 8));

        // A value of "0" turns casting off and also hides the matching item. "1" turns it back on.
        prefs().setString("APP_CAST_ENABLED", "0");
        assertFalse(CastAccessGateHelper.applyCastMenuVisibility(context(), menu, 7));
        assertFalse(menu.findItem(7).isVisible());
        prefs().setString("APP_CAST_ENABLED", "1");
        assertTrue(allowed());
    }

    @Test
    public void planIdsDecideBeforeTiers() {
        // Semicolons, commas and spaces all separate entries, and x9 is expected to count as 9. So
        // plan 9 is let through while plan 3 is refused.
        prefs().setString("APP_CAST_ALLOWED_PLAN_IDS", "2; 5,x9");
        prefs().setString("APP_CAST_ALLOWED_PLAN_TIERS", "1200");
        assertFalse(allowed()); // unsubscribed, no 0 in either list
        subscribeTo(3, "Premium", "999");
        assertFalse(allowed()); // tier matches, but the id list decides
        subscribeTo(9, "Premium", "1999");
        assertTrue(allowed());
    }

    @Test
    public void tiersComeFromPriceThenName() {
        prefs().setString("APP_CAST_ALLOWED_PLAN_TIERS", "0,1999");
        assertTrue(allowed()); // 0 lets unsubscribed users cast
        prefs().setString("APP_CAST_ALLOWED_PLAN_TIERS", "600,1200");
        // With no id list and a positive price, the price decides: 1199.6 is expected to fall
        // within the allowed tiers of 600 and 1200.
        subscribeTo(0, "Gold", "1199.6");
        assertTrue(allowed());
        // A price of 0 makes the number in the plan name decide: 2500 is expected to fail and 700
        // to pass.
        subscribeTo(0, "Pack 2500", "0");
        assertFalse(allowed());
        subscribeTo(0, "Pack 700", "0");
        assertTrue(allowed());
        subscribeTo(0, "Gold", "0");
        assertFalse(allowed()); // subscribed, but nothing to check
    }

    @Test
    public void mediaTypeFollowsUrl() {
        // The manifest extension wins over an earlier segment that looks like MP4, and letter case
        // is ignored. A query string does not hide the extension, and an unknown or empty URL
        // falls back to video/mp4.
        assertEquals("application/x-mpegURL", CastMediaTypeHelper.resolveContentType("http://h/a.MP4/index.m3u8"));
        assertEquals("application/dash+xml", CastMediaTypeHelper.resolveContentType("http://h/live.mpd?x=1"));
        assertEquals("application/vnd.ms-sstr+xml", CastMediaTypeHelper.resolveContentType("http://h/a.isml/Manifest"));
        assertEquals("video/webm", CastMediaTypeHelper.resolveContentType("http://h/a.webm"));
        assertEquals("audio/aac", CastMediaTypeHelper.resolveContentType("http://h/a.aac"));
        assertEquals("video/mp4", CastMediaTypeHelper.resolveContentType("http://h/stream"));
        assertEquals("video/mp4", CastMediaTypeHelper.resolveContentType(""));
        // resolveStreamType returns 2 for live streams and 1 for all others.
        assertEquals(2, CastMediaTypeHelper.resolveStreamType(true));
        assertEquals(1, CastMediaTypeHelper.resolveStreamType(false));
    }
}
