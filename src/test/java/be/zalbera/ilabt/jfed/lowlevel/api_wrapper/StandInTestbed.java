/*
 * Starts TestbedStandIn in a temporary directory and builds what the wrapper tests need from it.
 * That is a Server, a GeniUser loaded from the user PEM, and a Guice injector with that user
 * bound, which supplies the connection pool and the call Logger. Every call the logger reports
 * adds its GENI method name to loggedCalls. The wrapper factories are fetched from the injector on
 * each call, so wrappers share that pool and logger. close() closes the pool's connections before
 * stopping TestbedStandIn.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.testbed.TestbedStandIn;

/**
 * Test fixture: starts the testbed stand-in and logs its test user in from the PEM file it wrote.
 * With AM API v3 the server comes from the testbed directory, read (through the Guice modules the
 * programs install) from the testbeds.json file the stand-in wrote, and the wrappers come from the
 * factories those modules provide; with v2 the server is described here with only an AM v2 service.
 */
class StandInTestbed implements AutoCloseable {
    final TestbedStandIn standIn;
    final Server server;
    final GeniUser user;
    final SfaConnectionPool pool;
    final Logger logger;
    private final Injector injector;
    /**
     * Filled by the logger listener in call order; tests check it with containsAll.
     */
    final List<String> loggedCalls = new ArrayList<>();

    /**
     * Defaults to AM API v3.
     */
    StandInTestbed(long readyDelayMs) throws Exception {
        this(readyDelayMs, 3);
    }

    /** @param amVersion the AM API version the server lists (3 or 2) */
    StandInTestbed(long readyDelayMs, int amVersion) throws Exception {
        Path dir = Files.createTempDirectory("standin");
        standIn = new TestbedStandIn(0, dir, readyDelayMs);
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        Server fromDirectory = Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(), prefs)
                .getInstance(TestbedInfoSource.class).getServers().get(0);
        // Hand-built server with TestbedStandIn's authority, AM URN as default component manager,
        // and its CA PEM as certificate chain.
        ServerBuilder sb = new ServerBuilder().setId(1).setName("stand-in").setUrnTld(TestbedStandIn.AUTHORITY)
                .setDefaultComponentManagerUrn(TestbedStandIn.AM_URN).setCertificateChain(standIn.getCaPem());
        // Only the AM entry depends on amVersion; SA and MA are listed at version 2 in every case.
        sb.addService(new ServiceBuilder().setId(1).setApi("Geni.AM").setApiVersion("" + amVersion).setUrl(standIn.getAmUrl(amVersion)).create());
        sb.addService(new ServiceBuilder().setId(2).setApi("Geni.SA").setApiVersion("2").setUrl(standIn.getSaUrl()).create());
        sb.addService(new ServiceBuilder().setId(3).setApi("Geni.MA").setApiVersion("2").setUrl(standIn.getMaUrl()).create());
        // Exactly 3 selects the server read from testbeds.json; any other value selects the
        // hand-built one.
        server = amVersion == 3 ? fromDirectory : sb.create();
        String pem = new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8);
        // The factory only parses the PEM; its URN, key and chain are rebound to server in
        // SimpleGeniUser.
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(pem, null, null, null);
        user = new SimpleGeniUser(server, loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);
        // Uses the same prefs as the directory read above, so both injectors see the same
        // testbeds.json.
        injector = Guice.createInjector(new BasicAuthoritiesModule(), new DirectUserModule(user), new PreLoginCoreModule(), new PostLoginCoreModule(), prefs);
        pool = injector.getInstance(SfaConnectionPool.class);
        logger = injector.getInstance(Logger.class);
        // Registered once here, so every call made through this injector's wrappers is recorded by
        // name, such as Allocate or CreateSliver.
        logger.addResultListener(details -> loggedCalls.add(details.getGeniMethodName()));
    }

    AutomaticUserAndSliceApiWrapper userAndSliceWrapper() {
        return injector.getInstance(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class).create();
    }

    AutomaticAggregateManagerWrapper amWrapper() {
        // The AM wrapper is bound to this fixture's server, the v3 or v2 one chosen in the
        // constructor.
        return injector.getInstance(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory.class).create(server);
    }

    @Override
    public void close() {
        // Pool first, then TestbedStandIn, so open connections are closed before its servers stop.
        pool.closeAll();
        standIn.close();
    }
}
