/*
 * Robolectric tests drive the IPTV channel list screen against the stub server inherited from
 * ServerTest, and in two tests against a local MockWebServer. Each test opens the screen through
 * launch(), which waits until loading ends or the screen closes. It then reads rows through
 * laidOut and nameAt, taps filter chips with tapChip, and checks the item count, the status texts
 * and the Intent the screen starts next. laidOut and nameAt are package-visible because
 * IptvChannelStreamsActivityTest reuses them.
 */
package com.fenvevia.webseries.ui;

import static com.fenvevia.webseries.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevia.webseries.R;
import com.fenvevia.webseries.ServerTest;
import com.fenvevia.webseries.Utils.IptvAccessGateHelper;
import com.fenvevia.webseries.ui.activities.HomeActivity;
import com.fenvevia.webseries.ui.activities.IptvAllChannelsActivity;
import com.fenvevia.webseries.ui.activities.IptvChannelStreamsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IptvAllChannelsActivityTest extends ServerTest {

    /**
     * Robolectric does not lay out views by itself. Without this explicit measure and layout pass
     * the RecyclerView has no attached rows, and findViewHolderForAdapterPosition returns null.
     * The exact 1080 by 4000 px size is tall enough that every row of these short lists gets a
     * holder.
     */
    static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Lays the list out first, then reads tv_name from the holder at the position. A position with
     * no holder, such as one past the item count, throws NullPointerException instead of returning
     * a value.
     */
    static String nameAt(RecyclerView rv, int position) {
        TextView name = laidOut(rv).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name);
        return name.getText().toString();
    }

    /**
     * Chips are matched by their visible text through contentEquals, so a styled CharSequence
     * still matches a plain label. Only the first match is clicked. Every child is cast to
     * TextView, so any other child type throws ClassCastException. A missing label fails the test
     * and names the label.
     */
    private static void tapChip(LinearLayout chips, String label) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = (TextView) chips.getChildAt(i);
            if (label.contentEquals(chip.getText())) {
                chip.performClick();
                return;
            }
        }
        fail("No chip " + label);
    }

    /**
     * setup() runs create, start and resume, but the channels load asynchronously, so waitFor
     * polls. It stops when the progress view is GONE (the load finished) or when the activity is
     * finishing. The second condition covers the redirect paths, which do not depend on the
     * progress view.
     */
    private IptvAllChannelsActivity launch() {
        IptvAllChannelsActivity activity = Robolectric.buildActivity(IptvAllChannelsActivity.class).setup().get();
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void browsesFiltersAndOpensChannels() {
        signIn();
        server.subscribe(1, 2); // Standard: tier 999
        IptvAllChannelsActivity activity = launch();
        RecyclerView rv = activity.findViewById(R.id.recycler_channels);
        // The full list holds four channels, including ones above the user's plan; the locked-tap
        // test below relies on the first of them.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("Cinema Max", nameAt(rv, 0));

        // groups_container holds the plan chips. Picking "999 Plan" leaves only the single channel
        // on that plan.
        tapChip(activity.findViewById(R.id.groups_container), "999 Plan");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Cricket Live", nameAt(rv, 0));

        // The plan chip is set back to "All" first so that only the "News" category filter
        // applies. The search text then narrows those two rows to one, which shows that the
        // filters combine.
        tapChip(activity.findViewById(R.id.groups_container), "All");
        tapChip(activity.findViewById(R.id.group_filters_container), "News");
        assertEquals(2, rv.getAdapter().getItemCount());
        ((TextView) activity.findViewById(R.id.et_search)).setText("morn");
        assertEquals(1, rv.getAdapter().getItemCount());
        // The streams screen receives the channel's id (12), not the row position it had in the
        // filtered list.
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent streams = shadowOf(activity).getNextStartedActivity();
        assertEquals(IptvChannelStreamsActivity.class.getName(), streams.getComponent().getClassName());
        assertEquals(12, streams.getIntExtra("channel_id", 0));

        ((TextView) activity.findViewById(R.id.et_search)).setText("zzz");
        // A search that matches nothing replaces the list with a status message.
        assertEquals("No channels matched", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void lockedChannelTapSavesItAndOpensSubscribeDialog() {
        signIn();
        server.subscribe(1, 2);
        IptvAllChannelsActivity activity = launch();
        RecyclerView rv = activity.findViewById(R.id.recycler_channels);
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick(); // Cinema Max, tier 1999

        // Tapping a channel above the plan redirects to HomeActivity with the subscribe-dialog
        // flag and the name and price of the plan that unlocks it. It also arms
        // resume-after-payment and stores the channel id in prefs, so the channel can be reopened
        // once payment completes.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OPEN_SUBSCRIBE_DIALOG_ON_RESUME", false));
        assertEquals("Premium", IptvAccessGateHelper.getRequiredPackName(home));
        assertEquals("1999", IptvAccessGateHelper.getRequiredPackPrice(home));
        IptvAccessGateHelper.ContextWrapper wrapper = new IptvAccessGateHelper.ContextWrapper(context());
        assertTrue(IptvAccessGateHelper.isResumeAfterPaymentArmed(wrapper));
        assertEquals(31, prefs().getInt("IPTV_PENDING_CHANNEL_ID"));
        // Unlike a refused load, a locked tap leaves the list screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedAccessSendsUserToHomeWithRequiredPlan() {
        // Not signed in: the server answers 403 with the plan that opens the lowest tier.
        IptvAllChannelsActivity guest = launch();
        Intent home = shadowOf(guest).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, IptvAccessGateHelper.getRequiredPackId(home));
        assertEquals("Basic", IptvAccessGateHelper.getRequiredPackName(home));
        assertTrue(guest.isFinishing());

        // Signed in without a plan: access refused; only "eligible_only" sends the user away.
        signIn();
        IptvAllChannelsActivity listed = launch();
        // With the default menu visibility, refusal only shows the status text and starts nothing.
        assertNull(shadowOf(listed).getNextStartedActivity());
        assertEquals("Subscribe to a plan to watch IPTV channels.",
                ((TextView) listed.findViewById(R.id.tv_status)).getText().toString());

        // The same refusal becomes a redirect once the server reports "eligible_only" visibility.
        server.setIptvMenuVisibility("eligible_only");
        IptvAllChannelsActivity refused = launch();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void showsEmptyAndErrorStates() throws Exception {
        // The queued responses are consumed in order, one per launch, so the launches must stay in
        // this order: an empty item list, an error code inside a 200 body, and an HTTP 502. The
        // body error shows its own message, while the transport failure shows a generic text.
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setBody("{\"code\":200,\"items\":[]}"));
        mock.enqueue(new MockResponse().setBody("{\"code\":500,\"message\":\"Playlist broken\"}"));
        mock.enqueue(new MockResponse().setResponseCode(502));
        mock.start();
        // API_URL is a static field, so from here on every request in the process goes to the
        // mock.
        com.fenvevia.webseries.api.apiClient.API_URL = mock.url("/api/").toString();
        try {
            IptvAllChannelsActivity empty = launch();
            assertEquals("No imported channels found.", ((TextView) empty.findViewById(R.id.tv_status)).getText().toString());
            IptvAllChannelsActivity failed = launch();
            assertEquals("Playlist broken", ((TextView) failed.findViewById(R.id.tv_empty)).getText().toString());
            IptvAllChannelsActivity broken = launch();
            assertEquals("Failed to load channels", ((TextView) broken.findViewById(R.id.tv_empty)).getText().toString());
        } finally {
            mock.shutdown();
        }
    }

    @Test
    public void rowRecycledForChannelWithoutLogoKeepsThePlaceholder() throws Exception {
        signIn();
        // Row 0 starts loading channel A's logo. That response is delayed by one second, and
        // meanwhile the same holder is rebound to channel B, which has an empty logo URL. The wait
        // of 2.5 s outlasts the delay. The placeholder must remain the very same Drawable object,
        // so A's late image must not land in B's row.
        MockWebServer mock = new MockWebServer();
        mock.start();
        // The first body embeds the mock's own URL as A's logo, so the image request reaches this
        // mock.
        mock.enqueue(new MockResponse().setBody("{\"code\":200,\"items\":[{\"id\":1,\"name\":\"A\",\"logo_url\":\""
                + mock.url("/a.png") + "\"},{\"id\":2,\"name\":\"B\",\"logo_url\":\"\"}]}"));
        mock.enqueue(new MockResponse().setBodyDelay(1, TimeUnit.SECONDS)
                .setBody(new Buffer().readFrom(getClass().getResourceAsStream("/static/qr.png"))));
        com.fenvevia.webseries.api.apiClient.API_URL = mock.url("/api/").toString();
        try {
            RecyclerView rv = laidOut(launch().findViewById(R.id.recycler_channels));
            // Two requests means the channel list and A's logo request have both arrived, so the
            // logo load is still in flight.
            waitFor(() -> mock.getRequestCount() == 2); // row 0's logo is loading
            IptvAllChannelsActivity.ChannelAdapter.ChannelHolder row =
                    (IptvAllChannelsActivity.ChannelAdapter.ChannelHolder) rv.findViewHolderForAdapterPosition(0);
            ((IptvAllChannelsActivity.ChannelAdapter) rv.getAdapter()).onBindViewHolder(row, 1);
            ImageView logo = row.itemView.findViewById(R.id.img_logo);
            Drawable placeholder = logo.getDrawable();
            long until = System.currentTimeMillis() + 2500;
            waitFor(() -> System.currentTimeMillis() > until);
            assertSame(placeholder, logo.getDrawable());
        } finally {
            mock.shutdown();
        }
    }
}
