package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * The known authorities in the older authority model ({@link SfaAuthority}), one per server of the testbed
 * directory, with lookups by URN.
 */
public class AuthorityListModel {
    /** How a URN with a sub-authority may match an authority. */
    public enum SubAuthMatchingMode {
        /** Only the authority with exactly the URN's authority (sub-authority included). */
        EXACT_SUBAUTHORITY(TestbedInfoSource.SubAuthMatchAllowed.EXACT),
        /** Else also the authority of the top-level authority. */
        ALLOW_TOPLEVEL(TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL);

        private final TestbedInfoSource.SubAuthMatchAllowed allowed;

        SubAuthMatchingMode(TestbedInfoSource.SubAuthMatchAllowed allowed) {
            this.allowed = allowed;
        }
    }

    private final TestbedInfoSource testbedInfoSource;

    @Inject
    public AuthorityListModel(@Nonnull TestbedInfoSource testbedInfoSource) {
        this.testbedInfoSource = testbedInfoSource;
    }

    /** The testbed directory the authorities come from. */
    @Nonnull
    public TestbedInfoSource getTestbedInfoSource() {
        return testbedInfoSource;
    }

    /** The authority whose URN (component manager or service URN) is exactly this URN, or null. */
    @Nullable
    public SfaAuthority getByUrnExact(@Nullable String urn) {
        return wrap(testbedInfoSource.getByUrnExact(urn));
    }

    /**
     * The authority for this URN (an authority URN, or any URN of the authority's name space), preferring
     * the exact sub-authority; null if none matches as the mode allows.
     */
    @Nullable
    public SfaAuthority getByUrn(@Nullable String urn, @Nonnull SubAuthMatchingMode mode) {
        return wrap(testbedInfoSource.getByUrn(urn, mode.allowed, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY));
    }

    @Nullable
    private static SfaAuthority wrap(@Nullable Server server) {
        return server == null ? null : new SfaAuthority(server);
    }
}
