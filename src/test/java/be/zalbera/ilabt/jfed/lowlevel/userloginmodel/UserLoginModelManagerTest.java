package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.lowlevel.TestPemUtil;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.testbed.TestCa;
import stubs.testbed.TestbedStandIn;

/**
 * Logging in through the user login model manager with a key+certificate PEM, as the GUI's first-login
 * parameters do: the stand-in's user PEM file, an encrypted PEM that needs its password, and a PlanetLab login
 * file with an encrypted key, whose certificate comes from a registry on loopback.
 */
public class UserLoginModelManagerTest {
    private Path dir;
    /**
     * Value of jfed.userdata.dir before the test, null when it was unset, so restoreUserData knows
     * whether to clear it or set it back.
     */
    private String oldUserData;

    @Before
    public void isolateUserData() throws Exception {
        dir = Files.createTempDirectory("loginmodel");
        oldUserData = System.getProperty("jfed.userdata.dir");
        System.setProperty("jfed.userdata.dir", dir.resolve("userdata").toString());
    }

    @After
    public void restoreUserData() {
        // System.setProperty refuses a null value, so an originally unset property is restored by
        // clearing it.
        if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
        else System.setProperty("jfed.userdata.dir", oldUserData);
    }

    /**
     * Each call builds a new injector that shares no instances with earlier ones; the preferences
     * module is given a testbeds.json path inside the test folder.
     */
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

            // A manager from a fresh injector shares nothing with the first one, so what load
            // finds can only come from what save wrote to the user data folder.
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
            // Text without a key and a certificate is refused as soon as it is set, with
            // InvalidLoginException.
            manager.getKeyCertUserLoginModel().setKeyCertPemString("no key here");
            fail("text without key and certificate accepted");
        } catch (InvalidLoginException expected) {
        }
        String urn = "urn:publicid:IDN+standin.test+user+alice";
        manager.getKeyCertUserLoginModel().setKeyCertPemString(new TestPemUtil(urn, "0b1c2d3e-0000-4000-8000-000000000001").keyAndCertPem("secret".toCharArray()));
        assertTrue(manager.getKeyCertUserLoginModel().isPasswordRequired());
        // unlock reports a wrong password by returning false rather than throwing, and the model
        // stays locked, so the login below fails with IllegalStateException.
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

    @Test
    public void planetlabLoginWithEncryptedKeyFetchesTheCertificateOnceUnlocked() throws Exception {
        String urn = "urn:publicid:IDN+registry.test+user+alice";
        TestPemUtil user = new TestPemUtil(urn, "0b1c2d3e-0000-4000-8000-000000000002");
        String keyAndCert = user.keyAndCertPem("secret".toCharArray());
        TestCa ca = new TestCa("Registry CA");
        // The registry's TLS certificate comes from a throwaway test CA, which the client is told
        // to trust further down.
        TestCa.Issued serverCert = ca.issue("localhost", null, "127.0.0.1");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The key entry carries the server certificate followed by its CA; the entry and the key
        // manager both use an empty password, as kmf.init below does.
        keyStore.setKeyEntry("server", serverCert.privateKey, new char[0], new Certificate[]{serverCert.certificate, ca.getCaCert()});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back with getAddress when the registry URL
        // is built into the login file.
        HttpsServer registry = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        registry.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The credential needs no more than owner_gid holding the user's certificate PEM, which is
        // what the login model is expected to take as the certificate.
        String credential = "<signed-credential><credential><owner_gid>" + user.certificatePem() + "</owner_gid></credential></signed-credential>";
        registry.createContext("/", exchange -> {
            // The reply is an XML-RPC methodResponse with one string parameter; escaping the angle
            // brackets keeps the credential as text inside the string element instead of nested
            // elements.
            byte[] reply = ("<?xml version=\"1.0\"?><methodResponse><params><param><value><string>"
                    + credential.replace("<", "&lt;").replace(">", "&gt;") + "</string></value></param></params></methodResponse>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        registry.start();
        try {
            Injector injector = injector();
            // Trusting the test CA lets the login model's HTTPS call to the registry accept the
            // server certificate.
            injector.getInstance(JFedTrustStore.class).addTrustedCertificate(ca.getCaCert());
            UserLoginModelManager manager = injector.getInstance(UserLoginModelManager.class);
            manager.setUserLoginModelType(UserLoginModelManager.UserLoginModelType.PLANETLAB);
            PlanetlabUserLoginModel planetlab = manager.getPlanetlabUserLoginModel();
            // The login file is a header line, the user URN, the registry URL, and the encrypted
            // private key, which is the PEM cut just before its certificate.
            planetlab.setSshPrivateKeyString("fed4fire planetlab login\nurn=" + urn + "\nregistry=https://127.0.0.1:"
                    + registry.getAddress().getPort() + "/\n" + keyAndCert.substring(0, keyAndCert.indexOf("-----BEGIN CERTIFICATE")));
            assertTrue(planetlab.isReadyToFetchCertificate());
            planetlab.fetchCertificate();
            // Fetching the certificate does not decrypt the key, so a password is still asked for.
            assertTrue(planetlab.isPasswordRequired());
            assertFalse(planetlab.unlock("wrong"));
            assertTrue(planetlab.unlock("secret"));
            manager.login();
            assertEquals(urn, manager.getLoggedInGeniUser().getUserUrnString());
        } finally {
            // stop(0) shuts the registry down without waiting for open exchanges, and the finally
            // block runs it even when an assertion fails.
            registry.stop(0);
        }
    }
}
