/*
 * Tests how the Gson-parsed IPTV entities clean up raw JSON through their getters: plan tiers are
 * bucketed and labelled, missing fields get defaults, and lists never come back null. Plain JUnit
 * is enough because only Gson and the entity classes run.
 */
package com.fenvevia.webseries.entity;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class IptvEntitiesTest {
    private final Gson gson = new Gson();

    @Test
    public void channelTiersAreBucketedAndLabelled() {
        // From 1500, null, 999 and 2500 the test expects the tiers 999 and 1999, with the null
        // dropped and duplicates merged. Empty labels are generated as "N Plan".
        IptvChannelItem item = gson.fromJson("{\"plan_tiers\":[1500,null,999,2500],\"plan_labels\":[]}", IptvChannelItem.class);
        assertEquals(Arrays.asList(999, 1999), item.getPlanTiers());
        assertEquals(Arrays.asList("999 Plan", "1999 Plan"), item.getPlanLabels());
        // hasPlanTier buckets its argument the same way, so 1200 matches while 300 does not, and 0
        // matches any item.
        assertTrue(item.hasPlanTier(1200));
        assertFalse(item.hasPlanTier(300));
        assertTrue(item.hasPlanTier(0));

        // With no tier fields the item defaults to 599. The single-label getters use the "Plan N"
        // form, unlike the list labels.
        IptvChannelItem bare = gson.fromJson("{}", IptvChannelItem.class);
        assertEquals(Collections.singletonList(599), bare.getPlanTiers());
        assertEquals("Plan 599", bare.getPlanLabel());
        assertEquals("Plan 599", bare.getRequiredPlanLabel());
        assertEquals("", bare.getName());
        assertFalse(bare.isLocked());

        // An empty required_plan_label is rebuilt from plan_tier.
        IptvChannelItem locked = gson.fromJson("{\"plan_tier\":999,\"required_plan_label\":\"\",\"is_locked\":true}", IptvChannelItem.class);
        assertEquals(999, locked.getRequiredPlanTier());
        assertEquals("Plan 999", locked.getRequiredPlanLabel());
        assertTrue(locked.isLocked());
    }

    @Test
    public void responsesFillDefaults() {
        // The filter order starts with 0 and then lists 1999, 999 and 599. The labels keep the
        // server's entries, add All for 0 and fill the missing tiers, five entries in all. A
        // numeric price is rendered as a double, 599.0, while a string price is kept as sent.
        IptvChannelsResponse channels = gson.fromJson("{\"required_pack_price\":599,\"plan_filter_labels\":{\"999\":\"Gold\",\"5\":\"x\"}}", IptvChannelsResponse.class);
        assertTrue(channels.isAccessAllowed());
        assertFalse(channels.isPremiumUser());
        assertTrue(channels.getItems().isEmpty());
        assertEquals(Arrays.asList(0, 1999, 999, 599), channels.getPlanFilterOrder());
        assertEquals("Gold", channels.getPlanFilterLabels().get("999"));
        assertEquals("All", channels.getPlanFilterLabels().get("0"));
        assertEquals(5, channels.getPlanFilterLabels().size());
        assertEquals("599.0", channels.getRequiredPackPrice());
        assertEquals("599", gson.fromJson("{\"required_pack_price\":\"599\"}", IptvChannelsResponse.class).getRequiredPackPrice());

        IptvChannelStreamsResponse streams = gson.fromJson("{\"access_allowed\":false,\"plan_filter_order\":[]}", IptvChannelStreamsResponse.class);
        assertFalse(streams.isAccessAllowed());
        assertNull(streams.getChannel());
        assertNull(streams.getCode());
        // A null added to the returned list does not show up in the next call.
        streams.getItems().add(null);
        assertTrue(streams.getItems().isEmpty());
        assertEquals(0, streams.getRequiredPackId());
        assertEquals("", streams.getRequiredPackPrice());
    }
}
