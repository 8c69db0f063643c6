/*
 * Asks the SLA collector to generate a UUID and keeps it, stripped of whitespace and quotes, for
 * getSlaUuid. A reply without a success code, or with a null or blank value, fails the task and
 * leaves any earlier UUID unchanged.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.ilabt.jfed.lowlevel.api.SlaCollector;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import javax.annotation.Nullable;

/** Asks the SLA collector for a new SLA UUID, to register the slivers of an experiment under. */
public class RequestSlaUuidTask extends SlaCollectorTask {
    private final JavaFXLogger logger;
    private final JFedPreferences preferences;
    /**
     * volatile because doTask writes it on the task thread and getSlaUuid reads it on others;
     * doTask never clears it.
     */
    private volatile String slaUuid;

    public RequestSlaUuidTask(TestbedInfoSource testbedInfoSource, JFedConnectionProvider connectionProvider, GeniUserProvider geniUserProvider,
                              JavaFXLogger logger, JFedPreferences preferences) {
        super("Request SLA UUID", testbedInfoSource, connectionProvider, geniUserProvider);
        this.logger = logger;
        this.preferences = preferences;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The connection comes from the base class's slaCollectorConnection; the logger is wrapped
        // so the call's log lines belong to this run.
        RestApi.RestReply<String> reply = new SlaCollector(JavaFXLogger.wrap(logger, taskExecution), preferences).generateUUID(slaCollectorConnection());
        // All three checks run before slaUuid is written, so a failed run leaves the previous
        // value.
        if (!reply.getGeniResponseCode().isSuccess() || reply.getValue() == null || reply.getValue().trim().isEmpty())
            throw new JFedHighLevelException("The SLA collector did not return a UUID");
        // Trims, then removes every double quote, so a reply of "abc-1" with its quotes is stored
        // as abc-1.
        slaUuid = reply.getValue().trim().replace("\"", "");
    }

    /** The UUID of the last successful run, else null. */
    @Nullable
    public String getSlaUuid() {
        return slaUuid;
    }
}
