/*
 * GridPane that keeps a start and end date-time model in step with three kinds of input: start
 * date and time, end date and time, and a days/hours/minutes duration. Two ObjectProperty fields
 * form the model. Each view change goes into the model, and the dependent controls are rewritten
 * from it. Moving the start keeps the duration and shifts the end, editing the end recomputes the
 * duration, and editing the duration recomputes the end. The updatingEndTime and updatingDuration
 * flags break the loop where writing one set of controls would fire the other set's listener.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.reservations;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.LocalTimeTextField;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gui component to have three options to enter a reservation time period: start/end/duration
 */
public class StartEndDurationPane extends GridPane {
	private static final Logger LOG = LoggerFactory.getLogger(StartEndDurationPane.class);
	private static final Duration DEFAULT_DURATION = Duration.ofHours(2);
	/**
	 * Upper bound for the days combo, 0 to 365 inclusive, and for the day gap between the start
	 * and end dates.
	 */
	private static final int MAX_DAYS = 365;

	@FXML
	private ComboBox<Integer> daysComboBox, hoursComboBox, minutesComboBox;
	@FXML
	private DatePicker startDatePicker, endDatePicker;
	@FXML
	private LocalTimeTextField startTimeTextField, endTimeTextField;

	private final ObjectProperty<LocalDateTime> startDateTime, endDateTime;
	/**
	 * Re-entry guards: each is set while one direction of the end/duration sync writes controls,
	 * so the other direction's listener returns early instead of writing back.
	 */
	private boolean updatingEndTime = false;
	private boolean updatingDuration = false;

	public StartEndDurationPane() {
		startDateTime = new SimpleObjectProperty<>(LocalDateTime.now());
		// The default period runs two hours from construction time.
		endDateTime = new SimpleObjectProperty<>(startDateTime.get().plus(DEFAULT_DURATION));

		FXMLUtil.injectFXML(this);
	}

	@FXML
	private void initialize() {
		//populate combo boxes with possible values
		daysComboBox.setItems(FXCollections.observableList(IntStream.range(0, MAX_DAYS+1).boxed().collect(Collectors.toList())));
		hoursComboBox.setItems(FXCollections.observableList(IntStream.range(0, 24).boxed().collect(Collectors.toList())));
		minutesComboBox.setItems(FXCollections.observableList(IntStream.range(0, 60).boxed().collect(Collectors.toList())));

		startTimeTextField.setShowSeconds(false);
		endTimeTextField.setShowSeconds(false);

		// Initial update of the view from the model
		startDateTimeModelToView();
		endDateTimeModelToView();
		durationModelToView();

		//Set durations
		Duration duration = getDuration();
		// Splits total minutes into combo values; the default two hours gives minutes 0, hours 2,
		// days 0.
		long durationTime = duration.toMinutes();
		minutesComboBox.setValue((int) (durationTime % 60));
		durationTime /= 60;
		hoursComboBox.setValue((int) (durationTime % 24));
		durationTime /= 24;
		daysComboBox.setValue((int) (durationTime));

		// add listeners to update the model if the view changed
		daysComboBox.valueProperty().addListener(event -> durationViewToModel());
		hoursComboBox.valueProperty().addListener(event -> durationViewToModel());
		minutesComboBox.valueProperty().addListener(event -> durationViewToModel());

		startDatePicker.setOnAction(event -> startDateTimeViewToModel());
		startTimeTextField.timeProperty().addListener(event -> startDateTimeViewToModel());

		endDatePicker.setOnAction(event -> endDateTimeViewToModel());
		endTimeTextField.timeProperty().addListener(event -> endDateTimeViewToModel());
	}

	private void startDateTimeViewToModel() {
		// The duration is read before the start changes, so the end moves by the same shift:
		// moving the start from 10:00 to 11:00 with 2 hours moves the end from 12:00 to 13:00, and
		// the duration combos need no update.
		final Duration oldDuration = getDuration();

		final LocalDateTime newStartTime = LocalDateTime.of(startDatePicker.getValue(), startTimeTextField.getTime());
		startDateTime.set(newStartTime);

		final LocalDateTime newEndTime = newStartTime.plus(oldDuration);
		endDateTime.set(newEndTime);

		endDateTimeModelToView();
	}

	/**
	 * update view from model
	 */
	private void startDateTimeModelToView() {
		startDatePicker.setValue(startDateTime.get().toLocalDate());
		startTimeTextField.setTime(startDateTime.get().toLocalTime());
	}

