package com.calmefen.vpnfree.ads;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The ISO 3166 two-letter country codes and their names. */
public class CountryCodes {

    private static final CountryCodes INSTANCE = new CountryCodes();
    /**
     * Locale's two-letter codes in capitals, read once.
     */
    private final List<String> codes = Arrays.asList(Locale.getISOCountries());

    public static CountryCodes getInstance() {
        return INSTANCE;
    }

    public boolean isCountryCode(String code) {
        // The code is put in capitals, so any case matches; a null code throws.
        return codes.contains(code.toUpperCase(Locale.ROOT));
    }

    /** The country's English name; an unknown code comes back as it is, in capitals. */
    public String getCountryName(String code) {
        return new Locale("", code.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
    }
}
