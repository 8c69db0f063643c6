/*
 * Defines the callbacks of an ESpec run, grouped by stage: file loading, RSpec, directories,
 * uploads, execution and Ansible playbooks. Most stages have a stage-wide pre event, per-node or
 * per-step pre and post events, and a closing event with one overall success flag. Per-step pre
 * and post events carry the same logEventId so a listener can pair them, and post events carry an
 * ESpecStepStatus. Every method is a default no-op, so a listener overrides only the events it
 * needs.
 */
package be.zalbera.ilabt.jfed.espec.util;

import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Follows the steps of an ESpec run. "Pre" is told before a step, "Post" after it with its outcome.
 */
public interface ESpecLogListener {
    /** Outcome of one step. */
    class ESpecStepStatus {
        /**
         * RUNNING is never produced by the factories below; it can only come from the constructor.
         */
        public enum Status { RUNNING, SUCCESS, FAILURE }

        @Nonnull private final Status status;
        @Nullable private final String message;
        @Nullable private final Throwable throwable;

        /**
         * No argument is checked here; status is taken as non-null, while message and throwable
         * may each be null.
         */
        public ESpecStepStatus(@Nonnull Status status, @Nullable String message, @Nullable Throwable throwable) {
            this.status = status;
            this.message = message;
            this.throwable = throwable;
        }

        public static ESpecStepStatus success() {
            return new ESpecStepStatus(Status.SUCCESS, null, null);
        }

        /**
         * Both arguments may be null; ESpecLogger passes two nulls when a step only reports a
         * false success flag.
         */
        public static ESpecStepStatus failure(@Nullable String message, @Nullable Throwable throwable) {
            return new ESpecStepStatus(Status.FAILURE, message, throwable);
        }

        @Nonnull public Status getStatus() { return status; }
        @Nullable public String getMessage() { return message; }
        @Nullable public Throwable getThrowable() { return throwable; }
        /**
         * For RUNNING both isSuccess and isFailure are false.
         */
        public boolean isSuccess() { return status == Status.SUCCESS; }
        public boolean isFailure() { return status == Status.FAILURE; }

        @Override
        public String toString() {
            // Prints the bare status when there is no message, else status and message: FAILURE
            // with message timeout gives FAILURE: timeout.
            return status + (message == null ? "" : ": " + message);
        }
    }

    default void onPreFileLoad() {}
    default void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {}
    default void onPostFileLoadAll(boolean success) {}

    default void onPreRSpec() {}
    default void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {}
    default void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {}
    default void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {}

    default void onPreDir() {}
    default void onPreDirNode(@Nonnull String nodeClientId) {}
    /**
     * Overloads the stage-wide onPreDir(); the logEventId here is the one the matching onPostDir
     * receives.
     */
    default void onPreDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId) {}
    default void onPostDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {}
    default void onPostDirNode(@Nonnull String nodeClientId, boolean success) {}
    default void onPostDirAll(boolean success) {}

    default void onPreUpload() {}
    default void onPreUploadNode(@Nonnull String nodeClientId) {}
    /**
     * The tracker is handed over before the transfer, so a listener can subscribe to its byte
     * counts while the upload runs.
     */
    default void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {}
    default void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {}
    default void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {}
    default void onPostUploadAll(boolean success) {}

    default void onPreExecute() {}
    /**
     * currentLog grows while the command runs, so a listener can follow its output live;
     * fullLogPath may be null.
     */
    default void onPreExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {}
    default void onPostExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, int exitStatus, @Nonnull ESpecStepStatus status) {}
    /**
     * Carries one success flag for a whole ExecuteSpec, with no node or exit status, unlike
     * onPostExecute.
     */
    default void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {}
    default void onPostExecuteAll(boolean success) {}

    default void onPreAnsible() {}
    default void onPreAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {}
    default void onPostAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {}
    default void onPostAnsibleAll(boolean success) {}
}
