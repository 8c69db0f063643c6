package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Sets a new expiration date of a slice at the slice authority. With "only extend", a slice that already expires
 * at or after the date is left alone.
 */
public class RenewSliceTask extends Task {
    private final Slice slice;
    private final Instant expirationDate;
    private final boolean onlyExtend;
    private final UserAndSliceApiWrapper wrapper;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;

    public RenewSliceTask(@Nonnull Slice slice, @Nonnull Instant expirationDate, boolean onlyExtend, @Nonnull UserAndSliceApiWrapper wrapper,
                          @Nonnull JavaFXLogger logger, @Nonnull HighLevelTaskFactory hltf) {
        super("Renew slice " + slice.getName());
        this.slice = slice;
        this.expirationDate = expirationDate;
        this.onlyExtend = onlyExtend;
        this.wrapper = wrapper;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        if (onlyExtend && slice.getExpirationDate() != null && !slice.getExpirationDate().isBefore(expirationDate))
            return;
        wrapper.renewSlice(JavaFXLogger.wrap(logger, taskExecution), slice.getUrn(), slice.getCredentials(), Date.from(expirationDate));
        setExpirationDate(slice, expirationDate);
    }

    /**
     * The GUI shows the slice's expiration (experiment status, recover dialog): change it on the JavaFX thread, as
     * JavaFXLogger hands the calls to the model there (directly when the JavaFX toolkit is not running).
     */
    static void setExpirationDate(Slice slice, Instant expirationDate) throws InterruptedException {
        try {
            FXPlatformUtil.runAndWait(() -> {
                slice.setExpirationDate(expirationDate);
                return null;
            });
        } catch (IllegalStateException toolkitNotRunning) {
            slice.setExpirationDate(expirationDate);
        }
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    @Override
    public boolean newExecutionNeeded() {
        return slice.getExpirationDate() == null || slice.getExpirationDate().isBefore(expirationDate);
    }
}
