/*
 * Reads and writes keys and certificates, converting between text formats and Java security
 * objects. Each PEM entry point first splits the text with pemBlocks into (type, block text)
 * pairs, so certificates and keys can share one text. The private-key readers then pass the first
 * private-key block to readPrivateKey, which uses Bouncy Castle to parse the block, decrypt it
 * with the password when needed, and convert it. OpenSSH public keys and SSH agent identities are
 * built and read as sequences of length-prefixed byte strings through writeSshString and
 * readSshString. The class has no mutable state: its only fields are the shared provider and two
 * compiled patterns.
 */
package be.zalbera.ilabt.jfed.util;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keys and certificates: PEM private keys (PKCS#1 "RSA PRIVATE KEY", PKCS#8 "PRIVATE KEY", both optionally
 * password-encrypted), X.509 certificate chains in PEM, and the OpenSSH public key format.
 */
public class KeyUtil {
    /**
     * Bouncy Castle provider object, passed directly to every key converter, decryptor and
     * encryptor builder in this class.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * Group 1 is the block type. The \1 back-reference makes the END line repeat that type, so a
     * "BEGIN CERTIFICATE" line can't close on "END PRIVATE KEY". DOTALL lets the body span lines,
     * and the lazy .*? stops at the nearest matching END, so a certificate followed by a key gives
     * two blocks.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    /**
     * Matches one whole "ssh-rsa <base64> [comment]" text. Group 1 is the base64 blob, and the
     * optional trailing group absorbs any comment, which is then ignored.
     */
    private static final Pattern OPENSSH_RSA = Pattern.compile("^\\s*ssh-rsa\\s+([A-Za-z0-9+/]+=*)(\\s+.*)?\\s*$", Pattern.DOTALL);

    /**
     * Thrown by the private-key readers; the two-argument form keeps the underlying Bouncy Castle
     * or JCA error as its cause.
     */
    public static class PEMDecodingException extends Exception {
        public PEMDecodingException(String message) {
            super(message);
        }

        public PEMDecodingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Selects whether findUrnsInCertAltNames reads the certificate's subject or issuer alternative
     * names.
     */
    public enum AltNamesSource {SUBJECT_ALT_NAMES, ISSUER_ALT_NAMES}

    private KeyUtil() {
    }

    /** @return the PEM blocks of the text: {type, whole block text}. */
    private static List<String[]> pemBlocks(@Nullable String pem) {
        // Each entry is {type, whole block including the BEGIN and END lines}, because PEMParser
        // and CertificateFactory are both given the block with its armour lines. A null text gives
        // an empty list, so every public caller treats null like text with no blocks.
        List<String[]> res = new ArrayList<>();
        if (pem == null)
            return res;
        Matcher m = PEM_BLOCK.matcher(pem);
        while (m.find())
            res.add(new String[]{m.group(1), m.group(0)});
        return res;
    }

    private static boolean isPrivateKeyType(String type) {
        // Matches "RSA PRIVATE KEY", "PRIVATE KEY", "ENCRYPTED PRIVATE KEY" and any other type
        // ending in those words, such as "EC PRIVATE KEY".
        return type.endsWith("PRIVATE KEY");
    }

    private static boolean isEncryptedBlock(String[] block) {
        // Recognises two encrypted forms: the PKCS#8 type "ENCRYPTED PRIVATE KEY", and a
        // traditional OpenSSL key whose body carries the "Proc-Type: 4,ENCRYPTED" header.
        return block[0].equals("ENCRYPTED PRIVATE KEY")
                || (isPrivateKeyType(block[0]) && block[1].contains("Proc-Type: 4,ENCRYPTED"));
    }

    public static boolean hasAnyPrivateKey(@Nullable String pem) {
        return pemBlocks(pem).stream().anyMatch(b -> isPrivateKeyType(b[0]));
    }

    public static boolean isPemPrivateKeyEncrypted(@Nullable String pem) {
        return pemBlocks(pem).stream().anyMatch(KeyUtil::isEncryptedBlock);
    }

    /** @return true if the text holds an RSA private key (an encrypted PKCS#8 key counts as RSA, its type can't be seen). */
    public static boolean hasRsaPrivateKey(@Nullable String pem) {
        // Walks all blocks, so a certificate placed before the key does not hide it. Traditional
        // "RSA PRIVATE KEY" and encrypted PKCS#8 blocks are decided by type alone. An unencrypted
        // "PRIVATE KEY" is parsed without a password to learn its algorithm, and a block that
        // fails to parse is skipped rather than ending the search.
        for (String[] b : pemBlocks(pem)) {
            if (b[0].equals("RSA PRIVATE KEY") || b[0].equals("ENCRYPTED PRIVATE KEY"))
                return true;
            if (b[0].equals("PRIVATE KEY")) {
                try {
                    if (readPrivateKey(b[1], null) instanceof RSAPrivateKey)
                        return true;
                } catch (PEMDecodingException e) {
                    // not a readable key
                }
            }
        }
        return false;
    }

