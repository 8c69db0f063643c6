/*
 * Keeps logins for other services in one in-memory list and moves them to and from the preferences
 * as a single encrypted value. load decrypts and parses that value, and save serializes and
 * encrypts it. Both use the same key, which userKey derives from the user's private key. The
 * stored text is the Base64 form of a 12-byte IV followed by the AES-GCM ciphertext with its tag.
 * Every public method locks this instance, so callers on any thread see the same list, and save
 * writes whatever the list holds at the time it is called.
 */
package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Singleton;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Usernames and passwords for other services (e.g. GTS), kept in the preferences, encrypted (AES-GCM) with a key
 * derived from the logged-in user's private key. Without a user (or private key), logins live in memory only.
 * One instance in the program, so a login added anywhere reaches the connections that use it.
 */
@Singleton
public class JFedPasswordManager {
    private static final Logger LOG = LoggerFactory.getLogger(JFedPasswordManager.class);
    /**
     * One mapper is shared by load and save, so the JSON written for a list of LoginInfo is read
     * back the same way.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The single preference under which the whole encrypted login list is stored; it reports
     * itself as not OS-specific and has no OS filter.
     */
    private enum Key implements JFedPreferences.PreferenceKey {
        LOGINS("passwordmanager.logins");

        private final String key;

        Key(String key) {
            this.key = key;
        }

        @Override
        @Nonnull
        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }

        @Override
        public boolean isOSSpecific() {
            return false;
        }

        @Override
        public OSDetector.OSFilter getOSFilter() {
            return null;
        }
    }

    /**
     * An immutable login whose JSON form has three fields: service, username and password.
     * Equality covers all three, and toString leaves the password out.
     */
    public static class LoginInfo {
        private final String service;
        private final String username;
        private final String password;

        @JsonCreator
        public LoginInfo(@JsonProperty("service") String service, @JsonProperty("username") String username,
                         @JsonProperty("password") String password) {
            this.service = service;
            this.username = username;
            this.password = password;
        }

        @JsonProperty
        public String getService() {
            return service;
        }

        /**
         * Ignoring this getter stops Jackson from writing a second, duplicate "serviceName" field.
         */
        @JsonIgnore // for the views only: load reads "service"
        public String getServiceName() {
            return service;
        }

        @JsonProperty
        public String getUsername() {
            return username;
        }

        @JsonProperty
        public String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LoginInfo)) return false;
            LoginInfo l = (LoginInfo) o;
            return Objects.equals(service, l.service) && Objects.equals(username, l.username) && Objects.equals(password, l.password);
        }

        @Override
        public int hashCode() {
            return Objects.hash(service, username, password);
        }

        @Override
        public String toString() {
            return "LoginInfo{" + service + ", " + username + "}";
        }
    }

    /**
     * Guarded by this instance's monitor; it is only touched inside synchronized methods.
     */
    private final List<LoginInfo> logins = new ArrayList<>();

    /** Replaces the logins with those stored for this user. Unreadable stored logins are logged and ignored. */
    public synchronized void load(@Nullable JFedPreferences preferences, @Nullable GeniUser user) {
        // Clearing first means every early return or failure below leaves the list empty, never a
        // mix of old and stored logins.
        logins.clear();
        String stored = preferences == null ? null : preferences.getString(Key.LOGINS);
        if (stored == null || stored.isEmpty())
            return;
        byte[] key = userKey(user);
        if (key == null) {
            LOG.warn("No logged in user with private key: stored logins cannot be read");
            return;
        }
        try {
            // A decoded value shorter than 12 bytes makes in.get throw BufferUnderflowException,
            // which is caught below as a RuntimeException.
            ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(stored));
            byte[] iv = new byte[12];
            in.get(iv);
            byte[] data = new byte[in.remaining()];
            in.get(data);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // If the key differs from the one used to save, for example because another private
            // key is in use, doFinal fails the tag check and nothing is added.
            logins.addAll(MAPPER.readValue(c.doFinal(data), new TypeReference<List<LoginInfo>>() { }));
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            LOG.warn("Stored logins could not be read (stored by another user?): " + e.getMessage());
        }
    }

    /** Stores the logins in the preferences, encrypted for this user. */
    public synchronized void save(@Nonnull JFedPreferences preferences, @Nullable GeniUser user) throws IOException {
        // An empty list removes the preference instead of storing an encrypted empty list. So
        // saving before load has run erases any stored logins.
        if (logins.isEmpty()) {
            preferences.clear(Key.LOGINS);
            return;
        }
        byte[] key = userKey(user);
        if (key == null)
            throw new IOException("No logged in user with private key: logins cannot be stored");
        try {
            // Each save draws a new random IV, because the key stays the same for a given user
            // across saves.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] data = c.doFinal(MAPPER.writeValueAsBytes(logins));
            // The stored value is IV then ciphertext, which is exactly the layout load splits
            // apart.
            preferences.setString(Key.LOGINS, Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array()));
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not encrypt logins", e);
        }
    }

    @Nullable
    private static byte[] userKey(@Nullable GeniUser user) {
        if (user == null || user.getPrivateKey() == null || user.getPrivateKey().getEncoded() == null)
            return null;
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update("jfed-password-manager".getBytes(StandardCharsets.UTF_8));
            return d.digest(user.getPrivateKey().getEncoded());
        } catch (GeneralSecurityException e) {
            // SHA-256 is required on every Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addLogin(@Nonnull LoginInfo login) {
        // Replaces any login with the same service, compared case-insensitively, and the exact
        // same username. For example, adding ("gts","bob","new") drops ("GTS","bob","old") and
        // appends the new one at the end.
        logins.removeIf(l -> (l.getService() == null ? login.getService() == null : l.getService().equalsIgnoreCase(login.getService()))
                && Objects.equals(l.getUsername(), login.getUsername()));
        logins.add(login);
    }

    public synchronized void removeLogin(@Nullable LoginInfo login) {
        logins.remove(login);
    }

    public synchronized void clear() {
        logins.clear();
    }

    @Nonnull
    public synchronized List<LoginInfo> getLogins() {
        // A copy, so callers can iterate it while other threads change the logins.
        return new ArrayList<>(logins);
    }

    /** @return the logins for a service (name compared case-insensitively) */
    @Nonnull
    public synchronized List<LoginInfo> getLogins(@Nonnull String service) {
        // Lowercasing with Locale.ROOT keeps the comparison free of locale-specific rules. Logins
        // whose service is null never match.
        String s = service.toLowerCase(Locale.ROOT);
        return logins.stream().filter(l -> l.getService() != null && l.getService().toLowerCase(Locale.ROOT).equals(s)).collect(Collectors.toList());
    }
}
