/*
 * Round-trips freshly generated 2048-bit RSA keys through PuTTYPrivateKeyFile.write and parse. One
 * test writes the key under a password and checks that the parsed file stays locked until unlock
 * gets the right password, after which the private and public keys match the original. The other
 * test cuts an unencrypted file short and expects parse to throw IOException.
 */
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.Test;

/**
 * A password protected PuTTY key file reads back as the same key, and only with the right password.
 */
public class PuTTYPrivateKeyFileTest {
    @Test
    public void encryptedKeyFileNeedsRightPassword() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        final RSAPrivateCrtKey key = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
        final PuTTYPrivateKeyFile ppk = PuTTYPrivateKeyFile.parse(PuTTYPrivateKeyFile.write(key, "user", "pw".toCharArray()));
        assertTrue(ppk.isEncrypted());
        assertFalse(ppk.isUnlocked());
        try {
            // A wrong password is expected to surface as IOException, and the same object must
            // still accept a later unlock with the right one.
            ppk.unlock("wrong".toCharArray());
            fail("wrong password must be refused");
        } catch (IOException expected) {
            // expected
        }
        ppk.unlock("pw".toCharArray());
        assertEquals(key, ppk.getPrivateKey());
        assertEquals(key.getModulus(), ppk.getPublicKey().getModulus());
    }

    @Test
    public void truncatedKeyFileIsRefusedWithIOException() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        final String content = PuTTYPrivateKeyFile.write((RSAPrivateCrtKey) gen.generateKeyPair().getPrivate(), "user", null);
        // Keeps everything up to the newline after the Private-Lines header plus the next nine
        // characters, so the private key block is cut off a few characters into its first line.
        final String truncated = content.substring(0, content.indexOf('\n', content.indexOf("Private-Lines: ")) + 10);
        try {
            PuTTYPrivateKeyFile.parse(truncated);
            fail("a truncated key file must be refused");
        } catch (IOException expected) {
            // expected
        }
    }
}
