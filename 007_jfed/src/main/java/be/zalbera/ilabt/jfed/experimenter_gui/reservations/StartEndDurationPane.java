/*
 * Edits a reservation window as a start date and time, an end date and time, and a duration in
 * days, hours and minutes, and keeps the three consistent. The pane loads its own FXML with itself
 * as root and controller, so the annotated controls exist only after the constructor's load, which
 * calls initialize. The two LocalDateTime properties are the model: each ...ViewToModel method
 * reads controls into them, and each ...ModelToView method writes them back. Changing the start
 * shifts the end by the same amount, changing the end clamps it and redraws the duration, and
 * changing the duration moves the end.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.reservations;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.LocalTimeTextField;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows javaFX controller pattern
 *
 */
public class StartEndDurationPane extends GridPane {
    private static final Logger LOG = LoggerFactory.getLogger(StartEndDurationPane.class);

    /**
     * Gap between start and end when the pane is created, so the first duration shown is 0 days, 2
     * hours, 0 minutes.
     */
    private static final Duration DEFAULT_DURATION = Duration.ofHours(2);
    /**
     * Largest number of days the end date may lie after the start date, and the top entry of the
     * days combo box.
     */
    private static final int MAX_DAYS = 365;
    private static final String RESERVATION_PANE_FXML = "StartEndDurationPane.fxml";

    @FXML
    private ComboBox<Integer> daysComboBox;
    @FXML
    private ComboBox<Integer> hoursComboBox;
    @FXML
    private ComboBox<Integer> minutesComboBox;

    @FXML
    private DatePicker reservationStartDatePicker;
    @FXML
    private DatePicker reservationEndDatePicker;
    @FXML
    private LocalTimeTextField reservationStartTimeTextField;
    @FXML
    private LocalTimeTextField reservationEndTimeTextField;

    private final ObjectProperty<LocalDateTime> reservationStartDateTime;
    private final ObjectProperty<LocalDateTime> reservationEndDateTime;

    /**
     * Re-entry guards: each of endDateTimeViewToModel and durationViewToModel sets its flag while
     * it runs, and the other returns at once while that flag is set, so writing one set of
     * controls from the other does not bounce back.
     */
    private boolean updatingEndTime = false;
    private boolean updatingDuration = false;

    /**
     * The model properties are filled before loading because loading calls initialize, which reads
     * them. If the FXML cannot be read, the error is only logged and the annotated controls stay
     * null.
     */
    public StartEndDurationPane() {
        reservationStartDateTime = new SimpleObjectProperty<>(LocalDateTime.now());
        reservationEndDateTime = new SimpleObjectProperty<>(reservationStartDateTime.get().plus(DEFAULT_DURATION));

        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setRoot(this);

        try (InputStream fxmlStream = this.getClass().getResourceAsStream(RESERVATION_PANE_FXML)) {
            loader.load(fxmlStream);
        } catch (IOException e) {
            LOG.error("Error while loading StartEndDurationPane", e);
        }
    }

    @FXML
    private void initialize() {
        // IntStream.range excludes its upper bound, giving 0..365 days, 0..23 hours and 0..59
        // minutes.
        daysComboBox.setItems(FXCollections.observableList(IntStream.range(0, MAX_DAYS + 1).boxed().collect(Collectors.toList())));
        hoursComboBox.setItems(FXCollections.observableList(IntStream.range(0, 24).boxed().collect(Collectors.toList())));
        minutesComboBox.setItems(FXCollections.observableList(IntStream.range(0, 60).boxed().collect(Collectors.toList())));

        reservationStartTimeTextField.setShowSeconds(false);
        reservationEndTimeTextField.setShowSeconds(false);

        //initial values
        startDateTimeModelToView();
        endDateTimeModelToView();
        durationModelToView();

        // Splits the duration into parts; the default 120 minutes gives 120 % 60 = 0 minutes, 120
        // / 60 = 2, 2 % 24 = 2 hours, and 2 / 24 = 0 days.
        Duration duration = getDuration();
        long durationTime = duration.toMinutes();
        minutesComboBox.setValue((int) (durationTime % 60));
        durationTime /= 60;
        hoursComboBox.setValue((int) (durationTime % 24));
        durationTime /= 24;
        daysComboBox.setValue((int) durationTime);

        //bind changes
        daysComboBox.valueProperty().addListener((InvalidationListener) event -> durationViewToModel());
        hoursComboBox.valueProperty().addListener((InvalidationListener) event -> durationViewToModel());
        minutesComboBox.valueProperty().addListener((InvalidationListener) event -> durationViewToModel());

        // Listeners are attached only after the initial values are written, so filling the
        // controls above runs no ViewToModel method. A DatePicker fires its action whenever its
        // value changes, so setValue calls in code also reach these handlers.
        reservationStartDatePicker.setOnAction(event -> startDateTimeViewToModel());
        reservationStartTimeTextField.timeProperty().addListener((InvalidationListener) event -> startDateTimeViewToModel());

        reservationEndDatePicker.setOnAction(event -> endDateTimeViewToModel());
        reservationEndTimeTextField.timeProperty().addListener((InvalidationListener) event -> endDateTimeViewToModel());
    }

