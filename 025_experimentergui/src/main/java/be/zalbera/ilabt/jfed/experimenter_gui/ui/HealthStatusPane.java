/*
 * Shows one server's status from a ServerGlimpse: health and reputation as percentages with
 * coloured glyphs, free resources and free IPv4 addresses as availability meters, and the current
 * or next maintenance window. setServerGlimpse fills the controls in one pass and also stores the
 * glimpse, which the maintenance button's handler reads later to list every entry in a dialog. The
 * resource type property picks which counts the free-resource meter shows and, through a binding
 * made in the constructor, how that meter calculates. Counts are read from the type only while
 * setServerGlimpse runs, so set the type first. A null glimpse just swaps the grid for a
 * no-information label.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.controlsfx.glyphfont.Glyph;

public class HealthStatusPane extends StackPane {

    /**
     * Orders entries by start, then end, planned, message and reported, with a missing start, end,
     * planned or reported value last. Both the label, which takes the first match, and the dialog list use
     * this order, so the earliest-starting maintenance wins.
     */
    private static final Comparator<? super MaintenanceInfo> MAINTENANCE_MESSAGE_COMPARATOR = Comparator
            .comparing(MaintenanceInfo::getStart, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(MaintenanceInfo::getEnd, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(MaintenanceInfo::getPlanned, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing((Function<MaintenanceInfo, String>) MaintenanceInfo::getMessage)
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
    private Button maintenanceInfoButton;

    /**
     * Resource type whose counts the free-resource row shows; while it is null that row is not
     * updated at all.
     */
    private final ObjectProperty<JFedGuiConfig.ResourceType> type = new SimpleObjectProperty<>(null);
    /**
     * Last glimpse given to setServerGlimpse, kept so showMaintenanceInfo can read the full
     * maintenance list when the button is pressed.
     */
    private final ObjectProperty<ServerGlimpse> serverGlimpse = new SimpleObjectProperty<>(null);

    public HealthStatusPane() {
        // Injection has to run first, because the binding below dereferences availabiltyMeter. The
        // meter then switches calculation method on its own whenever the type becomes or stops
        // being VM.
        FXMLUtil.injectFXML(this);
        availabiltyMeter.useVmCalculationMethodProperty().bind(type.isEqualTo(JFedGuiConfig.ResourceType.VM));
    }

    public void setConfig(JFedGuiConfig config){
        // Only the glyph is hidden; setServerGlimpse still writes the reputation label.
        reputationGlyph.setVisible(config.isShowReputationEnabled());
    }

    public void setServerGlimpse(@Nullable ServerGlimpse glimpse){
        // Stored before the null check, so a null glimpse also replaces what showMaintenanceInfo
        // would read.
        serverGlimpse.setValue(glimpse);
        if (glimpse==null) {
            noInfoLabel.setVisible(true);
            infoGridPane.setVisible(false);
            return;
        }
        noInfoLabel.setVisible(false);
        infoGridPane.setVisible(true);

        // One tooltip instance is shared by the value label, the key label and the glyph, so
        // hovering any of them shows the same explanation.
        final Tooltip healthTooltip;
        if (glimpse.getHealthInfo().getHealthExplanationFull()!=null)
            healthTooltip= new Tooltip(glimpse.getHealthInfo().getHealthExplanationFull());
        else
            healthTooltip =new Tooltip("Health explanation unknown");
        // A health of 87 shows as "87%" with a yellow-green glyph; a missing value shows "-" with
        // a gray glyph.
        healthLabel.setText( (glimpse.getHealthInfo().getHealth()!=null) ? glimpse.getHealthInfo().getHealth() +"%" : "-");
        setGlyphColor(healthGlyph, glimpse.getHealthInfo().getHealth());
        healthLabel.setTooltip(healthTooltip);
        healthKeyLabel.setTooltip(healthTooltip);
        healthGlyph.setTooltip(healthTooltip);

        reputationLabel.setText((glimpse.getReputation()!=null) ? glimpse.getReputation()+"%" : "-");
        setGlyphColor(reputationGlyph, glimpse.getReputation());

        ServerGlimpse.AdvertisementInfo advInf = glimpse.getAdvertisementInfo();
        // With no advertisement info, neither meter nor its labels are touched, so they keep what
        // an earlier glimpse set.
        if (advInf!=null){
            if (type.get()!=null) {
                final Integer countAvail;
                final Integer countTotal;

                // RAW_PC and VM count only that kind of object; any other type counts ANY object.
                switch (type.get()) {
                    case RAW_PC:
                        countAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
                        countTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
                        break;
                    case VM:
                        countAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
                        countTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
                        break;
                    default:
                        countAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
                        countTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
                        break;
                }

                // A zero total is shown as undetermined, like a missing count, so 0 of 0 displays
                // "-" and the generic "Free resources:" caption.
                if (countAvail == null || countTotal == null || countTotal == 0) {
                    freeLabel.setText("Free resources:");
                    availabiltyMeter.setAvailable(0);
                    availabiltyMeter.setTotal(0);
                    availabiltyMeter.setUndetermined(true);
                    freeInfoLabel.setText("-");
                } else {
                    // The caption names the type, and the text reads e.g. "3 of 10".
                    freeLabel.setText("Free " + type.get().getFriendlyName() + ":");
                    availabiltyMeter.setAvailable(countAvail);
                    availabiltyMeter.setTotal(countTotal);
                    availabiltyMeter.setUndetermined(false);
                    freeInfoLabel.setText(countAvail + " of " + countTotal);
                }
            }

            // IPv4 counts are read for every type, even when type is null and the resource row was
            // skipped.
            final Integer countIpv4Avail  = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
            final Integer countIpv4Total = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.ALL);

            // Here any total of zero or below counts as unknown.
            if (countIpv4Total==null || countIpv4Total<=0){
                ipAvailabiltyMeter.setAvailable(0);
                ipAvailabiltyMeter.setTotal(0);
                ipAvailabiltyMeter.setUndetermined(true);
                ipFreeInfoLabel.setText("-");
            } else {
                ipAvailabiltyMeter.setAvailable(countIpv4Avail);
                ipAvailabiltyMeter.setTotal(countIpv4Total);
                ipAvailabiltyMeter.setUndetermined(false);
                ipFreeInfoLabel.setText(countIpv4Avail+" of "+countIpv4Total);
            }
        }

        final Optional<MaintenanceInfo> activeMaintenance;
        final Optional<MaintenanceInfo> upcomingMaintenance;
        if (glimpse.getMaintenance()!=null && !glimpse.getMaintenance().isEmpty()) {
            // An entry is active once it has started (or has no start) and has not yet ended (or
            // has no end), so an entry with neither time is always active. now() is taken afresh
            // for each comparison.
            activeMaintenance = glimpse.getMaintenance().stream()
                    .filter(mm -> mm.getStartTime() == null || mm.getStartTime().isBefore(ZonedDateTime.now()))
                    .filter(mm -> mm.getEndTime() == null || mm.getEndTime().isAfter(ZonedDateTime.now()))
                    .sorted(MAINTENANCE_MESSAGE_COMPARATOR)
                    .findFirst();

            // Upcoming needs a known start in the future, so an entry with only an end time can be
            // active but never upcoming.
            upcomingMaintenance = glimpse.getMaintenance().stream()
                    .filter(mm -> (mm.getStartTime() != null) && mm.getStartTime().isAfter(ZonedDateTime.now()))
                    .sorted(MAINTENANCE_MESSAGE_COMPARATOR)
                    .findFirst();
        }else{
            activeMaintenance = Optional.empty();
            upcomingMaintenance = Optional.empty();
        }
        // Active wins over upcoming. With both present, the label shows the active entry in red,
        // and the upcoming one appears only in the dialog.
        if (activeMaintenance.isPresent()) {
            StringBuilder maintenanceMsg = new StringBuilder("Currently in maintenance ");
            // Times are shifted to the system zone before formatting. A missing start or end just
            // drops that part, e.g. "Currently in maintenance until " followed by the end time.
            if (activeMaintenance.get().getStartTime() != null)
                maintenanceMsg.append("from ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.get().getStartTime().withZoneSameInstant(ZoneId.systemDefault()))).append(" ");
            if (activeMaintenance.get().getEndTime() != null)
                maintenanceMsg.append("until ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.get().getEndTime().withZoneSameInstant(ZoneId.systemDefault())));
            maintenanceLabel.setText(maintenanceMsg.toString());
            maintenanceGlyph.setTextFill(Color.RED);
        }else if (upcomingMaintenance.isPresent()){
            StringBuilder maintenanceMsg = new StringBuilder("Upcoming maintenance ");
            if (upcomingMaintenance.get().getStartTime()!=null)
                maintenanceMsg.append("from ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(upcomingMaintenance.get().getStartTime().withZoneSameInstant(ZoneId.systemDefault()))).append(" ");
            if (upcomingMaintenance.get().getEndTime()!=null)
                maintenanceMsg.append("until ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(upcomingMaintenance.get().getEndTime().withZoneSameInstant(ZoneId.systemDefault())));
            maintenanceLabel.setText(maintenanceMsg.toString());
            maintenanceGlyph.setTextFill(Color.ORANGE);
        }else{
            maintenanceLabel.setText("None planned");
            maintenanceGlyph.setTextFill(Color.GRAY);
        }
        // The button is enabled exactly when the label shows a maintenance. A non-empty list whose
        // entries have all ended leaves it disabled.
        maintenanceInfoButton.setDisable(!activeMaintenance.isPresent() && !upcomingMaintenance.isPresent());
    }

    /**
     * Button handler. The asserts rely on the button being disabled unless at least one entry was
     * active or upcoming.
     */
    @FXML private void showMaintenanceInfo(){
        assert serverGlimpse.get()!=null;
        assert serverGlimpse.get().getMaintenance()!=null;
        assert !serverGlimpse.get().getMaintenance().isEmpty();

        // Sorting a copy leaves the glimpse's own list in its order. The dialog lists every entry,
        // already-ended ones included, not only the one shown on the label.
        final List<MaintenanceInfo> maintenances = new ArrayList<>(serverGlimpse.get().getMaintenance());
        maintenances.sort(MAINTENANCE_MESSAGE_COMPARATOR);

        Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
        infoAlert.setHeaderText("Planned maintenance");
        infoAlert.setContentText(formatMaintenanceInfos(maintenances));
        // showAndWait blocks until the user dismisses the dialog.
        infoAlert.showAndWait();
    }

    /**
     * Bands are strict lower bounds: 96 is green, 95 yellow-green, 67 yellow-green, 66 orange, 34
     * orange, 33 and below red, and null gray.
     */
    private static void setGlyphColor(@Nonnull Glyph glyph, @Nullable Integer value){
        if (value==null){
            glyph.setTextFill(Color.GRAY);
        }else{
            if (value>95){
                glyph.setTextFill(Color.GREEN);
            }else if (value>66){
                glyph.setTextFill(Color.YELLOWGREEN);
            }else if (value>33) {
                glyph.setTextFill(Color.ORANGE);
            }else{
                glyph.setTextFill(Color.RED);
            }
        }
    }

    public JFedGuiConfig.ResourceType getType() {
        return type.get();
    }

    /**
     * Changing the type through this property does not refresh counts already shown; they follow
     * the new type on the next setServerGlimpse.
     */
    public ObjectProperty<JFedGuiConfig.ResourceType> typeProperty() {
        return type;
    }

    public void setType(JFedGuiConfig.ResourceType type) {
        this.type.set(type);
    }

    /**
     * Builds one paragraph per entry, in list order, separated by a blank line. Both times give
     * "From A until B: msg", only a start gives "From A: msg", only an end gives "Until B: msg",
     * and neither gives just the message. Times are shown in the system zone.
     */
    @Nonnull
    public static String formatMaintenanceInfos(List<MaintenanceInfo> maintenanceInfos){
        StringBuilder maintenanceMsg = new StringBuilder();
        for (MaintenanceInfo activeMaintenance : maintenanceInfos){
            if (activeMaintenance.getStartTime()!=null && activeMaintenance.getEndTime()!=null)
                maintenanceMsg
                        .append("From ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getStartTime().withZoneSameInstant(ZoneId.systemDefault()))).append(" until ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getEndTime().withZoneSameInstant(ZoneId.systemDefault()))).append(": ");
            else if (activeMaintenance.getStartTime()!=null)
                maintenanceMsg
                        .append("From ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getStartTime().withZoneSameInstant(ZoneId.systemDefault()))).append(": ");
            else if (activeMaintenance.getEndTime()!=null)
                maintenanceMsg
                        .append("Until ").append(DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(activeMaintenance.getEndTime().withZoneSameInstant(ZoneId.systemDefault()))).append(": ");
            maintenanceMsg.append(activeMaintenance.getMessage());
            maintenanceMsg.append("\n\n");
        }
        // trim drops the trailing blank line after the last entry; an empty list gives an empty
        // string.
        return maintenanceMsg.toString().trim();
    }
}
