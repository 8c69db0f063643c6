/*
 * Pairs a provider id with a VNC URL, both as strings, and compares instances by both values, with
 * null matching null.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Objects;

/** A web VNC console offered for a GEANT testbed resource. */
public class WebVncService {
    private final String providerId;
    private final String vncUrl;

    public WebVncService(String providerId, String vncUrl) {
        this.providerId = providerId;
        this.vncUrl = vncUrl;
    }

    public String getProviderId() { return providerId; }
    public String getVncUrl() { return vncUrl; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WebVncService)) return false;
        WebVncService that = (WebVncService) o;
        // The URL is compared as text, so a trailing slash makes two services unequal.
        return Objects.equals(providerId, that.providerId) && Objects.equals(vncUrl, that.vncUrl);
    }

    @Override
    public int hashCode() { return Objects.hash(providerId, vncUrl); }
}
