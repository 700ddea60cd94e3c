package com.smart.workshop.api.model.responses;

/**
 * Login response; a result of -1 means refused, with the reason in message. Also stored as JSON by
 * SharedPreferenceManager.
 */
public class Login {

    /**
     * Only -1 counts as refusal in LoginActivity; any other value is accepted.
     */
    private int result;
    private String message;
    private User user;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }
}
