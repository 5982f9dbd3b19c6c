/*
 * Checks the pure helpers without Android. It checks chained ServerSort comparators on five
 * servers, country-code lookups, one XTEA decryption with zero trimming, and the MD5 hex format.
 * Each sort assertion re-sorts a fresh copy of the same input list and compares city names.
 */
package com.calmefen.vpnfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmefen.vpnfree.ads.CountryCodes;
import com.calmefen.vpnfree.ads.Location;
import com.calmefen.vpnfree.ads.Md5;
import com.calmefen.vpnfree.ads.Server;
import com.calmefen.vpnfree.ads.ServerSort;
import com.calmefen.vpnfree.ads.Xtea;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: sort orders, country codes, XTEA and MD5. */
public class RulesTest {

    /**
     * The city doubles as the server name, so the sort results read as city lists; the zeros leave
     * the other constructor values alike.
     */
    private static Server server(String countryCode, String city, int ping) {
        Server server = new Server(city, new Location(countryCode, city), 0, 0, 0);
        server.setPing(ping);
        return server;
    }

    /**
     * A copy is sorted, so each assertion starts from the same input order and ties resolve
     * against that order.
     */
    private static List<String> sorted(List<Server> servers, java.util.Comparator<Server> order) {
        List<Server> copy = new ArrayList<>(servers);
        copy.sort(order);
        List<String> names = new ArrayList<>();
        copy.forEach(s -> names.add(s.getName()));
        return names;
    }

    @Test
    public void serverSortOrdersAndChain() {
        List<Server> servers = Arrays.asList(server("us", "Dallas", -2), server("de", "Berlin", 30),
                server("us", "Austin", 30), server("fr", "Paris", -1), server("de", "Bonn", 7));
        // Pings 7, 30, 30, -2, -1 give Bonn first, then Austin before Berlin by location on the
        // tie at 30. Dallas at -2 and Paris at -1 follow, which puts negative pings after every
        // positive one.
        assertEquals(Arrays.asList("Bonn", "Austin", "Berlin", "Dallas", "Paris"),
                sorted(servers, ServerSort.chain(ServerSort.PING_SORT, ServerSort.LOCATION_SORT)));
        assertEquals(Arrays.asList("Austin", "Berlin", "Bonn", "Dallas", "Paris"),
                sorted(servers, ServerSort.chain(ServerSort.LOCATION_SORT, ServerSort.PING_SORT)));
        // Countries come out de, fr, us. Inside us, Austin at 30 comes before Dallas at -2,
        // following the same rule for negative pings.
        assertEquals(Arrays.asList("Bonn", "Berlin", "Paris", "Austin", "Dallas"),
                sorted(servers, ServerSort.chain(ServerSort.COUNTRY_SORT, ServerSort.PING_SORT)));
    }

    @Test
    public void countryCodesKnowIsoCodesOnly() {
        // Upper-case "DE" is accepted and lower-case "de" resolves to a name, so lookups ignore
        // case; "qq" is not a code.
        assertTrue(CountryCodes.getInstance().isCountryCode("DE"));
        assertEquals("Germany", CountryCodes.getInstance().getCountryName("de"));
        assertFalse(CountryCodes.getInstance().isCountryCode("qq"));
    }

    @Test
    public void xteaDecryptsPublishedVectorAndTrimsPadding() {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
        }
        // One 8-byte block plus two zero bytes; after decryption, trimZeros must strip those zeros
        // to leave exactly the 8 expected bytes.
        byte[] data = {0x49, 0x7d, (byte) 0xf3, (byte) 0xd0, 0x72, 0x61, 0x2c, (byte) 0xb5, 0, 0};
        Xtea xtea = new Xtea();
        xtea.setKey(key);
        xtea.decryptBlocks(data, 0, data.length);
        assertArrayEquals("ABCDEFGH".getBytes(), xtea.trimZeros(data));
    }

    @Test
    public void md5GivesLowercaseHexDigest() {
        // The digest of "abc" is asserted as 32 lower-case hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5("abc"));
    }
}
