package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.util.GeniUrn;

/**
 * Asks for an SSH keypair to be made for the experiment and installed for a user on all nodes. The user is null
 * when the experimenter's own account is meant.
 */
public interface DistributeSshKeypair {
    String getName();
    GeniUrn getUser();
}
