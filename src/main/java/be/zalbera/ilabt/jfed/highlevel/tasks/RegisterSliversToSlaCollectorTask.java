/*
 * Registers the slivers of a slice at one authority with the SLA collector under an SLA UUID. The
 * slice expiry, the authority URN, the slice URN and the logged-in user's URN are sent with it.
 * doTask returns early and succeeds without contacting the collector when the UUID is null or the
 * sliver list is empty. A reply without a success code fails the task.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.ilabt.jfed.lowlevel.api.SlaCollector;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers new slivers of a slice at one authority under the experiment's SLA UUID (nothing to do without UUID). */
public class RegisterSliversToSlaCollectorTask extends SlaCollectorTask {
    private static final Logger LOG = LoggerFactory.getLogger(RegisterSliversToSlaCollectorTask.class);
    private final String slaUuid;
    private final Slice slice;
    private final SfaAuthority authority;
    private final List<GeniUrn> sliverUrns;
    private final JavaFXLogger logger;
    private final JFedPreferences preferences;

    public RegisterSliversToSlaCollectorTask(@Nullable String slaUuid, Slice slice, SfaAuthority authority, List<GeniUrn> sliverUrns,
                                             TestbedInfoSource testbedInfoSource, JFedConnectionProvider connectionProvider,
                                             GeniUserProvider geniUserProvider, JavaFXLogger logger, JFedPreferences preferences) {
        super("Register slivers @ " + authority.getName() + " at SLA collector", testbedInfoSource, connectionProvider, geniUserProvider);
        this.slaUuid = slaUuid;
        this.slice = slice;
        this.authority = authority;
        // Kept as given, not copied, so changes to the caller's list before the run change what is
        // registered and what the emptiness check sees.
        this.sliverUrns = sliverUrns;
        this.logger = logger;
        this.preferences = preferences;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // Both cases end the task normally rather than failing it, so dependent work is not
        // blocked by a missing UUID or an empty sliver list.
        if (slaUuid == null || sliverUrns.isEmpty()) {
            LOG.debug("No SLA UUID or no slivers: nothing to register for {}", authority.getName());
            return;
        }
        // The expiry sent is the slice's expiration date, or the current time when the slice has
        // none.
        Date expires = Date.from(slice.getExpirationDate() != null ? slice.getExpirationDate() : java.time.Instant.now());
        // The authority's URN string is parsed into a GeniUrn for the call; the connection comes
        // from the base class's slaCollectorConnection.
        RestApi.RestReply<String> reply = new SlaCollector(JavaFXLogger.wrap(logger, taskExecution), preferences).registerSLA(slaCollectorConnection(), slaUuid,
                GeniUrn.parse(authority.getUrn()), expires, slice.getUrn(), geniUserProvider.getLoggedInGeniUser().getUserUrn(), sliverUrns);
        // Only the reply value is put in the message, not the response code.
        if (!reply.getGeniResponseCode().isSuccess())
            throw new JFedHighLevelException("The SLA collector refused the slivers: " + reply.getValue());
    }
}
