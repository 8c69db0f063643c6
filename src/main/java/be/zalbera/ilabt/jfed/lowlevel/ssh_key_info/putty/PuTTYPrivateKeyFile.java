/*
 * Reads and writes PuTTY version 2 private key files that hold an RSA key. parse splits the text
 * into header values and two base64 blobs. unlock then decrypts the private blob if needed, checks
 * the HMAC-SHA1 over all fields and rebuilds the RSA key from the blob's mpints. write runs the
 * same steps in reverse: it builds the blobs, pads them, computes the MAC over the padded
 * plaintext, then encrypts. Both directions share the length-prefixed encoding and the key
 * derivations in mac and aes, so a change on one side must be matched on the other.
 */
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PuTTY private key file (format version 2, "ssh-rsa"), unencrypted or encrypted with aes256-cbc.
 * Reads such files (checking their MAC) and writes them.
 */
public class PuTTYPrivateKeyFile {
    private static final String HEADER = "PuTTY-User-Key-File-2";
    private static final String ALGORITHM = "ssh-rsa";

    /**
     * Either none or, as written by this class, aes256-cbc; it is also part of the MAC input.
     */
    private final String encryption;
    private final String comment;
    private final byte[] publicBlob;
    /**
     * The bytes as found in the file, still encrypted when encryption is not none.
     */
    private final byte[] privateBlobAsStored;
    /**
     * Hex MAC from the file, compared case-insensitively in unlock.
     */
    private final String mac;
    /**
     * Null until unlock succeeds; unencrypted files are unlocked during parse.
     */
    private RSAPrivateCrtKey privateKey;

    private PuTTYPrivateKeyFile(String encryption, String comment, byte[] publicBlob, byte[] privateBlob, String mac) {
        this.encryption = encryption;
        this.comment = comment;
        this.publicBlob = publicBlob;
        this.privateBlobAsStored = privateBlob;
        this.mac = mac;
    }

    /** @throws IOException if the file exists but cannot be read */
    public static boolean isPuttyPrivateKey(@Nullable File file) throws IOException {
        if (file == null || !file.isFile()) return false;
        // Matches only the prefix without the version, so a file of another version counts as
        // PuTTY here but is rejected by parse.
        return IOUtils.fileToString(file).startsWith("PuTTY-User-Key-File-");
    }

    public static PuTTYPrivateKeyFile read(File file) throws IOException {
        return parse(IOUtils.fileToString(file));
    }

    public static PuTTYPrivateKeyFile parse(String content) throws IOException {
        // Carriage returns are dropped so files with Windows line endings split the same way.
        final String[] lines = content.replace("\r", "").split("\n");
        final Map<String, String> headers = new HashMap<>();
        byte[] pub = null;
        byte[] priv = null;
        for (int i = 0; i < lines.length; i++) {
            // Only lines with a colon followed by a space are fields; base64 lines never contain
            // one and are skipped unless consumed as a blob.
            final int colon = lines[i].indexOf(": ");
            if (colon < 0) continue;
            final String key = lines[i].substring(0, colon);
            final String value = lines[i].substring(colon + 2).trim();
            // The value is a line count: that many following lines are joined and decoded, and i
            // skips past them, e.g. Public-Lines: 6 takes lines i+1 to i+6.
            if (key.equals("Public-Lines") || key.equals("Private-Lines")) {
                final byte[] blob;
                try {
                    final int n = Integer.parseInt(value);
                    if (n < 0) throw new IOException("Damaged PuTTY private key file");
                    final StringBuilder b64 = new StringBuilder();
                    for (int j = 1; j <= n; j++) b64.append(lines[i + j].trim());
                    i += n;
                    blob = Base64.getDecoder().decode(b64.toString());
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
                    throw new IOException("Damaged PuTTY private key file", ex);
                }
                if (key.startsWith("Public")) pub = blob;
                else priv = blob;
            } else {
                headers.put(key, value);
            }
        }
        // The value of the version 2 header must be ssh-rsa, so other key types and other format
        // versions fail here even though isPuttyPrivateKey accepts them.
        if (!ALGORITHM.equals(headers.get(HEADER)))
            throw new IOException("Not a PuTTY version 2 ssh-rsa private key file");
        if (pub == null || priv == null || headers.get("Private-MAC") == null)
            throw new IOException("Incomplete PuTTY private key file");
        final PuTTYPrivateKeyFile res = new PuTTYPrivateKeyFile(headers.getOrDefault("Encryption", "none"),
                headers.getOrDefault("Comment", ""), pub, priv, headers.get("Private-MAC"));
        // Checks the MAC and builds the key right away, so a damaged unencrypted file fails to
        // parse.
        if (!res.isEncrypted()) res.unlock(null);
        return res;
    }

