package com.smart.workshop.api.model;

/**
 * A country entry for the signup spinner: name, dial code and whether it is preselected.
 */
public class Country {

    private String msCountryName;
    /**
     * Sent as countryCode in the signup body.
     */
    private String msCountryCode;
    /**
     * CountryAdapter.getDefaultPosition preselects the first entry with this set.
     */
    private boolean flgDefault;

    public String getCountryName() {
        return msCountryName;
    }

    public void setCountryName(String fsCountryName) {
        msCountryName = fsCountryName;
    }

    public String getCountryCode() {
        return msCountryCode;
    }

    public void setCountryCode(String fsCountryCode) {
        msCountryCode = fsCountryCode;
    }

    public boolean isDefault() {
        return flgDefault;
    }

    public void setDefault(boolean fbDefault) {
        flgDefault = fbDefault;
    }
}
