package com.calmefen.vpnfree.ads;

public class StringCipher {

    /** Hidden strings are not decoded here: the input comes back as it is. */
    public static String decrypt(String hidden) {
        return hidden;
    }

    /**
     * Mirror i's base URL (i from 1), from the system property vpnfree.mirrors: comma-separated base URLs,
     * taken in turn; by default this machine.
     */
    public static String getMirrorUrl(int i) {
        // The property is read on every call, so a change takes effect at once.
        String[] mirrors = System.getProperty("vpnfree.mirrors", "http://localhost:8080/").split(",");
        // Example: with three mirrors, i = 4 gives the first one again.
        return mirrors[(i - 1) % mirrors.length];
    }
}
