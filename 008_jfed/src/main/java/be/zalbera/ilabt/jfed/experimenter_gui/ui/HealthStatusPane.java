/*
 * Shows one server's health percentage, reputation, free resource and IPv4 counts, maintenance
 * windows and testbed links, all read from observable values that the config hands out per server.
 * setServer looks up those values, adds listeners that redraw each area through the show* methods,
 * and keeps a Runnable that removes them again when the next server is set. Nothing is shown until
 * both setConfig and setServer have been called; setConfig replays setServer if a server arrived
 * first. Count updates are moved onto the JavaFX application thread, and the buttons refresh the
 * config or open a popover or dialog with details.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.util.TimeUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.controlsfx.control.PopOver;
import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows some info about a Server: availability, health, reputation and maintenance
 * <p>
 * Does include refresh button.
 */
public class HealthStatusPane extends StackPane {

	private static final Logger LOG = LoggerFactory.getLogger(HealthStatusPane.class);
	/**
	 * Orders entries by start, then end, then planned, reported, with null times placed last, and
	 * the message as a tiebreak before reported. Example: two entries starting at the same time,
	 * one ending at 10:00 and one with no end, put the 10:00 one first. This order picks which
	 * active or upcoming entry showMaintenance displays, and it orders the dialog text.
	 */
	private static final Comparator<? super MaintenanceInfo> MAINTENANCE_MESSAGE_COMPARATOR =
			Comparator.comparing(MaintenanceInfo::getStart, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(MaintenanceInfo::getEnd, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(MaintenanceInfo::getPlanned, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(MaintenanceInfo::getMessage)
			.thenComparing(MaintenanceInfo::getReported, Comparator.nullsLast(Comparator.naturalOrder()));

	@FXML
	private Label noInfoLabel;

	@FXML
	private GridPane infoGridPane;

	@FXML
	private Label healthKeyLabel;
	@FXML
	private Label healthLabel;
	@FXML
	private Label reputationLabel;
	@FXML
	private Label freeLabel;
	@FXML
	private Label freeInfoLabel;
	@FXML
	private Label freeHwInfoLabel;
	@FXML
	private Label ipFreeLabel;
	@FXML
	private Label ipFreeInfoLabel;
	@FXML
	private Label maintenanceLabel;


	@FXML
	private Glyph healthGlyph;
	@FXML
	private Glyph reputationGlyph;
	@FXML
	private AvailabilityMeter availabiltyMeter;
	@FXML
	private AvailabilityMeter ipAvailabiltyMeter;
	@FXML
	private Glyph maintenanceGlyph;

	@FXML
	private Button hwFreeInfoButton;
	@FXML
	private Button maintenanceInfoButton;

	@FXML
	private Label updateHealthDateLabel;
	@FXML
	private Label updateCountsDateLabel;

	@FXML
	private Button refreshButton;
	@FXML
	private Glyph refreshGlyph;

	@FXML
	private Hyperlink testbedInfoButton;
	@FXML
	private Hyperlink testbedDocumentationButton;
	@FXML
	private Hyperlink testbedHardwareTypeInfoButton;

	private JFedGuiConfig config;
	private Server server;
	/**
	 * Chooses which counts showCounts reads (RAW_PC, VM or ANY) and, through the constructor
	 * binding, whether the main meter uses its VM calculation; while null, only the IPv4 counts
	 * are drawn.
	 */
	private final ObjectProperty<JFedGuiConfig.ResourceType> type = new SimpleObjectProperty<>(null);
	private final StringProperty documentationLink = new SimpleStringProperty();
	private final StringProperty infoLink = new SimpleStringProperty();
	private final StringProperty hardwareTypeInfoLink = new SimpleStringProperty();
	private BrowserUtil browserUtil;

	/**
	 * Set by setServer after it adds its listeners, and run at the start of the next setServer so
	 * the old server's values stop driving this pane.
	 */
	private Runnable unregisterServer;

	@Inject
	public HealthStatusPane() {
		// The bindings below dereference @FXML fields, so the FXML injection has to happen first.
		FXMLUtil.injectFXML(this);
		availabiltyMeter.useVmCalculationMethodProperty().bind(type.isEqualTo(JFedGuiConfig.ResourceType.VM));

		// The info and documentation links are disabled when their URL is null or empty, while the
		// hardware type link is hidden instead. Each handler reads browserUtil only when clicked,
		// so setBrowserUtil must have been called before a link is used.
		testbedInfoButton.disableProperty().bind(infoLink.isEmpty());
		testbedInfoButton.setOnAction(event -> browserUtil.openUrlInBrowser(infoLink.getValue()));

		testbedDocumentationButton.disableProperty().bind(documentationLink.isEmpty());
		testbedDocumentationButton.setOnAction(event -> browserUtil.openUrlInBrowser(documentationLink.getValue()));

		testbedHardwareTypeInfoButton.visibleProperty().bind(hardwareTypeInfoLink.isEmpty().not());
		testbedHardwareTypeInfoButton.setOnAction(event -> browserUtil.openUrlInBrowser(hardwareTypeInfoLink.getValue()));
	}

	public void setBrowserUtil(BrowserUtil browserUtil) {
		this.browserUtil = browserUtil;
	}

	@SuppressWarnings("EmptyMethod")
	@FXML
	public void initialize() {
	}

	/**
	 * The reputation glyph visibility comes from the config each time it is set; a server stored
	 * earlier is re-applied so its listeners attach to this config.
	 */
	public void setConfig(@Nonnull JFedGuiConfig config) {
		reputationGlyph.setVisible(config.isShowReputationEnabled());

		this.config = config;

		if (server != null) {
			setServer(server);
		}
	}

	/**
	 * The server field is stored before the config check so that a later setConfig can replay this
	 * call.
	 */
	public void setServer(Server server) {
		this.server = server;
		if (unregisterServer != null) {
			unregisterServer.run(); //unregister the previous server
		}

		if (config == null) {
			return;
		}

		//decide whether the 'no info' label should be shown:
		// -> if all possible info is null
		// -> if all bound observablevalues are empty
		boolean noInfo = true;
		// Each later check runs only while noInfo is still true, and any one of them showing the
		// grid is enough. Counts count as info only when present with at least one entry; an
		// unbound health, hardware type or reputation property, or a non-empty maintenance list,
		// also counts. Example: counts with zero entries, empty maintenance, but an unbound health
		// property gives the grid.
		if (config.getServerNodeCounts(server).getValue() != null && config.getServerNodeCounts(server).getValue().getCountEntriesSize() >0) {
			noInfo = false;
		}
		if (noInfo && !config.getServerHealthInfo(server).isBound()) {
			noInfo = false;
		}
		if (noInfo && !config.getHardwareTypeInfo(server).isBound()) {
			noInfo = false;
		}
		if (noInfo && !config.getServerMaintenance(server).isEmpty()) {
			noInfo = false;
		}
		if (noInfo && !config.getServerReputation(server).isBound()) {
			noInfo = false;
		}
		if (noInfo) {
			//no info of any type known -> instead of having
			// lots of '-' values, just show a small label:
			noInfoLabel.setVisible(true);
			// Returning here adds no listeners and leaves unregisterServer as it was.
			infoGridPane.setVisible(false);
			return;
		}
		noInfoLabel.setVisible(false);
		infoGridPane.setVisible(true);

		// Each value follows the same pattern: add a listener for later changes, then draw the
		// current value at once so the pane does not wait for the first change.
		ChangeListener<ServerGlimpse.HealthInfo> healthListener = (observable, oldValue, newValue) -> showHealthInfo(newValue);
		config.getServerHealthInfo(server).addListener(healthListener);
		showHealthInfo(config.getServerHealthInfo(server).get());

		ChangeListener<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo> hardwareTypeInfoListener = (observable, oldValue, newValue) -> showHardwareTypeInfo(newValue);
		config.getHardwareTypeInfo(server).addListener(hardwareTypeInfoListener);
		showHardwareTypeInfo(config.getHardwareTypeInfo(server).get());

		ChangeListener<Integer> reputationListener = (observable, oldValue, newValue) -> showReputation(newValue);
		config.getServerReputation(server).addListener(reputationListener);
		showReputation(config.getServerReputation(server).get());

		// Links come straight from the server's testbed and are not observed; they are set once
		// here and cleared when this server is unregistered.
		showLinks(server);


		// Any change to the maintenance list redraws from the whole list, not from the individual
		// added or removed entries.
		ListChangeListener<? super MaintenanceInfo> maintenanceChangeListener = change -> showMaintenance(change.getList());
		config.getServerMaintenance(server).addListener(maintenanceChangeListener);
		showMaintenance(config.getServerMaintenance(server));

		// showCounts asserts it runs on the FX thread, so both the listener and the first draw go
		// through Platform.runLater; the first counts therefore appear only after this method has
		// returned.
		ChangeListener<AdvertisementCounts> serverNodeCountChangeListener = (observable, oldValue, newValue) ->
				Platform.runLater(() -> showCounts(newValue)); //make sure to update on JavaFX application thread
		config.getServerNodeCounts(server).addListener(serverNodeCountChangeListener);
		Platform.runLater(() -> showCounts(config.getServerNodeCounts(server).get())); //make sure to update on JavaFX application thread

		// server here is the parameter captured by the lambda, so listeners are removed from the
		// values of the server they were added to, even after the field points to another server.
		unregisterServer = () -> {
			config.getServerHealthInfo(server).removeListener(healthListener);
			config.getHardwareTypeInfo(server).removeListener(hardwareTypeInfoListener);
			config.getServerReputation(server).removeListener(reputationListener);
			config.getServerMaintenance(server).removeListener(maintenanceChangeListener);
			config.getServerNodeCounts(server).removeListener(serverNodeCountChangeListener);
			showLinks(null);
		};
	}

	/**
	 * A null hardware type info or a missing overview URI clears the link, which hides the
	 * hardware type button through the constructor binding.
	 */
	public void showHardwareTypeInfo(@Nullable ServerGlimpse.AdvertisementInfo.HardwareTypeInfo hardwareTypeInfo) {
		hardwareTypeInfoLink.setValue(
			hardwareTypeInfo == null
			? null
			: hardwareTypeInfo.getHtmlOverview() == null
				? null
				: hardwareTypeInfo.getHtmlOverview().toASCIIString());
	}

	/**
	 * A null value only changes the label text; glyph colour, tooltips and the update-date label
	 * keep what they last showed.
	 */
	public void showHealthInfo(@Nullable ServerGlimpse.HealthInfo healthInfo) {
		if (healthInfo == null) {
			healthLabel.setText("No Health info");
			return;
		}
		//healthKeyLabel
		Tooltip healthTooltip;
		if (healthInfo.getHealthExplanationFull() != null) {
			healthTooltip = new Tooltip(healthInfo.getHealthExplanationFull());
		} else {
			healthTooltip = new Tooltip("Health explanation unknown");
		}
		// Example: health 97 gives "97%" and a green glyph; a null health gives "-" and a gray
		// glyph. The same tooltip is put on the label, key label and glyph.
		healthLabel.setText(healthInfo.getHealth() != null ? (healthInfo.getHealth()+ "%") : "-");
		setGlyphColor(healthGlyph, healthInfo.getHealth());
		healthLabel.setTooltip(healthTooltip);
		healthKeyLabel.setTooltip(healthTooltip);
		healthGlyph.setTooltip(healthTooltip);
		final String healthTime;
		if (healthInfo.getTimestamp() != null) {
			// The relative text from TimeUtil.calcAgo is embedded in the sentence, as in "Health
			// updated <ago>.".
			healthTime = TimeUtil.calcAgo(healthInfo.getTimestamp());
		} else {
			healthTime = "at unknown time";
		}
		updateHealthDateLabel.setText("Health updated " + healthTime + ".");
	}

	public void showReputation(@Nullable Integer reputation) {
		// Uses the same colour thresholds as health, so a null reputation gives "-" with a gray
		// glyph.
		reputationLabel.setText(reputation != null ? (reputation+ "%") : "-");
		setGlyphColor(reputationGlyph, reputation);
	}

	public void showLinks(@Nullable Server server) {
		// A null server, as passed by unregisterServer, clears both links and so disables both
		// link buttons.
		final Testbed testbed = server == null ? null : server.getTestbed();
		infoLink.setValue(testbed==null ? null : testbed.getInfoUrl());
		documentationLink.setValue(testbed == null ? null : testbed.getHelpUrl());
	}

	public void showCounts(@Nullable AdvertisementCounts counts) {
		// The assert is checked only when assertions are enabled; callers in this class reach it
		// through Platform.runLater.
		assert Platform.isFxApplicationThread();

		LOG.debug("HealthStatusPane count update: counts==null -> {}  type.get()={}", counts==null, type.get());

		if (counts != null) {

			// With no type, the resource meter, its label and the hardware button keep their
			// previous state; only IPv4 and the date below are refreshed.
			if (type.get() != null) {
				final Integer countAvail;
				final Integer countTotal;
				// Any ResourceType other than RAW_PC and VM reads the ANY counts.
				switch (type.get()) {
					case RAW_PC:
						countAvail = counts.getCount(AdvertisementCounts.CountedObject.RAW_PC, AdvertisementCounts.CountScope.AVAILABLE);
						countTotal = counts.getCount(AdvertisementCounts.CountedObject.RAW_PC, AdvertisementCounts.CountScope.ALL);
						break;
					case VM:
						countAvail = counts.getCount(AdvertisementCounts.CountedObject.VM, AdvertisementCounts.CountScope.AVAILABLE);
						countTotal = counts.getCount(AdvertisementCounts.CountedObject.VM, AdvertisementCounts.CountScope.ALL);
						break;
					default:
						countAvail = counts.getCount(AdvertisementCounts.CountedObject.ANY, AdvertisementCounts.CountScope.AVAILABLE);
						countTotal = counts.getCount(AdvertisementCounts.CountedObject.ANY, AdvertisementCounts.CountScope.ALL);
						break;
				}

				LOG.debug("HealthStatusPane count update: {}/{}", countAvail, countTotal);

				// A missing count or a zero total makes the meter undetermined. Example: 3
				// available of 0 gives "-"; 3 of 10 gives "3 of 10" with the meter at 3/10.
				// setManaged(false) takes the hardware button out of layout, not only out of
				// sight.
				if (countAvail == null || countTotal == null || countTotal == 0) {
					freeLabel.setText("Free resources:");
					availabiltyMeter.setAvailable(0);
					availabiltyMeter.setTotal(0);
					availabiltyMeter.setUndetermined(true);
					freeInfoLabel.setText("-");
					freeHwInfoLabel.setVisible(false);
					hwFreeInfoButton.setVisible(false);
					hwFreeInfoButton.setManaged(false);
				} else {
					freeLabel.setText("Free " + type.get().getFriendlyName() + ":");
					availabiltyMeter.setAvailable(countAvail);
					availabiltyMeter.setTotal(countTotal);
					availabiltyMeter.setUndetermined(false);
					freeInfoLabel.setText(countAvail + " of " + countTotal);
					// The hardware breakdown button appears only when per-hardware-type counts
					// exist, because toggleHwFree builds its table from those keys.
					hwFreeInfoButton.setVisible(!counts.getHwCountKeys().isEmpty());
					hwFreeInfoButton.setManaged(!counts.getHwCountKeys().isEmpty());
				}
			} //we did show info for "type.get()"; continue with others:

			final Integer countIpv4Avail = counts.getCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.AVAILABLE);
			final Integer countIpv4Total = counts.getCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.ALL);
			// IPv4 is judged by its total alone: a null, zero or negative total shows "-" and an
			// undetermined meter.
			if (countIpv4Total == null || countIpv4Total <=0) {
				//unknown or none:
				ipAvailabiltyMeter.setAvailable(0);
				ipAvailabiltyMeter.setTotal(0);
				ipAvailabiltyMeter.setUndetermined(true);
				ipFreeInfoLabel.setText("-");
			} else {
				ipAvailabiltyMeter.setAvailable(countIpv4Avail);
				ipAvailabiltyMeter.setTotal(countIpv4Total);
				ipAvailabiltyMeter.setUndetermined(false);
				ipFreeInfoLabel.setText(countIpv4Avail + " of " + countIpv4Total);
			}

			final String countsTime;
			if (counts.getCountDate() != null) {
				countsTime = TimeUtil.calcAgo(counts.getCountDate());
			} else {
				countsTime = "at unknown time";
			}
			updateCountsDateLabel.setText("Counts updated " + countsTime + ".");
		} else {
			ipAvailabiltyMeter.setAvailable(0);
			ipAvailabiltyMeter.setTotal(0);
			ipAvailabiltyMeter.setUndetermined(true);
			ipFreeInfoLabel.setText("-");
			freeLabel.setText("Free resources:");
			availabiltyMeter.setAvailable(0);
			availabiltyMeter.setTotal(0);
			availabiltyMeter.setUndetermined(true);
			freeInfoLabel.setText("-");
			freeHwInfoLabel.setVisible(false);
			hwFreeInfoButton.setVisible(false);
			hwFreeInfoButton.setManaged(false);
			updateCountsDateLabel.setText("Count info not available.");
		}
	}

	/**
	 * An entry is active when it has no start or started before now and has no end or ends after
	 * now; it is upcoming only when its start is after now. An entry with neither time is always
	 * active, and one starting exactly at the evaluated instant is neither. Active wins over
	 * upcoming. Example: at 12:00, an entry from 10:00 to 14:00 gives red "Currently in
	 * maintenance from ... until ...", even if another starts tomorrow.
	 */
	public void showMaintenance(@Nullable Collection<? extends MaintenanceInfo> maintenance) {
		final Optional<? extends MaintenanceInfo> activeMaintenance;
		final Optional<? extends MaintenanceInfo> upcomingMaintenance;
		if (maintenance == null || maintenance.isEmpty()) {
			activeMaintenance = Optional.empty();
			upcomingMaintenance = Optional.empty();
		} else {
			activeMaintenance = maintenance.stream()
					.filter(mm -> mm.getStartTime() == null || mm.getStartTime().isBefore(ZonedDateTime.now()))
					.filter(mm -> mm.getEndTime() == null || mm.getEndTime().isAfter(ZonedDateTime.now()))
					.sorted(MAINTENANCE_MESSAGE_COMPARATOR)
					.findFirst();

			upcomingMaintenance = maintenance.stream()
					.filter(mm -> mm.getStartTime() != null)
					.filter(mm -> mm.getStartTime().isAfter(ZonedDateTime.now()))
					.sorted(MAINTENANCE_MESSAGE_COMPARATOR)
					.findFirst();
		}


		if (activeMaintenance.isPresent()) {
			final StringBuilder maintenanceMsg = new StringBuilder("Currently in maintenance ");

			// Times are moved to the system default zone before formatting, so the user sees local
			// time whatever zone the data carries.
			ZonedDateTime startTime = activeMaintenance.get().getStartTime();
			if (startTime != null) {
				maintenanceMsg.append("from ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(startTime.withZoneSameInstant(ZoneId.systemDefault())))
						.append(" ");
			}

			ZonedDateTime endTime = activeMaintenance.get().getEndTime();
			if (endTime != null) {
				maintenanceMsg.append("until ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(endTime.withZoneSameInstant(ZoneId.systemDefault())));
			}

			maintenanceLabel.setText(maintenanceMsg.toString());
			maintenanceGlyph.setTextFill(Color.RED);

		} else if (upcomingMaintenance.isPresent()) {
			final StringBuilder maintenanceMsg = new StringBuilder("Upcoming maintenance ");

			ZonedDateTime startTime = upcomingMaintenance.get().getStartTime();
			if (startTime != null) {
				maintenanceMsg.append("from ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(startTime.withZoneSameInstant(ZoneId.systemDefault())))
						.append(" ");
			}

			ZonedDateTime endTime = upcomingMaintenance.get().getEndTime();
			if (endTime != null) {
				maintenanceMsg.append("until ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(endTime.withZoneSameInstant(ZoneId.systemDefault())));
			}

			maintenanceLabel.setText(maintenanceMsg.toString());
			maintenanceGlyph.setTextFill(Color.ORANGE);
		} else {
			maintenanceLabel.setText("None planned");
			maintenanceGlyph.setTextFill(Color.GRAY);
		}

		// The details button is enabled only when one entry is active or upcoming, so
		// showMaintenanceInfo runs with a non-empty list.
		maintenanceInfoButton.setDisable(!activeMaintenance.isPresent() && !upcomingMaintenance.isPresent());
	}

	@FXML
	private void refresh() {
		// Without a config the refresh only logs a warning.
		if (config != null) {
			LOG.debug("Updating ServerGlimpses");
			config.forceRefreshServerGlimpses();
		} else {
			LOG.warn("Internal error: Cannot refresh");
		}
	}

	@FXML
	private void toggleHwFree() {
		// Requires config to have been set. When assertions are disabled, a null counts value
		// makes the click do nothing.
		final AdvertisementCounts counts = config.getServerNodeCounts(server).get();
		assert counts != null;
		if (counts == null) {
			return;
		}

		// Builds a three-column table with a header in row 0; rowIndex reaches 2 below and the
		// loop increments before placing, so data starts at row 3 and rows 1 and 2 stay empty.
		final GridPane gridPane = new GridPane();
		gridPane.getStyleClass().add("grid");

		int rowIndex = 0;
		gridPane.setHgap(10.0);
		gridPane.setVgap(2.0);

		//all columns can grow:
		final ColumnConstraints colA = new ColumnConstraints();
		colA.setHgrow(Priority.ALWAYS);
		final ColumnConstraints colB = new ColumnConstraints();
		colB.setHgrow(Priority.ALWAYS);
		final ColumnConstraints colC = new ColumnConstraints();
		colC.setHgrow(Priority.ALWAYS);
		gridPane.getColumnConstraints().addAll(colA, colB, colC);

		final Label headerA = new Label("Type");
		headerA.setStyle("-fx-font-weight: bold");
		final Label headerB = new Label("Available");
		headerB.setStyle("-fx-font-weight: bold");
		final Label headerC = new Label("Total");
		headerC.setStyle("-fx-font-weight: bold");
		gridPane.getChildren().addAll(headerA, headerB, headerC);
		GridPane.setRowIndex(headerA, rowIndex);
		GridPane.setColumnIndex(headerA, 0);
		GridPane.setRowIndex(headerB, rowIndex);
		GridPane.setColumnIndex(headerB, 1);
		GridPane.setRowIndex(headerC, rowIndex);
		GridPane.setColumnIndex(headerC, 2);
		headerA.getStyleClass().add("cell");
		headerB.getStyleClass().add("cell");
		headerC.getStyleClass().add("cell");
		headerA.getStyleClass().add("header");
		headerB.getStyleClass().add("header");
		headerC.getStyleClass().add("header");
		// A large maximum width lets each label grow to its column's width instead of its text
		// width.
		headerA.setMaxWidth(10_000);
		headerB.setMaxWidth(10_000);
		headerC.setMaxWidth(10_000);


		rowIndex++; //continue at next row
		rowIndex++; //continue at next row again, keep one row free


		final List<String> hwCountKeys = new ArrayList<>(counts.getHwCountKeys());
		// Sorting ignores case and any character other than a-z and 0-9. Example: "PC-Gen3" sorts
		// as "pcgen3", so "pc_gen2" comes before it.
		Collections.sort(hwCountKeys, Comparator.comparing((String s) -> s.toLowerCase().replaceAll("[^a-z0-9]*", "")));
		LOG.debug("Health is showing hw type counts: "+hwCountKeys);

		for (String hwType: hwCountKeys) {
			final Integer allCount = counts.getHwCount(hwType, AdvertisementCounts.CountScope.ALL);
			final Integer availCount = counts.getHwCount(hwType, AdvertisementCounts.CountScope.AVAILABLE);

			rowIndex++; //next row

			final Label countA = new Label(hwType);
			// A missing count is concatenated as the text "null".
			final Label countB = new Label(""+availCount);
			final Label countC = new Label(""+allCount);

			gridPane.getChildren().addAll(countA, countB, countC);
			GridPane.setRowIndex(countA, rowIndex);
			GridPane.setColumnIndex(countA, 0);
			GridPane.setRowIndex(countB, rowIndex);
			GridPane.setColumnIndex(countB, 1);
			GridPane.setRowIndex(countC, rowIndex);
			GridPane.setColumnIndex(countC, 2);
			countA.getStyleClass().add("cell");
			countB.getStyleClass().add("cell");
			countC.getStyleClass().add("cell");
			countA.setMaxWidth(10_000);
			countB.setMaxWidth(10_000);
			countC.setMaxWidth(10_000);
		}


		final StackPane popOverRoot = new StackPane();
		popOverRoot.getChildren().add(gridPane);
		popOverRoot.setPadding(new Insets(10));

		// A new popover is created on each click and anchored at the hardware button.
		PopOver popOver = new PopOver(popOverRoot);
		popOver.show(hwFreeInfoButton);
	}

	@FXML
	private void showMaintenanceInfo() {
		// The sorted copy leaves the observable list from the config in its original order.
		final ObservableList<MaintenanceInfo> maintenances = config.getServerMaintenance(server);
		assert maintenances != null;
		assert !maintenances.isEmpty();

		List<MaintenanceInfo> sortedMaintenances = new ArrayList<>(maintenances);
		sortedMaintenances.sort(MAINTENANCE_MESSAGE_COMPARATOR);


		Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
		infoAlert.setHeaderText("Planned maintenance");
		infoAlert.setContentText(formatMaintenanceInfos(sortedMaintenances));

		// Using the preferred size as the minimum height lets the dialog grow to show long
		// maintenance text.
		infoAlert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

		infoAlert.setResizable(true);


		// Blocks until the user closes the dialog.
		infoAlert.showAndWait();
	}

	/**
	 * Thresholds are strict: above 95 is green, above 66 yellow-green, above 33 orange, and the
	 * rest red. Example: 96 is green, 95 yellow-green, 33 red.
	 */
	private static void setGlyphColor(@Nonnull Glyph glyph, @Nullable Integer value) {
		if (value == null) {
			glyph.setTextFill(Color.GRAY);
		} else if (value > 95) {
			glyph.setTextFill(Color.GREEN);
		} else if (value > 66) {
			glyph.setTextFill(Color.YELLOWGREEN);
		} else if (value > 33) {
			glyph.setTextFill(Color.ORANGE);
		} else {
			glyph.setTextFill(Color.RED);
		}
	}

	public JFedGuiConfig.ResourceType getType() {
		return type.get();
	}

	public ObjectProperty<JFedGuiConfig.ResourceType> typeProperty() {
		return type;
	}

	/**
	 * Changing the type updates the VM calculation binding at once, but the counts are redrawn for
	 * the new type only on the next counts update.
	 */
	public void setType(JFedGuiConfig.ResourceType type) {
		this.type.set(type);
	}

	@Nonnull
	public static String formatMaintenanceInfos(List<MaintenanceInfo> maintenanceInfos) {
		final StringBuilder maintenanceMsg = new StringBuilder();
		for (MaintenanceInfo activeMaintenance : maintenanceInfos) {
			if (activeMaintenance.getStartTime() != null && activeMaintenance.getEndTime() != null) {
				maintenanceMsg.append("From ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getStartTime().withZoneSameInstant(ZoneId.systemDefault())))
						.append(" until ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getEndTime().withZoneSameInstant(ZoneId.systemDefault())))
						.append(": ");
			} else if (activeMaintenance.getStartTime() != null) {
				maintenanceMsg.append("From ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getStartTime().withZoneSameInstant(ZoneId.systemDefault())))
						.append(": ");
			} else if (activeMaintenance.getEndTime() != null) {
				maintenanceMsg.append("Until ")
						.append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getEndTime().withZoneSameInstant(ZoneId.systemDefault())))
						.append(": ");
			}
			maintenanceMsg.append(activeMaintenance.getMessage()).append("\n\n");
		}
		return maintenanceMsg.toString().trim();
	}
}
