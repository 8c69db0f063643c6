/*
 * Produces a status text for an experiment. Before the requested start time it counts down to the
 * reservation start. After that it names the first part to expire, or the run as a whole, counts
 * down to that moment, and switches to an EXPIRED notice once it has passed. The text is held in
 * an internal StringProperty, and every ObservableStringValue method delegates to it.
 * registerSlice attaches the listeners, builds a NextExperimentExpiration snapshot and starts a
 * one-second Timeline that redraws the text from that snapshot.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;

import java.time.Instant;
import java.time.ZoneId;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.event.ActionEvent;

/**
 * Observable string telling when the reservation starts or when the first part of the experiment
 * expires. It is refreshed once per second and recomputed whenever the slice's or any sliver's
 * expiration date, or any part's expiration time, changes.
 */
public class ExperimentStatusProperty implements ObservableStringValue {
  private final StringProperty status = new SimpleStringProperty();
  private final Experiment experiment;
  private final Timeline expirationTickerTimeline;
  /**
   * The listeners are held in fields and registered only through weak wrappers. The fields keep
   * them alive exactly as long as this object, and the slice, slivers and parts never keep this
   * object alive.
   */
  // renew changes the sliver dates on its task thread: the status bar's text changes on the JavaFX thread
  private final InvalidationListener expirationDateInvalidationListener = observable -> FXPlatformUtil.getExecutor().execute(this::updateExpirationStatus);
  /**
   * Each added sliver gets the shared listener through a new weak wrapper. The status is then
   * recomputed once for the whole change batch, on the thread that fired the change.
   */
  private final ListChangeListener<Sliver> sliverListChangeListener = c -> {
    while (c.next()) {
      if (c.wasAdded()) {
        c.getAddedSubList().forEach(sliver -> {
          sliver.expirationDateProperty().addListener(new WeakInvalidationListener(expirationDateInvalidationListener));
        });
      }
    }
    updateExpirationStatus();
  };
  // a part's expiration time follows its slivers' dates by its own listener: the status follows the part
  private final ListChangeListener<ExperimentPart> partListChangeListener = c -> {
    // getAddedSubList is empty for removal-only changes, so no wasAdded check is needed. This
    // listener does not recompute by itself; later changes to the added parts' expiration times
    // trigger the recompute.
    while (c.next())
      c.getAddedSubList().forEach(part -> part.expirationTimeProperty().addListener(new WeakInvalidationListener(expirationDateInvalidationListener)));
  };
  /**
   * Snapshot of which part expires first and when. It is replaced on each recompute and read on
   * every tick. It is set before the ticker is first played, so the ticker never reads it as null.
   */
  private NextExperimentExpiration nextExperimentExpiration;

