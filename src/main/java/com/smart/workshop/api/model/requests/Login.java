package com.smart.workshop.api.model.requests;

/**
 * Login request body; Gson serialises the field names as the JSON keys.
 */
public class Login {

    /**
     * Gson uses these field names as the JSON keys, so renaming one changes the request.
     */
    private String userName;
    private String password;

    public void setUserName(String fsUserName) {
        userName = fsUserName;
    }

    public void setPassword(String fsPassword) {
        password = fsPassword;
    }
}
