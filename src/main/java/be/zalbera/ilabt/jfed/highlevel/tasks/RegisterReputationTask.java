/*
 * Sends a user's overall, quality and availability scores for a list of slivers of a slice to the
 * reputation service. The connection comes from the base class's reputationServiceConnection. The
 * user URN is taken from the logged-in user when the task runs. A null slice or a reply without a
 * success code fails the task.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.ReputationService;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.List;

/** Sends the user's quality-of-experience scores for slivers of a slice to the reputation service. */
public class RegisterReputationTask extends ReputationServiceTask {
    private final Slice slice;
    private final List<GeniUrn> sliverUrns;
    private final int overallScore;
    private final int qualityScore;
    private final int availabilityScore;
    private final JavaFXLogger logger;
    private final JFedPreferences preferences;

    public RegisterReputationTask(Slice slice, List<GeniUrn> sliverUrns, int overallScore, int qualityScore, int availabilityScore,
                                  TestbedInfoSource testbedInfoSource, JFedConnectionProvider connectionProvider, GeniUserProvider geniUserProvider,
                                  JavaFXLogger logger, JFedPreferences preferences) {
        // The name is built before any null check, so a null slice gives the name "no slice"
        // instead of failing in the constructor; doTask then fails the task.
        super("Register reputation for " + (slice == null ? "no slice" : slice.getName()), testbedInfoSource, connectionProvider, geniUserProvider);
        this.slice = slice;
        // List.copyOf keeps an immutable snapshot, so later changes to the caller's list do not
        // change what is sent; it throws NullPointerException on a null list or a null element.
        this.sliverUrns = List.copyOf(sliverUrns);
        this.overallScore = overallScore;
        this.qualityScore = qualityScore;
        this.availabilityScore = availabilityScore;
        this.logger = logger;
        this.preferences = preferences;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        if (slice == null)
            throw new JFedHighLevelException("No slice to register the reputation of");
        // The logger is wrapped with the task execution so the service call's log lines belong to
        // this run.
        RestApi.RestReply<String> reply = new ReputationService(JavaFXLogger.wrap(logger, taskExecution), preferences)
                .registerReputation(reputationServiceConnection(), slice.getUrn(), geniUserProvider.getLoggedInGeniUser().getUserUrn(), sliverUrns,
                        overallScore, qualityScore, availabilityScore);
        // A reply that arrives but carries a non-success GENI code fails the task, with the code
        // and the reply value in the message.
        if (!reply.getGeniResponseCode().isSuccess())
            throw new JFedHighLevelException("The reputation service refused the scores: " + reply.getGeniResponseCode() + " " + reply.getValue());
    }
}
