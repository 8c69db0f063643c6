package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The authorities of the high-level model: one {@link AuthorityInfo} per authority of the
 * {@link AuthorityListModel}, always the same object for the same authority, and the {@link AuthorityFinder}
 * that picks the authority for a URN.
 */
@Singleton
public class AuthorityList {
    private final AuthorityListModel authorityListModel;
    private final AuthorityFinder authorityFinder;
    private final Map<SfaAuthority, AuthorityInfo> infos = new LinkedHashMap<>();

    @Inject
    public AuthorityList(@Nonnull AuthorityListModel authorityListModel, @Nonnull AuthorityFinder authorityFinder) {
        this.authorityListModel = authorityListModel;
        this.authorityFinder = authorityFinder;
    }

    @Nonnull
    public AuthorityListModel getAuthorityListModel() {
        return authorityListModel;
    }

    @Nonnull
    public AuthorityFinder finder() {
        return authorityFinder;
    }

    /** The info of the authority of this server; null for a null server. */
    @Nullable
    public AuthorityInfo get(@Nullable Server server) {
        return server == null ? null : get(new SfaAuthority(server));
    }

    /** The info of this authority; null for a null authority. */
    @Nullable
    public synchronized AuthorityInfo get(@Nullable SfaAuthority authority) {
        return authority == null ? null : infos.computeIfAbsent(authority, AuthorityInfo::new);
    }

    /** The info of the authority for this URN, as {@link AuthorityListModel#getByUrn} finds it, or null. */
    @Nullable
    public AuthorityInfo getByUrn(@Nullable String urn, @Nonnull AuthorityListModel.SubAuthMatchingMode mode) {
        return get(authorityListModel.getByUrn(urn, mode));
    }
}
