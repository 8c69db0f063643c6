package be.zalbera.ilabt.jfed.experimenter_gui.slice.errors;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An error of an experiment found in a task execution: it remembers the task execution and, when
 * the error came from one API call, that call, so the errors view can open the call's details.
 */
public class ApiCallErrorDetails extends ErrorDetails {
    private final TaskExecution taskExecution;
    @Nullable
    private final ApiCallDetailsRef apiCallDetailsRef;

    public ApiCallErrorDetails(String error, @Nullable GeniUrn sliverUrn, @Nullable GeniUrn componentUrn,
                               @Nonnull TaskExecution taskExecution, @Nullable ApiCallDetailsRef apiCallDetailsRef) {
        super(error, sliverUrn, componentUrn, System.currentTimeMillis());
        this.taskExecution = taskExecution;
        this.apiCallDetailsRef = apiCallDetailsRef;
    }

    public ApiCallErrorDetails(String error, @Nonnull TaskExecution taskExecution, @Nullable ApiCallDetailsRef apiCallDetailsRef) {
        this(error, null, null, taskExecution, apiCallDetailsRef);
    }

    @Nonnull
    public TaskExecution getTaskExecution() {
        return taskExecution;
    }

    /** The call the error came from, or null when it is not tied to one call. */
    @Nullable
    public ApiCallDetailsRef getApiCallDetailsRef() {
        return apiCallDetailsRef;
    }
}
