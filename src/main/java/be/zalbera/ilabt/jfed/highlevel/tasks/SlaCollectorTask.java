/*
 * Gives subclasses one way to open an HTTP connection to the SLA collector. It hands the
 * directory-lookup base class a fixed API descriptor, a filter that keeps only servers listing the
 * SLA collector service, and the message for when no server qualifies.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;

import javax.annotation.Nonnull;

/** Base of the tasks that talk to the SLA collector: the first server in the testbed directory that offers it. */
public abstract class SlaCollectorTask extends DirectoryServiceTask {
    /**
     * Built once and shared by every instance and subclass, because the API name and number never
     * change between calls.
     */
    private static final ApiInfo.Api SLA_API = new ApiInfo.Api(ApiInfo.ApiName.SLA_COLLECTOR, 1);

    protected SlaCollectorTask(@Nonnull String name, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedConnectionProvider connectionProvider,
                               @Nonnull GeniUserProvider geniUserProvider) {
        super(name, testbedInfoSource, connectionProvider, geniUserProvider);
    }

    @Nonnull
    protected HttpConnection slaCollectorConnection() throws JFedException {
        // The lambda is applied to each directory server in turn, and only servers that declare
        // the SLA collector service can be picked. The string is the error text for the case where
        // no server passes that filter.
        return firstServiceConnection(SLA_API, server -> ApiInfo.hasService(server, ApiInfo.ApiName.SLA_COLLECTOR),
                "No SLA collector is known in the testbed directory");
    }
}
