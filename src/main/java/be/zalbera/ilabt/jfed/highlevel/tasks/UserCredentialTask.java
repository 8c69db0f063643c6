/*
 * Obtains user credentials through the user-and-slice API wrapper, polling until the wrapper
 * reports it holds valid ones or a retry limit is reached. doTask starts tryGetUserCredential at
 * try 0, which fetches local credentials, logs their expiry dates at debug level, and on failure
 * sleeps and recurses with the next try number. A false result becomes a JFedException.
 * newExecutionNeeded uses the same hasUserCredentials check, so the task only needs to run again
 * when credentials are absent.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task retrieves a valid user credential, retrying a limited number of times.
 */
public class UserCredentialTask extends Task {
    private static final Logger LOG = LoggerFactory.getLogger(UserCredentialTask.class);

    /**
     * With 15000 ms and 9 retries, a run that never succeeds makes 9 fetches (tries 0 to 8) and
     * sleeps 9 times, about 135 seconds, before try 9 returns false.
     */
    private final static long TIME_BETWEEN_RETRIES_IN_MS = 15000;
    private final static int MAX_RETRIES = 9;

    private final UserAndSliceApiWrapper w;
    private final JavaFXLogger logger;

    public UserCredentialTask(UserAndSliceApiWrapper w, JavaFXLogger logger) {
        super("Get User Credential");
        this.w = w;
        this.logger = logger;
    }

    @Override
    public void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        LOG.debug("Get User Credential started");
        if (tryGetUserCredential(taskExecution, 0)) {
            LOG.trace("Successfully retrieved a new user credential");
        } else {
            throw new JFedException("Could not retrieve a valid new user credential");
        }
    }

    public boolean tryGetUserCredential(TaskExecution taskExecution, int tryNumber) throws JFedException {
        if (tryNumber >= MAX_RETRIES) {
            LOG.error("Maximum number of retries ({}) exceeded to get a valid credential.", MAX_RETRIES);
            return false;
        }
        List<AnyCredential> res = w.getLocalUserCredentials(JavaFXLogger.wrap(logger, taskExecution));
        logReceivedCredentials(res);
        // Success is judged by the wrapper's own state, not by the returned list; the asserts only
        // state that a successful fetch returned a non-empty list.
        if (w.hasUserCredentials()) {
            assert res != null;
            assert !res.isEmpty();
            return true;
        } else {
            LOG.warn("The received credentials are not valid (long enough). Trying again later");
            try {
                // An interrupted sleep ends the retries with false, so doTask reports it as a
                // JFedException rather than an InterruptedException.
                Thread.sleep(TIME_BETWEEN_RETRIES_IN_MS);
            } catch (InterruptedException ignored) {
                //sleep interrupted...
                return false;
            }
            // Each retry adds one stack frame; the depth is bounded by MAX_RETRIES.
            return tryGetUserCredential(taskExecution, tryNumber + 1);
        }
    }

    private void logReceivedCredentials(List<AnyCredential> res) {
        if (LOG.isDebugEnabled()) {
            // Any Throwable, such as a null list, is caught so debug logging can never fail the
            // task.
            try {
                List<Date> expireDatesRecv = res.stream().map(AnyCredential::getExpiresDate).collect(Collectors.toList());
                List<Date> expireDatesStored = w.getCachedUserCredentialsForAM().stream().map(AnyCredential::getExpiresDate).collect(Collectors.toList());
                LOG.debug("Expire dates of received creds: {}. Expire dates of stored credentials: {}", expireDatesRecv, expireDatesStored);
            } catch (Throwable e) {
                LOG.warn("Exception while creating log output", e);
            }
        }
    }

    @Override
    public boolean newExecutionNeeded() {
        boolean hasUserCredentials = w.hasUserCredentials();
        try {
            List<Date> expireDates = (w.getCachedUserCredentialsForAM() != null) ?
                    w.getCachedUserCredentialsForAM().stream()
                            .map(AnyCredential::getExpiresDate)
                            .collect(Collectors.toList()) :
                    null;
            LOG.info("getUserCredential newExecutionNeeded() called -> hasUserCredentials={} now={} expireDates={}", hasUserCredentials, new Date(), expireDates);
        } catch (Throwable t) {
            LOG.warn("Exception in logging ignored. hasUserCredentials=" + hasUserCredentials, t);
        }
        return !hasUserCredentials;
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.emptyList();
    }
}
