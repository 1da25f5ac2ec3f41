/*
 * Holds the reply for one channel's stream list: the access decision, the required pack, the
 * channel itself and its streams. String getters return "" for null, getRequiredPackId returns 0
 * for null, and the two boolean getters resolve a missing value in opposite directions.
 */
package com.fenvevia.webseries.entity;

import java.util.ArrayList;
import java.util.List;

public class IptvChannelStreamsResponse {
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
    private IptvChannelItem channel;
    private List<IptvStreamItem> items;

    public String getAccessMessage() {
        return access_message != null ? access_message : "";
    }

    public String getAccessMode() {
        return access_mode != null ? access_mode : "";
    }

    public IptvChannelItem getChannel() {
        // No default: this can be null when the reply carries no channel.
        return channel;
    }

    public Integer getCode() {
        return code;
    }

    public List<IptvStreamItem> getItems() {
        // A null list gives a new empty list on each call, so anything added to it is lost. A
        // non-null list is returned directly.
        return items == null ? new ArrayList<>() : items;
    }

    public String getMenuVisibility() {
        return menu_visibility != null ? menu_visibility : "";
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public int getRequiredPackId() {
        return required_pack_id == null ? 0 : required_pack_id;
    }

    public String getRequiredPackName() {
        return required_pack_name != null ? required_pack_name : "";
    }

    public String getRequiredPackPrice() {
        // The price can hold any object and is turned into text with String.valueOf; null gives
        // "".
        return required_pack_price == null ? "" : String.valueOf(required_pack_price);
    }

    public boolean isAccessAllowed() {
        // A missing access_allowed counts as allowed, while a missing is_premium_user below counts
        // as not premium.
        return access_allowed == null || access_allowed;
    }

    public boolean isPremiumUser() {
        return is_premium_user != null && is_premium_user;
    }
}
