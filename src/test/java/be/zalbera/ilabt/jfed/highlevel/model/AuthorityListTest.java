/*
 * Loads an AuthorityList from the directory the TestbedStandIn writes plus an authorities.xml file
 * written with LegacyStoredAuthorityList, and looks authorities up by URN. The first case finds
 * both the directory's AM and an extra stored authority. The second shows a stored entry with the
 * AM's URN taking the directory's place, and an unusable stored file being ignored so the
 * directory entry comes back. Each case points jfed.userdata.dir at a fresh temporary directory
 * and restores it afterwards.
 */
package be.zalbera.ilabt.jfed.highlevel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedAuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacySfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacyStoredAuthorityList;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.IOUtils;

import com.google.inject.Guice;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

/**
 * The authority list of the older programs (as the origins service and replay tool load it): the testbed
 * directory the stand-in wrote, plus a stored authority list file as the scanner saves it.
 */
public class AuthorityListTest {
    /**
     * URN of an authority that only the stored file knows.
     */
    private static final String EXTRA_URN = "urn:publicid:IDN+extra.example+authority+cm";
    private Path dir;
    /**
     * Value of jfed.userdata.dir before the test, restored afterwards; null when it was not set.
     */
    private String oldUserData;

    @Before
    public void isolateUserData() throws Exception {
        dir = Files.createTempDirectory("authlist");
        oldUserData = System.getProperty("jfed.userdata.dir");
        System.setProperty("jfed.userdata.dir", dir.resolve("userdata").toString());
    }

    @After
    public void restoreUserData() {
        // System.setProperty refuses a null value, so a property that was unset is cleared
        // instead.
        if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
        else System.setProperty("jfed.userdata.dir", oldUserData);
    }

    private AuthorityList load(File stored) {
        // A new injector for each load, so each load builds its own preferences from testbeds.json
        // in the temporary directory.
        JFedPreferences prefs = Guice.createInjector(new CorePreferencesModule(dir.resolve("testbeds.json").toString()))
                .getInstance(JFedPreferences.class);
        AuthorityListModel model = new JFedAuthorityList(stored, prefs).get();
        // The AuthorityFinder works on the same model, so what the finder returns can be turned
        // back into entries of this list.
        return new AuthorityList(model, new AuthorityFinder(model, prefs));
    }

    private static LegacySfaAuthority authority(String urn, String hrn, String amUrl) throws Exception {
        // One AM of API version 3 at the given URL, one proxy host on port 22, and a fixed
        // location.
        return new LegacySfaAuthority(urn, hrn, new LegacySfaAuthority.Location("BE", 51.05, 3.72),
                Collections.singletonMap(new ServerType(ServerType.GeniServerRole.AM, 3), new URL(amUrl)),
                Collections.singletonList(new LegacySfaAuthority.ProxyInfo("proxy.extra.example", "22", null)), null, "custom");
    }

    @Test
    public void directoryAndStoredAuthorities() throws Exception {
        // try-with-resources closes the TestbedStandIn at the end, also when an assertion fails.
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            File stored = dir.resolve("authorities.xml").toFile();
            IOUtils.stringToFile(stored, LegacyStoredAuthorityList.toXml(
                    Collections.singletonList(authority(EXTRA_URN, "Extra", "https://am.extra.example:12369/am/3")), false, false));
            AuthorityList list = load(stored);

            AuthorityInfo am = list.getByUrn(TestbedStandIn.AM_URN, AuthorityListModel.SubAuthMatchingMode.EXACT_SUBAUTHORITY);
            // The AM entry from the directory carries the GENI AM v3 URL that the TestbedStandIn
            // serves.
            assertEquals(new URL(standIn.getAmUrl(3)), ApiInfo.findUrl(am.getSfaAuthority().getServer(), ApiInfo.ApiName.GENI_AM, 3));
            // one info per authority, whichever URN leads to it
            assertSame(am, list.get(list.finder().findByUrn("urn:publicid:IDN+standin.test+node+node0", AuthorityFinder.Purpose.CREATE_SLIVER)));
            // a project (sub-authority) URN only matches when the top-level authority is allowed
            String projectSlice = "urn:publicid:IDN+standin.test:standinproject+slice+s1";
            assertNull(list.getByUrn(projectSlice, AuthorityListModel.SubAuthMatchingMode.EXACT_SUBAUTHORITY));
            assertSame(am, list.getByUrn(projectSlice, AuthorityListModel.SubAuthMatchingMode.ALLOW_TOPLEVEL));

            // The extra authority exists only in the stored file, so its name, AM URL and proxy
            // must all be read back from the XML.
            AuthorityInfo extra = list.getByUrn(EXTRA_URN, AuthorityListModel.SubAuthMatchingMode.EXACT_SUBAUTHORITY);
            assertEquals("Extra", extra.getSfaAuthority().getHrn());
            assertEquals(new URL("https://am.extra.example:12369/am/3"), ApiInfo.findUrl(extra.getSfaAuthority().getServer(), ApiInfo.ApiName.GENI_AM, 3));
            assertEquals("proxy.extra.example", extra.getSfaAuthority().getProxies().get(0).getHostname());
        }
    }

    @Test
    public void storedAuthorityReplacesDirectoryTestbedAndBrokenFileIsIgnored() throws Exception {
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            File stored = dir.resolve("authorities.xml").toFile();
            List<LegacySfaAuthority> own = Arrays.asList(authority(TestbedStandIn.AM_URN, "Own stand-in", "https://127.0.0.1:1/am/3"));
            IOUtils.stringToFile(stored, LegacyStoredAuthorityList.toXml(own, false, false));
            AuthorityInfo am = load(stored).getByUrn(TestbedStandIn.AM_URN, AuthorityListModel.SubAuthMatchingMode.EXACT_SUBAUTHORITY);
            // With the same URN in both sources, the stored entry's name and URL win over the
            // directory's.
            assertEquals("Own stand-in", am.getSfaAuthority().getHrn());
            assertEquals(new URL("https://127.0.0.1:1/am/3"), ApiInfo.findUrl(am.getSfaAuthority().getServer(), ApiInfo.ApiName.GENI_AM, 3));

            // The urn attribute is not a valid URN; loading must not throw and must fall back to
            // the directory's AM URL.
            IOUtils.stringToFile(stored, "<authorities><authority urn=\"not a urn\"/></authorities>");
            am = load(stored).getByUrn(TestbedStandIn.AM_URN, AuthorityListModel.SubAuthMatchingMode.EXACT_SUBAUTHORITY);
            assertEquals(new URL(standIn.getAmUrl(3)), ApiInfo.findUrl(am.getSfaAuthority().getServer(), ApiInfo.ApiName.GENI_AM, 3));
        }
    }
}
