package com.smart.workshop.api.model.requests;

/**
 * Body of the device token update; Gson serialises the field names as the JSON keys.
 */
public class UpdateToken {

    /**
     * Renaming a field changes the JSON key the server receives.
     */
    private String deviceId;
    /**
     * Ints are always sent; an unset one goes out as 0.
     */
    private int deviceType;
    private int entityId;
    private String notificationToken;

    public void setDeviceId(String fsDeviceId) {
        deviceId = fsDeviceId;
    }

    public void setDeviceType(int fiDeviceType) {
        deviceType = fiDeviceType;
    }

    public void setEntityId(int fiEntityId) {
        entityId = fiEntityId;
    }

    public void setNotificationToken(String fsNotificationToken) {
        notificationToken = fsNotificationToken;
    }
}
