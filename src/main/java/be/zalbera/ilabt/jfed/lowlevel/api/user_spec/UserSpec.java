/*
 * Holds a user URN and an unmodifiable list of SSH public keys, where a null key list becomes an
 * empty one. All constructors end in the Collection one, which copies the keys. Two specs are
 * equal when their URNs match and their key lists match in the same order.
 */
package be.zalbera.ilabt.jfed.lowlevel.api.user_spec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user to create on the nodes of a sliver: the user's URN and the SSH public keys that may log
 * in (the "geni_users" / "users" argument of Provision and CreateSliver).
 */
public class UserSpec {
    @Nonnull
    private final String urn;
    @Nonnull
    private final List<String> sshKeys;

    public UserSpec(@Nonnull UserSpec orig) {
        // The key list is copied again, so the new spec shares no list with orig.
        this(orig.urn, orig.sshKeys);
    }

    public UserSpec(@Nonnull String urn) {
        this(urn, (Collection<String>) null);
    }

    public UserSpec(@Nonnull String urn, @Nullable String sshKey) {
        this(urn, sshKey == null ? null : Collections.singletonList(sshKey));
    }

    public UserSpec(@Nonnull String urn, @Nullable Collection<String> sshKeys) {
        this.urn = urn;
        // The list is copied before being wrapped, so later changes to the caller's collection
        // have no effect here. A null collection gives an immutable empty list.
        this.sshKeys = sshKeys == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(sshKeys));
    }

    @Nonnull
    public String getUrn() {
        return urn;
    }

    @Nonnull
    public List<String> getSshKeys() {
        return sshKeys;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserSpec userSpec = (UserSpec) o;
        // List equality depends on order and duplicates, so the keys [a, b] and [b, a] make
        // unequal specs.
        return urn.equals(userSpec.urn) && sshKeys.equals(userSpec.sshKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(urn, sshKeys);
    }

    @Override
    public String toString() {
        // Only the number of keys is shown, not the keys themselves.
        return "UserSpec{urn=" + urn + ", " + sshKeys.size() + " keys}";
    }
}
