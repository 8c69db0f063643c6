package be.zalbera.ilabt.jfed.util.library;

import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.security.PublicKey;

/** Converts a public key to the OpenSSH authorized_keys form. */
public class PublicKeyConvertor {
    private final PublicKey publicKey;

    private PublicKeyConvertor(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public static PublicKeyConvertor fromPublicKey(PublicKey publicKey) {
        return new PublicKeyConvertor(publicKey);
    }

    /** @return "ssh-rsa AAAA...", or null for key types other than RSA */
    public String getOpensshFormString() {
        return KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(publicKey);
    }
}
