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

/** Base of the tasks that talk to the reputation service: the first server in the testbed directory that offers it. */
public abstract class ReputationServiceTask extends Task {
    private static final ApiInfo.Api REPUTATION_API = new ApiInfo.Api(ApiInfo.ApiName.REPUTATION_SERVICE, 1);
    private final TestbedInfoSource testbedInfoSource;
    private final JFedConnectionProvider connectionProvider;
    protected final GeniUserProvider geniUserProvider;

    protected ReputationServiceTask(@Nonnull String name, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedConnectionProvider connectionProvider,
                                    @Nonnull GeniUserProvider geniUserProvider) {
        super(name);
        this.testbedInfoSource = testbedInfoSource;
        this.connectionProvider = connectionProvider;
        this.geniUserProvider = geniUserProvider;
    }

    @Nonnull
    protected HttpConnection reputationServiceConnection() throws JFedException {
        for (Server server : testbedInfoSource.getServers()) {
            if (ApiInfo.hasService(server, ApiInfo.ApiName.REPUTATION_SERVICE, 1)) {
                JFedConnection con = connectionProvider.getConnectionByAuthority(geniUserProvider.getLoggedInGeniUser(), server, REPUTATION_API);
                if (con instanceof HttpConnection)
                    return (HttpConnection) con;
            }
        }
        throw new JFedHighLevelException("No reputation service is known in the testbed directory");
    }
}
