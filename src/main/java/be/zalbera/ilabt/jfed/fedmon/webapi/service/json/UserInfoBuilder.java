/*
 * Collects a user URN, extra entries and six version strings in mutable fields, then create
 * assembles them into a VersionInfo and a UserInfo. Versions are stored flat here and grouped only
 * at create time. Copying an existing UserInfo flattens its VersionInfo back out. Setters return
 * the builder for chaining.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Use this builder to build an instance of a {@link UserInfo}.
 * This class can also be used when a {@link UserInfo} is received
 *
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = UserInfo.class)
public class UserInfoBuilder extends BasicLdObjectBuilder<UserInfo> {
    private String urn;
    private List<String> extra;
    private String versionJFed;
    private String versionJava;
    private String versionJavaVendor;
    private String versionJavaSpec;
    private String versionOs;
    private String versionArch;

    public UserInfoBuilder() {
    }

    public UserInfoBuilder(UserInfo orig) {
        super(orig);
        this.urn = orig.getUrn();
        // When the original's list is non-null it is an unmodifiable view, so addExtra on this
        // builder throws UnsupportedOperationException unless the list is first replaced with a
        // mutable one.
        this.extra = orig.getExtra();
        // A missing VersionInfo leaves all six version fields null; create still builds a
        // VersionInfo, so a copy never reproduces a null version.
        this.versionJFed = orig.getVersion() == null ? null : orig.getVersion().getjFed();
        this.versionJava = orig.getVersion() == null ? null : orig.getVersion().getJava();
        this.versionJavaVendor = orig.getVersion() == null ? null : orig.getVersion().getJavaVendor();
        this.versionJavaSpec = orig.getVersion() == null ? null : orig.getVersion().getJavaSpec();
        this.versionOs = orig.getVersion() == null ? null : orig.getVersion().getOs();
        this.versionArch = orig.getVersion() == null ? null : orig.getVersion().getArch();
    }

    @Nonnull
    public UserInfoBuilder setUrn(@Nullable GeniUrn urn) {
        this.urn = (urn == null) ? null : urn.toString();
        return this;
    }

    @Nonnull
    public UserInfoBuilder setUrn(@Nullable String urn) {
        this.urn = urn;
        return this;
    }

    @Nonnull
    public UserInfoBuilder setExtraFromCsvString(String extraCsv) {
        // Null clears the list, so the field is left out of JSON and query parameters; a blank
        // string gives an empty list instead.
        if (extraCsv == null)
            this.extra = null;
        else if (extraCsv.trim().isEmpty())
            this.extra = Collections.emptyList();
        else
            this.extra = Arrays.asList(extraCsv.trim().split(",")).stream()
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        return this;
    }

    @Nonnull
    public UserInfoBuilder setExtra(List<String> extra) {
        this.extra = extra;
        return this;
    }

    @Nonnull
    public UserInfoBuilder addExtra(String entry) {
        // Creates a mutable list lazily; an existing list must accept add, which the empty list
        // from a blank CSV string does not.
        if (this.extra == null)
            this.extra = new ArrayList<>();
        this.extra.add(entry);
        return this;
    }

    @Nonnull
    public UserInfoBuilder setVersionJFed(String versionJFed) {
        this.versionJFed = versionJFed;
        return this;
    }

    @Nonnull
    public UserInfoBuilder setVersionJava(String versionJava) {
        this.versionJava = versionJava;
        return this;
    }

    @Nonnull
    public UserInfoBuilder setVersionJavaVendor(String versionJavaVendor) {
        this.versionJavaVendor = versionJavaVendor;
        return this;
    }

    @Nonnull
    public UserInfoBuilder setVersionJavaSpec(String versionJavaSpec) {
        this.versionJavaSpec = versionJavaSpec;
        return this;
    }

    @Nonnull
    public UserInfoBuilder setVersionOs(String versionOs) {
        this.versionOs = versionOs;
        return this;
    }

    @Nonnull
    public UserInfoBuilder setVersionArch(String versionArch) {
        this.versionArch = versionArch;
        return this;
    }

    @Override
    @Nonnull
    public UserInfo create() {
        // A VersionInfo is built even when every version field is null, so the created UserInfo
        // always has a non-null version.
        VersionInfo version = new VersionInfo(versionJFed, versionJava, versionJavaVendor, versionJavaSpec, versionOs, versionArch);
        // The builder's extra list is handed over without copying, so later addExtra calls on this
        // builder also change the created UserInfo.
        return new UserInfo(urn, extra, version);
    }

    public String getUrn() {
        return urn;
    }

    public List<String> getExtra() {
        return extra;
    }

    public String getVersionJFed() {
        return versionJFed;
    }

    public String getVersionJava() {
        return versionJava;
    }

    public String getVersionJavaVendor() {
        return versionJavaVendor;
    }

    public String getVersionJavaSpec() {
        return versionJavaSpec;
    }

    public String getVersionOs() {
        return versionOs;
    }

    public String getVersionArch() {
        return versionArch;
    }
}
