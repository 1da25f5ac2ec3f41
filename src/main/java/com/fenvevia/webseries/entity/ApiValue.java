/*
 * One name/value pair from ApiResponse's values; either field can be null.
 */
package com.fenvevia.webseries.entity;

public class ApiValue {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
