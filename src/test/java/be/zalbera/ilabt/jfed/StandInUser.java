package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;

import com.google.inject.Guice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.testbed.TestbedStandIn;

/**
 * Test helper: the testbed stand-in's test user, loaded from the PEM file the stand-in wrote, on the first server of
 * the testbed list the preferences read (the stand-in's testbeds.json).
 */
public final class StandInUser {
    private StandInUser() {
    }

    public static GeniUser login(TestbedStandIn standIn, CorePreferencesModule prefs) throws Exception {
        Server server = Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(), prefs)
                .getInstance(TestbedInfoSource.class).getServers().get(0);
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(
                new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null);
        return new SimpleGeniUser(server, loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);
    }
}
