/*
 * Decides whether the cast action may be offered, using stored preferences and the current
 * subscription plan, and shows or hides a menu item to match. canCurrentUserUseCast reads an
 * on/off switch and two free-form number lists through PrefManager: allowed plan ids and allowed
 * price tiers. It then compares them with the plan that SubscriptionAccessManager reports.
 * Configured tiers and plan prices both pass through normalizeTier, so they land on the same few
 * buckets before they are compared.
 */
package com.fenvevia.webseries.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvevia.webseries.Provider.PrefManager;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CastAccessGateHelper {
    /**
     * These preference keys are read through PrefManager. The two list keys may hold any text,
     * since only their runs of digits are used.
     */
    private static final String KEY_CAST_ENABLED = "APP_CAST_ENABLED";
    private static final String KEY_CAST_ALLOWED_PLAN_IDS = "APP_CAST_ALLOWED_PLAN_IDS";
    private static final String KEY_CAST_ALLOWED_PLAN_TIERS = "APP_CAST_ALLOWED_PLAN_TIERS";
    /**
     * Captures each unsigned run of digits. A minus sign is never part of a match, so "-5" reads
     * as 5.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)");

    private CastAccessGateHelper() {
    }

    /**
     * Returns false for a null context or a disabled switch, and true when neither list names
     * anything. Otherwise it checks the plan: an unsubscribed user passes only if 0 is in either
     * list. A known plan id is checked against a non-empty id list before the tier list is
     * consulted.
     */
    public static boolean canCurrentUserUseCast(Context context) {
        if (context == null) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        PrefManager prefManager = new PrefManager(appContext);
        if (!isCastFeatureEnabled(prefManager)) {
            return false;
        }

        Set<Integer> allowedPlanIds = parseIntegerSet(prefManager.getString(KEY_CAST_ALLOWED_PLAN_IDS));
        Set<Integer> allowedTiers = normalizeTiers(parseIntegerSet(prefManager.getString(KEY_CAST_ALLOWED_PLAN_TIERS)));
        boolean restrictionConfigured = !allowedPlanIds.isEmpty() || !allowedTiers.isEmpty();
        if (!restrictionConfigured) {
            return true;
        }

        SubscriptionAccessManager subscriptionAccessManager = new SubscriptionAccessManager(appContext);
        SubscriptionAccessManager.PlanDetails planDetails = subscriptionAccessManager.getCurrentPlanDetails();
        boolean subscribed = planDetails != null && planDetails.isSubscribed();
        // A missing plan counts as plan id 0 and tier 0.
        int currentPackId = planDetails == null ? 0 : planDetails.getPlanId();
        int currentTier = planDetails == null ? 0 : resolveCurrentPlanTier(planDetails);

        if (!subscribed) {
            return allowedPlanIds.contains(0) || allowedTiers.contains(0);
        }
        // The id list takes precedence. With ids {3} and tiers {599}, a subscriber on plan 7
        // priced 599 is refused here and never reaches the tier check.
        if (currentPackId > 0 && !allowedPlanIds.isEmpty()) {
            return allowedPlanIds.contains(currentPackId);
        }
        if (currentTier > 0 && !allowedTiers.isEmpty()) {
            return allowedTiers.contains(currentTier);
        }
        // This is reached when neither check could apply, for example plan id 0 when only an id
        // list is configured.
        return false;
    }

    /**
     * Hides and disables the item together and returns whether it is now visible. It returns false
     * without changes when the menu or the item is missing.
     */
    public static boolean applyCastMenuVisibility(Context context, Menu menu, int menuItemId) {
        if (context == null || menu == null) {
            return false;
        }
        MenuItem castItem = menu.findItem(menuItemId);
        if (castItem == null) {
            return false;
        }
        boolean visible = canCurrentUserUseCast(context);
        castItem.setVisible(visible);
        castItem.setEnabled(visible);
        return visible;
    }

    /**
     * An absent or empty value leaves casting on. Any other text turns it off unless it is "true"
     * in any letter case or exactly "1".
     */
    private static boolean isCastFeatureEnabled(PrefManager prefManager) {
        String value = prefManager.getString(KEY_CAST_ENABLED);
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        return "TRUE".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Buckets each configured tier the way plan prices are bucketed, so "499, 1299" becomes {599,
     * 999}. A stored 0 stays 0, which keeps the unsubscribed marker.
     */
    private static Set<Integer> normalizeTiers(Set<Integer> rawTiers) {
        Set<Integer> normalized = new HashSet<>();
        for (Integer tier : rawTiers) {
            if (tier == null) {
                continue;
            }
            int normalizedTier = normalizeTier(tier);
            if (normalizedTier >= 0) {
                normalized.add(normalizedTier);
            }
        }
        return normalized;
    }

    /**
     * Returns a new set of every digit run, so "1, 2,2;x9" gives {1, 2, 9}. Empty input gives an
     * empty set.
     */
    private static Set<Integer> parseIntegerSet(String raw) {
        Set<Integer> values = new HashSet<>();
        if (TextUtils.isEmpty(raw)) {
            return values;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(raw);
        while (matcher.find()) {
            try {
                // A run too long for an int throws NumberFormatException, which is swallowed, so
                // only that run is skipped.
                int parsed = Integer.parseInt(matcher.group(1));
                if (parsed >= 0) {
                    values.add(parsed);
                }
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    /**
     * The price wins when it gives a tier: 749.6 rounds to 750 and buckets to 599. Only a price
     * that rounds to 0 or below falls back to the first number in the plan name, e.g. "Pack 999"
     * gives 999. With neither, the tier is 0.
     */
    private static int resolveCurrentPlanTier(SubscriptionAccessManager.PlanDetails planDetails) {
        int priceTier = normalizeTier((int) Math.round(planDetails.getPlanPrice()));
        if (priceTier > 0) {
            return priceTier;
        }
        int nameTier = extractFirstNumber(planDetails.getPlanName());
        if (nameTier > 0) {
            return normalizeTier(nameTier);
        }
        return 0;
    }

    /**
     * Buckets downward: 2500 gives 1999 and 1500 gives 999, while every positive value under 599,
     * such as 1, gives 599. Zero and negative values give 0.
     */
    private static int normalizeTier(int value) {
        if (value >= 1999) {
            return 1999;
        }
        if (value >= 999) {
            return 999;
        }
        if (value >= 599) {
            return 599;
        }
        if (value > 0) {
            return 599;
        }
        return 0;
    }

    /**
     * Returns only the first digit run, e.g. 12 for "Plan 12 of 30". It returns 0 for empty text,
     * text without digits, or a run that overflows int.
     */
    private static int extractFirstNumber(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return 0;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(raw);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (Exception ignored) {
            }
        }
        return 0;
    }
}
