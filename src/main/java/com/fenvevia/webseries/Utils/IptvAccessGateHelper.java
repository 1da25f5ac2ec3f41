/*
 * Remembers an IPTV channel together with the pack required for it, so that playback of that
 * channel can be started later. savePendingIptvPlayback stores the channel and pack details in
 * PrefManager, and armResumeAfterPayment sets a one-shot flag. Once the flag is set and a
 * subscription preference reads TRUE, tryResumePendingIptvPlayback launches
 * IptvChannelStreamsActivity for the stored channel and clears both the flag and the pending data.
 * The remaining methods move the required pack's id, name, price and message between Intent extras
 * and these stored values, turning null strings into empty ones.
 */
package com.fenvevia.webseries.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ui.activities.IptvChannelStreamsActivity;

public final class IptvAccessGateHelper {

    /**
     * These Intent extra keys are shared by the put, copy, remove and get helpers below.
     */
    public static final String EXTRA_IPTV_REQUIRED_PACK_ID = "IPTV_REQUIRED_PACK_ID";
    public static final String EXTRA_IPTV_REQUIRED_PACK_NAME = "IPTV_REQUIRED_PACK_NAME";
    public static final String EXTRA_IPTV_REQUIRED_PACK_PRICE = "IPTV_REQUIRED_PACK_PRICE";
    public static final String EXTRA_IPTV_ACCESS_MESSAGE = "IPTV_ACCESS_MESSAGE";

    /**
     * Preference keys for the stored channel; clearPendingState removes all of them together.
     */
    private static final String KEY_PENDING_CHANNEL_ID = "IPTV_PENDING_CHANNEL_ID";
    private static final String KEY_PENDING_CHANNEL_NAME = "IPTV_PENDING_CHANNEL_NAME";
    private static final String KEY_PENDING_CHANNEL_GROUP = "IPTV_PENDING_CHANNEL_GROUP";
    private static final String KEY_PENDING_CHANNEL_LOGO = "IPTV_PENDING_CHANNEL_LOGO";
    private static final String KEY_PENDING_AUTOPLAY_SINGLE = "IPTV_PENDING_AUTOPLAY_SINGLE";

    /**
     * Preference keys for the stored required pack; clearPendingState also removes these.
     */
    private static final String KEY_PENDING_REQUIRED_PACK_ID = "IPTV_PENDING_REQUIRED_PACK_ID";
    private static final String KEY_PENDING_REQUIRED_PACK_NAME = "IPTV_PENDING_REQUIRED_PACK_NAME";
    private static final String KEY_PENDING_REQUIRED_PACK_PRICE = "IPTV_PENDING_REQUIRED_PACK_PRICE";
    private static final String KEY_PENDING_ACCESS_MESSAGE = "IPTV_PENDING_ACCESS_MESSAGE";

    /**
     * Preference key for the one-shot flag. It is stored as the string "TRUE" and removed rather
     * than set to false.
     */
    private static final String KEY_RESUME_ONCE_AFTER_PAYMENT = "IPTV_RESUME_ONCE_AFTER_PAYMENT";

    private IptvAccessGateHelper() {
        // Utility class
    }

    /**
     * Overwrites the stored channel on each call, saving null strings as empty and the autoplay
     * flag as "TRUE" or "FALSE". It does not set the resume flag, which needs a separate
     * armResumeAfterPayment call.
     */
    public static void savePendingIptvPlayback(
            ContextWrapper wrapper,
            int channelId,
            String channelName,
            String channelGroup,
            String channelLogo,
            boolean autoPlayFirstIfSingle,
            int requiredPackId,
            String requiredPackName,
            String requiredPackPrice,
            String accessMessage
    ) {
        PrefManager prefManager = new PrefManager(wrapper.getContext());
        prefManager.setInt(KEY_PENDING_CHANNEL_ID, channelId);
        prefManager.setString(KEY_PENDING_CHANNEL_NAME, safe(channelName));
        prefManager.setString(KEY_PENDING_CHANNEL_GROUP, safe(channelGroup));
        prefManager.setString(KEY_PENDING_CHANNEL_LOGO, safe(channelLogo));
        prefManager.setString(KEY_PENDING_AUTOPLAY_SINGLE, autoPlayFirstIfSingle ? "TRUE" : "FALSE");
        // A non-positive pack id is not written, so any id stored by an earlier call stays in
        // place.
        if (requiredPackId > 0) {
            prefManager.setInt(KEY_PENDING_REQUIRED_PACK_ID, requiredPackId);
        }
        prefManager.setString(KEY_PENDING_REQUIRED_PACK_NAME, safe(requiredPackName));
        prefManager.setString(KEY_PENDING_REQUIRED_PACK_PRICE, safe(requiredPackPrice));
        prefManager.setString(KEY_PENDING_ACCESS_MESSAGE, safe(accessMessage));
    }

