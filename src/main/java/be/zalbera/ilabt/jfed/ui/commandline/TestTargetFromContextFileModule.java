/*
 * A Guice module that turns the context file's testedAggregateManagerUrn into the TargetAuthority
 * under test. It first checks the URN's syntax and then resolves it through TestbedInfoSource. Any
 * failure surfaces as a ContextFileException when the provider is invoked.
 */
package be.zalbera.ilabt.jfed.ui.commandline;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.Properties;

/**
 * The authority under test: the server whose URN is the context file's testedAggregateManagerUrn.
 */
public class TestTargetFromContextFileModule extends AbstractModule {
    private final Properties contextFileProperties;

    public TestTargetFromContextFileModule(Properties contextFileProperties) {
        this.contextFileProperties = contextFileProperties;
    }

    @Override
    protected void configure() {
    }

    /**
     * Not a singleton, so each injection rereads the property and repeats the lookup.
     */
    @Provides
    TargetAuthority provideTargetAuthority(TestbedInfoSource testbedInfoSource) throws ContextFile.ContextFileException {
        String urn = ContextFile.getRequired(contextFileProperties, ContextFile.TESTED_AGGREGATE_MANAGER_URN);
        GeniUrn geniUrn = GeniUrn.parse(urn);
        if (geniUrn == null) {
            throw new ContextFile.ContextFileException("testedAggregateManagerUrn is no valid URN: \"" + urn + "\"");
        }
        // A subauthority URN may match its top-level authority's server, but an exact subauthority
        // match is preferred when one exists.
        Server server = testbedInfoSource.getByUrn(urn, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL,
                TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
        if (server == null) {
            throw new ContextFile.ContextFileException("No known testbed server has URN \"" + urn + "\"");
        }
        // The URN kept is the one parsed from the context file, not the server's own, so a
        // top-level match still carries the requested subauthority URN.
        return new TargetAuthority(geniUrn, server, server);
    }
}
