/*
 * Renders a Server as one list row: a name label, a filler that pushes everything after it to the
 * right edge, a maintenance wrench, a reputation star (added only when reputation display is
 * enabled at construction), a health heart and, for some resource types, an availability meter.
 * The constructor builds this row once per cell. The list calls updateItem each time it reuses the
 * cell, and updateItem refreshes the row's text, colours, tooltips and visibility from the
 * ServerGlimpse that the config returns for the item. Each path through updateItem sets visibility
 * itself, so a reused cell does not keep the previous server's indicators.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class ResourceCell extends ListCell<Server> {
    /**
     * Orders maintenance entries by getStart, then by getEnd, putting null values of either last,
     * and then by message text; a null entry itself sorts last.
     */
    private static final Comparator<? super MaintenanceInfo> MAINTENANCE_MESSAGE_COMPARATOR = Comparator
            .nullsLast(Comparator.comparing(MaintenanceInfo::getStart, Comparator.nullsLast(Comparator.naturalOrder())))
            .thenComparing(Comparator.comparing(MaintenanceInfo::getEnd, Comparator.nullsLast(Comparator.naturalOrder())))
            .thenComparing((Function<MaintenanceInfo, String>) MaintenanceInfo::getMessage);

    private final JFedGuiConfig config;
    protected final HBox container = new HBox(2.0);
    protected final Label nameLabel = new Label("");
    protected final Glyph maintenanceIcon = GlyphUtils.createGlyph(FontAwesome.Glyph.WRENCH, Color.RED);
    protected final Glyph reputationGlyph = GlyphUtils.createGlyph(FontAwesome.Glyph.STAR, Color.GRAY);
    protected final Glyph healthStatusGlyph = GlyphUtils.createGlyph(FontAwesome.Glyph.HEART, Color.GRAY);
    /**
     * True only for VM resource classes; updateItem uses it to try the VM counts before the
     * bare-metal and generic counts.
     */
    private final boolean shouldUseVMCalculationMethod;
    /**
     * Set only when the resource class maps to RAW_PC or VM, and null otherwise, which is why
     * every use in updateItem is null-checked.
     */
    @Nullable
    protected final AvailabilityMeter availabilityMeter;

    public ResourceCell(@Nullable ResourceClass resourceClass, @Nonnull JFedGuiConfig config) {
        this.config = config;

        // Grows to take all spare width (Priority.ALWAYS), so the glyphs and meter after it stay
        // aligned to the right.
        final Pane fillerPane = new Pane(); // use for fill empty space
        HBox.setHgrow(fillerPane, Priority.ALWAYS);

        container.setPadding(new Insets(0, 5, 2, 0));
        // The child order is fixed: name, filler, wrench, optional star, heart, then the meter if
        // there is one.
        container.getChildren().addAll(nameLabel, fillerPane, maintenanceIcon);
        if (config.isShowReputationEnabled()) {
            container.getChildren().add(reputationGlyph);
        }
        container.getChildren().add(healthStatusGlyph);


        // A local is used because the final field may be assigned only once; its value is copied
        // into the field at the end of the constructor.
        boolean shouldUseVMCalculationMethod = false;
        if (resourceClass != null) {
            if (config.getResourceType(resourceClass) == JFedGuiConfig.ResourceType.RAW_PC) {
                availabilityMeter = new AvailabilityMeter();
                container.getChildren().add(availabilityMeter);
            } else if (config.getResourceType(resourceClass) == JFedGuiConfig.ResourceType.VM) {
                availabilityMeter = new AvailabilityMeter();
                shouldUseVMCalculationMethod = true;
                availabilityMeter.setUseVmCalculationMethod(true);
                container.getChildren().add(availabilityMeter);
            } else {
                availabilityMeter = null;
            }
        } else {
            availabilityMeter = null;
        }

        this.setGraphic(container);
        this.shouldUseVMCalculationMethod = shouldUseVMCalculationMethod;
    }

    @Override
    protected void updateItem(Server item, boolean empty) {
        // Must run first, so that ListCell records the new item and empty state before the graphic
        // is updated.
        super.updateItem(item, empty);

        // An empty cell or a null item falls through to the branch that blanks the name and hides
        // every indicator.
        if (!empty && item != null) {
            nameLabel.setText(StringConverters.SERVER_STRING_CONVERTER.toString(item));

            // With no glimpse for this server, only the name is shown, and the else branch hides
            // all status indicators.
            @Nullable ServerGlimpse serverGlimpse = config.getServerGlimpse(item);
            if (serverGlimpse != null){

                ServerGlimpse.HealthInfo health = serverGlimpse.getHealthInfo();
                if (health != null && health.getHealth() != null) {
                    int healthPercent = health.getHealth();
                    // Only exactly 100 is green; 67 to 99 is yellow-green, 34 to 66 is orange, and
                    // 33 or less is red, so for example 66 gives orange.
                    if (healthPercent == 100) {
                        healthStatusGlyph.setTextFill(Color.GREEN);
                    } else if (healthPercent > 66) {
                        healthStatusGlyph.setTextFill(Color.YELLOWGREEN);
                    } else if (healthPercent > 33) {
                        healthStatusGlyph.setTextFill(Color.ORANGE);
                    } else {
                        healthStatusGlyph.setTextFill(Color.RED);
                    }
                    Tooltip.install(healthStatusGlyph, new Tooltip(String.format("%s has a health rating of %d%%", StringConverters.SERVER_STRING_CONVERTER.toString(item), healthPercent)));
                    healthStatusGlyph.setVisible(true);
                } else {
                    healthStatusGlyph.setVisible(false);
                }


                // The star stays hidden when reputation display is turned off in the config, even
                // if the glimpse has a value.
                if (serverGlimpse.getReputation() != null && config.isShowReputationEnabled()) {
                    int reputation = serverGlimpse.getReputation();
                    // Unlike health, any reputation of 96 or more counts as green; for example, 96
                    // gives green, and the same value as a health percentage would give
                    // yellow-green.
                    if (reputation > 95) {
                        reputationGlyph.setTextFill(Color.GREEN);
                    } else if (reputation > 66) {
                        reputationGlyph.setTextFill(Color.YELLOWGREEN);
                    } else if (reputation > 33) {
                        reputationGlyph.setTextFill(Color.ORANGE);
                    } else {
                        reputationGlyph.setTextFill(Color.RED);
                    }
                    Tooltip.install(reputationGlyph, new Tooltip(String.format("%s has a reputation rating of %d%%", StringConverters.SERVER_STRING_CONVERTER.toString(item), reputation)));
                    reputationGlyph.setVisible(true);
                } else {
                    reputationGlyph.setVisible(false);
                }


                if (serverGlimpse.getMaintenance() != null) {
                    ZonedDateTime now = ZonedDateTime.now();
                    // An entry is active when it has started (or has no start) and has not yet
                    // ended (or has no end), so an entry with neither bound is always active.
                    List<MaintenanceInfo> activeMaintenances = serverGlimpse.getMaintenance().stream()
                            .filter(mm -> (mm.getStartTime() == null || mm.getStartTime().isBefore(now)))
                            .filter(mm -> (mm.getEndTime() == null || mm.getEndTime().isAfter(now)))
                            .sorted(MAINTENANCE_MESSAGE_COMPARATOR)
                            .collect(Collectors.toList());
                    // Future entries need a start strictly after now; their end is not checked.
                    List<MaintenanceInfo> futureMaintenances = serverGlimpse.getMaintenance().stream()
                            .filter(mm -> mm.getStartTime() != null && mm.getStartTime().isAfter(now))
                            .sorted(MAINTENANCE_MESSAGE_COMPARATOR)
                            .collect(Collectors.toList());
                    // Active maintenance takes precedence: a red wrench lists only the active
                    // entries, and an orange wrench appears only when nothing is active but
                    // something is scheduled.
                    if (!activeMaintenances.isEmpty()) {
                        Tooltip.install(maintenanceIcon, new Tooltip(HealthStatusPane.formatMaintenanceInfos(activeMaintenances)));
                        maintenanceIcon.setTextFill(Color.RED);
                        maintenanceIcon.setVisible(true);
                    } else if (!futureMaintenances.isEmpty()) {
                        Tooltip.install(maintenanceIcon, new Tooltip(HealthStatusPane.formatMaintenanceInfos(futureMaintenances)));
                        maintenanceIcon.setTextFill(Color.ORANGE);
                        maintenanceIcon.setVisible(true);
                    } else {
                        maintenanceIcon.setVisible(false);
                    }
                } else {
                    maintenanceIcon.setVisible(false);
                }

                ServerGlimpse.AdvertisementInfo advInf = serverGlimpse.getAdvertisementInfo();

                if (advInf != null && availabilityMeter != null) {
                    // Each count may be null when the advertisement does not report it.
                    Integer rawAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
                    Integer rawTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
                    Integer vmAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
                    Integer vmTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
                    Integer anyAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
                    Integer anyTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, ServerGlimpse.AdvertisementInfo.CountScope.ALL);

                    // The VM counts are used only for VM cells whose VM total is known and
                    // non-zero. Otherwise the meter tries the bare-metal counts, then the generic
                    // counts, and then shows an undetermined state. For example, a VM cell with
                    // vmTotal 0, rawAvail 3 and rawTotal 10 shows 3 of 10 with the bare-metal
                    // tooltip.
                    if (shouldUseVMCalculationMethod && (vmAvail != null) && (vmTotal != null) && (vmTotal != 0)) {
                        // The mode is set again here because the fallback branch below switches it
                        // off on this same meter.
                        availabilityMeter.setUseVmCalculationMethod(true);
                        availabilityMeter.setAvailable(vmAvail);
                        availabilityMeter.setTotal(vmTotal);
                        availabilityMeter.setVisible(true);
                        availabilityMeter.setUndetermined(false);

                        Tooltip.install(availabilityMeter,
                                new Tooltip(vmAvail + " of " + vmTotal + " VM available"));
                    } else {
                        availabilityMeter.setUseVmCalculationMethod(false);
                        if ((rawAvail != null) && (rawTotal != null) && (rawTotal != 0)) {
                            availabilityMeter.setAvailable(rawAvail);
                            availabilityMeter.setTotal(rawTotal);
                            availabilityMeter.setVisible(true);
                            availabilityMeter.setUndetermined(false);

                            Tooltip.install(availabilityMeter,
                                    new Tooltip(rawAvail + " of " + rawTotal + " bare metal available"));
                            availabilityMeter.setVisible(true);
                        } else if ((anyAvail != null) && (anyTotal != null) && (anyTotal != 0)) {
                            availabilityMeter.setAvailable(anyAvail);
                            availabilityMeter.setTotal(anyTotal);
                            availabilityMeter.setVisible(true);
                            availabilityMeter.setUndetermined(false);

                            Tooltip.install(availabilityMeter,
                                    new Tooltip(anyAvail + " of " + anyTotal + " resources available"));
                        } else {
                            // Missing or zero totals in every category count as unknown
                            // availability, so the meter stays visible in its undetermined state.
                            availabilityMeter.setAvailable(0);
                            availabilityMeter.setTotal(0);
                            availabilityMeter.setVisible(true);
                            availabilityMeter.setUndetermined(true);
                            Tooltip.install(availabilityMeter, new Tooltip("Availability unknown"));
                        }
                    }
                } else if (availabilityMeter != null) {
                    // There is a meter but no advertisement info, so the meter is hidden rather
                    // than showing stale numbers.
                    availabilityMeter.setVisible(false);
                }


            } else {
                healthStatusGlyph.setVisible(false);
                reputationGlyph.setVisible(false);
                maintenanceIcon.setVisible(false);
                if (availabilityMeter != null)
                    availabilityMeter.setVisible(false);
            }

        } else {
            // The name is cleared as well, so a blank cell shows nothing from its previous item.
            nameLabel.setText("");
            healthStatusGlyph.setVisible(false);
            reputationGlyph.setVisible(false);
            maintenanceIcon.setVisible(false);
            if (availabilityMeter != null)
                availabilityMeter.setVisible(false);
        }
    }
}
