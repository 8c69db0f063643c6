package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.testbed.TestbedStandIn;

/**
 * Test fixture: starts the testbed stand-in, logs its test user in from the PEM file it wrote,
 * and describes the stand-in as one testbed server (AM v3/v2, SA and MA v2, its CA trusted).
 */
class StandInTestbed implements AutoCloseable {
    final TestbedStandIn standIn;
    final Server server;
    final GeniUser user;
    final SfaConnectionPool pool;
    final Logger logger = new Logger();
    final List<String> loggedCalls = new ArrayList<>();

    StandInTestbed(long readyDelayMs) throws Exception {
        this(readyDelayMs, 3);
    }

    /** @param amVersion the AM API version the server lists (3 or 2) */
    StandInTestbed(long readyDelayMs, int amVersion) throws Exception {
        Path dir = Files.createTempDirectory("standin");
        standIn = new TestbedStandIn(0, dir, readyDelayMs);
        ServerBuilder sb = new ServerBuilder().setId(1).setName("stand-in").setUrnTld(TestbedStandIn.AUTHORITY)
                .setDefaultComponentManagerUrn(TestbedStandIn.AM_URN).setCertificateChain(standIn.getCaPem());
        sb.addService(new ServiceBuilder().setId(1).setApi("Geni.AM").setApiVersion("" + amVersion).setUrl(standIn.getAmUrl(amVersion)).create());
        sb.addService(new ServiceBuilder().setId(2).setApi("Geni.SA").setApiVersion("2").setUrl(standIn.getSaUrl()).create());
        sb.addService(new ServiceBuilder().setId(3).setApi("Geni.MA").setApiVersion("2").setUrl(standIn.getMaUrl()).create());
        server = sb.create();
        String pem = new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8);
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(pem, null, null, null);
        user = new SimpleGeniUser(server, loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);
        pool = new SfaConnectionPool(new JFedTrustStore(), null, new BasicConnectionBuilderFactory(), null);
        logger.addResultListener(details -> loggedCalls.add(details.getGeniMethodName()));
    }

    AutomaticUserAndSliceApiWrapper userAndSliceWrapper() {
        return new AutomaticUserAndSliceApiWrapper(logger, user, pool, null);
    }

    AutomaticAggregateManagerWrapper amWrapper() {
        return new AutomaticAggregateManagerWrapper(logger, user, pool, server, null);
    }

    @Override
    public void close() {
        pool.closeAll();
        standIn.close();
    }
}
