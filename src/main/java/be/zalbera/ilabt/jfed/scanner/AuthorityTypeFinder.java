/*
 * Guesses which AuthorityType a server is from a URL, a URN or a GetVersion reply map. The URL,
 * URN and GetVersion finders each build a fresh ScannedInformation and add a type with a
 * ScanCertainty for every rule that matches. Rules are not exclusive, so one input can add several
 * types, or the same type more than once. Only the GetVersion reply can give CONFIRMED.
 */
package be.zalbera.ilabt.jfed.scanner;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

public class AuthorityTypeFinder {

    /**
     * Substring rules run first, then a fixed port table. Example: a URL containing foam/gapi
     * matches the foam/gapi, foam and gapi rules, adding FOAM twice as GOOD_GUESS and once as
     * GUESS.
     */
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromUrl(String urlStr) {
        ServerScanner.ScannedInformation<AuthorityType> res = new ServerScanner.ScannedInformation<>();
        if (urlStr.contains("protogeni/xmlrpc"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.EMULAB);
        if (urlStr.contains("foam/gapi"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.FOAM);
        if (urlStr.contains("protogeni"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.EMULAB);
        if (urlStr.contains("foam"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.FOAM);
        if (urlStr.contains("gapi"))
            res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.FOAM);
        if (urlStr.contains("orca/xmlrpc"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.ORCA);
        if (urlStr.contains("orca"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.ORCA);

        // getPort returns -1 when the URL names no port, so no port rule fires; an unparseable
        // string keeps only the substring results.
        try {
            URL url = new URL(urlStr);

            int port = url.getPort();
            if (port == 3626)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.FOAM);
            if (port == 12346)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.SFAWRAP);
            if (port == 12345)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.SFAWRAP);
            if (port == 12369)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.EMULAB);
            if (port == 11443)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.ORCA);
            if (port == 5001)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.FOAM);
            if (port == 8001)
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.GCF);
        } catch (MalformedURLException ignored) {
        }

        return res;
    }

    /**
     * The checks are case-sensitive substring tests; for example, a URN containing both openflow
     * and foam adds FOAM as GUESS twice.
     */
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromUrn(String urn) {
        ServerScanner.ScannedInformation<AuthorityType> res = new ServerScanner.ScannedInformation<>();

        if (urn.contains("foam"))
            res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.FOAM);

        if (urn.contains("exogeni"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.ORCA);
        if (urn.contains("instageni"))
            res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.EMULAB);
        if (urn.contains("openflow"))
            res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.FOAM);

        if (urn.contains("gcf"))
            res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.GCF);

        return res;
    }

    /**
     * Returns null, not an empty result, for a null reply. It reads am_type from the code map and
     * keys of the value map, and skips either entry when it is not a map.
     */
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromGetVersionReply(Map getVersionData) {
        ServerScanner.ScannedInformation<AuthorityType> res = new ServerScanner.ScannedInformation<>();
        if (getVersionData == null)
            return null;

        if (getVersionData.containsKey("code") && getVersionData.get("code") instanceof Map) {
            Map code = (Map) getVersionData.get("code");

            if (code.containsKey("am_type")) {
                // Concatenation turns any value, including null, into text before comparing.
                // Matching ignores case, so GCF2 gives GCF as CONFIRMED.
                String amType = "" + code.get("am_type");
                if (amType.equalsIgnoreCase("emulab") || amType.equalsIgnoreCase("protogeni"))
                    res.add(ServerScanner.ScanCertainty.CONFIRMED, AuthorityType.EMULAB);
                if (amType.equalsIgnoreCase("sfa"))
                    res.add(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.SFAWRAP);
                if (amType.equalsIgnoreCase("gcf") || amType.equalsIgnoreCase("gcf2"))
                    res.add(ServerScanner.ScanCertainty.CONFIRMED, AuthorityType.GCF);
            }
        }

        if (getVersionData.containsKey("value") && getVersionData.get("value") instanceof Map) {
            Map value = (Map) getVersionData.get("value");

            // An sfa key under value gives only GUESS for SFAWRAP, below the GOOD_GUESS that
            // am_type sfa gives.
            if (value.containsKey("foam_version"))
                res.add(ServerScanner.ScanCertainty.CONFIRMED, AuthorityType.FOAM);
            if (value.containsKey("sfa"))
                res.add(ServerScanner.ScanCertainty.GUESS, AuthorityType.SFAWRAP);
        }


        return res;
    }

    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromCert(X509Certificate certificate) {
        return null;
    }


}
