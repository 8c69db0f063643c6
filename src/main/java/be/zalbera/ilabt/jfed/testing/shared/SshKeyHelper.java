package be.zalbera.ilabt.jfed.testing.shared;

import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.Nonnull;

/**
 * The SSH key pair a test puts on the nodes it creates and logs in with: a given pair, or a fresh RSA pair.
 */
public class SshKeyHelper {
    @Nonnull
    private final PublicKey publicKey;
    @Nonnull
    private final PrivateKey privateKey;

    public SshKeyHelper(@Nonnull PublicKey publicKey, @Nonnull PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** A new random 2048 bit RSA key pair. */
    public static SshKeyHelper createRandom() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            return new SshKeyHelper(pair.getPublic(), pair.getPrivate());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA not available", e);
        }
    }

    @Nonnull
    public PublicKey getSshPublicKey() {
        return publicKey;
    }

    @Nonnull
    public PrivateKey getSshPrivateKey() {
        return privateKey;
    }

    /** The public key in OpenSSH authorized_keys format. */
    @Nonnull
    public String getSshPublicKeyString() {
        return KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(publicKey);
    }
}
