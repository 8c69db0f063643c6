/*
 * Holds how to SSH into a node as four strings (authentication, hostname, port, username) and
 * compares them by value. The port stays text: getIntPort parses its trimmed form, gives 22 when
 * it is null or blank, and throws NumberFormatException when it is not a number.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Objects;

/** A login service of a (manifest) node: how to SSH into it. */
public class LoginService {
    private final String authentication;
    private final String hostname;
    private final String port;
    private final String username;

    public LoginService(String authentication, String hostname, String port, String username) {
        this.authentication = authentication;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
    }

    public String getAuthentication() { return authentication; }
    public String getHostname() { return hostname; }
    public String getPort() { return port; }
    /** The port as a number; 22 when absent. */
    public int getIntPort() { return port == null || port.trim().isEmpty() ? 22 : Integer.parseInt(port.trim()); }
    public String getUsername() { return username; }

    @Override
    public boolean equals(Object o) {
        // Compares the raw port strings, not getIntPort, so a null port and "22" make unequal
        // services even though both give port 22; null matches null in every field.
        if (!(o instanceof LoginService)) return false;
        LoginService l = (LoginService) o;
        return Objects.equals(authentication, l.authentication) && Objects.equals(hostname, l.hostname)
                && Objects.equals(port, l.port) && Objects.equals(username, l.username);
    }

    @Override
    public int hashCode() { return Objects.hash(authentication, hostname, port, username); }

    /**
     * Absent fields print as "null"; username "u", hostname "h", port "22", authentication "k"
     * print as "u@h:22 (k)".
     */
    @Override
    public String toString() { return username + "@" + hostname + ":" + port + " (" + authentication + ")"; }
}
