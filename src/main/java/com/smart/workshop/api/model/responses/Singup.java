package com.smart.workshop.api.model.responses;

/**
 * Signup response; a result of -1 means refused, with the reason in message.
 */
public class Singup {

    /**
     * Gson fills fields by name, so they must match the JSON keys.
     */
    private int result;
    private String message;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
