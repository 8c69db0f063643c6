package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;

import javax.annotation.Nonnull;

/** Base of the tasks that talk to the SLA collector: the first server in the testbed directory that offers it. */
public abstract class SlaCollectorTask extends Task {
    private static final ApiInfo.Api SLA_API = new ApiInfo.Api(ApiInfo.ApiName.SLA_COLLECTOR, 1);
    private final TestbedInfoSource testbedInfoSource;
    private final JFedConnectionProvider connectionProvider;
    private final GeniUserProvider geniUserProvider;

    protected SlaCollectorTask(@Nonnull String name, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedConnectionProvider connectionProvider,
                               @Nonnull GeniUserProvider geniUserProvider) {
        super(name);
        this.testbedInfoSource = testbedInfoSource;
        this.connectionProvider = connectionProvider;
        this.geniUserProvider = geniUserProvider;
    }

    @Nonnull
    protected HttpConnection slaCollectorConnection() throws JFedException {
        for (Server server : testbedInfoSource.getServers()) {
            if (ApiInfo.hasService(server, ApiInfo.ApiName.SLA_COLLECTOR)) {
                JFedConnection con = connectionProvider.getConnectionByAuthority(geniUserProvider.getLoggedInGeniUser(), server, SLA_API);
                if (con instanceof HttpConnection)
                    return (HttpConnection) con;
            }
        }
        throw new JFedHighLevelException("No SLA collector is known in the testbed directory");
    }
}
