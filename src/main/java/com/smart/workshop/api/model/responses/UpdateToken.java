package com.smart.workshop.api.model.responses;

/**
 * Device token update response; only logged, never read field by field.
 */
public class UpdateToken {

    /**
     * No getters; the fields exist only so Gson can fill them.
     */
    private int result;
    private String message;
}