	/**
	 * update view from model
	 */
	private void endDateTimeModelToView() {
		endDatePicker.setValue(endDateTime.get().toLocalDate());
		endTimeTextField.setTime(endDateTime.get().toLocalTime());
	}

	/**
	 * update model
	 */
	private void endDateTimeViewToModel() {
		// Skipped while durationViewToModel writes the end controls, since their listeners fire
		// this method.
		if (updatingDuration)
			return;

		updatingEndTime = true;

		boolean changed = false;

		// not allow to have an end time far in the future.
		final long dayDiff = ChronoUnit.DAYS.between(startDatePicker.getValue(), endDatePicker.getValue());
		if (dayDiff > MAX_DAYS) {
			endDatePicker.setValue(startDatePicker.getValue().plusDays(MAX_DAYS));
			changed = true;
		}

		// allow to be in the past
		final LocalDateTime newEndTime = LocalDateTime.of(endDatePicker.getValue(), endTimeTextField.getTime());
		endDateTime.set(newEndTime);

		durationModelToView();

		// After clamping, both end controls are rewritten from the stored model value so they
		// agree with it.
		if (changed)
			endDateTimeModelToView();

		updatingEndTime = false;
	}

	/**
	 * update view from model
	 */
	private void durationModelToView() {
		final Duration duration = getDuration();
		// Negative when the end is before the start; removeAll before addAll swaps the
		// valid/invalid style classes without piling up duplicates.
		if (duration.isNegative()) {
			daysComboBox.getStyleClass().removeAll("valid-duration");
			hoursComboBox.getStyleClass().removeAll("valid-duration");
			minutesComboBox.getStyleClass().removeAll("valid-duration");
			daysComboBox.getStyleClass().addAll("invalid-duration");
			hoursComboBox.getStyleClass().addAll("invalid-duration");
			minutesComboBox.getStyleClass().addAll("invalid-duration");
		} else {
			daysComboBox.getStyleClass().removeAll("invalid-duration");
			hoursComboBox.getStyleClass().removeAll("invalid-duration");
			minutesComboBox.getStyleClass().removeAll("invalid-duration");
			daysComboBox.getStyleClass().addAll("valid-duration");
			hoursComboBox.getStyleClass().addAll("valid-duration");
			minutesComboBox.getStyleClass().addAll("valid-duration");
		}

		// Worked example for -90 minutes: Java division truncates toward zero, giving minutes -30,
		// hours -1, days 0, and the adjustments below turn that into days -1, hours 22, minutes
		// 30, which still sums to -90 minutes.
		long durationTime = duration.toMinutes();

		int minutes = (int) durationTime % 60;
		durationTime /= 60;
		int hours = (int) durationTime % 24;
		durationTime /= 24;
		int days = (int) durationTime;

		if (minutes < 0) {
			hours--;
			minutes += 60;
		}
		while (hours < 0) {
			days--;
			hours += 24;
		}

		minutesComboBox.setValue(minutes);
		hoursComboBox.setValue(hours);
		daysComboBox.setValue(days);
	}

	/**
	 * update model
	 */
	private void durationViewToModel() {
		// Skipped while endDateTimeViewToModel writes the combos, so a recomputed duration does
		// not reset the end it came from.
		if (updatingEndTime)
			return;

		updatingDuration = true;

		// End = start + days + hours + minutes, so a 10:00 start with 1 day 3 h 15 min gives 13:15
		// the next day; the start is never changed here.
		endDateTime.setValue(startDateTime.get().plus(Duration.ofDays(daysComboBox.getValue())
				.plusHours(hoursComboBox.getValue()).plusMinutes(minutesComboBox.getValue())));

		endDateTimeModelToView();

		updatingDuration = false;
	}

	/**
	 * Negative when the end is before the start; computed from the model on each call, not stored.
	 */
	private Duration getDuration() {
		return Duration.between(startDateTime.get(), endDateTime.get());
	}

	/**
	 * Returns the model value, which the listeners keep current; the control getters below hand
	 * out the widgets themselves.
	 */
	public LocalDateTime getEndDateTime() {
		return endDateTime.get();
	}

	/**
	 * @return the startDateTime
	 */
	public LocalDateTime getStartDateTime() {
		return startDateTime.get();
	}

	public DatePicker getEndDatePicker() {
		return endDatePicker;
	}

	public LocalTimeTextField getEndTimeTextField() {
		return endTimeTextField;
	}

	public DatePicker getStartDatePicker() {
		return startDatePicker;
	}

	public LocalTimeTextField getStartTimeTextField() {
		return startTimeTextField;
	}
}
