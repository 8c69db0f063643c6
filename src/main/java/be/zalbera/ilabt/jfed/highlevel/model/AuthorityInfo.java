package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * What the high-level model knows about one authority (an aggregate manager or other testbed server).
 * {@link AuthorityList} hands out one per authority.
 */
public class AuthorityInfo {
    @Nonnull private final SfaAuthority sfaAuthority;

    public AuthorityInfo(@Nonnull SfaAuthority sfaAuthority) {
        this.sfaAuthority = Objects.requireNonNull(sfaAuthority);
    }

    @Nonnull
    public SfaAuthority getSfaAuthority() {
        return sfaAuthority;
    }

    /** The authority's name (the server name in the testbed directory). */
    public String getName() {
        return sfaAuthority.getName();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof AuthorityInfo && sfaAuthority.equals(((AuthorityInfo) o).sfaAuthority));
    }

    @Override
    public int hashCode() {
        return sfaAuthority.hashCode();
    }

    @Override
    public String toString() {
        return "AuthorityInfo{" + sfaAuthority + "}";
    }
}
