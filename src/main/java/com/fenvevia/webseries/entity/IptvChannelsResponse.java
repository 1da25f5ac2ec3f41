/*
 * Holds the reply for the channel list: the same access and pack fields as the per-channel reply,
 * the channels, and the data for a plan filter. Filter entries are tier numbers, with 0 meaning
 * all channels; these match the buckets that IptvChannelItem.normalizeTier produces. The order and
 * labels getters fall back to built-in defaults when the reply leaves them out.
 */
package com.fenvevia.webseries.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IptvChannelsResponse {
    private Boolean access_allowed;
    private String access_message;
    private String access_mode;
    private String message;
    private Integer code;
    private String menu_visibility;
    private Boolean is_premium_user;
    private Integer required_pack_id;
    private String required_pack_name;
    private Object required_pack_price;
    private List<Integer> plan_filter_order;
    private Map<String, String> plan_filter_labels;
    private List<IptvChannelItem> items;

    public String getAccessMessage() {
        return access_message != null ? access_message : "";
    }

    public String getAccessMode() {
        return access_mode != null ? access_mode : "";
    }

    public Integer getCode() {
        return code;
    }

    public List<IptvChannelItem> getItems() {
        // A null list gives a new empty list on each call, so anything added to it is not kept.
        return items == null ? new ArrayList<>() : items;
    }

    public String getMenuVisibility() {
        return menu_visibility != null ? menu_visibility : "";
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public Map<String, String> getPlanFilterLabels() {
        // Defaults go in first so that stored labels overwrite matching keys and add new ones. For
        // example, stored {"999": "Gold"} gives "999" → "Gold", while 0, 599 and 1999 keep their
        // defaults. Keys are strings, so a tier from getPlanFilterOrder must be looked up by its
        // text form.
        Map<String, String> labels = new HashMap<>();
        labels.put("0", "All");
        labels.put("599", "599 Plan");
        labels.put("999", "999 Plan");
        labels.put("1999", "1999 Plan");
        if (plan_filter_labels != null) {
            labels.putAll(plan_filter_labels);
        }
        return labels;
    }

    public List<Integer> getPlanFilterOrder() {
        // A non-empty stored order is used as is, without checking it against the label keys.
        if (plan_filter_order != null && !plan_filter_order.isEmpty()) {
            return plan_filter_order;
        }
        List<Integer> order = new ArrayList<>();
        // The default order is "All" first, then tiers from highest to lowest: [0, 1999, 999,
        // 599].
        order.add(0);
        order.add(1999);
        order.add(999);
        order.add(599);
        return order;
    }

    public int getRequiredPackId() {
        return required_pack_id == null ? 0 : required_pack_id;
    }

    public String getRequiredPackName() {
        return required_pack_name != null ? required_pack_name : "";
    }

    public String getRequiredPackPrice() {
        return required_pack_price == null ? "" : String.valueOf(required_pack_price);
    }

    public boolean isAccessAllowed() {
        // A missing flag counts as allowed.
        return access_allowed == null || access_allowed;
    }

    public boolean isPremiumUser() {
        return is_premium_user != null && is_premium_user;
    }
}
