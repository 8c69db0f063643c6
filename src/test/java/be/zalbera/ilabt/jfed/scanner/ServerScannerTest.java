/*
 * Starts a TestbedStandIn in a temporary directory, builds a logged-in Guice injector for it, and
 * scans its AM URLs with ServerScanner. createResult turns the scanner's collected facts into a
 * Testbed, whose URN, authority and per-version service URLs are checked. One test also saves the
 * result as a stored authority list, reads it back, and scans an unreachable address to see the
 * connection failure.
 */
package be.zalbera.ilabt.jfed.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.StandInUser;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacySfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacyStoredAuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.scanner.ScanResultPanelController;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import stubs.testbed.TestbedStandIn;

/** Scans of the testbed stand-in's AM URLs find its URN and list the URL of each AM API version under that version. */
public class ServerScannerTest {
    /** An injector logged in as the stand-in's user, with the stand-in's testbed list. */
    private static Injector login(TestbedStandIn standIn, Path dir) throws Exception {
        // One preferences module, pointing at testbeds.json in the temporary directory, is used
        // both for the user login and as an injector module.
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        return Guice.createInjector(new BasicAuthoritiesModule(), new DirectUserModule(StandInUser.login(standIn, prefs)),
                new PreLoginCoreModule(), new PostLoginCoreModule(), prefs);
    }

    /** A scanner of one URL that trusts every server certificate. */
    private static ServerScanner scanner(Injector injector, String url) {
        ScanFeedback trustAll = new ScanFeedback() {
            @Override public boolean trustNonSelfSignedCert(List<X509Certificate> c) { return true; }
            @Override public boolean trustSelfSignedCert(List<X509Certificate> c) { return true; }
            @Override public boolean trustAlias(String h, String s) { return true; }
        };
        // The single URL to scan goes in the second list of the scanner input; all collaborators
        // come from the logged-in injector.
        return new ServerScanner(injector.getInstance(Logger.class),
                new AuthorityScannerInput(new ArrayList<>(), Collections.singletonList(url), new ArrayList<>(), new ArrayList<>(), null, null, false),
                trustAll, injector.getInstance(JFedPreferences.class), false, injector.getInstance(GeniUserProvider.class),
                injector.getInstance(JFedConnectionProvider.class));
    }

    /** A scan of the stand-in's AM API v2 URL lists it under v2 (its GetVersion reply's geni_api), and the v3 URL under v3. */
    @Test
    public void scanOfV2UrlListsItUnderV2() throws Exception {
        Path dir = Files.createTempDirectory("scan");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            ServerScanner scanner = scanner(login(standIn, dir), standIn.getAmUrl(2));
            scanner.scan();
            // createResult is static and takes the six fact collections that scan filled.
            Testbed testbed = ServerScanner.createResult(scanner.getTypes(), scanner.getUrlsByApi(), scanner.getHrns(),
                    scanner.getUrns(), scanner.getTrustedAuthCerts(), scanner.getTrustedAlias());
            // toMap keyed by API version throws on a duplicate version, and Map.of equality allows
            // only versions 2 and 3, so each version must map to exactly its own URL.
            assertEquals(java.util.Map.of("2", standIn.getAmUrl(2), "3", standIn.getAmUrl(3)), testbed.getServers().get(0).getServices()
                    .stream().collect(Collectors.toMap(Service::getApiVersion, Service::getUrl)));
        }
    }

    @Test
    public void scanFindsStandInAggregateManager() throws Exception {
        Path dir = Files.createTempDirectory("scan");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Injector injector = login(standIn, dir);
            List<String> lines = new ArrayList<>();
            ServerScanner scanner = scanner(injector, standIn.getAmUrl(3));
            // Scanner output lines are kept and joined into the failure message of the next
            // assertion.
            scanner.addResultListener(lines::add);
            scanner.scan();

            assertTrue(String.join("\n", lines), scanner.isGetVersionSuccess());
            assertEquals(TestbedStandIn.AM_URN, scanner.getUrns().getMostTrustedValue());
            // The URN must come from the scan with a certainty above USER_INPUT, not only from
            // input.
            assertTrue(scanner.getUrns().getMostTrustedScannedSingleFact().getCertainty().isMoreCertainThan(ServerScanner.ScanCertainty.USER_INPUT));
            Testbed testbed = ServerScanner.createResult(scanner.getTypes(), scanner.getUrlsByApi(), scanner.getHrns(),
                    scanner.getUrns(), scanner.getTrustedAuthCerts(), scanner.getTrustedAlias());
            assertEquals(TestbedStandIn.AM_URN, testbed.getDefaultComponentManagerUrn());
            assertEquals(TestbedStandIn.AUTHORITY, testbed.getServers().get(0).getUrnTld());
            // Sorting makes the check independent of service order, so the expected list must
            // already be in sorted order, with the v2 URL before the v3 one.
            List<String> urls = testbed.getServers().get(0).getServices().stream().map(Service::getUrl).sorted().collect(Collectors.toList());
            assertEquals(java.util.Arrays.asList(standIn.getAmUrl(2), standIn.getAmUrl(3)), urls);

            // saved as a stored authority list (the result panel's XML), it reads back as the same authority
            LegacySfaAuthority authority = ScanResultPanelController.convertToSfaAuthority(testbed);
            // toXml with both flags false is turned into bytes and loaded back, as it would be
            // from a saved file.
            List<LegacySfaAuthority> saved = LegacyStoredAuthorityList.load(new ByteArrayInputStream(
                    LegacyStoredAuthorityList.toXml(Collections.singletonList(authority), false, false).getBytes(StandardCharsets.UTF_8)));
            assertEquals(TestbedStandIn.AM_URN, saved.get(0).getUrn());
            // The loaded URLs are keyed by ServerType, here the AM role with version "3".
            assertEquals(new URL(standIn.getAmUrl(3)), saved.get(0).getUrls().get(new ServerType(ServerType.GeniServerRole.AM, "3")));

            // Reuses the logged-in injector, but port 1 on loopback is expected to refuse the
            // connection.
            ServerScanner unreachable = scanner(injector, "https://127.0.0.1:1/am/3");
            unreachable.scan();
            assertFalse(unreachable.isConnectionSuccess());
        }
    }
}