  public ExperimentStatusProperty(Experiment experiment) {
    this.experiment = experiment;

    // A keyframe at zero redraws the text and an empty keyframe at 1000 ms sets the cycle length.
    // With indefinite cycles, the countdown is redrawn once per second.
    expirationTickerTimeline = new Timeline(
        new KeyFrame(
            javafx.util.Duration.ZERO,
            (ActionEvent event) -> {
              updateStatusString();
            }
        ),
        new KeyFrame(new javafx.util.Duration(1000)));
    expirationTickerTimeline.setCycleCount(Timeline.INDEFINITE);

    new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
      @Override
      public void run() {
        // registerSlice reads experiment.getSlice() directly, so it must run only after the slice
        // is set.
        registerSlice();
      }
    };
  }

  /**
   * Existing slivers and parts are looped over here because the list listeners only see later
   * additions. Each registration wraps the same shared listener weakly.
   */
  private void registerSlice() {
    experiment.getSlice().expirationDateProperty().addListener(new WeakInvalidationListener(expirationDateInvalidationListener));
    experiment.getSlice().getSlivers().addListener((new WeakListChangeListener<>(sliverListChangeListener)));
    experiment.getSlice().getSlivers().forEach(sliver -> {
      sliver.expirationDateProperty().addListener(new WeakInvalidationListener(expirationDateInvalidationListener));
    });
    experiment.getParts().addListener(new WeakListChangeListener<>(partListChangeListener));
    experiment.getParts().forEach(part -> part.expirationTimeProperty().addListener(new WeakInvalidationListener(expirationDateInvalidationListener)));
    updateExpirationStatus();
  }

  private void updateStatusString() {
    // A null start time, or one at or before now, falls through to the expiration message. A start
    // five minutes ahead shows the reservation countdown until that moment arrives.
    if (experiment.getRequestedStartTime() != null && experiment.getRequestedStartTime().isAfter(Instant.now())) {
      status.set(composeReservationStartMessage());
    } else {
      status.set(composeExpirationMessage());
    }
  }

  private String composeReservationStartMessage() {
    assert experiment.getRequestedStartTime() != null && ! experiment.getRequestedStartTime().isBefore(Instant.now());

    // withNanos(0) drops the sub-second part: 2h 3m 4.7s becomes 2h 3m 4s, so the shown value
    // steps once per tick.
    java.time.Duration duration = java.time.Duration.between(Instant.now(), experiment.getRequestedStartTime()).withNanos(0);
    return String.format(
        "The reservation for this experiment run will start on %s. It will start in %s.",
        DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(experiment.getRequestedStartTime().atZone(ZoneId.systemDefault())),
        DateTimeUtils.prettyPrintDuration(duration)
    );
  }

  private String composeExpirationMessage() {
    // An empty status means no expiration time is known yet.
    if (nextExperimentExpiration.getFirstExpirationTime() == null) {
      return "";
    }
    StringBuilder message = new StringBuilder();

    // A null first-expiring part means the snapshot refers to the run as a whole, which also
    // selects "has" rather than "have" further down.
    if (nextExperimentExpiration.getFirstExpiringPart() == null) {
      message.append("This experiment run");
    } else {
      message.append("The resources on ").append(nextExperimentExpiration.getFirstExpiringPart().getName());
    }

    // An expiry instant exactly equal to now counts as expired.
    if (nextExperimentExpiration.getFirstExpirationTime().isAfter(Instant.now())) {
      java.time.Duration duration = java.time.Duration.between(Instant.now(), nextExperimentExpiration.getFirstExpirationTime()).withNanos(0);
      message.append(" will expire in ").append(DateTimeUtils.prettyPrintDuration(duration)).append(".");
      // The countdown can still show while the state is EXPIRED_OR_EMPTY, so a note says that
      // nothing is active.
      if (experiment.getExperimentState() == ExperimentState.EXPIRED_OR_EMPTY) {
        message.append(" (currently no resources active)");
      }
    } else {
      if (nextExperimentExpiration.getFirstExpiringPart() == null) {
        message.append(" has EXPIRED!");
      } else {
        message.append(" have EXPIRED!");
      }
    }
    return message.toString();
  }

  private void updateExpirationStatus() {
    assert experiment.getSlice() != null;

    // The new snapshot is reused by every tick until the next date change replaces it.
    nextExperimentExpiration = new NextExperimentExpiration(experiment);
    updateStatusString();
    // play() has no effect on a timeline that is already running, so repeated recomputes never
    // start a second ticker.
    expirationTickerTimeline.play();
  }


  /**
   * Listeners added through these methods go straight to the internal property, so they see each
   * value the ticker sets.
   */
  @Override
  public String get() {
    return status.get();
  }

  @Override
  public void addListener(ChangeListener<? super String> listener) {
    status.addListener(listener);
  }

  @Override
  public void removeListener(ChangeListener<? super String> listener) {
    status.removeListener(listener);
  }

  @Override
  public String getValue() {
    return status.getValue();
  }

  @Override
  public void addListener(InvalidationListener listener) {
    status.addListener(listener);
  }

  @Override
  public void removeListener(InvalidationListener listener) {
    status.removeListener(listener);
  }
}
