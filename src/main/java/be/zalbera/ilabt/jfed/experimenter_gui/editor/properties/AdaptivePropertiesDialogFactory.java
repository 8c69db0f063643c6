/*
 * Builds and shows the properties dialog for one RSpec node, passing it the injected
 * collaborators. The main work is choosing which resource class the dialog uses. A stored class is
 * kept if it matches the node, or swapped for the config's best match if it does not. With no
 * stored class, the best match is used, or failing that the config default.
 * showAdaptivePropertiesDialog first refreshes the config's server glimpses, then calls
 * createAdaptivePropertiesDialog, wraps the result in a stage with size bounds and blocks until it
 * closes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.TriggeredMessageHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.MapDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import java.util.List;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AdaptivePropertiesDialogFactory {
	private static final Logger LOG = LoggerFactory.getLogger(AdaptivePropertiesDialogFactory.class);

	private final JFedGuiConfig config;
	private final TestbedInfoSource testbedInfoSource;
	private final AdvertisementFetchManager advertisementFetchManager;
	private final AuthorityFinder authorityFinder;
	private final MapDialogFactory mapDialogFactory;
	private final FedmonWebApiClient fedmonWebApiClient;
	private final TriggeredMessageHandler triggeredMessageHandler;
	private final Provider<SelectDiskImageDialog> selectDiskImageDialogProvider;
	private final BrowserUtil browserUtil;

	@Inject
	public AdaptivePropertiesDialogFactory(JFedGuiConfig config,
										   TestbedInfoSource testbedInfoSource,
										   AdvertisementFetchManager advertisementFetchManager,
										   AuthorityFinder authorityFinder,
										   MapDialogFactory mapDialogFactory,
										   FedmonWebApiClient fedmonWebApiClient,
										   TriggeredMessageHandler triggeredMessageHandler,
										   Provider<SelectDiskImageDialog> selectDiskImageDialogProvider,
										   BrowserUtil browserUtil) {
		this.config = config;
		this.testbedInfoSource = testbedInfoSource;
		this.advertisementFetchManager = advertisementFetchManager;
		this.authorityFinder = authorityFinder;
		this.mapDialogFactory = mapDialogFactory;
		this.fedmonWebApiClient = fedmonWebApiClient;
		this.triggeredMessageHandler = triggeredMessageHandler;
		this.selectDiskImageDialogProvider = selectDiskImageDialogProvider;
		this.browserUtil = browserUtil;
	}

	public AdaptivePropertiesDialog createAdaptivePropertiesDialog(@Nonnull final ModelRspecEditor modelRspecEditor, @Nonnull final FXRspecNode node) {
		assert node != null;

		// A node without a resource class ID skips the lookup; an ID the config does not know also
		// gives null, and both cases reach the fallback further down.
		ResourceClass resourceClass = node.getResourceClassId()==null ? null : config.getResourceClass(node.getResourceClassId());
		List<ResourceClass> matchingResourceClasses = config.findAllPossibleResourceClasses(node);
		//try and fall-back to something
		if (resourceClass != null && !matchingResourceClasses.contains(resourceClass)) {
			//specified class does not match the rspec node, so change it!
			ResourceClass newResourceClass = config.findBestResourceClass(node);
			LOG.debug("ResourceClass know for node {} is \"{}\". But that class does not match the node -> changing it to: {}", node.getClientId(), resourceClass.getId(), newResourceClass==null?null:newResourceClass.getId());
			// With no better match, the stored class is kept even though it does not fit the node.
			if (newResourceClass != null) {
				resourceClass = newResourceClass;
			} else {
				LOG.warn("config.findBestResourceClass(node) returned null");
			}
		}


		if (resourceClass == null) {
			// Fallback order is the best match for the node, then the config's default class.
			resourceClass = config.findBestResourceClass(node);
			if (resourceClass == null)
				resourceClass = config.getDefaultResourceClass();
			assert resourceClass!=null;
			LOG.debug("No resourceClass know for node " + node.getClientId() + ". Falling back to: " + (resourceClass==null?"null":resourceClass.getId()));
		}

		// Checked only when assertions are enabled; otherwise a null class would be handed on to
		// the dialog.
		assert resourceClass!=null;
		return new AdaptivePropertiesDialog(
				modelRspecEditor, node,
				config,
				advertisementFetchManager,
				testbedInfoSource, authorityFinder,
				resourceClass,
				mapDialogFactory,
				fedmonWebApiClient,
				triggeredMessageHandler,
				selectDiskImageDialogProvider,
				browserUtil);
	}


	public void showAdaptivePropertiesDialog(@Nullable final Window parent, @Nonnull final ModelRspecEditor modelRspecEditor, @Nonnull FXRspecNode node) {
		// Runs before the dialog is created, since the dialog is built from this same config
		// object.
		config.refreshServerGlimpsesIfNeeded();
		AdaptivePropertiesDialog adaptivePropertiesDialog = createAdaptivePropertiesDialog(modelRspecEditor, node);

		Scene scene = new Scene(adaptivePropertiesDialog);

		Stage dialogStage = new Stage();
		StageUtils.setJFedStageIcons(dialogStage);
		dialogStage.setScene(scene);
		String debug = "";
		int addDebug = 0;
		assert addDebug++ == 0; //assert if assertions are enabled => add ONLY in assertion, so will be 0 if assertions are not enabled, and 1 if they are
		if (addDebug > 0) {
			// With assertions on and a resource class ID of pc, the title becomes "Properties of
			// node0 (pc)" for a node named node0.
			debug = " (" + adaptivePropertiesDialog.getResourceClassId() + ")";
		}
		dialogStage.setTitle("Properties of "+node.getClientId() + debug);
		// Height is held between 600 and 800, while width has only a lower bound of 500, so the
		// window can grow wider without limit.
		dialogStage.setMinHeight(600);
		dialogStage.setMaxHeight(800);
		dialogStage.setMinWidth(500);

		// Without a parent, the stage opens at its default position.
		if (parent != null)
			FXUtils.centerToOwner(parent, dialogStage);
		// Blocks until the dialog window is closed.
		dialogStage.showAndWait();
	}
}
