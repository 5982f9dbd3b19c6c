/*
 * Holds a server's place: a fixed country code and city, with region and hostname set later.
 * describe and toString build the label that is shown and sorted on, so city Paris with code fr
 * gives Paris, France.
 */
package com.calmefen.vpnfree.ads;

public class Location {

    private final String countryCode;
    private final String city;
    private String region;
    private String hostname;

    public Location(String countryCode, String city) {
        this.countryCode = countryCode;
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /** The city, with the country's name after it when withCountry is set. */
    public String describe(boolean withCountry) {
        // The country part comes from CountryCodes, looked up by code.
        return withCountry ? city + ", " + CountryCodes.getInstance().getCountryName(countryCode) : city;
    }

    @Override
    public String toString() {
        return describe(true);
    }
}