    public static boolean hasEncryptedRsaPrivateKey(@Nullable String pem) {
        // Only the traditional RSA type and encrypted PKCS#8 count here; an encrypted "EC PRIVATE
        // KEY" passes isEncryptedBlock but is rejected by its type.
        return pemBlocks(pem).stream().anyMatch(b -> isEncryptedBlock(b)
                && (b[0].equals("RSA PRIVATE KEY") || b[0].equals("ENCRYPTED PRIVATE KEY")));
    }

    /**
     * Reads the first private key in a PEM text (which may also hold certificates).
     *
     * @param password needed only if the key is encrypted
     * @return the key, or null if the text holds no private key
     * @throws PEMDecodingException if the key can't be read, is encrypted and no or a wrong password is given
     */
    @Nullable
    public static PrivateKey pemToPrivateKey(@Nullable String pem, @Nullable char[] password) throws PEMDecodingException {
        // Only the first private-key block is read. Later key blocks are ignored, and a failure in
        // the first one is thrown rather than skipped.
        for (String[] b : pemBlocks(pem))
            if (isPrivateKeyType(b[0]))
                return readPrivateKey(b[1], password);
        return null;
    }

    @Nullable
    public static RSAPrivateKey pemToRsaPrivateKey(@Nullable String pem, @Nullable char[] password) throws PEMDecodingException {
        // A null result (no key block) is passed through. A readable key of another algorithm,
        // such as EC, becomes an error naming that algorithm.
        PrivateKey key = pemToPrivateKey(pem, password);
        if (key == null)
            return null;
        if (!(key instanceof RSAPrivateKey))
            throw new PEMDecodingException("Private key is not an RSA key but " + key.getAlgorithm());
        return (RSAPrivateKey) key;
    }

