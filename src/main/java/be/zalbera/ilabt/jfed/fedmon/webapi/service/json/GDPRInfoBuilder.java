/*
 * Collects GDPRInfo values step by step and turns them into an immutable GDPRInfo on create. A new
 * builder starts with subject USER, a 30-day period, version "1" and no URL. The copy constructors
 * take all four values from an existing GDPRInfo or builder without applying those defaults.
 * Setters return the builder so calls can be chained, and create may be called repeatedly to get
 * separate instances.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import javax.annotation.Nonnull;

// GDPRInfo is not a JsonLdObject, thus its builder cannot extend a JsonLdObject builder
public class GDPRInfoBuilder {
    private String grpdUrl;
    private Integer acceptPeriodInDays;
    private GDPRInfo.AcceptSubject acceptSubject;
    private String version;

    /**
     * grpdUrl is left null, so it is omitted from JSON unless it is set.
     */
    public GDPRInfoBuilder() {
        this.acceptSubject = GDPRInfo.AcceptSubject.USER;
        this.acceptPeriodInDays = 30;
        this.version = "1";
    }

    /**
     * Copies nulls as they are; for example, a source with no period gives a builder whose period
     * is null, not 30.
     */
    public GDPRInfoBuilder(@Nonnull GDPRInfo orig) {
        this.grpdUrl = orig.getGrpdUrl();
        this.acceptPeriodInDays = orig.getAcceptPeriodInDays();
        this.acceptSubject = orig.getAcceptSubject();
        this.version = orig.getVersion();
    }

    /**
     * After copying, changes to either builder do not affect the other, since each field is
     * reassigned rather than shared mutably.
     */
    public GDPRInfoBuilder(@Nonnull GDPRInfoBuilder orig) {
        this.grpdUrl = orig.getGrpdUrl();
        this.acceptPeriodInDays = orig.getAcceptPeriodInDays();
        this.acceptSubject = orig.getAcceptSubject();
        this.version = orig.getVersion();
    }

    public GDPRInfoBuilder setGrpdUrl(String grpdUrl) {
        this.grpdUrl = grpdUrl;
        return this;
    }

    /**
     * Null is accepted and is omitted when the result is serialized.
     */
    public GDPRInfoBuilder setAcceptPeriodInDays(Integer acceptPeriodInDays) {
        this.acceptPeriodInDays = acceptPeriodInDays;
        return this;
    }

    public GDPRInfoBuilder setAcceptSubject(GDPRInfo.AcceptSubject acceptSubject) {
        this.acceptSubject = acceptSubject;
        return this;
    }

    public GDPRInfoBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * No value is checked, so whatever is currently set, nulls included, goes straight into the
     * new object.
     */
    public GDPRInfo create() {
        return new GDPRInfo(
            this.grpdUrl,
            this.acceptPeriodInDays,
            this.acceptSubject,
            this.version
        );
    }

    public String getGrpdUrl() {
        return grpdUrl;
    }

    public Integer getAcceptPeriodInDays() {
        return acceptPeriodInDays;
    }

    public GDPRInfo.AcceptSubject getAcceptSubject() {
        return acceptSubject;
    }

    public String getVersion() {
        return version;
    }
}
