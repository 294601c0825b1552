/*
 * Pins the rules of NEOSUtils with cases just inside and just outside each bound. The rules
 * covered are IPv4 and multicast addresses, ports, CIDR prefixes and netmasks, subnet and
 * broadcast math, DHCP ranges, coordinates, bearings, ranges, angles, radio LatLon parsing, and
 * size and duration strings. All calls are static, so no activity is started.
 */
package com.galreza.neos.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric only because the rules log through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class NEOSUtilsTest {

    @Test
    public void ipAddressRule() {
        assertTrue(NEOSUtils.isValidIpAddress("0.0.0.0"));
        assertTrue(NEOSUtils.isValidIpAddress("255.255.255.255"));
        assertTrue(NEOSUtils.isValidIpAddress("199.249.9.10"));
        assertTrue(NEOSUtils.isValidIpAddress("001.02.3.4")); // leading zeros are accepted
        assertFalse(NEOSUtils.isValidIpAddress("256.1.1.1"));
        assertFalse(NEOSUtils.isValidIpAddress("1.1.1.256"));
        assertFalse(NEOSUtils.isValidIpAddress("1.2.3"));
        assertFalse(NEOSUtils.isValidIpAddress("1.2.3.4.5"));
        // Surrounding whitespace is not trimmed, so a leading space makes the address invalid.
        assertFalse(NEOSUtils.isValidIpAddress(" 1.2.3.4"));
        assertFalse(NEOSUtils.isValidIpAddress(""));
    }

    @Test
    public void multicastRule() {
        assertTrue(NEOSUtils.isValidMulticastIpAddress("224.0.0.0"));
        assertTrue(NEOSUtils.isValidMulticastIpAddress("239.255.255.255"));
        assertTrue(NEOSUtils.isValidMulticastIpAddress("230.10.100.1"));
        // Only first octets 224 to 239 are multicast; 223 and 240 fall just outside.
        assertFalse(NEOSUtils.isValidMulticastIpAddress("223.255.255.255"));
        assertFalse(NEOSUtils.isValidMulticastIpAddress("240.0.0.0"));
        assertFalse(NEOSUtils.isValidMulticastIpAddress("224.0.0.256"));
        // Unlike isValidIpAddress, this rule refuses an octet with a leading zero.
        assertFalse(NEOSUtils.isValidMulticastIpAddress("224.01.0.1"));
        assertFalse(NEOSUtils.isValidMulticastIpAddress("224.0.0"));
    }

    @Test
    public void portRule() {
        assertTrue(NEOSUtils.isValidPort("0"));
        // Leading zeros are accepted, and 0 and 65535 are both inside the range.
        assertTrue(NEOSUtils.isValidPort("0080"));
        assertTrue(NEOSUtils.isValidPort("9999"));
        assertTrue(NEOSUtils.isValidPort("59999"));
        assertTrue(NEOSUtils.isValidPort("65535"));
        assertFalse(NEOSUtils.isValidPort("65536"));
        assertFalse(NEOSUtils.isValidPort("70000"));
        assertFalse(NEOSUtils.isValidPort("-1"));
        assertFalse(NEOSUtils.isValidPort(""));
    }

    @Test
    public void cidrRuleAndMaps() {
        // Only prefixes 8 to 24 are accepted; 7 and 25 fall just outside.
        assertFalse(NEOSUtils.isValidCIDR("7"));
        assertTrue(NEOSUtils.isValidCIDR("8"));
        assertTrue(NEOSUtils.isValidCIDR("24"));
        assertFalse(NEOSUtils.isValidCIDR("25"));
        for (int p = 8; p <= 24; p++) {
            // The mask is built independently of NEOSUtils. For example, p = 20 gives -1 << 12,
            // which is 0xFFFFF000 and prints as 255.255.240.0. The unsigned shift >>> 24 keeps the
            // top octet at 255 without masking.
            int m = -1 << (32 - p);
            String mask = (m >>> 24) + "." + ((m >>> 16) & 255) + "." + ((m >>> 8) & 255) + "." + (m & 255);
            assertEquals(mask, NEOSUtils.cidrToNetmask("" + p));
            assertEquals(mask, NEOSUtils.cidr2netmask("" + p));
            assertEquals("" + p, NEOSUtils.netmaskToCIDR(mask));
        }
        assertEquals("", NEOSUtils.cidrToNetmask("7"));
        assertEquals("", NEOSUtils.cidr2netmask("25"));
        assertEquals("", NEOSUtils.netmaskToCIDR("255.255.255.128"));
    }

    @Test
    public void subnetBroadcastAndDhcpRange() {
        String[] ip = {"192", "168", "10", "77"};
        assertEquals("192.168.0.0", NEOSUtils.getSubnetAddress(ip, "255.255.240.0".split("\\.")));
        assertEquals("192.168.0.0", NEOSUtils.getNetworkAddress(ip, "255.255.240.0".split("\\.")));
        assertEquals("192.168.15.255", NEOSUtils.getBroadcastAddress(ip, "255.255.240.0".split("\\.")));
        assertEquals("192.168.10.0", NEOSUtils.getSubnetAddress(ip, "255.255.255.0".split("\\.")));
        assertEquals("192.168.10.255", NEOSUtils.getBroadcastAddress(ip, "255.255.255.0".split("\\.")));
        String[] ip8 = {"10", "1", "2", "3"};
        assertEquals("10.0.0.0", NEOSUtils.getSubnetAddress(ip8, "255.0.0.0".split("\\.")));
        assertEquals("10.255.255.255", NEOSUtils.getBroadcastAddress(ip8, "255.0.0.0".split("\\.")));
        assertEquals("10.1.255.255", NEOSUtils.getBroadcastAddress(ip8, "255.255.0.0".split("\\.")));
        // The DHCP range keeps the first three octets of the address and uses .50 and .75.
        assertArrayEquals(new String[]{"10.1.2.50", "10.1.2.75"}, NEOSUtils.getDHCPRange("10.1.2.3"));
    }

    @Test
    public void latitudeLongitudeRules() {
        // Both bounds, ±90 and ±180, are inclusive. Null, a lone sign and a lone dot are all
        // rejected.
        assertTrue(NEOSUtils.isValidLatitude("90"));
        assertTrue(NEOSUtils.isValidLatitude("-90"));
        assertTrue(NEOSUtils.isValidLatitude("34.5"));
        assertFalse(NEOSUtils.isValidLatitude("90.0001"));
        assertFalse(NEOSUtils.isValidLatitude("-90.0001"));
        assertFalse(NEOSUtils.isValidLatitude(null));
        assertFalse(NEOSUtils.isValidLatitude("-"));
        assertTrue(NEOSUtils.isValidLongitude("180"));
        assertTrue(NEOSUtils.isValidLongitude("-180"));
        assertFalse(NEOSUtils.isValidLongitude("180.0001"));
        assertFalse(NEOSUtils.isValidLongitude("-180.0001"));
        assertFalse(NEOSUtils.isValidLongitude(null));
        assertFalse(NEOSUtils.isValidLongitude("."));
    }

    @Test
    public void bearingRangeAngleRules() {
        // Bearings run from 0 to 359, ranges from 0 to 9999, and angles from 0 to 360 inclusive.
        assertTrue(NEOSUtils.isValidBearing("0"));
        assertTrue(NEOSUtils.isValidBearing("359"));
        assertFalse(NEOSUtils.isValidBearing("360"));
        assertFalse(NEOSUtils.isValidBearing("-1"));
        assertTrue(NEOSUtils.isValidRange("0"));
        assertTrue(NEOSUtils.isValidRange("9999"));
        assertFalse(NEOSUtils.isValidRange("10000"));
        assertFalse(NEOSUtils.isValidRange("-1"));
        assertTrue(NEOSUtils.isValidAngle("0"));
        assertTrue(NEOSUtils.isValidAngle("360"));
        assertFalse(NEOSUtils.isValidAngle("361"));
        assertFalse(NEOSUtils.isValidAngle("-1"));
    }

    @Test
    public void parseRadioLatLon() {
        assertArrayEquals(new String[]{"34.5", "-117.2"}, NEOSUtils.parseRadioLatLon("X LatLon: 34.5, -117.2"));
        // The text after LatLon: is split at its first comma, so 1,2,3 gives 1 and 2,3, and commas
        // before the marker are ignored. Without the marker, or without a comma after it, the
        // result is 0 and 0.
        assertArrayEquals(new String[]{"1", "2,3"}, NEOSUtils.parseRadioLatLon("a,b LatLon:1,2,3"));
        assertArrayEquals(new String[]{"0", "0"}, NEOSUtils.parseRadioLatLon("34.5, -117.2"));
        assertArrayEquals(new String[]{"0", "0"}, NEOSUtils.parseRadioLatLon("a, LatLon: 34.5"));
    }

    @Test
    public void sizeAndDurationStrings() {
        // With si false the steps are 1024 and units are KB and MB. With si true the step is 1000
        // with kB, so 999 stays in bytes and 1536 / 1000 rounds to 1.5 kB.
        assertEquals("1023 B", NEOSUtils.getSizeString(1023, false));
        assertEquals("1.0 KB", NEOSUtils.getSizeString(1024, false));
        assertEquals("1.5 KB", NEOSUtils.getSizeString(1536, false));
        assertEquals("1.0 MB", NEOSUtils.getSizeString(1048576, false));
        assertEquals("999 B", NEOSUtils.getSizeString(999, true));
        assertEquals("1.5 kB", NEOSUtils.getSizeString(1536, true));
        // Milliseconds are truncated, so 59999 shows 59s. Hours do not wrap at 24: 90000000 ms is
        // 25h.
        assertEquals("00h:00m:59s", NEOSUtils.convertMillisecondsToHoursMinutesSeconds(59999));
        assertEquals("01h:02m:05s", NEOSUtils.convertMillisecondsToHoursMinutesSeconds(3725000));
        assertEquals("25h:00m:00s", NEOSUtils.convertMillisecondsToHoursMinutesSeconds(90000000));
        // 1500 ms after the epoch is shown in UTC as ISO-8601 with milliseconds.
        assertEquals("1970-01-01T00:00:01.500Z", NEOSUtils.formatTime(1500));
    }
}