    private static PrivateKey readPrivateKey(String block, @Nullable char[] password) throws PEMDecodingException {
        // PEMParser returns a PEMKeyPair for an unencrypted traditional key, a PrivateKeyInfo for
        // unencrypted PKCS#8, and one of the two encrypted wrapper types for the encrypted forms.
        // The decryption branches turn each wrapper into one of the two unencrypted types, so the
        // two conversions after them cover all four inputs.
        try (PEMParser parser = new PEMParser(new StringReader(block))) {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BC);
            if (o instanceof PEMEncryptedKeyPair) {
                // A missing password is reported before any decryption is attempted, so the caller
                // gets this message instead of a decryption error.
                if (password == null)
                    throw new PEMDecodingException("Private key is encrypted, but no password was given");
                o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(BC).build(password));
            } else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                if (password == null)
                    throw new PEMDecodingException("Private key is encrypted, but no password was given");
                o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password));
            }
            if (o instanceof PEMKeyPair)
                return converter.getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
            if (o instanceof PrivateKeyInfo)
                return converter.getPrivateKey((PrivateKeyInfo) o);
            // Reached for a block that PEMParser reads as something other than a key. An empty
            // block makes readObject return null, which is shown as "none".
            throw new PEMDecodingException("Unsupported private key format: " + (o == null ? "none" : o.getClass().getSimpleName()));
        } catch (PEMDecodingException e) {
            throw e;
        } catch (Exception e) {
            throw new PEMDecodingException("Could not read private key (wrong password?): " + e.getMessage(), e);
        }
    }

    /** @return all certificates in the PEM text, in order (empty if there are none). */
    @Nonnull
    public static List<X509Certificate> pemToX509CertificateChain(@Nullable String pem) {
        List<X509Certificate> res = new ArrayList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Accepts both "CERTIFICATE" and "X509 CERTIFICATE" types. Each whole block, armour
            // lines included, is given to the factory as ASCII bytes, and the result keeps the
            // blocks' order in the text.
            for (String[] b : pemBlocks(pem))
                if (b[0].equals("CERTIFICATE") || b[0].equals("X509 CERTIFICATE"))
                    res.add((X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(b[1].getBytes(StandardCharsets.US_ASCII))));
        } catch (CertificateException e) {
            // One unreadable certificate aborts the whole chain with an unchecked exception
            // instead of being skipped.
            throw new IllegalArgumentException("Invalid certificate in PEM: " + e.getMessage(), e);
        }
        return res;
    }

    private static String toPem(String type, byte[] der) {
        // The MIME encoder wraps the base64 at 64 characters with "\n" and adds no separator after
        // the last line, hence the explicit "\n" before the END line. For example, 100 DER bytes
        // give 136 base64 characters, written as lines of 64, 64 and 8.
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    public static String x509certificateToPem(X509Certificate cert) {
        try {
            return toPem("CERTIFICATE", cert.getEncoded());
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String x509certificateChainToPem(@Nullable List<X509Certificate> chain) {
        StringBuilder res = new StringBuilder();
        // A null chain gives an empty string; otherwise the certificates are concatenated in list
        // order, each block ending in a newline.
        if (chain != null)
            for (X509Certificate c : chain)
                res.append(x509certificateToPem(c));
        return res.toString();
    }

    /** @return the key in traditional OpenSSL PEM form ("RSA PRIVATE KEY" for RSA keys). */
    public static char[] privateKeyToPem(PrivateKey key) {
        // Delegates with a null password, so the key is written unencrypted.
        return privateKeyToAnyPem(key, null);
    }

    public static char[] privateKeyToAnyPem(PrivateKey key) {
        return privateKeyToAnyPem(key, null);
    }

    /** @param password if not null or empty, the key is encrypted with it (AES-128-CBC, OpenSSL style). */
    public static char[] privateKeyToAnyPem(PrivateKey key, @Nullable char[] password) {
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            // A null password and a zero-length password both mean no encryption. Each call uses a
            // fresh SecureRandom for the random IV of the encrypted form.
            if (password == null || password.length == 0)
                w.writeObject(key);
            else
                w.writeObject(key, new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(BC)
                        .setSecureRandom(new SecureRandom()).build(password));
        } catch (IOException e) {
            // The writer targets an in-memory StringWriter; any IOException becomes unchecked, so
            // callers need no throws clause.
            throw new IllegalArgumentException("Could not write private key: " + e.getMessage(), e);
        }
        return sw.toString().toCharArray();
    }

    public static RSAPublicKey rsaPrivateKeyToRsaPublicKey(RSAPrivateKey key) {
        // A CRT key carries its public exponent. For a key with only a modulus and a private
        // exponent, the value 65537 is used.
        BigInteger e = key instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey) key).getPublicExponent() : BigInteger.valueOf(65537);
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), e));
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** @return true if the public key belongs to the private key. */
    public static boolean matchingKeys(PublicKey publicKey, PrivateKey privateKey) {
        // RSA pairs are compared by their numbers: the moduli must be equal, and if the private
        // key is a CRT key its public exponent must also equal the public key's. A non-CRT private
        // key with the same modulus counts as a match.
        if (publicKey instanceof RSAPublicKey && privateKey instanceof RSAPrivateKey) {
            if (!((RSAPublicKey) publicKey).getModulus().equals(((RSAPrivateKey) privateKey).getModulus()))
                return false;
            return !(privateKey instanceof RSAPrivateCrtKey)
                    || ((RSAPublicKey) publicKey).getPublicExponent().equals(((RSAPrivateCrtKey) privateKey).getPublicExponent());
        }
        try {
            // Other key types are checked by signing a fixed text with the private key and
            // verifying the signature with the public key. The algorithm name comes from the
            // private key: "DSA" gives "SHA256withDSA", and "EC" is mapped to "SHA256withECDSA".
            // Any failure, such as an unknown algorithm or keys of different types, gives false.
            String alg = privateKey.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm();
            byte[] data = "key match test".getBytes(StandardCharsets.US_ASCII);
            Signature s = Signature.getInstance(alg);
            s.initSign(privateKey);
            s.update(data);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance(alg);
            v.initVerify(publicKey);
            v.update(data);
            return v.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeSshString(DataOutputStream out, byte[] b) throws IOException {
        // Writes an SSH wire string: a 4-byte big-endian length followed by the bytes.
        out.writeInt(b.length);
        out.write(b);
    }

    /** @return the base64 blob of an RSA public key in OpenSSH format (the part after "ssh-rsa "). */
    public static String rsaPublicKeyToOpenSshAuthorizedKeysFormatData(RSAPublicKey key) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writeSshString(out, "ssh-rsa".getBytes(StandardCharsets.US_ASCII));
            // Field order is type, exponent, modulus. BigInteger.toByteArray gives the minimal
            // two's-complement form, so a value whose top bit is set gets a leading zero byte and
            // stays positive. For example, a 2048-bit modulus whose first byte is 0xC3 is written
            // with length 257.
            writeSshString(out, key.getPublicExponent().toByteArray());
            writeSshString(out, key.getModulus().toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** @return "ssh-rsa AAAA..." as used in authorized_keys files. */
    public static String rsaPublicKeyToOpenSshAuthorizedKeysFormat(RSAPublicKey key) {
        return "ssh-rsa " + rsaPublicKeyToOpenSshAuthorizedKeysFormatData(key);
    }

    /** @return the key in authorized_keys format, or null for key types other than RSA. */
    @Nullable
    public static String publicKeyToOpenSshAuthorizedKeysFormat(@Nullable PublicKey key) {
        // A null key, or any key type other than RSA, gives null.
        return key instanceof RSAPublicKey ? rsaPublicKeyToOpenSshAuthorizedKeysFormat((RSAPublicKey) key) : null;
    }

    /** @return the RSA public key of an authorized_keys line ("ssh-rsa AAAA... [comment]"), or null if it is none. */
    @Nullable
    public static RSAPublicKey openSshRsaKeyToPublicKey(@Nullable String text) {
        if (text == null)
            return null;
        Matcher m = OPENSSH_RSA.matcher(text);
        if (!m.matches())
            return null;
        // Only group 1 is decoded, and a blob whose first string isn't "ssh-rsa" gives null. Every
        // failure (bad base64, a truncated blob, invalid numbers) is caught below and becomes
        // null, so this method does not throw on bad input.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))))) {
            if (!"ssh-rsa".equals(new String(readSshString(in), StandardCharsets.US_ASCII)))
                return null;
            // Reads exponent before modulus, the order
            // rsaPublicKeyToOpenSshAuthorizedKeysFormatData writes, so that method's output reads
            // back as the same key.
            BigInteger e = new BigInteger(readSshString(in));
            BigInteger n = new BigInteger(readSshString(in));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (Exception ex) {
            return null;
        }
    }

    private static byte[] readSshString(DataInputStream in) throws IOException {
        int len = in.readInt();
        // On a ByteArrayInputStream, available() is the exact number of unread bytes. A negative
        // or too-large length from a damaged blob is therefore rejected before the array is
        // allocated.
        if (len < 0 || len > in.available())
            throw new IOException("bad length");
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** @return the public key of an SSH public key blob (as in agent identities and authorized_keys), or null if unreadable */
    @Nullable
    public static PublicKey blobToPublicKey(byte[] blob) {
        try {
            // Parsing is done by sshj's buffer, which reads the type string and the key fields;
            // any exception gives null.
            return new net.schmizz.sshj.common.Buffer.PlainBuffer(blob).readPublicKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** @return true if the text is one RSA public key in OpenSSH authorized_keys format. */
    public static boolean isOpenSshRsaKey(@Nullable String text) {
        // True exactly when openSshRsaKeyToPublicKey can build a key from the text.
        return openSshRsaKeyToPublicKey(text) != null;
    }

    public static boolean isOpenSshRsaKey(File file) throws IOException {
        // Reads the whole file through IOUtils.fileToString. Read errors are thrown, while
        // unparseable content gives false.
        return isOpenSshRsaKey(IOUtils.fileToString(file));
    }

    /** @return the key as an SSH agent identity blob (SSH2_AGENTC_ADD_IDENTITY body without the type byte). */
    public static byte[] keyToSshAgent(RSAPrivateCrtKey key, String comment) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Field order is type, n, e, d, the CRT coefficient, p, q, then the comment as UTF-8.
            // The caller must add the message type byte and any outer framing.
            writeSshString(out, "ssh-rsa".getBytes(StandardCharsets.US_ASCII));
            writeSshString(out, key.getModulus().toByteArray());
            writeSshString(out, key.getPublicExponent().toByteArray());
            writeSshString(out, key.getPrivateExponent().toByteArray());
            writeSshString(out, key.getCrtCoefficient().toByteArray());
            writeSshString(out, key.getPrimeP().toByteArray());
            writeSshString(out, key.getPrimeQ().toByteArray());
            writeSshString(out, comment.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @param onlyUserUrns keep only URNs of type "user"
     * @return the GENI URNs among the URI alternative names of the certificate
     */
    @Nonnull
    public static List<GeniUrn> findUrnsInCertAltNames(X509Certificate cert, AltNamesSource source, boolean onlyUserUrns) {
        List<GeniUrn> res = new ArrayList<>();
        Collection<List<?>> names;
        try {
            // An alternative-names extension that can't be parsed gives an empty list instead of
            // an error. When the extension is absent, the getter returns null, which is handled
            // next.
            names = source == AltNamesSource.SUBJECT_ALT_NAMES ? cert.getSubjectAlternativeNames() : cert.getIssuerAlternativeNames();
        } catch (CertificateParsingException e) {
            return res;
        }
        if (names == null)
            return res;
        // Each entry is a list {Integer type, value}, and URI values come as Strings. Entries for
        // which GeniUrn.parse returns null are skipped. With onlyUserUrns, only URNs whose
        // resource type equals "user" ignoring case are kept, so "User" also passes.
        for (List<?> name : names) {
            // type 6 = uniformResourceIdentifier
            if (name.size() >= 2 && Integer.valueOf(6).equals(name.get(0)) && name.get(1) instanceof String) {
                GeniUrn urn = GeniUrn.parse((String) name.get(1));
                if (urn != null && (!onlyUserUrns || urn.getResourceType().equalsIgnoreCase("user")))
                    res.add(urn);
            }
        }
        return res;
    }
}
