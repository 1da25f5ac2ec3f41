/*
 * Holds one tracked download's record. The constructor fixes identity and creation time, while
 * status, progress, error text and update time change through setters.
 */
package com.fenvevia.webseries.entity;

/**
 * One download as DownloadStore keeps it: identity (id, element, type), the download manager id,
 * status, progress and times.
 */
public class DownloadItem {
    private Integer id;
    private Integer element;
    private String type;
    private long downloadid;
    /**
     * Stays null until setStatus is first called; progress and updatedAt start at 0.
     */
    private String status;
    private int progress;
    private String errorMessage;
    /**
     * Callers supply both times. Nothing in this class updates updatedAt when another field
     * changes, so callers set it alongside status or progress.
     */
    private long createdAt;
    private long updatedAt;

    public DownloadItem(Integer id, Integer element, String type, long downloadid, long createdAt) {
        this.id = id;
        this.element = element;
        this.type = type;
        this.downloadid = downloadid;
        this.createdAt = createdAt;
    }

    public Integer getId() {
        return id;
    }

    public Integer getElement() {
        return element;
    }

    public String getType() {
        return type;
    }

    public long getDownloadid() {
        return downloadid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
