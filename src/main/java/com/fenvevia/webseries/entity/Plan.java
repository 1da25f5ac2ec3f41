/*
 * Filled by Gson from the plans list; missing numbers read as 0 and a missing title as empty.
 */
package com.fenvevia.webseries.entity;

/**
 * A subscription plan from the server's plan list; duration is in days.
 */
public class Plan {
    private int id;
    private String title;
    private double price;
    private int duration;

    public int getId() {
        return id;
    }

    public String getTitle() {
        // Never returns null, so the title can go straight into text and intent extras.
        return title != null ? title : "";
    }

    public double getPrice() {
        return price;
    }

    public int getDuration() {
        return duration;
    }
}
