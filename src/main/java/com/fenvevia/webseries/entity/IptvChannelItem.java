/*
 * Holds one channel's data and returns it through getters that swap absent values for defaults, so
 * callers never get null strings or an empty tier list. Tier values are grouped by normalizeTier
 * into 599, 999 or 1999. getPlanTiers, getPlanLabels and hasPlanTier all build on that grouping.
 * The required tier falls back to the channel's own tier, and that falls back to 599.
 */
package com.fenvevia.webseries.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IptvChannelItem {
    private int id;
    private String name;
    private String logo_url;
    private String group_title;
    private Integer plan_tier;
    private String plan_label;
    private List<Integer> plan_tiers;
    private List<String> plan_labels;
    private Integer required_plan_tier;
    private String required_plan_label;
    private Boolean is_locked;
    private int streams_count;

    public String getGroupTitle() {
        return group_title != null ? group_title : "";
    }

    public int getId() {
        return id;
    }

    public String getLogoUrl() {
        return logo_url != null ? logo_url : "";
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getPlanLabel() {
        // With no stored label, one is built from the tier: a null plan_label and a null plan_tier
        // give "Plan 599".
        return plan_label != null ? plan_label : "Plan " + getPlanTier();
    }

    /**
     * Stored labels are returned as they are, and the list itself is handed out, not a copy.
     * Otherwise one "<tier> Plan" label is built per grouped tier, so tiers [599, 999] give ["599
     * Plan", "999 Plan"].
     */
    public List<String> getPlanLabels() {
        if (plan_labels != null && !plan_labels.isEmpty()) {
            return plan_labels;
        }

        List<String> labels = new ArrayList<>();
        for (int tier : getPlanTiers()) {
            labels.add(tier + " Plan");
        }
        return labels;
    }

    public int getPlanTier() {
        return plan_tier == null ? 599 : plan_tier;
    }

    /**
     * Returns a new sorted list on each call, with nulls skipped and duplicates removed after
     * grouping. For example, [2500, null, 1000, 999] becomes 1999, 999, then 999 again (dropped),
     * and the result is [999, 1999]. A null or empty input falls back to the single grouped
     * getPlanTier value.
     */
    public List<Integer> getPlanTiers() {
        List<Integer> tiers = new ArrayList<>();
        if (plan_tiers != null) {
            for (Integer tier : plan_tiers) {
                if (tier == null) {
                    continue;
                }
                int normalized = normalizeTier(tier);
                if (!tiers.contains(normalized)) {
                    tiers.add(normalized);
                }
            }
        }
        if (tiers.isEmpty()) {
            tiers.add(normalizeTier(getPlanTier()));
        }
        Collections.sort(tiers);
        return tiers;
    }

    public String getRequiredPlanLabel() {
        return required_plan_label != null && !required_plan_label.isEmpty()
                ? required_plan_label
                : "Plan " + getRequiredPlanTier();
    }

    /**
     * When both fields are null, this gives 599 through getPlanTier.
     */
    public int getRequiredPlanTier() {
        return required_plan_tier == null ? getPlanTier() : required_plan_tier;
    }

    public int getStreamsCount() {
        return streams_count;
    }

    public boolean hasPlanTier(int tier) {
        // A zero or negative tier means "no filter" and matches every channel, which fits the 0
        // "All" entry in IptvChannelsResponse's filter labels.
        if (tier <= 0) {
            return true;
        }
        // The argument is grouped too, so hasPlanTier(1500) checks the 999 bucket.
        return getPlanTiers().contains(normalizeTier(tier));
    }

    public boolean isLocked() {
        // A null flag counts as unlocked.
        return is_locked != null && is_locked;
    }

    // Maps any tier value onto the highest known plan bucket it reaches.
    private int normalizeTier(int tier) {
        // Thresholds are checked from highest to lowest. Anything below 999, including zero or
        // negative values, lands in 599; 1200 gives 999.
        if (tier >= 1999) {
            return 1999;
        }
        if (tier >= 999) {
            return 999;
        }
        return 599;
    }
}
