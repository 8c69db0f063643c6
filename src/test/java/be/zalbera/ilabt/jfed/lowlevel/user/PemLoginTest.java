/*
 * Builds users from PEM text that holds a private key and its certificate, made by TestPemUtil for
 * one fixed URN. A plain PEM becomes a GeniUser straight away. An encrypted PEM file gives login
 * info that stays locked until login gets the right password, and it survives a save and load
 * through UserLoginInfoManager. A PEM whose certificate belongs to another key is refused.
 */
package be.zalbera.ilabt.jfed.lowlevel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestPemUtil;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidPasswordException;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Logging in from a PEM file holding a private key (plain or encrypted) and the user certificate.
 */
public class PemLoginTest {
    private static final String URN = "urn:publicid:IDN+authority.example.com+user+tester";

    @Test
    public void loginFromPlainPem() throws Exception {
        final TestPemUtil keys = new TestPemUtil(URN, "0e2a4b1c-0000-4000-8000-000000000001");
        final GeniUser user = new GeniUserFactory(null).createGeniUser(keys.keyAndCertPem(null), null, null, null);
        assertEquals(URN, user.getUserUrnString());
        // The resource name is the last plus-separated part of URN, here tester.
        assertEquals("tester", user.getUserUrn().getResourceName());
        assertEquals(keys.keyPair.getPublic(), user.getPublicKey());
        assertEquals(keys.certificate, user.getClientCertificateChain().get(0));
    }

    @Test
    public void loginFromEncryptedPemFileNeedsPasswordAndIsReloaded() throws Exception {
        final TestPemUtil keys = new TestPemUtil(URN, "0e2a4b1c-0000-4000-8000-000000000002");
        final File dir = Files.createTempDirectory("pemlogin").toFile();
        final File pemFile = new File(dir, "user.pem");
        IOUtils.stringToFile(pemFile, keys.keyAndCertPem("secret".toCharArray()));

        final UserLoginInfoFactory factory = new UserLoginInfoFactory(new GeniUserFactory(null));
        final UserLoginInfo info = factory.createKeyCertFileUserLoginInfo(pemFile);
        // Before any password is given, the info is locked but already valid, and the URN can be
        // read without the encrypted key.
        assertFalse(info.isUnlocked());
        assertTrue(info.isValid());
        assertEquals(URN, info.getUserUrn().getValue());
        // Both a null password and a wrong one must raise InvalidPasswordException and not some
        // other error.
        for (String wrong : new String[]{null, "wrong"}) {
            try {
                info.login(wrong == null ? null : wrong.toCharArray());
                fail("login without the right password must fail");
            } catch (InvalidPasswordException expected) {
                // expected
            }
        }
        assertEquals(keys.keyPair.getPrivate(), info.login("secret".toCharArray()).getPrivateKey());

        // The properties store is expected to record the PEM file path, so the reloaded info
        // points at the same file and can still log in with the same password.
        final File store = new File(dir, "login.properties");
        new UserLoginInfoManager(factory, store).save(info);
        final UserLoginInfo reloaded = new UserLoginInfoManager(factory, store).load();
        assertEquals(pemFile.getAbsolutePath(), ((KeyCertFileUserLoginInfo) reloaded).getFile().getAbsolutePath());
        assertEquals(URN, reloaded.login("secret".toCharArray()).getUserUrnString());
    }

    @Test(expected = InvalidLoginException.class)
    public void certificateOfOtherKeyIsRefused() throws Exception {
        final TestPemUtil a = new TestPemUtil(URN, "0e2a4b1c-0000-4000-8000-000000000003");
        final TestPemUtil b = new TestPemUtil(URN, "0e2a4b1c-0000-4000-8000-000000000004");
        final String pem = a.keyAndCertPem(null);
        // Keeps a's key section, everything before its certificate marker, and appends b's
        // certificate, so the key and the certificate no longer belong together.
        new GeniUserFactory(null).createGeniUser(pem.substring(0, pem.indexOf("-----BEGIN CERTIFICATE")) + b.certificatePem(), null, null, null);
    }
}
