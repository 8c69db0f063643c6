/*
 * Drops any operation the GUI config switches off before it reaches the real experiment
 * controller. createExperimentController first asks hasAnyDisabledFunctions whether any of the
 * four flags is set. It then gets a controller from the delegate factory and returns it either as
 * is or wrapped in a LimitedExperimentController. The wrapper holds the same config object, and
 * each guarded method checks one flag and either returns early or forwards to the wrapped
 * controller. Besides the config and the delegate, no state is kept.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentConnectivityTesterFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactoryImpl;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentLinkTesterFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.WaitForReadyTimeoutHandler;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEvent;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventType;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.concurrent.CompletableFuture;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out controllers that silently ignore the operations the GUI config disables. When nothing
 * is disabled, the underlying controller is returned unwrapped.
 */
@Singleton
public class FunctionalityBlockingExperimentControllerFactory implements ExperimentControllerFactory {
	/**
	 * The same config instance is handed to every wrapper, so flag changes made on it are seen by
	 * all wrapped controllers.
	 */
	@Nonnull
	private final JFedGuiConfig guiConfig;
	/**
	 * Every controller, wrapped or not, comes from this delegate; this class never builds one
	 * itself.
	 */
	@Nonnull
	private final ExperimentControllerFactory experimentControllerFactory;

	/**
	 * Accepts any delegate factory, whereas the injected constructor below is tied to the default
	 * implementation.
	 */
	public FunctionalityBlockingExperimentControllerFactory(@Nonnull JFedGuiConfig guiConfig, @Nonnull ExperimentControllerFactory experimentControllerFactory) {
		this.guiConfig = guiConfig;
		this.experimentControllerFactory = experimentControllerFactory;
	}

	/**
	 * Marked for injection, so a container uses this constructor and supplies the default factory.
	 * Both constructors store their arguments the same way.
	 */
	@Inject
	public FunctionalityBlockingExperimentControllerFactory(@Nonnull JFedGuiConfig guiConfig, @Nonnull ExperimentControllerFactoryImpl experimentControllerFactory) {
		this.guiConfig = guiConfig;
		this.experimentControllerFactory = experimentControllerFactory;
	}

	/**
	 * True as soon as any one of the four flags is set. Example: with only renewing disabled this
	 * gives true, so controllers get wrapped, yet the wrapper then blocks only renew and
	 * renewParts.
	 */
	private boolean hasAnyDisabledFunctions() {
		return guiConfig.isExperimentDeleteDisabled() || guiConfig.isExperimentActionDisabled() || guiConfig.isExperimentRenewDisabled() || guiConfig.isExperimentStartDisabled();
	}

	@Override
	public ExperimentController createExperimentController(Experiment experiment) {
		// This is decided once per controller. If the config disables something later, controllers
		// created before that stay unwrapped and enforce nothing.
		if (hasAnyDisabledFunctions()) {
			// The delegate builds the controller first, and the caller only ever holds the wrapper
			// around it.
			return new LimitedExperimentController(guiConfig, experimentControllerFactory.createExperimentController(experiment));
		} else {
			return experimentControllerFactory.createExperimentController(experiment);
		}
	}

	/**
	 * Blocked calls return without effect or error. Queries, listeners and setup calls always pass
	 * through. The start flag blocks start and createSlice. The action flag blocks sharing, SSH
	 * keys, OS reload, images, reboot, console and LAN sharing. The delete flag blocks stop, and
	 * the renew flag blocks renew and renewParts. The flags are read on every call, so config
	 * changes apply at once to wrapped controllers.
	 */
	private static class LimitedExperimentController implements ExperimentController {
		@Nonnull
		private final JFedGuiConfig guiConfig;
		/**
		 * The real controller. Every call that passes its flag check, and every call with no
		 * check, lands here.
		 */
		@Nonnull
		private final ExperimentController experimentController;


		public LimitedExperimentController(@Nonnull JFedGuiConfig guiConfig, @Nonnull ExperimentController experimentController) {
			this.guiConfig = guiConfig;
			this.experimentController = experimentController;
		}

		@Override
		public void onExperimentStateChange(ExperimentState newExperimentState) {
			// State and part notifications are forwarded regardless of flags, so the wrapped
			// controller still receives them even when start or delete is blocked.
			experimentController.onExperimentStateChange(newExperimentState);
		}

		@Override
		public void onExperimentPartAdded(ExperimentPart experimentPart) {
			experimentController.onExperimentPartAdded(experimentPart);
		}

		@Override
		public void start() {
			// A blocked start gives the caller no signal at all, since the method is void.
			if (guiConfig.isExperimentStartDisabled())
				return;
			experimentController.start();
		}

		@Override
		public CompletableFuture<Void> createSlice() {
			// A blocked createSlice yields an already completed future, so callbacks chained on it
			// run at once, just as they would after a successful create.
			if (guiConfig.isExperimentStartDisabled())
				return CompletableFuture.completedFuture(null);
			return experimentController.createSlice();
		}

		@Override
		public CompletableFuture<Void> requestUpdate() {
			return experimentController.requestUpdate();
		}

		@Override
		public void shareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean registerSshKeys) {
			// Sharing and unsharing both fall under the action flag, so one setting blocks
			// membership changes in either direction.
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.shareWithUsers(selectedUsers, registerSshKeys);
		}

