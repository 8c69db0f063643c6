/*
 * IPv4 text is checked and split as plain strings. IPv6 text is parsed by InetAddress.getByName
 * only after a character check has ruled out hostnames. The IPv4 simplify and subnet methods
 * expect valid input, while getInet6Subnetwork returns null for invalid text.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Checks and splits IPv4/IPv6 address text (no name lookups). */
public final class InetAddressUtil {
    private InetAddressUtil() {
    }

    /** Four dot-separated decimal numbers 0-255. */
    public static boolean isValidInet4Address(String address) {
        if (address == null) {
            return false;
        }
        // Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts, one of them empty,
        // and is rejected.
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The length cap before parseInt keeps the number small. Example: "256" passes the
            // digit checks but fails at more than 255.
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit) || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /** Drops leading zeros of each part: "010.001.000.009" becomes "10.1.0.9". Expects a valid address. */
    public static String simplifyInet4Address(String address) {
        String[] parts = address.trim().split("\\.");
        StringBuilder res = new StringBuilder();
        for (String part : parts) {
            if (res.length() > 0) {
                res.append('.');
            }
            res.append(Integer.parseInt(part));
        }
        return res.toString();
    }

    /** The /24 network part: "10.1.2.3" gives "10.1.2". */
    public static String getInet4Subnetwork(String simplifiedAddress) {
        // Text with no dot makes lastIndexOf return -1, and substring then throws.
        return simplifiedAddress.substring(0, simplifiedAddress.lastIndexOf('.'));
    }

    private static Inet6Address parseInet6(String address) {
        // Requiring a colon and only hex digits, colons and dots keeps hostnames away from
        // getByName, so no name lookup is done.
        if (address == null || !address.contains(":") || !address.trim().matches("[0-9a-fA-F:.]+")) {
            return null;
        }
        try {
            InetAddress parsed = InetAddress.getByName(address.trim());
            return parsed instanceof Inet6Address ? (Inet6Address) parsed : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static boolean isValidInet6Address(String address) {
        return parseInet6(address) != null;
    }

    /** An IPv6 netmask is a prefix length 0-128. */
    public static boolean isValidInet6Netmask(String netmask) {
        if (netmask == null || !netmask.trim().matches("[0-9]{1,3}")) {
            return false;
        }
        // The regex allows at most three digits, so parseInt cannot overflow. "129" is rejected
        // here.
        return Integer.parseInt(netmask.trim()) <= 128;
    }

    /** The /64 network part as four hex groups: "2001:db8:0:1::5" gives "2001:db8:0:1"; null if invalid. */
    public static String getInet6Subnetwork(String address) {
        Inet6Address parsed = parseInet6(address);
        if (parsed == null) {
            return null;
        }
        byte[] b = parsed.getAddress();
        StringBuilder res = new StringBuilder();
        // Byte pairs 0-1, 2-3, 4-5 and 6-7 form the first four 16-bit groups. toHexString drops
        // leading zeros, so bytes 0x0d and 0xb8 give "db8".
        for (int i = 0; i < 8; i += 2) {
            if (res.length() > 0) {
                res.append(':');
            }
            res.append(Integer.toHexString(((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF)));
        }
        return res.toString();
    }
}
