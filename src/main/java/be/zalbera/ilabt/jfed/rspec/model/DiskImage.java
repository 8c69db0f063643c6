/*
 * Immutable description of a disk image: name, url, os, version, description and an optional
 * default flag. The shorter constructors fill the missing fields with null. equals and hashCode
 * cover all six fields, so two images with the same name but a different url or flag are not
 * equal; toString shows the name or, when there is none, the url.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Objects;

/** A disk image of a sliver type. isDefault is null when the RSpec does not say. */
public class DiskImage {
    private final String name;
    private final String url;
    private final String os;
    private final String version;
    private final String description;
    private final Boolean isDefault;

    public DiskImage(String name) { this(name, null, null, null, null, null); }

    public DiskImage(String name, String url, String os, String version, String description) {
        this(name, url, os, version, description, null);
    }

    public DiskImage(String name, String url, String os, String version, String description, Boolean isDefault) {
        this.name = name;
        this.url = url;
        this.os = os;
        this.version = version;
        this.description = description;
        this.isDefault = isDefault;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getOs() { return os; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    /**
     * Returns null when unset, so unboxing it in a condition throws NullPointerException.
     */
    public Boolean isDefault() { return isDefault; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DiskImage)) return false;
        DiskImage d = (DiskImage) o;
        return Objects.equals(name, d.name) && Objects.equals(url, d.url) && Objects.equals(os, d.os)
                && Objects.equals(version, d.version) && Objects.equals(description, d.description) && Objects.equals(isDefault, d.isDefault);
    }

    @Override
    public int hashCode() { return Objects.hash(name, url, os, version, description, isDefault); }

    @Override
    public String toString() { return name != null ? name : url; }
}