    public static void armResumeAfterPayment(ContextWrapper wrapper) {
        PrefManager prefManager = new PrefManager(wrapper.getContext());
        prefManager.setString(KEY_RESUME_ONCE_AFTER_PAYMENT, "TRUE");
    }

    public static void disarmResumeAfterPayment(ContextWrapper wrapper) {
        PrefManager prefManager = new PrefManager(wrapper.getContext());
        prefManager.remove(KEY_RESUME_ONCE_AFTER_PAYMENT);
    }

    /**
     * Only the exact string "TRUE" counts as armed.
     */
    public static boolean isResumeAfterPaymentArmed(ContextWrapper wrapper) {
        PrefManager prefManager = new PrefManager(wrapper.getContext());
        return "TRUE".equals(prefManager.getString(KEY_RESUME_ONCE_AFTER_PAYMENT));
    }

    /**
     * Adds only values that are present: a pack id above 0 and non-empty strings. Absent values
     * leave any extra already on the intent unchanged.
     */
    public static void putRequiredPlanExtras(
            Intent intent,
            int requiredPackId,
            String requiredPackName,
            String requiredPackPrice,
            String accessMessage
    ) {
        if (intent == null) {
            return;
        }
        if (requiredPackId > 0) {
            intent.putExtra(EXTRA_IPTV_REQUIRED_PACK_ID, requiredPackId);
        }
        if (!TextUtils.isEmpty(requiredPackName)) {
            intent.putExtra(EXTRA_IPTV_REQUIRED_PACK_NAME, requiredPackName);
        }
        if (!TextUtils.isEmpty(requiredPackPrice)) {
            intent.putExtra(EXTRA_IPTV_REQUIRED_PACK_PRICE, requiredPackPrice);
        }
        if (!TextUtils.isEmpty(accessMessage)) {
            intent.putExtra(EXTRA_IPTV_ACCESS_MESSAGE, accessMessage);
        }
    }

    /**
     * A missing id is read as 0, so a source without the id extra adds none to the target. The
     * strings pass the same emptiness filter.
     */
    public static void copyRequiredPlanExtras(Intent source, Intent target) {
        if (source == null || target == null) {
            return;
        }
        putRequiredPlanExtras(
                target,
                source.getIntExtra(EXTRA_IPTV_REQUIRED_PACK_ID, 0),
                source.getStringExtra(EXTRA_IPTV_REQUIRED_PACK_NAME),
                source.getStringExtra(EXTRA_IPTV_REQUIRED_PACK_PRICE),
                source.getStringExtra(EXTRA_IPTV_ACCESS_MESSAGE)
        );
    }

    /**
     * Adds nothing unless the stored pack id is above 0, even if a stored name, price or message
     * exists.
     */
    public static void putPendingRequiredPlanExtras(Intent intent, ContextWrapper wrapper) {
        if (intent == null) {
            return;
        }
        PrefManager prefManager = new PrefManager(wrapper.getContext());
        int requiredPackId = prefManager.getInt(KEY_PENDING_REQUIRED_PACK_ID);
        if (requiredPackId <= 0) {
            return;
        }
        putRequiredPlanExtras(
                intent,
                requiredPackId,
                prefManager.getString(KEY_PENDING_REQUIRED_PACK_NAME),
                prefManager.getString(KEY_PENDING_REQUIRED_PACK_PRICE),
                prefManager.getString(KEY_PENDING_ACCESS_MESSAGE)
        );
    }

