/*
 * Holds an immutable proxy setting that Jackson reads and writes as part of a test config. Missing
 * JSON values get defaults in the creator: mode NONE and port 22. isValid checks the values for
 * the mode and reports problems by throwing rather than by returning false. equals and hashCode
 * compare all five fields.
 */
package be.zalbera.ilabt.jfed.testing.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Test config part: how a test reaches a server or node. NONE: directly; USER_AUTHORITY: through the SSH proxy of
 * the user's authority; MANUAL: through the SSH proxy given here (hostname, port, username, host key). Fields not
 * needed by the mode may be left out.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"})
public class Proxy {
    public enum ProxyMode {
        NONE,
        USER_AUTHORITY,
        MANUAL
    }

    @Nonnull
    private final ProxyMode mode;
    @Nullable
    private final String hostname;
    private final int port;
    @Nullable
    private final String username;
    @Nullable
    private final String hostKey;

    // Gives mode NONE, port 22 and null strings. With NON_DEFAULT on the class, properties still
    // equal to these values are left out of the written JSON.
    public Proxy() {
        this(null, null, null, null, null);
    }

    @JsonCreator
    public Proxy(@Nullable @JsonProperty("mode") ProxyMode mode,
                 @Nullable @JsonProperty("hostname") String hostname,
                 @Nullable @JsonProperty("port") Integer port,
                 @Nullable @JsonProperty("username") String username,
                 @Nullable @JsonProperty("hostKey") String hostKey) {
        // A missing or null "mode" becomes NONE, so getMode never returns null.
        this.mode = mode == null ? ProxyMode.NONE : mode;
        this.hostname = hostname;
        // A missing or null "port" becomes 22, the SSH port. Any number given is kept as is until
        // isValid checks it.
        this.port = port == null ? 22 : port;
        this.username = username;
        this.hostKey = hostKey;
    }

    /** @throws IllegalArgumentException when mode MANUAL lacks the hostname */
    @JsonIgnore
    public boolean isValid() {
        // A MANUAL hostname that is null or only spaces, such as "  ", is refused.
        if (mode == ProxyMode.MANUAL && (hostname == null || hostname.trim().isEmpty()))
            throw new IllegalArgumentException("Config Error: proxy mode MANUAL requires a hostname");
        // Only ports 1 through 65535 pass, in every mode. A port of 0 throws even when the mode is
        // NONE.
        if (port <= 0 || port > 65535)
            throw new IllegalArgumentException("Config Error: invalid proxy port " + port);
        return true;
    }

    @JsonProperty
    @Nonnull
    public ProxyMode getMode() {
        return mode;
    }

    @JsonProperty
    @Nullable
    public String getHostname() {
        return hostname;
    }

    @JsonProperty
    public int getPort() {
        return port;
    }

    @JsonProperty
    @Nullable
    public String getUsername() {
        return username;
    }

    @JsonProperty
    @Nullable
    public String getHostKey() {
        return hostKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Proxy)) return false;
        Proxy proxy = (Proxy) o;
        // Every field takes part, so two settings that differ only in host key are not equal.
        return port == proxy.port && mode == proxy.mode && Objects.equals(hostname, proxy.hostname)
                && Objects.equals(username, proxy.username) && Objects.equals(hostKey, proxy.hostKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, hostname, port, username, hostKey);
    }

    @Override
    public String toString() {
        // The host key is never printed, and only MANUAL shows user, host and port, for example
        // "Proxy{MANUAL alice@gw:22}".
        return mode == ProxyMode.MANUAL ? "Proxy{MANUAL " + username + "@" + hostname + ":" + port + "}" : "Proxy{" + mode + "}";
    }
}
