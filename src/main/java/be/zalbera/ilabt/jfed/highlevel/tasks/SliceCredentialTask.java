/*
 * Fetches a slice's credentials after the user-credential task has run and stores them on the
 * slice. If the slice has no expiration yet, it takes the first expiry found among the
 * credentials. newExecutionNeeded tells the controller to run the task again once no stored
 * credential is still valid.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/** Fetches the credentials of a slice from the slice authority and stores them in the slice (and its expiry, when the slice has none). */
public class SliceCredentialTask extends Task {
    private final Slice slice;
    private final UserAndSliceApiWrapper wrapper;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;

    public SliceCredentialTask(Slice slice, UserAndSliceApiWrapper wrapper, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("Get Slice Credential " + slice.getName());
        this.slice = slice;
        this.wrapper = wrapper;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        List<AnyCredential> creds = wrapper.getSliceCredentials(JavaFXLogger.wrap(logger, taskExecution), slice.getUrn());
        // A null or empty answer fails the task, so this task never stores an empty credential
        // list on the slice.
        if (creds == null || creds.isEmpty())
            throw new JFedException("No credential received for slice " + slice.getUrn());
        slice.setCredentials(creds);
        // Takes the first non-null expiry in list order. For example, expiries [null, T1, T2] give
        // T1, and no expiry at all gives null, which leaves the slice unchanged.
        Instant expires = creds.stream().map(AnyCredential::getExpiresDate).filter(Objects::nonNull).map(Date::toInstant).findFirst().orElse(null);
        if (slice.getExpirationDate() == null && expires != null) // the slice credential expires with the slice
            RenewSliceTask.setExpirationDate(slice, expires);
    }

    /** Needed while the slice has no credential that is still valid. */
    @Override
    public boolean newExecutionNeeded() {
        // A credential without an expiry counts as valid forever, so one such credential makes
        // this false. An empty credential list makes it true, because noneMatch on an empty stream
        // is true.
        return slice.getCredentials().stream().noneMatch(c -> c.getExpiresDate() == null || c.getExpiresDate().toInstant().isAfter(Instant.now()));
    }

    @Override
    public List<Task> initDependsOn() {
        // Asking for slice credentials needs the user credential first.
        return Collections.singletonList(hltf.getUserCredential());
    }

    public Slice getSlice() {
        return slice;
    }
}
