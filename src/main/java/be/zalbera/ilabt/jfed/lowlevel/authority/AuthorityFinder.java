package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Finds the server to contact for a component manager URN, depending on what it is needed for.
 */
public class AuthorityFinder {
    public enum Purpose {
        /** Creating slivers: the server of exactly that component manager, else its top-level authority. */
        CREATE_SLIVER,
        /** Naming the component manager in a request RSpec: like CREATE_SLIVER. */
        REQUEST_RSPEC,
        /** Stitching: any server of the same top-level authority will do. */
        STITCHING
    }

    private final TestbedInfoSource testbedInfoSource;
    private final JFedPreferences jFedPreferences;

    @Inject
    public AuthorityFinder(TestbedInfoSource testbedInfoSource, JFedPreferences jFedPreferences) {
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
    }

    /** Finds in the testbed directory behind the authority list. */
    public AuthorityFinder(AuthorityListModel authorityListModel, JFedPreferences jFedPreferences) {
        this(authorityListModel.getTestbedInfoSource(), jFedPreferences);
    }

    public TestbedInfoSource getTestbedInfoSource() {
        return testbedInfoSource;
    }

    /** The server for this component manager URN, or null if no known server fits. */
    @Nullable
    public Server findByUrn(@Nullable String urn, Purpose purpose) {
        if (urn == null) return null;
        return testbedInfoSource.getByUrn(urn,
                purpose == Purpose.STITCHING
                        ? TestbedInfoSource.SubAuthMatchAllowed.ALLOW_OTHER_SUBAUTHORITY
                        : TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL,
                TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
    }

    @Nullable
    public Server findByUrn(@Nullable GeniUrn urn, Purpose purpose) {
        return urn == null ? null : findByUrn(urn.getValue(), purpose);
    }

    /**
     * The server for any URN (component manager, user, slice, sliver...): the server of the URN's authority,
     * else as {@link #findByUrn(String, Purpose)}.
     */
    @Nullable
    public Server findByAnyUrn(@Nullable String urn, Purpose purpose) {
        final Server res = testbedInfoSource.getFromAnyUrnExact(urn);
        return res != null ? res : findByUrn(urn, purpose);
    }

    @Nullable
    public Server findByAnyUrn(@Nullable GeniUrn urn, Purpose purpose) {
        return urn == null ? null : findByAnyUrn(urn.getValue(), purpose);
    }
}
