/*
 * Tests IptvAccessGateHelper in two parts: the intent extras that carry a required plan between
 * screens, and the stored pending playback that resumes once after payment. Pending state is saved
 * and read through the helper's ContextWrapper, built once on the application context. A resume
 * needs a saved playback, the armed flag and a subscription flag in preferences, and it consumes
 * the saved playback when it succeeds.
 */
package com.fenvevia.webseries.Utils;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvevia.webseries.ui.activities.IptvChannelStreamsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IptvAccessGateHelperTest {
    private final IptvAccessGateHelper.ContextWrapper wrapper = new IptvAccessGateHelper.ContextWrapper(context());

    @Test
    public void requiredPlanExtrasArePutCopiedReadAndRemoved() {
        Intent source = new Intent();
        // With pack id 0 and an empty name and price, a message alone does not make
        // hasRequiredPlanExtras report true.
        IptvAccessGateHelper.putRequiredPlanExtras(source, 0, "", "", "only a message");
        assertFalse(IptvAccessGateHelper.hasRequiredPlanExtras(source));
        IptvAccessGateHelper.putRequiredPlanExtras(source, 3, "Premium", "1999", "needs Premium");
        Intent target = new Intent();
        IptvAccessGateHelper.copyRequiredPlanExtras(source, target);
        assertEquals(3, IptvAccessGateHelper.getRequiredPackId(target));
        assertEquals("Premium", IptvAccessGateHelper.getRequiredPackName(target));
        assertEquals("1999", IptvAccessGateHelper.getRequiredPackPrice(target));
        assertEquals("needs Premium", IptvAccessGateHelper.getAccessMessage(target));
        IptvAccessGateHelper.removeRequiredPlanExtras(target);
        assertFalse(IptvAccessGateHelper.hasRequiredPlanExtras(target));
        // The getters accept a null intent and return an empty string for text.
        assertEquals("", IptvAccessGateHelper.getRequiredPackName(null));

        Intent pending = new Intent();
        // With nothing saved, putPendingRequiredPlanExtras adds no plan extras. After
        // savePendingIptvPlayback, the saved id 2 and the price string 999.0 come through
        // unchanged.
        IptvAccessGateHelper.putPendingRequiredPlanExtras(pending, wrapper);
        assertFalse(IptvAccessGateHelper.hasRequiredPlanExtras(pending));
        IptvAccessGateHelper.savePendingIptvPlayback(wrapper, 21, "Cricket Live", null, null, true, 2, "Standard", "999.0", "msg");
        IptvAccessGateHelper.putPendingRequiredPlanExtras(pending, wrapper);
        assertEquals(2, IptvAccessGateHelper.getRequiredPackId(pending));
        assertEquals("999.0", IptvAccessGateHelper.getRequiredPackPrice(pending));
        assertTrue(IptvAccessGateHelper.hasPendingRequiredPlan(wrapper));
    }

    @Test
    public void resumesOnceOnlyWhenArmedAndSubscribed() {
        // Any started activity will do: the resume only needs a context to start the streams
        // screen from, and the shadow records that start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IptvAccessGateHelper.savePendingIptvPlayback(wrapper, 31, "Cinema Max", "Movies", "logo", true, 3, "Premium", "1999", "");
        assertFalse(IptvAccessGateHelper.tryResumePendingIptvPlayback(activity)); // not armed

        IptvAccessGateHelper.armResumeAfterPayment(wrapper);
        assertFalse(IptvAccessGateHelper.tryResumePendingIptvPlayback(activity)); // not subscribed
        assertTrue(IptvAccessGateHelper.isResumeAfterPaymentArmed(wrapper));
        assertTrue(IptvAccessGateHelper.hasPendingRequiredPlan(wrapper));

        // Once this flag is TRUE, the armed resume launches IptvChannelStreamsActivity with the
        // saved channel id and group.
        prefs().setString("NEW_SUBSCRIBE_ENABLED", "TRUE");
        assertTrue(IptvAccessGateHelper.tryResumePendingIptvPlayback(activity));
        Intent streams = shadowOf(activity).getNextStartedActivity();
        assertEquals(IptvChannelStreamsActivity.class.getName(), streams.getComponent().getClassName());
        assertEquals(31, streams.getIntExtra("channel_id", 0));
        assertEquals("Movies", streams.getStringExtra("channel_group"));
        // A successful resume uses up the pending playback, so a second call returns false and the
        // required plan is gone.
        assertFalse(IptvAccessGateHelper.tryResumePendingIptvPlayback(activity));
        assertFalse(IptvAccessGateHelper.hasPendingRequiredPlan(wrapper));

        // Armed with nothing pending: the arm stays, nothing starts.
        IptvAccessGateHelper.armResumeAfterPayment(wrapper);
        assertFalse(IptvAccessGateHelper.tryResumePendingIptvPlayback(activity));
        assertTrue(IptvAccessGateHelper.isResumeAfterPaymentArmed(wrapper));
        IptvAccessGateHelper.disarmResumeAfterPayment(wrapper);
        assertFalse(IptvAccessGateHelper.isResumeAfterPaymentArmed(wrapper));
    }
}