    /**
     * Removes all four extras, including the message, which hasRequiredPlanExtras does not check.
     */
    public static void removeRequiredPlanExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.removeExtra(EXTRA_IPTV_REQUIRED_PACK_ID);
        intent.removeExtra(EXTRA_IPTV_REQUIRED_PACK_NAME);
        intent.removeExtra(EXTRA_IPTV_REQUIRED_PACK_PRICE);
        intent.removeExtra(EXTRA_IPTV_ACCESS_MESSAGE);
    }

    public static int getRequiredPackId(Intent intent) {
        if (intent == null) {
            return 0;
        }
        return intent.getIntExtra(EXTRA_IPTV_REQUIRED_PACK_ID, 0);
    }

    public static String getRequiredPackName(Intent intent) {
        if (intent == null) {
            return "";
        }
        return safe(intent.getStringExtra(EXTRA_IPTV_REQUIRED_PACK_NAME));
    }

    public static String getRequiredPackPrice(Intent intent) {
        if (intent == null) {
            return "";
        }
        return safe(intent.getStringExtra(EXTRA_IPTV_REQUIRED_PACK_PRICE));
    }

    public static String getAccessMessage(Intent intent) {
        if (intent == null) {
            return "";
        }
        return safe(intent.getStringExtra(EXTRA_IPTV_ACCESS_MESSAGE));
    }

    /**
     * True when the id extra is present with any value, even 0, or when the name or price is
     * non-empty. The access message alone does not count.
     */
    public static boolean hasRequiredPlanExtras(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.hasExtra(EXTRA_IPTV_REQUIRED_PACK_ID)
                || !TextUtils.isEmpty(intent.getStringExtra(EXTRA_IPTV_REQUIRED_PACK_NAME))
                || !TextUtils.isEmpty(intent.getStringExtra(EXTRA_IPTV_REQUIRED_PACK_PRICE));
    }

    /**
     * Needs both a stored channel id and a stored pack id above 0; the resume flag is not checked.
     */
    public static boolean hasPendingRequiredPlan(ContextWrapper wrapper) {
        PrefManager prefManager = new PrefManager(wrapper.getContext());
        return prefManager.getInt(KEY_PENDING_CHANNEL_ID) > 0
                && prefManager.getInt(KEY_PENDING_REQUIRED_PACK_ID) > 0;
    }

    /**
     * Runs only when the flag is armed and the user counts as subscribed. Otherwise it returns
     * false and leaves all stored state for a later call. A stored channel id of 0 or below
     * discards the pending data but leaves the flag armed.
     */
    public static boolean tryResumePendingIptvPlayback(Activity activity) {
        if (activity == null) {
            return false;
        }
        PrefManager prefManager = new PrefManager(activity.getApplicationContext());
        if (!"TRUE".equals(prefManager.getString(KEY_RESUME_ONCE_AFTER_PAYMENT))) {
            return false;
        }
        if (!isSubscribed(prefManager)) {
            return false;
        }
        int channelId = prefManager.getInt(KEY_PENDING_CHANNEL_ID);
        if (channelId <= 0) {
            clearPendingState(prefManager);
            return false;
        }
        // The flag is cleared before the launch, so it is used up even if starting the activity
        // throws.
        clearResumeArm(prefManager);
        Intent intent = new Intent(activity, IptvChannelStreamsActivity.class);
        // Only the channel fields and the autoplay flag are passed on; the stored required-pack
        // values are not added to this intent.
        intent.putExtra("channel_id", channelId);
        intent.putExtra("channel_name", prefManager.getString(KEY_PENDING_CHANNEL_NAME));
        intent.putExtra("channel_group", prefManager.getString(KEY_PENDING_CHANNEL_GROUP));
        intent.putExtra("channel_logo", prefManager.getString(KEY_PENDING_CHANNEL_LOGO));
        intent.putExtra("iptv_auto_play_first_if_single",
                "TRUE".equals(prefManager.getString(KEY_PENDING_AUTOPLAY_SINGLE)));
        activity.startActivity(intent);
        try {
            activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
        } catch (Exception ignored) {
            // The transition animation is optional.
        }
        // Pending data is cleared only after startActivity has returned.
        clearPendingState(prefManager);
        return true;
    }

    /**
     * Either preference set to exactly "TRUE" counts as subscribed; the plan itself is not
     * checked.
     */
    private static boolean isSubscribed(PrefManager prefManager) {
        return "TRUE".equals(prefManager.getString("SUBSCRIBED"))
                || "TRUE".equals(prefManager.getString("NEW_SUBSCRIBE_ENABLED"));
    }

    private static void clearPendingState(PrefManager prefManager) {
        prefManager.remove(KEY_PENDING_CHANNEL_ID);
        prefManager.remove(KEY_PENDING_CHANNEL_NAME);
        prefManager.remove(KEY_PENDING_CHANNEL_GROUP);
        prefManager.remove(KEY_PENDING_CHANNEL_LOGO);
        prefManager.remove(KEY_PENDING_AUTOPLAY_SINGLE);
        prefManager.remove(KEY_PENDING_REQUIRED_PACK_ID);
        prefManager.remove(KEY_PENDING_REQUIRED_PACK_NAME);
        prefManager.remove(KEY_PENDING_REQUIRED_PACK_PRICE);
        prefManager.remove(KEY_PENDING_ACCESS_MESSAGE);
    }

    private static void clearResumeArm(PrefManager prefManager) {
        prefManager.remove(KEY_RESUME_ONCE_AFTER_PAYMENT);
    }

    /**
     * Turns null into an empty string, so the values this helper stores or returns through it are
     * never null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Keeps the application context of whatever context it is given, so holding a wrapper does not
     * keep an activity alive. A null context throws NullPointerException in the constructor.
     */
    public static final class ContextWrapper {
        private final Context context;

        public ContextWrapper(Context context) {
            this.context = context.getApplicationContext();
        }

        public Context getContext() {
            return context;
        }
    }
}
