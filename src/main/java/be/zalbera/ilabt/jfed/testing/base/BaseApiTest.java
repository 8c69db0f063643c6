/*
 * Extends the test base with three more collaborators for tests that call testbed APIs themselves:
 * a connection provider, a source of testbed info and the user preferences. The first four
 * constructor arguments go unchanged to the base constructor. The other three are kept in
 * protected final fields that subclasses read directly, and the preferences also have a public
 * getter.
 */
package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A test that calls testbed APIs itself: it also gets the connection provider, the testbed directory and the
 * preferences.
 */
public abstract class BaseApiTest<C extends ApiTestConfig> extends ApiTest<C> {
    /**
     * These are final and set once in the constructor, so a test cannot swap them during a run.
     */
    @Nonnull
    protected final JFedConnectionProvider connectionProvider;
    @Nonnull
    protected final TestbedInfoSource testbedInfoSource;
    @Nonnull
    protected final JFedPreferences jFedPreferences;

    protected BaseApiTest(@Nonnull Logger logger,
                          @Nullable TargetAuthority testedAuthority,
                          @Nullable GeniUserProvider geniUserProvider,
                          @Nonnull C testConfig,
                          @Nonnull JFedConnectionProvider connectionProvider,
                          @Nonnull TestbedInfoSource testbedInfoSource,
                          @Nonnull JFedPreferences jFedPreferences) {
        // Java requires the base constructor to run first, so the base is fully set up before
        // these fields get their values.
        super(logger, testedAuthority, geniUserProvider, testConfig);
        this.connectionProvider = connectionProvider;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
    }

    @Nonnull
    public JFedPreferences getJFedPreferences() {
        return jFedPreferences;
    }
}