    public boolean isEncrypted() {
        return !"none".equals(encryption);
    }

    public String getComment() {
        return comment;
    }

    public boolean isUnlocked() {
        return privateKey != null;
    }

    /**
     * Decrypts (if needed) and checks the private key.
     *
     * @throws IOException when the password is wrong or the file is damaged
     */
    public void unlock(@Nullable char[] password) throws IOException {
        // A null password becomes empty bytes, which is also what an unencrypted file is MACed
        // with.
        final byte[] pass = password == null ? new byte[0] : new String(password).getBytes(StandardCharsets.UTF_8);
        try {
            // Decryption comes before the MAC check because the MAC covers the plaintext; with no
            // cipher padding to check, a wrong password yields garbage that fails the MAC
            // comparison.
            final byte[] priv = isEncrypted() ? aes(Cipher.DECRYPT_MODE, pass, privateBlobAsStored) : privateBlobAsStored;
            if (!hex(mac(pass, encryption, comment, publicBlob, priv)).equalsIgnoreCase(mac))
                throw new IOException("Wrong password, or damaged PuTTY key file");
            final DataInputStream pubIn = blobReader(publicBlob);
            // The public blob is the algorithm name followed by e and n; the name is skipped.
            readString(pubIn);
            final BigInteger e = readMpint(pubIn);
            final BigInteger n = readMpint(pubIn);
            final DataInputStream privIn = blobReader(priv);
            // The private blob holds d, p, q and iqmp in that order; any padding bytes after them
            // are left unread.
            final BigInteger d = readMpint(privIn);
            final BigInteger p = readMpint(privIn);
            final BigInteger q = readMpint(privIn);
            final BigInteger iqmp = readMpint(privIn);
            // The CRT exponents are not stored, so they are derived: dP = d mod (p-1), dQ = d mod
            // (q-1).
            privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                    n, e, d, p, q, d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp));
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot read the PuTTY private key: " + ex.getMessage(), ex);
        }
    }

    /** The private key, or null while the file is locked. */
    @Nullable
    public RSAPrivateCrtKey getPrivateKey() {
        return privateKey;
    }

    public RSAPublicKey getPublicKey() throws IOException {
        // Decoded from the public blob on each call and needs no unlock, so it works for encrypted
        // files too.
        final DataInputStream in = blobReader(publicBlob);
        readString(in);
        final BigInteger e = readMpint(in);
        final BigInteger n = readMpint(in);
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /** The content of a PuTTY private key file holding this key, encrypted with the password if it is not empty. */
    public static String write(RSAPrivateCrtKey key, String comment, @Nullable char[] password) {
        // An empty password gives an unencrypted file, the same as null.
        final boolean encrypt = password != null && password.length > 0;
        final byte[] pass = encrypt ? new String(password).getBytes(StandardCharsets.UTF_8) : new byte[0];
        final String encryption = encrypt ? "aes256-cbc" : "none";
        try {
            final byte[] pub = blob(ALGORITHM, key.getPublicExponent(), key.getModulus());
            // No algorithm name here, matching what unlock reads from the private blob.
            byte[] priv = blob(null, key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getCrtCoefficient());
            if (encrypt) {
                // AES-CBC without padding needs whole 16-byte blocks, and at least one random byte
                // is always added: a 1190-byte blob becomes 1200, a 1200-byte blob becomes 1216.
                final int padded = (priv.length / 16 + 1) * 16;
                final byte[] pad = new byte[padded - priv.length];
                new SecureRandom().nextBytes(pad);
                final byte[] p = Arrays.copyOf(priv, padded);
                System.arraycopy(pad, 0, p, priv.length, pad.length);
                priv = p;
            }
            // The MAC is taken over the padded plaintext before encryption, matching unlock, which
            // checks it after decrypting.
            final String mac = hex(mac(pass, encryption, comment, pub, priv));
            final byte[] stored = encrypt ? aes(Cipher.ENCRYPT_MODE, pass, priv) : priv;
            return HEADER + ": " + ALGORITHM + "\nEncryption: " + encryption + "\nComment: " + comment + "\n"
                    + lines("Public", pub) + lines("Private", stored) + "Private-MAC: " + mac + "\n";
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot write PuTTY key: " + e.getMessage(), e);
        }
    }

    private static String lines(String kind, byte[] blob) {
        final String b64 = Base64.getEncoder().encodeToString(blob);
        final StringBuilder sb = new StringBuilder();
        int n = 0;
        // Base64 is cut into lines of 64 characters and n counts them: a 270-byte blob encodes to
        // 360 characters, giving five full lines and one of 40.
        for (int i = 0; i < b64.length(); i += 64, n++) sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        return kind + "-Lines: " + n + "\n" + sb;
    }

    private static byte[] blob(@Nullable String name, BigInteger... ints) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bos);
        if (name != null) writeString(out, name.getBytes(StandardCharsets.US_ASCII));
        // BigInteger.toByteArray gives big-endian two's complement with a leading zero byte when
        // the top bit is set, so positive values stay positive when readMpint reads them back with
        // new BigInteger.
        for (BigInteger i : ints) writeString(out, i.toByteArray());
        return bos.toByteArray();
    }

    private static byte[] mac(byte[] pass, String encryption, String comment, byte[] pub, byte[] priv) throws GeneralSecurityException, IOException {
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The HMAC key is the SHA-1 of this fixed text followed by the password bytes; with no
        // encryption the password part is empty.
        sha1.update("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII));
        sha1.update(pass);
        final Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(sha1.digest(), "HmacSHA1"));
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bos);
        // Every field is length-prefixed, so field boundaries are part of what is authenticated.
        writeString(out, ALGORITHM.getBytes(StandardCharsets.US_ASCII));
        writeString(out, encryption.getBytes(StandardCharsets.US_ASCII));
        writeString(out, comment.getBytes(StandardCharsets.UTF_8));
        writeString(out, pub);
        writeString(out, priv);
        return hmac.doFinal(bos.toByteArray());
    }

    private static byte[] aes(int mode, byte[] pass, byte[] data) throws GeneralSecurityException {
        // Two SHA-1 digests, each of a 4-byte big-endian counter (0, then 1) followed by the
        // password, give 40 bytes, of which the first 32 form the AES-256 key.
        final byte[] key = new byte[40];
        for (int i = 0; i < 2; i++) {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(ByteBuffer.allocate(4).putInt(i).array());
            sha1.update(pass);
            System.arraycopy(sha1.digest(), 0, key, i * 20, 20);
        }
        final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        // With NoPadding the data length must be a multiple of 16, or doFinal throws.
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    private static void writeString(DataOutputStream out, byte[] b) throws IOException {
        // Each string is a 4-byte big-endian length followed by the bytes.
        out.writeInt(b.length);
        out.write(b);
    }

    private static DataInputStream blobReader(byte[] blob) {
        return new DataInputStream(new java.io.ByteArrayInputStream(blob));
    }

    private static byte[] readString(DataInputStream in) throws IOException {
        final int len = in.readInt();
        // A length beyond the remaining bytes is rejected, so a damaged blob fails with
        // IOException instead of allocating a huge array or reading past the end.
        if (len < 0 || len > in.available()) throw new IOException("Invalid PuTTY key blob");
        final byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private static BigInteger readMpint(DataInputStream in) throws IOException {
        return new BigInteger(readString(in));
    }

    private static String hex(byte[] b) {
        final StringBuilder sb = new StringBuilder();
        // %02x prints a byte as its unsigned value, so each byte gives two characters: -1 gives ff
        // and 10 gives 0a, and a 20-byte MAC becomes 40 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
