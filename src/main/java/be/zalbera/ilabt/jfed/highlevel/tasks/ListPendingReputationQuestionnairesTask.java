/*
 * Asks the reputation service for the questionnaires still open for one slice and turns the reply
 * into an unmodifiable list of strings. doTask first clears the previous result and rejects a
 * missing slice. It then calls ReputationService over the connection returned by
 * reputationServiceConnection(), passing the slice URN and the logged in user's URN. Before
 * parsing, it checks both the GENI response code and that a value came back, then parses the value
 * as a JSON array. Every failure path throws a JFedHighLevelException, so getPendingQuestionnaires
 * returns a list only after a run that got to the end, and null while a run is underway or after
 * one failed.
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
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

/** Asks the reputation service which quality-of-experience questionnaires about a slice the user has not answered yet. */
public class ListPendingReputationQuestionnairesTask extends ReputationServiceTask {
    private final Slice slice;
    private final JavaFXLogger logger;
    private final JFedPreferences preferences;
    /**
     * Null until a run completes. It is set back to null at the start of every run.
     */
    private volatile List<String> pendingQuestionnaires;

    public ListPendingReputationQuestionnairesTask(Slice slice, TestbedInfoSource testbedInfoSource, JFedConnectionProvider connectionProvider,
                                                   GeniUserProvider geniUserProvider, JavaFXLogger logger, JFedPreferences preferences) {
        // A null slice is accepted here and only gives the name "no slice". The run itself fails
        // later in doTask, not the constructor.
        super("List pending QoE questionnaires for " + (slice == null ? "no slice" : slice.getName()), testbedInfoSource, connectionProvider, geniUserProvider);
        this.slice = slice;
        this.logger = logger;
        this.preferences = preferences;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // Cleared before any check, so a run that fails below does not leave an earlier run's list
        // visible as if it were current.
        pendingQuestionnaires = null;
        if (slice == null)
            throw new JFedHighLevelException("No slice to ask questionnaires for");
        // A new ReputationService is built for each run, with the JavaFX logger wrapped for this
        // task execution.
        RestApi.RestReply<String> reply = new ReputationService(JavaFXLogger.wrap(logger, taskExecution), preferences)
                .listPendingQuestionnaires(reputationServiceConnection(), slice.getUrn(), geniUserProvider.getLoggedInGeniUser().getUserUrn());
        // A success code with a null value counts as a failure too. The response code is included
        // in the message in both cases.
        if (!reply.getGeniResponseCode().isSuccess() || reply.getValue() == null)
            throw new JFedHighLevelException("The reputation service did not list the pending questionnaires: " + reply.getGeniResponseCode());
        List<String> res = new ArrayList<>();
        try {
            // The value must be JSON array text. Each element, whatever its JSON type, is kept as
            // its toString form, so a number element 3 becomes the string "3" and an object
            // element becomes its JSON text.
            JSONArray items = new JSONArray(reply.getValue());
            for (int i = 0; i < items.length(); i++)
                res.add(items.get(i).toString());
        } catch (JSONException e) {
            // Value text that is not an array, such as a JSON object, ends here with the parser's
            // message kept as the cause.
            throw new JFedHighLevelException("Invalid list of questionnaires from the reputation service: " + e.getMessage(), e);
        }
        // Published only after the whole array parsed, and wrapped so callers cannot change it.
        pendingQuestionnaires = Collections.unmodifiableList(res);
    }

    /** The pending questionnaires (as the service sent each one) found by the last successful run; null before. */
    @Nullable
    public List<String> getPendingQuestionnaires() {
        return pendingQuestionnaires;
    }
}
