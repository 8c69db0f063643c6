/*
 * Wraps experiment controllers so that actions switched off in the GUI configuration do nothing.
 * At each creation the factory reads four config flags. If any flag is set, it takes a controller
 * from the delegate factory and wraps it in LimitedExperimentController; otherwise it returns the
 * delegate's controller unchanged. The wrapper passes every call to the inner controller, except
 * gated ones, which check their flag first and return early: void methods do nothing, and
 * future-returning ones give null. The choice to wrap is made once per controller, but the wrapper
 * reads the flags again on every gated call.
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
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandler;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventType;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds only the config and the delegate factory, both final, so one shared instance can create
 * controllers for any number of experiments.
 */
@Singleton
public class FunctionalityBlockingExperimentControllerFactory implements ExperimentControllerFactory {
    @Nonnull
    private final JFedGuiConfig guiConfig;
    @Nonnull
    private final ExperimentControllerFactory experimentControllerFactory;

    /**
     * Accepts any ExperimentControllerFactory as the delegate, so this factory can be stacked on
     * top of another one. The injector does not use this constructor.
     */
    public FunctionalityBlockingExperimentControllerFactory(@Nonnull JFedGuiConfig guiConfig, @Nonnull ExperimentControllerFactory experimentControllerFactory) {
        this.guiConfig = guiConfig;
        this.experimentControllerFactory = experimentControllerFactory;
    }

    @Inject
    public FunctionalityBlockingExperimentControllerFactory(
            @Nonnull JFedGuiConfig guiConfig,
            @Nonnull ExperimentControllerFactoryImpl experimentControllerFactory) {
        this.guiConfig = guiConfig;
        this.experimentControllerFactory = experimentControllerFactory;
    }

    /**
     * True if at least one of the delete, action, renew or start flags is set. No other config
     * flag makes the factory wrap a controller.
     */
    private boolean hasAnyDisabledFunctions(){
        return guiConfig.isExperimentDeleteDisabled()
                || guiConfig.isExperimentActionDisabled()
                || guiConfig.isExperimentRenewDisabled()
                || guiConfig.isExperimentStartDisabled();
    }

    @Override
    public ExperimentController createExperimentController(Experiment experiment) {
        // Example: if only renew is disabled, the result is wrapped, and renew gives null while
        // every other call is forwarded. If no flag is set, callers get the delegate's controller
        // directly and never pass through the wrapper.
        if(hasAnyDisabledFunctions()){
            return new LimitedExperimentController(guiConfig,
                    experimentControllerFactory.createExperimentController(experiment));
        } else {
            return experimentControllerFactory.createExperimentController(experiment);
        }
    }

    /**
     * Each method either forwards unconditionally or checks exactly one flag first. The start flag
     * gates start and createSlice. The action flag gates sharing, SSH key updates, OS reload, disk
     * images, reboot, console and LAN sharing. The delete flag gates both stop overloads, and the
     * renew flag gates renew and renewParts.
     */
    private static class LimitedExperimentController implements ExperimentController {
        @Nonnull
        private final JFedGuiConfig guiConfig;
        @Nonnull
        private final ExperimentController experimentController;

        public LimitedExperimentController(@Nonnull JFedGuiConfig guiConfig, @Nonnull ExperimentController experimentController) {
            this.guiConfig = guiConfig;
            this.experimentController = experimentController;
        }

        /**
         * State and part notifications are forwarded unconditionally, so the inner controller
         * keeps tracking the experiment even while actions are blocked.
         */
        @Override
        public void onExperimentStateChange(ExperimentState newExperimentState) {
            experimentController.onExperimentStateChange(newExperimentState);
        }

        @Override
        public void onExperimentPartAdded(ExperimentPart experimentPart) {
            experimentController.onExperimentPartAdded(experimentPart);
        }

        @Override
        public void start() {
            // A blocked call returns silently; the caller gets no exception or other signal that
            // nothing happened.
            if(guiConfig.isExperimentStartDisabled()){
                return;
            }
            experimentController.start();
        }

        @Override
        public CompletableFuture<Void> createSlice() {
            if(guiConfig.isExperimentStartDisabled()){
                // Returns null rather than a future, so code that chains on the result must check
                // for null when start is disabled.
                return null;
            }
            return experimentController.createSlice();
        }

