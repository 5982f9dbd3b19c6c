package com.calmefen.vpnfree.ads;

import java.util.Comparator;

public class ServerSort {

    /** Measured pings first, lowest first; pending (-1) and timed-out (-2) ones after. */
    public static final Comparator<Server> PING_SORT =
            Comparator.comparingInt(s -> s.getPing() < 0 ? Integer.MAX_VALUE : s.getPing());
    /** By location text: city, then country name. */
    public static final Comparator<Server> LOCATION_SORT =
            Comparator.comparing(s -> s.getLocation().toString(), String.CASE_INSENSITIVE_ORDER);
    /** By country code, so that each country's servers stand together. */
    public static final Comparator<Server> COUNTRY_SORT =
            Comparator.comparing(s -> s.getLocation().getCountryCode().toLowerCase());

    /** Orders by first, and by second where first finds two servers equal. */
    public static Comparator<Server> chain(Comparator<Server> first, Comparator<Server> second) {
        // Example: chain(COUNTRY_SORT, PING_SORT) orders each country's servers by ping.
        return first.thenComparing(second);
    }
}
