/*
 * Holds one playable stream: its source type and URL, DRM type and key fields, and headers kept as
 * a JSON string. Each string getter returns "" in place of null.
 */
package com.fenvevia.webseries.entity;

public class IptvStreamItem {
    private int id;
    private String title;
    private String source_type;
    private String source_url;
    private String drm_type;
    private String drm_key_id;
    private String drm_key_value;
    private String headers_json;
    private boolean has_drm;
    private boolean has_headers;

    public String getDrmKeyId() {
        return drm_key_id != null ? drm_key_id : "";
    }

    public String getDrmKeyValue() {
        return drm_key_value != null ? drm_key_value : "";
    }

    public String getDrmType() {
        return drm_type != null ? drm_type : "";
    }

    public String getHeadersJson() {
        // Returned as raw text and not parsed here; "" when absent.
        return headers_json != null ? headers_json : "";
    }

    public int getId() {
        return id;
    }

    public String getSourceType() {
        return source_type != null ? source_type : "";
    }

    public String getSourceUrl() {
        return source_url != null ? source_url : "";
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public boolean hasDrm() {
        // Stored as its own flag and not derived from drm_type or the key fields, so it is read
        // separately from them.
        return has_drm;
    }

    public boolean hasHeaders() {
        return has_headers;
    }
}