        @Override
        public CompletableFuture<Void> requestUpdate() {
            // Refreshing the experiment is never gated by any flag.
            return experimentController.requestUpdate();
        }

        @Override
        public void shareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean registerSshKeys) {
            // Sharing, unsharing, SSH key updates, OS reloads, disk images, reboots, console
            // access and LAN sharing all depend on this one action flag.
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.shareWithUsers(selectedUsers, registerSshKeys);
        }

        @Override
        public void unshareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean unregisterSshKeys) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.unshareWithUsers(selectedUsers, unregisterSshKeys);
        }

        @Override
        public void updateSshKeys(@Nonnull List<UserSpec> userspec) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.updateSshKeys(userspec);
        }

        @Override
        public void reloadOS(Sliver sliver) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.reloadOS(sliver);
        }

        @Override
        public void createDiskImage(FXRspecNode node, String imageName, boolean global, boolean updatePrepare) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.createDiskImage(node, imageName, global, updatePrepare);
        }

        @Override
        public void stop(Collection<ExperimentPart> experimentParts) {
            // Both stop overloads, the one for selected parts and the one for the whole
            // experiment, depend on the delete flag.
            if(guiConfig.isExperimentDeleteDisabled()){
                return;
            }
            experimentController.stop(experimentParts);
        }

        @Override
        public void stop() {
            if(guiConfig.isExperimentDeleteDisabled()){
                return;
            }
            experimentController.stop();
        }

        @Override
        public CompletableFuture<Boolean> testLinks() {
            // Link testing is always forwarded, even when other actions are blocked.
            return experimentController.testLinks();
        }

        @Override
        public void reboot(Sliver sliver) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.reboot(sliver);
        }

        @Override
        public void reboot(ExperimentPart experimentPart) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.reboot(experimentPart);
        }

        @Override
        public void openConsole(Sliver sliver) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.openConsole(sliver);
        }

        @Override
        public void shareLan(FXRspecLink link, String sharedLanName) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.shareLan(link, sharedLanName);
        }

        @Override
        public void unshareLan(FXRspecLink link, String sharedLanName) {
            if(guiConfig.isExperimentActionDisabled()){
                return;
            }
            experimentController.unshareLan(link, sharedLanName);
        }

        @Override
        public CompletableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys() {
            // Fetching slice members' SSH keys is read-only here and is not gated, although
            // updateSshKeys is.
            return experimentController.fetchSliceMemberSshKeys();
        }

        @Override
        public CompletableFuture<ExperimentTaskStatus> renew(Instant newExpirationTime) {
            // Like createSlice, this returns null instead of a future when blocked, so callers
            // waiting on the task status must handle null.
            if(guiConfig.isExperimentRenewDisabled()){
                return null;
            }
            return experimentController.renew(newExpirationTime);
        }

        @Override
        public void renewParts(Instant newExpirationTime, Collection<ExperimentPart> parts) {
            if(guiConfig.isExperimentRenewDisabled()){
                return;
            }
            experimentController.renewParts(newExpirationTime, parts);
        }

        @Override
        public void waitForReady() {
            // waitForReady, setupSoftware and rerunESpec pass through even when start is disabled.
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
            // Returns the inner controller's experiment, so the wrapper and the controller it
            // wraps always report the same experiment.
            return experimentController.getExperiment();
        }

        @Override
        public void addListener(ExperimentControllerListener listener) {
            // Listeners are registered on the inner controller, so they receive whatever it fires;
            // the wrapper keeps no listener state of its own.
            experimentController.addListener(listener);
        }

        @Override
        public void removeListener(ExperimentControllerListener listener) {
            experimentController.removeListener(listener);
        }

        @Override
        public ExperimentConnectivityTesterFactory getExperimentConnectivityTesterFactory() {
            // The tester factories and the timeout handler are read from and stored on the inner
            // controller. Setting them through the wrapper therefore changes the inner
            // controller's behaviour.
            return experimentController.getExperimentConnectivityTesterFactory();
        }

        @Override
        public void setExperimentConnectivityTesterFactory(ExperimentConnectivityTesterFactory experimentConnectivityTesterFactory) {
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
        public <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type,
                                                                ExperimentEventHandler<T> eventHandler) {
            experimentController.addEventHandler(type, eventHandler);
        }
    }
}
