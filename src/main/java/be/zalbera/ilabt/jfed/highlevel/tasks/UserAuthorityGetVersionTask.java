package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper.SubAuthoritySupport;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

/** Asks the user's authority its version, to learn what it supports (projects, registering slivers). */
public class UserAuthorityGetVersionTask extends Task {
    private final UserAndSliceApiWrapper wrapper;
    private final JavaFXLogger logger;
    private volatile boolean known;
    private volatile SubAuthoritySupport subAuthoritySupport;

    public UserAuthorityGetVersionTask(UserAndSliceApiWrapper wrapper, JavaFXLogger logger) {
        super("Get Version of User Authority");
        this.wrapper = wrapper;
        this.logger = logger;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        subAuthoritySupport = wrapper.getSubAuthoritySupport(JavaFXLogger.wrap(logger, taskExecution));
        known = true;
    }

    /** True once the version was fetched. */
    public boolean isKnown() {
        return known;
    }

    /** Whether the authority keeps track of the slivers of a slice (so they need not be stored locally). */
    public boolean isSupportSliverRegistration() {
        return wrapper.isRegisterAggregatesForSliceSupported();
    }

    /** Whether slices must (or may not) be created in a project; null until known. */
    public SubAuthoritySupport getSubAuthoritySupport() {
        return subAuthoritySupport;
    }
}