    /**
     * The duration is captured before the start changes, so the end keeps the same distance;
     * moving the start from 10:00 to 11:00 with 2 hours moves the end from 12:00 to 13:00.
     */
    private void startDateTimeViewToModel() {
        Duration oldDuration = getDuration();

        LocalDateTime newStartTime = LocalDateTime.of(reservationStartDatePicker.getValue(), reservationStartTimeTextField.getTime());
        reservationStartDateTime.set(newStartTime);

        LocalDateTime newEndTime = newStartTime.plus(oldDuration);
        reservationEndDateTime.set(newEndTime);

        // When an end field's value changes, its handler runs endDateTimeViewToModel, which
        // redraws the duration boxes.
        endDateTimeModelToView(); //for duration change in view
    }

    private void startDateTimeModelToView() {
        reservationStartDatePicker.setValue(reservationStartDateTime.get().toLocalDate());
        reservationStartTimeTextField.setTime(reservationStartDateTime.get().toLocalTime());

    }

    private void endDateTimeModelToView() {
        reservationEndDatePicker.setValue(reservationEndDateTime.get().toLocalDate());
        reservationEndTimeTextField.setTime(reservationEndDateTime.get().toLocalTime());
    }

    /**
     * Rebuilds the end from its controls. It returns early while durationViewToModel writes the
     * end fields, and its own flag stops the duration boxes it refreshes from feeding back into
     * durationViewToModel.
     */
    private void endDateTimeViewToModel() {
        if (updatingDuration) {
            return;
        }

        updatingEndTime = true;

        boolean changed = false;

        //check if new date is allowed
        if (ChronoUnit.DAYS.between(reservationStartDatePicker.getValue(), reservationEndDatePicker.getValue()) > MAX_DAYS) {
            // With the end picked 400 days after the start, 400 > 365, so the end date becomes the
            // start date plus 365 days; the end time of day is kept.
            reservationEndDatePicker.setValue(reservationStartDatePicker.getValue().plusDays(MAX_DAYS));
            changed = true;
        }

        //update end time
        LocalDateTime newEndTime = LocalDateTime.of(reservationEndDatePicker.getValue(), reservationEndTimeTextField.getTime());
        // An end before the start is raised to the start, giving a zero duration.
        if (newEndTime.isBefore(reservationStartDateTime.get())) {
            newEndTime = reservationStartDateTime.get();
            changed = true;
        }
        reservationEndDateTime.set(newEndTime);
        durationModelToView();

        //if changes were made, update view to reflect changes
        if (changed) {
            endDateTimeModelToView();
        }

        updatingEndTime = false;
    }

    private void durationModelToView() {
        Duration duration = getDuration();

        //if duration is negative, add the invalid-duration CSS style
        if (duration.isNegative()) {
            daysComboBox.getStyleClass().addAll("invalid-duration");
            hoursComboBox.getStyleClass().addAll("invalid-duration");
            minutesComboBox.getStyleClass().addAll("invalid-duration");
        } else {
            daysComboBox.getStyleClass().addAll("valid-duration");
            hoursComboBox.getStyleClass().addAll("valid-duration");
            minutesComboBox.getStyleClass().addAll("valid-duration");
        }

        //compute values
        long durationTime = duration.toMinutes();
        // Java's / and % truncate toward zero, so a negative duration gives negative parts, which
        // are fixed below. For -90 minutes: minutes -30, hours -1, days 0; borrowing gives minutes
        // 30 and hours -2, then days -1 and hours 22, which is -1 day + 22 h 30 min = -1 h 30 min.
        int minutes = (int) durationTime % 60;
        durationTime /= 60;
        int hours = (int) durationTime % 24;
        durationTime /= 24;
        int days = (int) durationTime;

        //if negative, fix values
        if (minutes < 0) {
            hours--;
            minutes += 60;
        }
        while (hours < 0) {
            days--;
            hours += 24;
        }

        //set values in view
        minutesComboBox.setValue(minutes);
        hoursComboBox.setValue(hours);
        daysComboBox.setValue(days);
    }

    /**
     * Sets the end to start plus the boxes' days, hours and minutes, then redraws the end fields.
     * While its flag is set, the end handlers return without clamping. It returns early while
     * endDateTimeViewToModel is writing the boxes.
     */
    private void durationViewToModel() {
        if (updatingEndTime) {
            return;
        }

        updatingDuration = true;

        reservationEndDateTime.setValue(reservationStartDateTime.get().plus(java.time.Duration.ofDays(daysComboBox.getValue())
            .plusHours(hoursComboBox.getValue()).plusMinutes(minutesComboBox.getValue())));

        endDateTimeModelToView();

        updatingDuration = false;
    }

    private Duration getDuration() {
        return Duration.between(reservationStartDateTime.get(), reservationEndDateTime.get());
    }

    public LocalDateTime getReservationEndDateTime() {
        return reservationEndDateTime.get();
    }

    public LocalDateTime getReservationStartDateTime() {
        return reservationStartDateTime.get();
    }

    /**
     * These getters hand out the controls themselves, so callers that change them trigger the
     * handlers above.
     */
    public DatePicker getReservationEndDatePicker() {
        return reservationEndDatePicker;
    }

    public LocalTimeTextField getReservationEndTimeTextField() {
        return reservationEndTimeTextField;
    }

    public DatePicker getReservationStartDatePicker() {
        return reservationStartDatePicker;
    }

    public LocalTimeTextField getReservationStartTimeTextField() {
        return reservationStartTimeTextField;
    }
}
