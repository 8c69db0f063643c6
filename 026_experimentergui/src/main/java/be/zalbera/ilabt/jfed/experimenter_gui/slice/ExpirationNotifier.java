/*
 * Watches an experiment's next expiration time and shows one desktop warning, with a "Renew now"
 * action, a set number of minutes before that time. The constructor and every change of the
 * expiration binding first recompute the warning instant and then reschedule a single delayed
 * check on a shared executor thread. When the check runs, it warns only if the experiment is
 * TESTING or READY and no warning has been shown yet for the current warning instant. The
 * warningShown flag is reset only when the computed instant changes, and the notification itself
 * is built on the JavaFX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpirationBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.annotation.Nonnull;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpirationNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(ExpirationNotifier.class);
    /**
     * Static, so one thread serves every notifier and the checks of all experiments run one after
     * another on it.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("ExpirationNotifier-%d").build());

    private final JFedGuiPreferences jFedPreferences;
    private final EventBus eventBus;
    private final ExperimentViewController experimentViewController;
    private final Experiment experiment;

    /**
     * The pending check; each reschedule cancels the previous one first, so only the latest
     * scheduled check stays pending.
     */
    private ScheduledFuture<?> scheduledFuture = null;
    /**
     * Set once a check reaches showExpirationWarning, even when the preference suppressed the
     * display; only onExpirationTimesUpdated clears it, and only when the warning instant changes.
     */
    private boolean warningShown = false;
    /**
     * First expiration time minus the warning minutes from the preferences; null while no
     * expiration time is known, and then no check is scheduled.
     */
    private Instant expirationWarningInstant = null;

    private final NextExperimentExpirationBinding nextExperimentExpirationBinding;

    public ExpirationNotifier(@Nonnull final ExperimentViewController experimentViewController,
                              @Nonnull JFedGuiPreferences jFedPreferences, @Nonnull EventBus eventBus) {
        this.experimentViewController = experimentViewController;
        this.experiment = experimentViewController.getExperiment();
        this.jFedPreferences = jFedPreferences;
        this.eventBus = eventBus;

        this.nextExperimentExpirationBinding = new NextExperimentExpirationBinding(experiment);
        // The order matters: scheduleNextCheck reads the expirationWarningInstant that
        // onExpirationTimesUpdated has just recomputed.
        nextExperimentExpirationBinding.addListener(observable -> {
            onExpirationTimesUpdated();
            scheduleNextCheck();
        });
        // The same two steps run once at construction, so an experiment whose expiration is
        // already known gets a check scheduled without waiting for a change.
        onExpirationTimesUpdated();
        scheduleNextCheck();
    }

    private void scheduleNextCheck() {
        if (expirationWarningInstant != null) {
            // cancel(false) drops a check that is still waiting but lets one that is already
            // running finish.
            if (scheduledFuture != null)
                scheduledFuture.cancel(false);

            // Whole seconds, truncated; the value is negative when the warning instant is already
            // past.
            long secondsLeft = ChronoUnit.SECONDS.between(Instant.now(), expirationWarningInstant);
            // The warning time has passed: stop if the expiration itself is unknown or past,
            // otherwise check at once. Example: expiration in 5 minutes with a 10 minute warning
            // time gives about -300 seconds, the expiration is still ahead, so the delay becomes
            // 0.
            if (secondsLeft < 0) {
                NextExperimentExpiration nextExperimentExpiration = nextExperimentExpirationBinding.get();
                if (nextExperimentExpiration == null || nextExperimentExpiration.getFirstExpirationTime() == null
                        || nextExperimentExpiration.getFirstExpirationTime().isBefore(Instant.now())) {
                    LOG.info("Experiment already expired. Stopping ExpirationNotifier checks");
                    return;
                }
                secondsLeft = 0;
            }

            LOG.info("Schedule next check for {} in {} seconds.", experiment.getName(), secondsLeft);

            scheduledFuture = executor.schedule(this::checkToShowWarning, secondsLeft, TimeUnit.SECONDS);
        } else
            LOG.warn("Cannot schedule next check for {}, as no expiration time is available.", experiment.getName());
    }

    private void checkToShowWarning() {
        if (warningShown) {
            LOG.trace("Expiration warning for {} already shown. Ignoring.", experiment.getName());
            return;
        }

        // In any other state the check just returns, and nothing reschedules it until the
        // expiration binding changes again.
        if (experiment.getExperimentState() != ExperimentState.TESTING
                && experiment.getExperimentState() != ExperimentState.READY) {
            LOG.debug("Not checking for expiration as experiment is currently {}", experiment.getExperimentState());
            return;
        }
        LOG.trace("Checking for expiration, as slice state is {}", experiment.getExperimentState());

        if (expirationWarningInstant == null) {
            LOG.info("Could not find a valid expiration time to compare against for experiment {}", experiment.getName());
            return;
        }

        // Only evaluated when the JVM runs with assertions enabled.
        assert (expirationWarningInstant.isBefore(Instant.now())); // should be true if task called on time.

        showExpirationWarning();
    }


    private void onExpirationTimesUpdated() {
        final Instant oldExpirationWarningInstant = expirationWarningInstant;

        NextExperimentExpiration nextExperimentExpiration = nextExperimentExpirationBinding.get();
        if (nextExperimentExpiration == null || nextExperimentExpiration.getFirstExpirationTime() == null) {
            expirationWarningInstant = null;
        } else {
            // Example: expiration at 12:00 with a warning time of 30 gives a warning instant of
            // 11:30.
            expirationWarningInstant = nextExperimentExpiration.getFirstExpirationTime()
                    .minus(jFedPreferences.getExpirationWarningTime(), ChronoUnit.MINUTES);
        }

        // A changed expiration time allows one more warning; the same time set again does not.
        if (!Objects.equals(oldExpirationWarningInstant, expirationWarningInstant))
            warningShown = false; // reset!
    }


    private void showExpirationWarning() {
        NextExperimentExpiration nextExperimentExpiration = nextExperimentExpirationBinding.get();
        assert (nextExperimentExpiration != null);
        assert (nextExperimentExpiration.getFirstExpirationTime() != null);

        // until() truncates to whole minutes, so 9 minutes 50 seconds gives 9, and the message
        // below adds one to say "less then 10 minutes".
        long fullMinutesUntilExpiration = Instant.now().until(nextExperimentExpiration.getFirstExpirationTime(), ChronoUnit.MINUTES);

        // Display is also skipped once the expiration lies a full minute or more in the past; in
        // both cases the warning still counts as shown below.
        if (!jFedPreferences.isExpirationWarningEnabled() || fullMinutesUntilExpiration < 0) {
            LOG.info("Not showing expiration warning, as user disabled it!");
        } else {
            StringBuilder message = new StringBuilder();
            if (nextExperimentExpiration.getFirstExpiringPart() == null){
                message.append("The experiment '").append(experiment.getName()).append("' is");
            }
            else {
                message.append("The resources on ").append(nextExperimentExpiration.getFirstExpiringPart().getName())
                        .append(" of experiment '").append(experiment.getName()).append("' are");
            }
            message.append(" expiring in less then ").append((fullMinutesUntilExpiration + 1)).append(" minutes.");

            // The window and controller are looked up when the user clicks, not when the warning
            // is built.
            Action renewAction = new Action("Renew now", event -> {
                eventBus.post(new RenewExperimentEvent(experimentViewController.getScene().getWindow(),
                        experimentViewController.getExperimentController()));
            });

            LOG.info("Showing expiration warning for experiment {} to user.", experiment.getName());
            // Notification UI must be created on the JavaFX application thread, while this method
            // runs on the executor thread; hideAfter keeps it visible until the expiration moment.
            Platform.runLater(() ->
                    Notifications.create()
                            .title(nextExperimentExpiration.getFirstExpiringPart() == null ? "Experiment expiring!" : "Resources expiring!")
                            .text(message.toString())
                            .action(renewAction)
                            .hideAfter(javafx.util.Duration.millis(Duration.between(Instant.now(), nextExperimentExpiration.getFirstExpirationTime()).toMillis()))
                            .showWarning()
            );
        }

        // Set whether or not anything was displayed, so a suppressed warning is not retried until
        // the warning instant changes.
        warningShown = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Cancels the pending check with interruption when the notifier is finalized.
        if (scheduledFuture != null)
            scheduledFuture.cancel(true);
    }
}