		@Override
		public void unshareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean unregisterSshKeys) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.unshareWithUsers(selectedUsers, unregisterSshKeys);
		}

		@Override
		public void updateSshKeys(@Nonnull List<UserSpec> userspec) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.updateSshKeys(userspec);
		}

		@Override
		public void reloadOS(Sliver sliver){
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.reloadOS(sliver);
		}

		@Override
		public void createDiskImage(FXRspecNode node, String imageName, boolean global, boolean updatePrepare) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.createDiskImage(node, imageName, global, updatePrepare);
		}

		@Override
		public void stop(Collection<ExperimentPart> experimentParts) {
			// Both stop overloads check the delete flag, the one for chosen parts and the one for
			// the whole experiment.
			if (guiConfig.isExperimentDeleteDisabled())
				return;
			experimentController.stop(experimentParts);
		}

		@Override
		public void stop() {
			if (guiConfig.isExperimentDeleteDisabled())
				return;
			experimentController.stop();
		}

		@Override
		public CompletableFuture<Boolean> testLinks() {
			// Link testing is not gated by any flag and always reaches the wrapped controller.
			return experimentController.testLinks();
		}

		@Override
		public void reboot(Sliver sliver) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.reboot(sliver);
		}

		@Override
		public void reboot(ExperimentPart experimentPart) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.reboot(experimentPart);
		}

		@Override
		public void openConsole(Sliver sliver) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.openConsole(sliver);
		}

		@Override
		public void shareLan(FXRspecLink link, String sharedLanName) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.shareLan(link, sharedLanName);
		}

		@Override
		public void unshareLan(FXRspecLink link, String sharedLanName) {
			if (guiConfig.isExperimentActionDisabled())
				return;
			experimentController.unshareLan(link, sharedLanName);
		}

		@Override
		public CompletableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys() {
			// Fetching keys only reads data, so it passes even when updateSshKeys is blocked.
			return experimentController.fetchSliceMemberSshKeys();
		}

		@Override
		public CompletableFuture<ExperimentTaskStatus> renew(Instant newExpirationTime) {
			// When renewing is disabled, callers receive a future that is already completed with
			// null.
			if (guiConfig.isExperimentRenewDisabled())
				return CompletableFuture.completedFuture(null);
			return experimentController.renew(newExpirationTime);
		}

		@Override
		public void renewParts(Instant newExpirationTime, Collection<ExperimentPart> parts) {
			// Unlike renew, this void variant gives the caller no future, so a blocked call leaves
			// no trace.
			if (guiConfig.isExperimentRenewDisabled())
				return;
			experimentController.renewParts(newExpirationTime, parts);
		}

		@Override
		public void waitForReady() {
			// waitForReady, setupSoftware and rerunESpec are forwarded without any flag check.
			experimentController.waitForReady();
		}

		@Override
		public void setupSoftware() {
			experimentController.setupSoftware();
		}

		@Override
		public CompletableFuture<Boolean> rerunESpec(@Nullable ESpecStep startPosition, @Nullable ESpecStep stopPosition) {
			return experimentController.rerunESpec(startPosition, stopPosition);
		}


		@Override
		@Nonnull
		public Experiment getExperiment() {
			// Returns the delegate's experiment, which is the one passed to
			// createExperimentController.
			return experimentController.getExperiment();
		}

		@Override
		public Window getParentWindow() {
			return experimentController.getParentWindow();
		}

		@Override
		public void setParentWindow(Window parentWindow) {
			// The window is stored only in the wrapped controller, so getParentWindow reads back
			// the same value.
			experimentController.setParentWindow(parentWindow);
		}

		@Override
		public void addListener(ExperimentControllerListener listener) {
			// Listeners are registered on the wrapped controller, so removeListener must be given
			// the same instance to undo this.
			experimentController.addListener(listener);
		}

		@Override
		public void removeListener(ExperimentControllerListener listener) {
			experimentController.removeListener(listener);

		}

		@Override
		public ExperimentConnectivityTesterFactory getExperimentConnectivityTesterFactory() {
			return experimentController.getExperimentConnectivityTesterFactory();
		}

		/**
		 * The tester factory and timeout handler setters store their values in the wrapped
		 * controller, not in the wrapper.
		 */
		@Override
		public void setExperimentConnectivityTesterFactory(
				ExperimentConnectivityTesterFactory experimentConnectivityTesterFactory) {
			experimentController.setExperimentConnectivityTesterFactory(experimentConnectivityTesterFactory);
		}

		@Override
		public void setExperimentLinkTesterFactory(ExperimentLinkTesterFactory experimentLinkTesterFactory) {
			experimentController.setExperimentLinkTesterFactory(experimentLinkTesterFactory);
		}

		@Override
		public WaitForReadyTimeoutHandler getWaitForReadyTimeoutHandler() {
			return experimentController.getWaitForReadyTimeoutHandler();
		}

		@Override
		public void setWaitForReadyTimeoutHandler(WaitForReadyTimeoutHandler waitForReadyTimeoutHandler) {
			experimentController.setWaitForReadyTimeoutHandler(waitForReadyTimeoutHandler);
		}

		@Override
		public <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type, be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandler<T> eventHandler) {
			// Event handlers are attached directly to the wrapped controller, with no flag check.
			experimentController.addEventHandler(type, eventHandler);
		}
	}
}
