package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEvent;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandler;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventType;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Controls what happens with one {@link Experiment}: it follows the experiment's state changes (as a listener) and
 * runs the jobs for them, and offers the operations a user (GUI, cli2, REST API) starts on a running experiment.
 * {@link ExperimentControllerImpl} is the implementation; made by an {@link ExperimentControllerFactory}.
 */
public interface ExperimentController extends ExperimentChangeListener {
    /** Acts on the state the experiment is in now (later changes are followed as a listener). */
    void start();

    CompletableFuture<Void> createSlice();

    /** Refreshes the status of all parts, then derives the experiment state from them. */
    CompletableFuture<Void> requestUpdate();

    void shareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean registerSshKeys);

    void unshareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean unregisterSshKeys);

    void updateSshKeys(@Nonnull List<UserSpec> userspec);

    void reloadOS(Sliver sliver);

    void createDiskImage(FXRspecNode node, String imageName, boolean global, boolean updatePrepare);

    /** Deletes the resources of these parts. */
    void stop(Collection<ExperimentPart> experimentParts);

    /** Deletes all resources of the experiment. */
    void stop();

    CompletableFuture<Boolean> testLinks();

    void reboot(Sliver sliver);

    void reboot(ExperimentPart experimentPart);

    void openConsole(Sliver sliver);

    void shareLan(FXRspecLink link, String sharedLanName);

    void unshareLan(FXRspecLink link, String sharedLanName);

    CompletableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys();

    CompletableFuture<ExperimentTaskStatus> renew(Instant newExpirationTime);

    void renewParts(Instant newExpirationTime, Collection<ExperimentPart> parts);

    void waitForReady();

    void setupSoftware();

    /** Runs the experiment's ESpec again, from startPosition up to stopPosition (null: from the start / to the end). */
    CompletableFuture<Boolean> rerunESpec(@Nullable ESpecStep startPosition, @Nullable ESpecStep stopPosition);

    @Nonnull
    Experiment getExperiment();

    Window getParentWindow();

    void setParentWindow(Window parentWindow);

    void addListener(ExperimentControllerListener listener);

    void removeListener(ExperimentControllerListener listener);

    ExperimentConnectivityTesterFactory getExperimentConnectivityTesterFactory();

    void setExperimentConnectivityTesterFactory(ExperimentConnectivityTesterFactory experimentConnectivityTesterFactory);

    void setExperimentLinkTesterFactory(ExperimentLinkTesterFactory experimentLinkTesterFactory);

    WaitForReadyTimeoutHandler getWaitForReadyTimeoutHandler();

    void setWaitForReadyTimeoutHandler(WaitForReadyTimeoutHandler waitForReadyTimeoutHandler);

    <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type, ExperimentEventHandler<T> eventHandler);
}
