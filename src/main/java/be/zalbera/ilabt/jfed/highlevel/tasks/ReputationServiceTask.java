/*
 * Base class for tasks that talk to the reputation service. It only adds
 * reputationServiceConnection, which looks up a server offering version 1 of that service through
 * the directory base class's firstServiceConnection.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;

import javax.annotation.Nonnull;

/** Base of the tasks that talk to the reputation service: the first server in the testbed directory that offers it. */
public abstract class ReputationServiceTask extends DirectoryServiceTask {
    /**
     * Version 1 of the reputation service API; the filter below checks for the same name and
     * version.
     */
    private static final ApiInfo.Api REPUTATION_API = new ApiInfo.Api(ApiInfo.ApiName.REPUTATION_SERVICE, 1);

    protected ReputationServiceTask(@Nonnull String name, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedConnectionProvider connectionProvider,
                                    @Nonnull GeniUserProvider geniUserProvider) {
        super(name, testbedInfoSource, connectionProvider, geniUserProvider);
    }

    @Nonnull
    protected HttpConnection reputationServiceConnection() throws JFedException {
        // The filter keeps servers that list the reputation service at version 1. The message is
        // handed over for the case that no such server is found.
        return firstServiceConnection(REPUTATION_API, server -> ApiInfo.hasService(server, ApiInfo.ApiName.REPUTATION_SERVICE, 1),
                "No reputation service is known in the testbed directory");
    }
}
