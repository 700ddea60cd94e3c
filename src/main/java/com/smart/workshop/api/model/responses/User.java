package com.smart.workshop.api.model.responses;

/**
 * The logged-in user: entity id and the security key used in the website URL.
 */
public class User {

    private int entityId;
    /**
     * Gson fills fields by name; renaming one breaks both the server response and the stored copy.
     */
    private String securityKey;

    public int getEntityId() {
        return entityId;
    }

    public String getSecurityKey() {
        return securityKey;
    }
}
