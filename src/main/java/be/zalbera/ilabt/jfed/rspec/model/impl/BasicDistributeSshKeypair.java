/*
 * Holds a keypair distribution entry, a name and a user URN, as a value that does not change once
 * made.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Objects;

public class BasicDistributeSshKeypair implements DistributeSshKeypair {
    private final String name;
    private final GeniUrn user;

    public BasicDistributeSshKeypair(String name, GeniUrn user) {
        this.name = name;
        this.user = user;
    }

    /**
     * Copies the two values of any DistributeSshKeypair implementation.
     */
    public BasicDistributeSshKeypair(DistributeSshKeypair orig) {
        this(orig.getName(), orig.getUser());
    }

    @Override public String getName() { return name; }
    @Override public GeniUrn getUser() { return user; }

    @Override
    public boolean equals(Object o) {
        // Only another BasicDistributeSshKeypair can be equal, so an instance of a different
        // DistributeSshKeypair implementation with the same name and user is not.
        return o instanceof BasicDistributeSshKeypair && Objects.equals(name, ((BasicDistributeSshKeypair) o).name)
                && Objects.equals(user, ((BasicDistributeSshKeypair) o).user);
    }

    @Override
    public int hashCode() { return Objects.hash(name, user); }
}
