/*
 * Abstract base for tasks that must reach a service listed among the testbed servers. A subclass
 * passes an API, a predicate that recognises servers offering the service, and the error text to
 * use when none is found. firstServiceConnection walks the servers in the order the
 * TestbedInfoSource gives them. It asks the connection provider for a connection as the currently
 * logged-in user and returns the first one that is HTTP. geniUserProvider is protected so
 * subclasses can act as that same user.
 */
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

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/** Base of the tasks that talk to a service found in the testbed directory (the first server that offers it). */
public abstract class DirectoryServiceTask extends Task {
    private final TestbedInfoSource testbedInfoSource;
    private final JFedConnectionProvider connectionProvider;
    protected final GeniUserProvider geniUserProvider;

    protected DirectoryServiceTask(@Nonnull String name, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedConnectionProvider connectionProvider,
                                   @Nonnull GeniUserProvider geniUserProvider) {
        super(name);
        this.testbedInfoSource = testbedInfoSource;
        this.connectionProvider = connectionProvider;
        this.geniUserProvider = geniUserProvider;
    }

    /** A connection (as the logged-in user) to the first server that offers the service; fails with noneKnown if none does. */
    @Nonnull
    protected HttpConnection firstServiceConnection(@Nonnull ApiInfo.Api api, @Nonnull Predicate<Server> offersService,
                                                    @Nonnull String noneKnown) throws JFedException {
        // Servers are tried in source order, so when several offer the service the earliest listed
        // one is used.
        for (Server server : testbedInfoSource.getServers()) {
            if (offersService.test(server)) {
                JFedConnection con = connectionProvider.getConnectionByAuthority(geniUserProvider.getLoggedInGeniUser(), server, api);
                // A matching server whose connection is not an HttpConnection is skipped rather
                // than treated as an error, and the search goes on with the next server.
                if (con instanceof HttpConnection)
                    return (HttpConnection) con;
            }
        }
        // Reached when the server list is empty, when no server matches, or when no match gave an
        // HTTP connection.
        throw new JFedHighLevelException(noneKnown);
    }
}
