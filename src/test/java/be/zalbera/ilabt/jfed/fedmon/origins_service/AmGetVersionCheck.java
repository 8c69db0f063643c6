/*
 * An ApiTest with one test method, run by the origins service test as the test class of an
 * automated-tester instance. Its static metadata gives a fixed description and a config class
 * without fields, and the injection constructor hands the logger, tested authority, user provider
 * and config to ApiTest. It keeps only the AM wrapper factory for itself. The test builds a
 * wrapper for the tested authority's server, calls GetVersion and passes when the reply has a
 * geni_api entry.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfig;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfigEditor;
import be.zalbera.ilabt.jfed.testing.base.ApiTestMetaData;
import be.zalbera.ilabt.jfed.testing.base.JsonTestConfigEditor;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import java.util.Hashtable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * A one-method automated test for the origins service's automated tester test kind: GetVersion on the tested AM.
 */
public class AmGetVersionCheck extends ApiTest<AmGetVersionCheck.Config> {
    /**
     * Has no fields, so the JSON editor and the parser have no settings to carry.
     */
    public static class Config implements ApiTestConfig {
    }

    /**
     * One shared instance, returned by getMetaData for every caller.
     */
    private static final ApiTestMetaData<Config> METADATA = new ApiTestMetaData<Config>() {
        @Nonnull
        @Override
        public String getTestDescription() {
            return "GetVersion on the tested AM";
        }

        @Nonnull
        @Override
        public Class<Config> getConfigClass() {
            return Config.class;
        }

        @Nonnull
        @Override
        public Config parseApiTestConfig(@Nonnull String apiTestConfigString) {
            // Ignores the given string; every config string, even one that is not JSON, yields a
            // fresh empty Config.
            return new Config();
        }

        @Nonnull
        @Override
        public ApiTestConfigEditor<Config> getApiTestConfigEditor() {
            return new JsonTestConfigEditor<>(Config.class);
        }
    };

    public static ApiTestMetaData<Config> getMetaData() {
        return METADATA;
    }

    /**
     * Set once by the constructor; used to create an AM wrapper for the server under test on each
     * run.
     */
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amWrapperFactory;

    @Inject
    public AmGetVersionCheck(@Nonnull Logger logger, @Nullable TargetAuthority testedAuthority, @Nullable GeniUserProvider geniUserProvider,
                             @Nonnull Config config, AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amWrapperFactory) {
        super(logger, testedAuthority, geniUserProvider, config);
        this.amWrapperFactory = amWrapperFactory;
    }

    /**
     * Placed in the "am" group; the origins service test names this method as the one required for
     * success.
     */
    @Test(groups = {"am"})
    public void getVersion() throws Exception {
        final Hashtable version = amWrapperFactory.create(getTestedAuthority().getServerToConnect()).getVersion();
        // The && short-circuits, so a null reply fails the assertion instead of throwing
        // NullPointerException, and the message shows the whole reply.
        assertTrue(version != null && version.get("geni_api") != null, "GetVersion reply has geni_api: " + version);
        note("AM GetVersion geni_api=" + version.get("geni_api"));
    }
}
