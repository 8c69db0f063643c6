package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.lowlevel.TestPemUtil;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

/**
 * Logging in through the user login model manager with a key+certificate PEM, as the GUI's first-login
 * parameters do: the stand-in's user PEM file, and an encrypted PEM that needs its password.
 */
public class UserLoginModelManagerTest {
    private Path dir;
    private String oldUserData;

    @Before
    public void isolateUserData() throws Exception {
        dir = Files.createTempDirectory("loginmodel");
        oldUserData = System.getProperty("jfed.userdata.dir");
        System.setProperty("jfed.userdata.dir", dir.resolve("userdata").toString());
    }

    @After
    public void restoreUserData() {
        if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
        else System.setProperty("jfed.userdata.dir", oldUserData);
    }

    private Injector injector() {
        return Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(),
                new CorePreferencesModule(dir.resolve("testbeds.json").toString()));
    }

    @Test
    public void loginWithPemFileSaveAndLoad() throws Exception {
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            UserLoginModelManager manager = injector().getInstance(UserLoginModelManager.class);
            manager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.KEY_CERT_INTERNAL_INFO);
            manager.getKeyCertUserLoginModel().setKeyCertPemFile(standIn.getUserPemFile().toFile());
            assertFalse(manager.getKeyCertUserLoginModel().isPasswordRequired());
            manager.login();
            assertTrue(manager.isUserLoggedIn());
            assertEquals(TestbedStandIn.userUrn("tester"), manager.getLoggedInGeniUser().getUserUrnString());
            assertEquals(TestbedStandIn.AM_URN, manager.getLoggedInGeniUser().getUserAuthorityServer().getDefaultComponentManagerUrn());
            manager.save();

            UserLoginModelManager next = injector().getInstance(UserLoginModelManager.class);
            next.load();
            assertEquals(standIn.getUserPemFile().toFile().getAbsoluteFile(), next.getKeyCertUserLoginModel().getKeyCertPemFile().getAbsoluteFile());
            assertEquals(TestbedStandIn.userUrn("tester"), next.getKeyCertUserLoginModel().getUserUrn().getValue());
        }
    }

    @Test
    public void encryptedPemNeedsItsPassword() throws Exception {
        UserLoginModelManager manager = injector().getInstance(UserLoginModelManager.class);
        try {
            manager.getKeyCertUserLoginModel().setKeyCertPemString("no key here");
            fail("text without key and certificate accepted");
        } catch (InvalidLoginException expected) {
        }
        String urn = "urn:publicid:IDN+standin.test+user+alice";
        manager.getKeyCertUserLoginModel().setKeyCertPemString(new TestPemUtil(urn, "0b1c2d3e-0000-4000-8000-000000000001").keyAndCertPem("secret".toCharArray()));
        assertTrue(manager.getKeyCertUserLoginModel().isPasswordRequired());
        assertFalse(manager.getKeyCertUserLoginModel().unlock("wrong"));
        try {
            manager.login();
            fail("logged in with a locked key");
        } catch (IllegalStateException expected) {
        }
        assertTrue(manager.getKeyCertUserLoginModel().unlock("secret"));
        manager.login();
        assertEquals(urn, manager.getLoggedInGeniUser().getUserUrnString());
    }
}
