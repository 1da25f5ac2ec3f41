/*
 * Gson fills these fields by name, and any missing key stays null, so callers check code and
 * values for null.
 */
package com.fenvevia.webseries.entity;

import java.util.List;

/**
 * The server's common answer: a code, a message and named values.
 */
public class ApiResponse {
    private Integer code;
    private String message;
    private List<ApiValue> values;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<ApiValue> getValues() {
        return values;
    }
}
