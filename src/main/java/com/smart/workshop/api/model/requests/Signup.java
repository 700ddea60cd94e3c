/*
 * Carries the signup form values together with device details as a write-only object: there are
 * only setters, and Gson reads the private fields directly when it builds the JSON body. With
 * Gson's default settings, a String field left unset is omitted from the JSON.
 */
package com.smart.workshop.api.model.requests;

/**
 * Signup request body; Gson serialises the field names as the JSON keys.
 */
public class Signup {

    private String companyName;
    private String fullName;
    private String country;
    private String countryCode;
    private String mobile;
    private String email;
    private String password;
    /**
     * Being a primitive, deviceType is always written, as 0 when setDeviceType was never called.
     */
    private int deviceType;
    private String deviceId;
    private String notificationToken;
    private String insUpdUser;
    private String insUpdTerm;

    /**
     * Each setter stores its argument as given, without trimming or checks.
     */
    public void setCompanyName(String fsCompanyName) {
        companyName = fsCompanyName;
    }

    public void setFullName(String fsFullName) {
        fullName = fsFullName;
    }

    public void setCountry(String fsCountry) {
        country = fsCountry;
    }

    public void setCountryCode(String fsCountryCode) {
        countryCode = fsCountryCode;
    }

    public void setMobile(String fsMobile) {
        mobile = fsMobile;
    }

    public void setEmail(String fsEmail) {
        email = fsEmail;
    }

    public void setPassword(String fsPassword) {
        password = fsPassword;
    }

    public void setDeviceType(int fiDeviceType) {
        deviceType = fiDeviceType;
    }

    public void setDeviceId(String fsDeviceId) {
        deviceId = fsDeviceId;
    }

    public void setNotificationToken(String fsNotificationToken) {
        notificationToken = fsNotificationToken;
    }

    public void setInsUpdUser(String fsInsUpdUser) {
        insUpdUser = fsInsUpdUser;
    }

    public void setInsUpdTerm(String fsInsUpdTerm) {
        insUpdTerm = fsInsUpdTerm;
    }
}
