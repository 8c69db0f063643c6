/*
 * Watches an experiment's next expiration and shows a desktop warning a configured number of
 * minutes before it, with a "Renew now" button that posts a renew event on the event bus. Each
 * binding update first recomputes the warning instant and then replaces the single pending timer.
 * That order matters because scheduleNextCheck reads the instant that onExpirationTimesUpdated has
 * just set. When the timer fires, checkToShowWarning filters by experiment state and by the
 * warningShown flag. showExpirationWarning then builds the message and hands the popup to the
 * JavaFX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpirationBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import com.google.common.eventbus.EventBus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.Observable;

import javax.annotation.Nonnull;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpirationNotifier {


	private static final Logger LOG = LoggerFactory.getLogger(ExpirationNotifier.class);

	/**
	 * Static, so every notifier shares one thread, and checks for all experiments run one after
	 * another on it.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(ThreadFactoryUtil.getFactory("ExpirationNotifier"));

	@Nonnull
	private final JFedGuiPreferences jFedPreferences;
	@Nonnull
	private final EventBus eventBus;
	@Nonnull
	private final ExperimentViewController experimentViewController;
	@Nonnull
	private final Experiment experiment;

	/**
	 * The one pending check for this experiment; scheduleNextCheck cancels it before storing a new
	 * one.
	 */
	private ScheduledFuture<?> scheduledFuture = null;

	/**
	 * Set once a check reaches showExpirationWarning, even when no popup appeared, and cleared
	 * only when the warning instant changes.
	 */
	private boolean warningShown = false;
	/**
	 * First expiration minus the preference minutes, or null when no expiration is known.
	 */
	private Instant expirationWarningInstant = null;
	@Nonnull
	private final NextExperimentExpirationBinding nextExperimentExpirationBinding;


	public ExpirationNotifier(@Nonnull ExperimentViewController experimentViewController, @Nonnull final JFedGuiPreferences jFedPreferences, @Nonnull final EventBus eventBus) {
		this.experimentViewController = experimentViewController;
		this.experiment = experimentViewController.getExperiment();
		this.jFedPreferences = jFedPreferences;
		this.eventBus = eventBus;

		this.nextExperimentExpirationBinding = new NextExperimentExpirationBinding(experiment);
		// The warning instant must be recomputed before rescheduling, or the timer would use the
		// previous instant.
		nextExperimentExpirationBinding.addListener((Observable x) -> {
			onExpirationTimesUpdated();
			scheduleNextCheck();
		});
		// Runs once at construction, so a check is scheduled even if the binding never changes.
		onExpirationTimesUpdated();
		scheduleNextCheck();
	}

	private void scheduleNextCheck() {
		// called whenever nextExperimentExpirationBinding is updated

		if (expirationWarningInstant != null) {
			// cancel old timer
			if (scheduledFuture != null)
				scheduledFuture.cancel(false);

			// schedule new timer
			long secondsLeft = ChronoUnit.SECONDS.between(Instant.now(), expirationWarningInstant);
			// The warning instant has already passed, so the check runs at once, unless the experiment
			// has expired too. The old timer was cancelled above.
			if (secondsLeft < 0) {
				// With the warning time passed and the expiration also passed or unknown, nothing
				// is scheduled, and the old timer is already cancelled.
				final NextExperimentExpiration nextExperimentExpiration = nextExperimentExpirationBinding.get();
				if (nextExperimentExpiration == null || nextExperimentExpiration.getFirstExpirationTime() == null
						|| !nextExperimentExpiration.getFirstExpirationTime().isAfter(Instant.now())) {
					LOG.info("Experiment already expired. Stopping ExpirationNotifier checks");
					return;
				}
				LOG.info("Warning time for {} already reached. Checking now.", experiment.getName());
				// A zero delay makes the executor run the check as soon as its thread is free.
				secondsLeft = 0;
			}

			LOG.info("Schedule next check for {} in {} seconds.", experiment.getName(), secondsLeft);

			// ChronoUnit.SECONDS.between truncates, so a warning instant 90.9 seconds away gives a
			// delay of 90 seconds.
			scheduledFuture = executor.schedule(this::checkToShowWarning, secondsLeft, TimeUnit.SECONDS);
		} else {
			// The old timer stays scheduled here, but when it fires it finds a null instant and
			// returns.
			LOG.warn("Cannot schedule next check for {}, as no expiration time is available.", experiment.getName());
		}
	}

	private void checkToShowWarning() {
		// Stops repeat popups when several checks fire for the same warning instant.
		if (warningShown) {
			LOG.trace("Expiration warning for {} already shown. Ignoring.", experiment.getName());
			return;
		}

		// In any other state the check returns without rescheduling, so a new check comes only
		// from the next binding update.
		if (experiment.getExperimentState() != ExperimentState.TESTING_CONNECTIVITY && experiment.getExperimentState() != ExperimentState.READY) {
			LOG.debug("Not checking for expiration as experiment is currently {}", experiment.getExperimentState());
			return;
		}

		LOG.trace("Checking for expiration, as slice state is {}", experiment.getExperimentState());

		if (expirationWarningInstant == null) {
			LOG.info("Could not find a valid expiration time to compare against for experiment {}", experiment.getName());
			return;
		}


		// Only evaluated when the JVM runs with assertions enabled.
		assert expirationWarningInstant.isBefore(Instant.now());

		showExpirationWarning();
	}

	/**
	 * An update that changes the warning instant resets warningShown, so a renewed experiment can
	 * warn again; the same expiration set again does not. Example: expiration at 12:00 with a
	 * warning time of 30 minutes gives a warning instant of 11:30.
	 */
	private void onExpirationTimesUpdated() {
		// Kept so the new value can be compared and warningShown reset only on a real change.
		final Instant oldExpirationWarningInstant = expirationWarningInstant;

		final NextExperimentExpiration nextExperimentExpiration = nextExperimentExpirationBinding.get();
		if (nextExperimentExpiration == null || nextExperimentExpiration.getFirstExpirationTime() == null) {
			expirationWarningInstant = null;
		} else {
			expirationWarningInstant = nextExperimentExpiration.getFirstExpirationTime().minus(jFedPreferences.getExpirationWarningTime(), ChronoUnit.MINUTES);
		}

		if (!Objects.equals(oldExpirationWarningInstant, expirationWarningInstant))
			warningShown = false;
	}

	private void showExpirationWarning() {
		NextExperimentExpiration nextExperimentExpiration = nextExperimentExpirationBinding.get();
		assert nextExperimentExpiration != null;
		assert nextExperimentExpiration.getFirstExpirationTime() != null;

		final Instant firstExpirationTime = nextExperimentExpiration.getFirstExpirationTime();
		if (firstExpirationTime == null) {
			LOG.warn("Could not show Expiration Warning because firstExpirationTime == null");
			return;
		}
		// until truncates to whole minutes. For example, 14 minutes 50 seconds gives 14, and the
		// message then says less than 15 minutes.
		final long fullMinutesUntilExpiration = Instant.now().until(firstExpirationTime, ChronoUnit.MINUTES);

		// A negative count means the expiration has already passed; then, as with the preference
		// off, no popup appears but the warning still counts as shown.
		if (jFedPreferences.isExpirationWarningEnabled() && fullMinutesUntilExpiration >= 0) {
			StringBuilder message = new StringBuilder();
			// A null expiring part means the whole experiment expires, so it is named instead of a
			// single part.
			if (nextExperimentExpiration.getFirstExpiringPart() == null)
				message.append("The experiment '").append(experiment.getName()).append("' is");
			else
				message.append("The resources on ").append(nextExperimentExpiration.getFirstExpiringPart().getName()).append(" of experiment '").append(experiment.getName()).append("' are");
			message.append(" expiring in less then ").append(fullMinutesUntilExpiration + 1).append(" minutes.");

			// The event carries the controller's window, or null when the view is not in a scene,
			// plus its experiment controller.
			Action renewAction = new Action("Renew now", event ->
					eventBus.post(new RenewExperimentEvent(
							experimentViewController.getScene() == null ? null : experimentViewController.getScene().getWindow(),
							experimentViewController.getExperimentController()
					))
			);

			LOG.info("Showing expiration warning for experiment {} to user.", experiment.getName());
			// The ControlsFX popup must be built on the JavaFX thread, while this method runs on
			// the scheduler thread.
			Platform.runLater(() -> Notifications.create()
					.title(nextExperimentExpiration.getFirstExpiringPart() == null ? "Experiment expiring!" : "Resources expiring!")
					.text(message.toString())
					.action(renewAction)
					.hideAfter(javafx.util.Duration.millis(java.time.Duration.between(Instant.now(), nextExperimentExpiration.getFirstExpirationTime()).toMillis()))
					.showWarning()
			);
		} else {
			LOG.info("Not showing expiration warning, as user disabled it!");
		}
		// Set even when the warning was disabled, so later checks for the same instant do nothing.
		warningShown = true;
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// cancel(true) also interrupts a check that is already running.
		if (scheduledFuture != null)
			scheduledFuture.cancel(true);
	}
}
