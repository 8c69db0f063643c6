/*
 * Shows health, reputation, maintenance status, free-resource and IPv4 counts, and testbed
 * info/help links for one selected server, in a StackPane whose layout is loaded from FXML.
 * setConfig and setServer work together: setServer only fills the pane once a config is present,
 * and setConfig replays the last server given. For that server, setServer attaches listeners to
 * the config's per-server properties and maintenance list, renders their current values at once,
 * and keeps a Runnable that detaches the listeners when the server changes. The type property
 * chooses which counted object (bare metal, VM or any) drives the main availability meter.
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
 * Pane that shows some of the counts and health info
 */
public class HealthStatusPane extends StackPane {

    private static final Logger LOG = LoggerFactory.getLogger(HealthStatusPane.class);

    /**
     * Orders maintenance entries by start, then end, planned, message and reported, with nulls
     * after non-null values for every key except message, which is compared directly. An entry
     * with no start therefore sorts after one that has a start, so findFirst in showMaintenance
     * picks the earliest known start.
     */
    private static final Comparator<? super MaintenanceInfo> MAINTENANCE_MESSAGE_COMPARATOR = Comparator.comparing(MaintenanceInfo::getStart, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(MaintenanceInfo::getEnd, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(MaintenanceInfo::getPlanned, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(MaintenanceInfo::getMessage)
            .thenComparing(MaintenanceInfo::getReported, Comparator.nullsLast(Comparator.naturalOrder()))
            ;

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

    /**
     * Set through setConfig; while it is null, setServer stores the server and returns without
     * showing anything.
     */
    private JFedGuiConfig config;
    /**
     * Kept even when config is still null, so setConfig can call setServer again with it.
     */
    private Server server;

    //TODO too ugly! remove this
    private final ObjectProperty<JFedGuiConfig.ResourceType> type = new SimpleObjectProperty<>(null);

    /**
     * An empty or null value disables the matching hyperlink through the bindings made in the
     * constructor.
     */
    private final StringProperty documentationLink = new SimpleStringProperty();
    private final StringProperty infoLink = new SimpleStringProperty();

    private BrowserUtil browserUtil;

    /**
     * Detaches the listeners attached by the last setServer call and clears the links; null until
     * setServer first gets past its early returns.
     */
    private Runnable unregisterServer;

    @Inject
    public HealthStatusPane() {
        // The lines below dereference @FXML fields, so this call must fill them first.
        FXMLUtil.injectFXML(this);
        // The meter switches to its VM calculation only while type is VM, and follows later type
        // changes through the binding.
        availabiltyMeter.useVmCalculationMethodProperty().bind(type.isEqualTo(JFedGuiConfig.ResourceType.VM));

        testbedInfoButton.disableProperty().bind(infoLink.isEmpty());
        // browserUtil is read when the link is clicked, not here, so setBrowserUtil may be called
        // after construction but before any click.
        testbedInfoButton.setOnAction(event -> browserUtil.openUrlInBrowser(infoLink.getValue()));

        testbedDocumentationButton.disableProperty().bind(documentationLink.isEmpty());
        testbedDocumentationButton.setOnAction(event -> browserUtil.openUrlInBrowser(documentationLink.getValue()));
    }

    public void setBrowserUtil(BrowserUtil browserUtil) {
        this.browserUtil = browserUtil;
    }

    @FXML
    public void initialize() {
    }

    /**
     * Reputation glyph visibility comes from the config each time it is set.
     */
    public void setConfig(@Nonnull final JFedGuiConfig config) {
        reputationGlyph.setVisible(config.isShowReputationEnabled());

        this.config = config;

        // Replays a server given earlier, so a setServer that returned early for lack of config
        // now attaches its listeners.
        if (server != null)
            setServer(server);
    }

    //TODO only keep health/rep/maintenance/availability visible for active server
    public void setServer(Server server) {
        this.server = server;

        // Listeners of the previous server are removed before any early return, so a server with
        // no info or a missing config leaves no listener updating the pane.
        if (unregisterServer != null)
            unregisterServer.run();

        if (config == null)
            return;

        // The no-info label is used only when every one of the four checks below leaves noInfo
        // true; any one of them can clear it.
        boolean noInfo = true;
        if (   config.getServerNodeCounts(server).getValue() != null
            && config.getServerNodeCounts(server).getValue().getCountEntriesSize() > 0) {
            noInfo = false;
        }
        if (noInfo && !config.getServerHealthInfo(server).isBound())
            noInfo = false;
        if (noInfo && !config.getServerMaintenance(server).isEmpty())
            noInfo = false;
        if (noInfo && !config.getServerReputation(server).isBound())
            noInfo = false;

        // Returns before any listener is attached, so no unregister Runnable is created for this
        // server.
        if (noInfo) {
            noInfoLabel.setVisible(true);
            infoGridPane.setVisible(false);
            return;
        }
        noInfoLabel.setVisible(false);
        infoGridPane.setVisible(true);


        // Each block below attaches a listener and then renders the current value at once, so the
        // pane is correct without waiting for the first change.
        final ChangeListener<ServerGlimpse.HealthInfo> healthListener = (observable, oldValue, newValue) -> {
            showHealthInfo(newValue);
        };
        config.getServerHealthInfo(server).addListener(healthListener);
        showHealthInfo(config.getServerHealthInfo(server).get());

        final ChangeListener<Integer> reputationListener = (observable, oldValue, newValue) -> {
            showReputation(newValue);
        };
        config.getServerReputation(server).addListener(reputationListener);
        showReputation(config.getServerReputation(server).get());

        showLinks(server);

        // Any change to the maintenance list re-renders from the whole list, not just the changed
        // entries.
        final ListChangeListener<? super MaintenanceInfo> maintenanceChangeListener = (ListChangeListener.Change<? extends MaintenanceInfo> change) -> {
            showMaintenance(change.getList());
        };
        config.getServerMaintenance(server).addListener(maintenanceChangeListener);
        showMaintenance(config.getServerMaintenance(server));

        // Count updates go through Platform.runLater because showCounts asserts it runs on the FX
        // thread; the initial render is deferred the same way.
        final ChangeListener<AdvertisementCounts> serverNodeCountChangeListener = (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                showCounts(newValue);
            });
        };
        config.getServerNodeCounts(server).addListener(serverNodeCountChangeListener);
        Platform.runLater(() -> {
            showCounts(config.getServerNodeCounts(server).get());
        });

        // Captures the server parameter rather than the field, so the listeners are removed from
        // the properties of the server they were added to.
        unregisterServer = () -> {
            config.getServerHealthInfo(server).removeListener(healthListener);
            config.getServerReputation(server).removeListener(reputationListener);
            config.getServerMaintenance(server).removeListener(maintenanceChangeListener);
            config.getServerNodeCounts(server).removeListener(serverNodeCountChangeListener);
            showLinks(null);
        };
    }


    /**
     * With null, only the text changes; glyph colour, tooltips and the update-date label keep
     * whatever they showed before.
     */
    public void showHealthInfo(@Nullable ServerGlimpse.HealthInfo healthInfo) {
        if (healthInfo == null) {
            healthLabel.setText("No Health info");
            return;
        }

        final Tooltip healthTooltip;
        if (healthInfo.getHealthExplanationFull() != null) {
            healthTooltip = new Tooltip(healthInfo.getHealthExplanationFull());
        } else {
            healthTooltip = new Tooltip("Health explanation unknown");
        }

        // For example, health 80 shows "80%" and a yellow-green glyph; a null health shows "-" and
        // a gray glyph.
        healthLabel.setText(healthInfo.getHealth()!=null ? healthInfo.getHealth() + "%" : "-");
        setGlyphColor(healthGlyph, healthInfo.getHealth());
        healthLabel.setTooltip(healthTooltip);
        healthKeyLabel.setTooltip(healthTooltip);
        // The same tooltip is shared by the label, its key label and the glyph, so hovering any of
        // them shows the full explanation.
        healthGlyph.setTooltip(healthTooltip);

        String healthTime;
        // The timestamp is rendered relative to now by TimeUtil.calcAgo.
        if (healthInfo.getTimestamp() != null)
            healthTime = TimeUtil.calcAgo(healthInfo.getTimestamp());
        else
            healthTime = "at unknown time";
        updateHealthDateLabel.setText("Health updated " + healthTime + ".");
    }
    /**
     * Same percent format and colour thresholds as health, via setGlyphColor.
     */
    public void showReputation(@Nullable Integer reputation) {
        reputationLabel.setText(reputation!=null ? reputation + "%" : "-");
        setGlyphColor(reputationGlyph, reputation);
    }

    /**
     * Passing null clears both links, which disables both hyperlinks.
     */
    public void showLinks(@Nullable Server server) {
        Testbed testbed = server == null ? null : server.getTestbed();
        infoLink.setValue(testbed == null ? null : testbed.getInfoUrl());
        documentationLink.setValue(testbed == null ? null : testbed.getHelpUrl());
    }

    /**
     * Called from setServer and its listener only through Platform.runLater. A null type skips the
     * main meter entirely, leaving it as it was, while IPv4 counts and the update date are still
     * refreshed.
     */
    public void showCounts(@Nullable AdvertisementCounts counts) {
        assert Platform.isFxApplicationThread();

        LOG.debug("HealthStatusPane count update: counts==null -> {}  type.get()={}", counts==null, type.get());

        if (counts != null) {
            if (type.get() != null) {
                final Integer countAvail, countTotal;
                // The type picks which counted object feeds the meter; any type other than RAW_PC
                // or VM uses ANY.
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

                // A missing count or a zero total marks the meter undetermined with "-" instead of
                // showing, say, "0 of 0".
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
                    // For example 12 available out of 40 gives the text "12 of 40" and a meter set
                    // to 12 and 40.
                    freeLabel.setText("Free " + type.get().getFriendlyName() + ":");
                    availabiltyMeter.setAvailable(countAvail);
                    availabiltyMeter.setTotal(countTotal);
                    availabiltyMeter.setUndetermined(false);

                    freeInfoLabel.setText(countAvail + " of " + countTotal);

                    // The hardware-breakdown button is shown and takes layout space only when the
                    // counts carry per-hardware keys; setManaged(false) drops it from layout
                    // entirely.
                    hwFreeInfoButton.setVisible(!counts.getHwCountKeys().isEmpty());
                    hwFreeInfoButton.setManaged(!counts.getHwCountKeys().isEmpty());
                }
            }

            // IPV4
            final Integer countIpv4Avail = counts.getCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.AVAILABLE);
            final Integer countIpv4Total = counts.getCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.ALL);
            // Only the total is tested here; a total of zero or less, or none, leaves the IPv4
            // meter undetermined.
            if (countIpv4Total == null || countIpv4Total <= 0) {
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

            String countsTime;
            if (counts.getCountDate() != null)
                countsTime = TimeUtil.calcAgo(counts.getCountDate());
            else
                countsTime = "at unknown time";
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
     * An entry is active when it has started (or has no start) and has not ended (or has no end);
     * it is upcoming only when it has a start in the future. Active wins over upcoming, and
     * entries that ended in the past count as neither, giving "None planned".
     */
    public void showMaintenance(@Nullable Collection<? extends MaintenanceInfo> maintenance) {
        Optional<? extends MaintenanceInfo> activeMaintenance;
        Optional<? extends MaintenanceInfo> upcomingMaintenance;
        if (maintenance == null || maintenance.isEmpty()) {
            activeMaintenance = Optional.empty();
            upcomingMaintenance = Optional.empty();
        } else {
            // ZonedDateTime.now() is evaluated for each entry, so the cut-off moves slightly
            // during the stream.
            activeMaintenance = maintenance.stream()
                    .filter(mm -> mm.getStartTime() == null || mm.getStartTime().isBefore(ZonedDateTime.now()))
                    .filter(mm -> mm.getEndTime() == null || mm.getEndTime().isAfter(ZonedDateTime.now()))
                    .sorted(MAINTENANCE_MESSAGE_COMPARATOR)
                    .findFirst();
            upcomingMaintenance = maintenance.stream()
                    .filter(mm -> {
                        return mm.getStartTime() != null && mm.getStartTime().isAfter(ZonedDateTime.now());
                    })
                    .sorted(MAINTENANCE_MESSAGE_COMPARATOR)
                    .findFirst();
        }

        if (activeMaintenance.isPresent()) {
            StringBuilder maintenanceMsg = new StringBuilder();
            maintenanceMsg.append("Currently in maintenance ");
            ZonedDateTime startTime = activeMaintenance.get().getStartTime();
            if (startTime != null) {
                // Times are converted to the system default zone before formatting, so they show
                // local wall-clock time.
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
            // Red marks active maintenance, orange upcoming, and gray none.
            maintenanceGlyph.setTextFill(Color.RED);
        } else if (upcomingMaintenance.isPresent()) {
            StringBuilder maintenanceMsg = new StringBuilder();
            maintenanceMsg.append("Upcoming maintenance ");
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

        // The details button is enabled only when an active or upcoming entry exists, which
        // showMaintenanceInfo relies on.
        maintenanceInfoButton.setDisable(!activeMaintenance.isPresent() && !upcomingMaintenance.isPresent());
    }


    /**
     * Asks the config to fetch new server data; results reach the pane through the listeners
     * attached in setServer.
     */
    @FXML
    private void refresh() {
        if (config != null) {
            LOG.debug("Updating ServerGlimpses");
            config.forceRefreshServerGlimpses();
        } else {
            LOG.warn("Internal error: Cannot refresh");
        }
    }

    /**
     * Opens a popover table of available and total counts per hardware type for the current
     * server. It needs config, server, type and the counts value to be non-null; a null type fails
     * in the switch.
     */
    @FXML
    private void toggleHwFree() {
        AdvertisementCounts counts = config.getServerNodeCounts(server).get();

        final Integer countAvail, countTotal;
        final String typename;
        switch (type.get()) {
            case RAW_PC:
                countAvail = counts.getCount(AdvertisementCounts.CountedObject.RAW_PC, AdvertisementCounts.CountScope.AVAILABLE);
                countTotal = counts.getCount(AdvertisementCounts.CountedObject.RAW_PC, AdvertisementCounts.CountScope.ALL);
                typename = "Bare Metal";
                break;
            case VM:
                countAvail = counts.getCount(AdvertisementCounts.CountedObject.VM, AdvertisementCounts.CountScope.AVAILABLE);
                countTotal = counts.getCount(AdvertisementCounts.CountedObject.VM, AdvertisementCounts.CountScope.ALL);
                typename = "VM";
                break;
            default:
                countAvail = counts.getCount(AdvertisementCounts.CountedObject.ANY, AdvertisementCounts.CountScope.AVAILABLE);
                countTotal = counts.getCount(AdvertisementCounts.CountedObject.ANY, AdvertisementCounts.CountScope.ALL);
                typename = "Any";
                break;
        }

        // Three columns, all allowed to grow, for type, available and total.
        GridPane gridPane = new GridPane();
        gridPane.getStyleClass().add("grid");
        int rowIndex = 0;
        gridPane.setHgap(10);
        gridPane.setVgap(2);

        ColumnConstraints colA = new ColumnConstraints();
        colA.setHgrow(Priority.ALWAYS);
        ColumnConstraints colB = new ColumnConstraints();
        colB.setHgrow(Priority.ALWAYS);
        ColumnConstraints colC = new ColumnConstraints();
        colC.setHgrow(Priority.ALWAYS);
        gridPane.getColumnConstraints().addAll(colA, colB, colC);

        Label headerA = new Label("Type");
        headerA.setStyle("-fx-font-weight: bold");
        Label headerB = new Label("Available");
        headerB.setStyle("-fx-font-weight: bold");
        Label headerC = new Label("Total");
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
        // Raising the max width lets each label stretch across its cell, so the cell style fills
        // the column instead of only the text.
        headerA.setMaxWidth(10000);
        headerB.setMaxWidth(10000);
        headerC.setMaxWidth(10000);

        rowIndex++;
        rowIndex++;

        List<String> hwCountKeys = new ArrayList<>(counts.getHwCountKeys());
        //sort to get a nicer display:
        Collections.sort(hwCountKeys, Comparator.comparing(s -> s.toLowerCase().replaceAll("[^a-z0-9]*", "")));

        LOG.debug("Health is showing hw type counts: "+hwCountKeys);

        for (String hwType:hwCountKeys) {
            Integer allCount = counts.getHwCount(hwType, AdvertisementCounts.CountScope.ALL);
            Integer availCount = counts.getHwCount(hwType, AdvertisementCounts.CountScope.AVAILABLE);
            rowIndex++;
            Label countA = new Label(hwType);
            // String concatenation turns a missing count into the text "null".
            Label countB = new Label(availCount+"");
            Label countC = new Label(allCount+"");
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
            countA.setMaxWidth(10000);
            countB.setMaxWidth(10000);
            countC.setMaxWidth(10000);
        }

        StackPane popOverRoot = new StackPane();
        popOverRoot.getChildren().add(gridPane);
        popOverRoot.setPadding(new Insets(10));
        PopOver popOver = new PopOver(popOverRoot);
        // The popover is anchored to the hardware button that opened it.
        popOver.show(hwFreeInfoButton);
    }

    @FXML
    private void showMaintenanceInfo() {
        // The assertions state the precondition that the button is only enabled when the list
        // holds an active or upcoming entry.
        ObservableList<MaintenanceInfo> maintenances = config.getServerMaintenance(server);
        assert maintenances != null;
        assert !maintenances.isEmpty();
        // Sorting a copy leaves the observable list, and its listeners, untouched.
        List<MaintenanceInfo> sortedMaintenances = new ArrayList<>(maintenances);
        sortedMaintenances.sort(MAINTENANCE_MESSAGE_COMPARATOR);

        Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
        infoAlert.setHeaderText("Planned maintenance");
        infoAlert.setContentText(formatMaintenanceInfos(sortedMaintenances));
        infoAlert.setResizable(true);

        // Blocks until the user closes the dialog.
        infoAlert.showAndWait();
    }

    /**
     * Thresholds: above 95 green, 67 to 95 yellow-green, 34 to 66 orange, 33 or less red, and gray
     * when unknown; for example 96 is green and 95 is yellow-green.
     */
    private static void setGlyphColor(@Nonnull Glyph glyph, @Nullable Integer value) {
        if (value == null) {
            glyph.setTextFill(Color.GRAY);
        }
        else if (value > 95) {
            glyph.setTextFill(Color.GREEN);
        }
        else if (value > 66) {
            glyph.setTextFill(Color.YELLOWGREEN);
        } else if (value > 33) {
            glyph.setTextFill(Color.ORANGE);
        } else {
            glyph.setTextFill(Color.RED);
        }
    }




    //TODO too ugly, remove the UI type toggle
    public JFedGuiConfig.ResourceType getType() {
        return type.get();
    }

    public ObjectProperty<JFedGuiConfig.ResourceType> typeProperty() {
        return type;
    }

    /**
     * Changing the type rebinds the meter calculation at once, but the counts text and meter
     * values only change on the next showCounts call.
     */
    public void setType(JFedGuiConfig.ResourceType type) {
        this.type.set(type);
    }

    /**
     * Each entry gets a prefix built from the times it has ("From A until B: ", "From A: ", "Until
     * B: " or nothing), then its message, with entries separated by a blank line. The final trim
     * removes the trailing separator, so an empty list gives an empty string.
     */
    @Nonnull
    public static String formatMaintenanceInfos(List<MaintenanceInfo> maintenanceInfos) {
        StringBuilder maintenanceMsg = new StringBuilder();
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
            // A null message is appended as the text "null".
            maintenanceMsg.append(activeMaintenance.getMessage()).append("\n\n");
        }
        return maintenanceMsg.toString().trim();
    }
}
