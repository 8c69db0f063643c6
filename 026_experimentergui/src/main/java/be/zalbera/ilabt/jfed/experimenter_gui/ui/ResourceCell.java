/*
 * Renders one server per ListView row: its name, then right-aligned icons for maintenance,
 * reputation and health, plus an optional availability meter. The constructor builds the layout
 * once. It also uses the resource class's configured type to decide whether a meter exists and
 * whether VM counts are tried first. updateItem refills the same nodes from the server glimpse
 * that the shared config returns, each time the cell is reused. Each indicator is shown or hidden
 * explicitly on every update, so nothing carries over from the previous item.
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
import javafx.scene.Node;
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
	 * Sorts by start, then end, then message, so tooltip lists come out in a fixed order.
	 * nullsLast puts entries with a null start or end after the others.
	 */
	private static final Comparator<? super MaintenanceInfo> MAINTENANCE_MESSAGE_COMPARATOR = Comparator
			.comparing(MaintenanceInfo::getStart, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(Comparator.comparing(MaintenanceInfo::getEnd, Comparator.nullsLast(Comparator.naturalOrder())))
			.thenComparing((Function<MaintenanceInfo, String>) MaintenanceInfo::getMessage);
	/**
	 * Supplies both the resource type mapping used by the constructor and the per-server glimpse
	 * read in updateItem.
	 */
	private final JFedGuiConfig config;
	
	/**
	 * Children are added in a fixed order in the constructor: name, filler, maintenance,
	 * reputation, health, then the meter if there is one.
	 */
	protected final HBox container = new HBox(2);
	protected final Label nameLabel = new Label("");
	protected final Glyph maintenanceIcon = GlyphUtils.createGlyph(FontAwesome.Glyph.WRENCH, Color.RED);
	protected final Glyph reputationGlyph = GlyphUtils.createGlyph(FontAwesome.Glyph.STAR, Color.GRAY);
	protected final Glyph healthStatusGlyph = GlyphUtils.createGlyph(FontAwesome.Glyph.HEART, Color.GRAY);
	/**
	 * True only when the cell was built for a VM resource class; updateItem uses it to decide
	 * whether VM counts are tried first.
	 */
	private final boolean shouldUseVMCalculationMethod;
	/**
	 * Null when the resource class is null or maps to a type other than RAW_PC or VM, so every use
	 * in updateItem checks for null first.
	 */
	@Nullable
	protected final AvailabilityMeter availabilityMeter;

	public ResourceCell(@Nullable ResourceClass resourceClass, @Nonnull JFedGuiConfig config) {
		this.config = config;
		
		// The growing filler takes all spare width, which pushes the icons and meter against the
		// right edge of the row.
		Pane fillerPane = new Pane();
		HBox.setHgrow(fillerPane, Priority.ALWAYS);
		
		container.setPadding(new Insets(0, 5, 2, 0));
		container.getChildren().addAll(new Node[]{nameLabel, fillerPane, maintenanceIcon, reputationGlyph, healthStatusGlyph});
		
		// A local copy, written to the final field after the branches, so that field is assigned
		// exactly once.
		boolean shouldUseVMCalculationMethod = false;
		if (resourceClass != null) {
			if (config.getResourceType(resourceClass)==JFedGuiConfig.ResourceType.RAW_PC) {
				this.availabilityMeter = new AvailabilityMeter();
				container.getChildren().add(this.availabilityMeter);
			} else if (config.getResourceType(resourceClass)==JFedGuiConfig.ResourceType.VM) {
					// VM cells switch the meter to VM calculation here, but updateItem switches it
					// back when it falls back to other counts.
					availabilityMeter = new AvailabilityMeter();
					shouldUseVMCalculationMethod = true;
					availabilityMeter.setUseVmCalculationMethod(true);
					container.getChildren().add(this.availabilityMeter);
			} else {
				this.availabilityMeter = null;
			}
		} else {
			this.availabilityMeter = null;
		}
		setGraphic(container);
		
		this.shouldUseVMCalculationMethod = shouldUseVMCalculationMethod;
	}

	@Override
	protected void updateItem(Server item, boolean empty) {
		// ListCell must record the new item and empty flag before the graphic is refreshed.
		super.updateItem(item, empty);
		
		// Reused cells keep the previous row's nodes, so an empty row must hide every indicator,
		// not just clear the name.
		if (empty || item == null) {
			nameLabel.setText("");

			healthStatusGlyph.setVisible(false);
			reputationGlyph.setVisible(false);
			maintenanceIcon.setVisible(false);
			if (availabilityMeter!=null)
				availabilityMeter.setVisible(false);

		} else {
			nameLabel.setText(StringConverters.SERVER_STRING_CONVERTER.toString(item));
			
			// A null glimpse means no monitoring data for this server, and the last branch then
			// hides every indicator.
			ServerGlimpse serverGlimpse = config.getServerGlimpse(item);
			if (serverGlimpse!=null) {
				ServerGlimpse.HealthInfo health = serverGlimpse.getHealthInfo();
				if (health != null && health.getHealth()!=null) {
					int healthPercent = health.getHealth();
					// Bands are exactly 100 green, 67 to 99 yellow-green, 34 to 66 orange, and 33
					// or below red; for example, 70 gives yellow-green.
					if (healthPercent==100)
						healthStatusGlyph.setTextFill(Color.GREEN);
					else if (healthPercent>66)
						healthStatusGlyph.setTextFill(Color.YELLOWGREEN);
					else if (healthPercent>33)
						healthStatusGlyph.setTextFill(Color.ORANGE);
					else
						healthStatusGlyph.setTextFill(Color.RED);
					Tooltip.install(healthStatusGlyph, new Tooltip(String.format("%s has a health rating of %d%%",
							StringConverters.SERVER_STRING_CONVERTER.toString(item),
							healthPercent)));
					healthStatusGlyph.setVisible(true);
				} else {
					healthStatusGlyph.setVisible(false);
				}

				if (serverGlimpse.getReputation() != null){
					int reputation = serverGlimpse.getReputation();
					// Unlike health, green starts above 95, so a reputation of 96 is green while
					// 95 is yellow-green.
					if (reputation>95)
						reputationGlyph.setTextFill(Color.GREEN);
					else if (reputation>66)
						reputationGlyph.setTextFill(Color.YELLOWGREEN);
					else if (reputation>33)
						reputationGlyph.setTextFill(Color.ORANGE);
					else
						reputationGlyph.setTextFill(Color.RED);
					Tooltip.install(reputationGlyph, new Tooltip(String.format("%s has a reputation rating of %d%%",
							StringConverters.SERVER_STRING_CONVERTER.toString(item),
							reputation)));
					reputationGlyph.setVisible(true);
				} else {
					reputationGlyph.setVisible(false);
				}
				
				if (serverGlimpse.getMaintenance() != null){
					// Active means already started or no start time, and not yet ended or no end
					// time; an entry with neither time counts as active.
					List<? extends MaintenanceInfo> activeMaintenances = serverGlimpse.getMaintenance().stream()
							.filter(mm -> mm.getStartTime() == null || mm.getStartTime().isBefore(ZonedDateTime.now()))
							.filter(mm -> mm.getEndTime() == null || mm.getEndTime().isAfter(ZonedDateTime.now()))
							.sorted(MAINTENANCE_MESSAGE_COMPARATOR)
							.collect(Collectors.toList());

					// Future needs a known start after now, so an entry without a start time never
					// lands here.
					List<? extends MaintenanceInfo> futureMaintenances = serverGlimpse.getMaintenance().stream()
							.filter(mm -> mm.getStartTime() != null && mm.getStartTime().isAfter(ZonedDateTime.now()))
							.sorted(MAINTENANCE_MESSAGE_COMPARATOR)
							.collect(Collectors.toList());
					
					// Active maintenance wins and shows a red icon listing the active entries;
					// upcoming entries show orange only when none are active.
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
				if (advInf!=null && availabilityMeter!=null) {
					Integer rawAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
					Integer rawTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
					Integer vmAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
					Integer vmTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.ALL);
					Integer anyAvail = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE);
					Integer anyTotal = advInf.getCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, ServerGlimpse.AdvertisementInfo.CountScope.ALL);

					// A zero total is treated like a null one, so each check falls through to the
					// next source. For example, a VM cell with vmTotal 0 but raw counts of 3 and
					// 10 turns VM calculation off and shows 3 of 10 bare metal.
					if (shouldUseVMCalculationMethod && vmAvail != null && vmTotal != null && vmTotal != 0) {
						// show VM availability when it's known and we want to show VM availability
						availabilityMeter.setUseVmCalculationMethod(true);
						availabilityMeter.setAvailable(vmAvail);
						availabilityMeter.setTotal(vmTotal);
						availabilityMeter.setVisible(true);
						availabilityMeter.setUndetermined(false);
						Tooltip.install(availabilityMeter, new Tooltip(vmAvail + " of " + vmTotal + " VM available"));
					} else {
						// Show available raw PC if they are known, otherwise any resources
						availabilityMeter.setUseVmCalculationMethod(false);
						if (rawAvail != null && rawTotal != null && rawTotal != 0) {
							availabilityMeter.setAvailable(rawAvail);
							availabilityMeter.setTotal(rawTotal);
							availabilityMeter.setVisible(true);
							availabilityMeter.setUndetermined(false);
							Tooltip.install(availabilityMeter, new Tooltip(rawAvail + " of " + rawTotal + " bare metal available"));
							availabilityMeter.setVisible(true);
						} else if (anyAvail != null && anyTotal != null && anyTotal != 0) {
							availabilityMeter.setAvailable(anyAvail);
							availabilityMeter.setTotal(anyTotal);
							availabilityMeter.setVisible(true);
							availabilityMeter.setUndetermined(false);
							Tooltip.install(availabilityMeter, new Tooltip(anyAvail + " of " + anyTotal + " resources available"));
						} else {
							// With no usable counts, the meter stays visible but undetermined at 0
							// of 0 rather than being hidden.
							availabilityMeter.setAvailable(0);
							availabilityMeter.setTotal(0);
							availabilityMeter.setVisible(true);
							availabilityMeter.setUndetermined(true);
							Tooltip.install(availabilityMeter, new Tooltip("Availability unknown"));
						}
					}
				} else if (availabilityMeter!=null) {
					availabilityMeter.setVisible(false);
				}
			} else {
				healthStatusGlyph.setVisible(false);
				reputationGlyph.setVisible(false);
				maintenanceIcon.setVisible(false);
				if (availabilityMeter!=null)
					availabilityMeter.setVisible(false);
			}
		}
	}


}
