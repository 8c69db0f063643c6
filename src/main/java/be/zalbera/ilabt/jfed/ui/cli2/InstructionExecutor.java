/*
 * Carries out one parsed command-line instruction, dispatched on its action in run. Actions on an
 * existing slice share one path: they find the slice URN among the user's slices, recover it into
 * an Experiment, start a controller and wait up to ten seconds for recovery, then call the action
 * method with the Slice. Remote work is either queued on the injected TaskThread and polled every
 * 100 ms, or returned as a CompletableFuture and awaited on this thread. Results go to the
 * context's ActionLogger as text and JSON. Failures throw CliExitException with an exit reason.
 */
package be.zalbera.ilabt.jfed.ui.cli2;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogListener;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTracker;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentChangeListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerImpl;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupHelper;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.config.UserInfoProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.util.GuiConfigRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.GuiConfigStitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.TestbedNodesMapsFetcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.git.SingleSshGitAuthPreferences;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestConnectivityJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.link_test.LinkTestListener;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateSliceTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.DeleteSliversAtAuthorityTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.GetAdvertisementTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSlicesTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSubAuthoritiesTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.RecoverSliceTask;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.highlevel.util.SshCommandBuilder;
import be.zalbera.ilabt.jfed.highlevel.util.SshCommandBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.CreateSliceInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.Instruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.InstructionWithSlice;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ListResourcesInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.PoaInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.RenewInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.RunInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceActionInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceInfoInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshExecInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshFetchInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.UserInfoInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.logging.ActionLogger;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.common.Pair;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.BestNodeLoginFinder;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstructionExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(InstructionExecutor.class);

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Supplies the injector and the ActionLogger that every action writes its text and JSON to,
     * and the user for the PEM and SSH key paths.
     */
    @Nonnull
    private final Context context;
    /**
     * The one task queue used by all polling actions: tasks from highLevelTaskFactory are added
     * here and their TaskExecution is checked every 100 ms until isCompleted.
     */
    @Nonnull
    private final TaskThread taskThread;
    @Nonnull
    private final HighLevelTaskFactory highLevelTaskFactory;
    @Nonnull
    private final Injector injector;

    /**
     * TaskThread and HighLevelTaskFactory are resolved once from the context's injector. Tasks
     * built by the factory therefore run on the queue of the same injector that later getInstance
     * calls in this class read from.
     */
    public InstructionExecutor(@Nonnull Context context) {
        this.context = context;
        this.injector = context.getInjector();
        this.taskThread = injector.getInstance(TaskThread.class);
        this.highLevelTaskFactory = injector.getInstance(HighLevelTaskFactory.class);
    }

    /**
     * There are two branches. Slice-bound instructions other than CREATESLICE are recovered first,
     * and the rest dispatch directly. Each case casts the instruction to the subclass its action
     * implies, so an action paired with another instruction class fails with ClassCastException.
     * The context parameter is only passed on to executeRun; every other action uses the field.
     */
    public void run(@Nonnull Context context, @Nonnull Instruction instruction) throws CliExitException {
        LOG.debug("Executing "+instruction.getAction()+" instruction");

        // CREATESLICE is also an InstructionWithSlice but must skip recovery: getSliceUrn ends
        // with BAD_ARGS when the name is not among the user's slices, and a slice about to be
        // created is not yet listed.
        if ((instruction instanceof InstructionWithSlice) && (instruction.getAction()!= Instruction.Action.CREATESLICE)) {
            InstructionWithSlice instructionWithSlice = (InstructionWithSlice) instruction;

            logUserInfo();

            LOG.debug("Getting Slice name and URN");
            String sliceName = instructionWithSlice.getSlice().getSliceName();
            if (sliceName == null) {
                throw new ArgumentException("Slice name is not allowed to be null");
            }
            // The project narrows the search only when its source is PROVIDED. For AUTO or NONE,
            // null is passed and a slice of that name in any project matches.
            GeniUrn sliceUrn = getSliceUrn(sliceName, instructionWithSlice.getSlice().getProjectSource()== ExperimentSetupConfig.ProjectSource.PROVIDED ? instructionWithSlice.getSlice().getProject() : null);
            Experiment experiment = recoverExperiment(sliceUrn);
            Slice slice = experiment.getSlice();
            LOG.info("Recovered experiment, will now start it to finish recover. Experiment is now in state: " + experiment.getExperimentState());

            ExperimentControllerFactory experimentControllerFactory = injector.getInstance(ExperimentControllerFactory.class);
            ExperimentController experimentController = experimentControllerFactory.createExperimentController(experiment);
            // The latch is released by the first state change to anything other than RESTORING or
            // PENDING. The listener is registered before start, so a change fired while start runs
            // is still seen.
            CountDownLatch waitForExperimentRecovered = new CountDownLatch(1);
            experiment.addExperimentChangeListener(new ExperimentChangeListener() {
                @Override
                public void onExperimentStateChange(ExperimentState newExperimentState) {
                    if (newExperimentState != ExperimentState.RESTORING && newExperimentState != ExperimentState.PENDING) {
                        waitForExperimentRecovered.countDown();
                    }
                }

                @Override
                public void onExperimentPartAdded(ExperimentPart experimentPart) {
                    //NOP
                }
            });
            experimentController.start();
            try {
                // Recovery that has not left RESTORING or PENDING within 10 seconds ends with
                // ERROR. An interrupt during the wait maps to INTERRUPTED instead.
                if (!waitForExperimentRecovered.await(10, TimeUnit.SECONDS)) {
                    throw new CliExitException(Context.ExitReason.ERROR, "Wait for experiment recover took too long.");
                }
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for experiment recover interrupted.");
            }
            LOG.info("Experiment is now in state: " + experiment.getExperimentState());
            assert experiment.getPartsSize() > 0; //otherwise Experiment.getExperimentState() == PENDING

            // Every case returns, so nothing after the switch runs for slice actions. SLICEACTION
            // also receives the experiment and this controller, which it configures with tester
            // factories. RENEW receives the experiment but creates its own controller.
            switch (instructionWithSlice.getAction()) {
                case DELETE:
                    executeDelete(slice);
                    return;
                case POA:
                    executePoa((PoaInstruction) instruction, slice);
                    return;
                case LOGIN:
                case SSHLOGIN:
                    executeSshLogin((SshInstruction) instruction, slice);
                    return;
                case SSHEXEC:
                    executeSshExec((SshExecInstruction) instruction, slice);
                    return;
                case SSHFETCH:
                    executeSshFetch((SshFetchInstruction) instruction, slice);
                    return;
                case SLICEINFO:
                    executeSliceInfo((SliceInfoInstruction) instruction, slice);
                    return;
                case SLICEACTION:
                    executeSliceAction((SliceActionInstruction) instruction, slice, experiment, experimentController);
                    return;
                case MANIFEST:
                    executeManifest(slice);
                    return;
                case SLICECREDENTIAL:
                    executeSliceCredential(slice);
                    return;
                case RENEW:
                    executeRenew((RenewInstruction) instruction, slice, experiment);
                    return;

                default:
                    throw new CliExitException(Context.ExitReason.ERROR, "Action " + instruction.getAction() + " not implemented");
            }
        } else {
            // Actions that need no recovered slice. Only CREATESLICE logs the user here; RUN logs
            // it inside executeRun, after the request RSpec has been fetched.
            switch (instruction.getAction()) {
                case LISTRESOURCES:
                    executeListResources((ListResourcesInstruction) instruction);
                    return;
                case USERINFO:
                    executeUserInfo((UserInfoInstruction) instruction);
                    return;
                case CREATESLICE:
                    logUserInfo();
                    CreateSliceInstruction createSliceInstruction = (CreateSliceInstruction) instruction;
                    executeCreateSlice(createSliceInstruction);
                    return;
                case RUN:
                    assert instruction instanceof RunInstruction;
                    executeRun(context, (RunInstruction) instruction);
                    return;
                case DECRYPTPEM:
                    executeDecryptPem();
                    return;
                default:
                    throw new CliExitException(Context.ExitReason.ERROR, "Action " + instruction.getAction() + " not implemented");
            }
        }
    }

    /**
     * Logs the user identity the command acts as. The authority name and URN are logged as null
     * when the user has no authority server.
     */
    private void logUserInfo() {
        GeniUser user = injector.getInstance(GeniUser.class);
        LOG.info("User "+user.getUserUrnString()+" will be used.");
        LOG.debug("User Authority: "+(user.getUserAuthorityServer() == null ? null : user.getUserAuthorityServer().getName()));
        LOG.debug("User Authority URN: "+(user.getUserAuthorityServer() == null ? null : user.getUserAuthorityServer().getDefaultComponentManagerUrn()));
    }

    /**
     * Queues a list-slices task and polls it every 100 ms, then picks a URN whose encoded resource
     * name equals sliceName, ignoring case. With a project, the encoded top-level authority must
     * also end with a colon plus the project name, both sides lower-cased: project Demo matches an
     * authority ending in :demo. When several URNs match, findAny returns one of them. None
     * matching ends with BAD_ARGS.
     */
    @Nonnull
    private GeniUrn getSliceUrn(@Nonnull String sliceName, @Nullable String projectName) throws CliExitException {
        ListSlicesTask listSlicesTask = highLevelTaskFactory.listSlices();
        TaskExecution listSlicesTaskExecution = taskThread.addTask(listSlicesTask);

        while (!listSlicesTaskExecution.isCompleted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for list slices interrupted.");
            }
        }

        // A failed listing also ends with BAD_ARGS, the same reason used for a slice that is not
        // found.
        if (listSlicesTaskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
            LOG.error("List Slices failed -> listSlicesTaskExecution.getState()="+listSlicesTaskExecution.getState(), listSlicesTaskExecution.getException());
            throw new CliExitException(Context.ExitReason.BAD_ARGS, "List Slices failed");
        }

        GeniUrn sliceUrn = listSlicesTask.getSlices()
                .stream()
                .filter(curSliceUrn -> curSliceUrn.getEncodedResourceName().equalsIgnoreCase(sliceName))
                .filter(curSliceUrn -> (projectName == null)
                        || curSliceUrn.getEncodedTopLevelAuthority().toLowerCase().endsWith(":"+projectName.toLowerCase()))
                .findAny()
                .orElseThrow(() -> {
                    LOG.error("slice '" + sliceName + "' not found in " + listSlicesTask.getSlices());
                    return new CliExitException(Context.ExitReason.BAD_ARGS, "slice '" + sliceName + "' not found");
                });
        return sliceUrn;
    }

    /**
     * Calls run on the recover task directly instead of queuing it on taskThread, then reads its
     * outcome with get. A null slice, an interrupt or an exception from the task all end with
     * ERROR; INTERRUPTED is not used here. The Experiment is then read from the task separately,
     * and a null one also ends with ERROR.
     */
    @Nonnull
    private Experiment recoverExperiment(@Nonnull GeniUrn sliceUrn) throws CliExitException {
        RecoverSliceTaskCliInteraction recoverSliceTaskInteraction = new RecoverSliceTaskCliInteraction(context);

        RecoverSliceTask recoverSliceTask = highLevelTaskFactory.createRecoverSliceTask(sliceUrn, recoverSliceTaskInteraction);

        recoverSliceTask.run();
            try {
                Slice slice = recoverSliceTask.get();
                if (slice == null) {
                    LOG.error("Failed to recover slice -> recoverSliceTask.get() == null");
                    throw new CliExitException(Context.ExitReason.ERROR, "Failed to recover slice");
                }
            } catch (InterruptedException e) {
                LOG.error("Failed to recover slice -> InterruptedException where there shouldn't be one", e);
                throw new CliExitException(Context.ExitReason.ERROR, "Failed to recover slice");
            } catch (ExecutionException e) {
                LOG.error("Failed to recover slice -> Error in RecoverSliceTask", e);
                throw new CliExitException(Context.ExitReason.ERROR, "Failed to recover slice");
            }

        Experiment experiment = recoverSliceTask.getExperiment();
        if (experiment == null) {
                LOG.error("Failed to recover slice -> recoverSliceTaskInteraction.getExperiment() == null");
                throw new CliExitException(Context.ExitReason.ERROR, "Failed to recover slice");
            }

        return experiment;
    }

    /**
     * Queues one delete task per authority the slice is connected to before waiting on any of
     * them, so all deletes are on the task queue together. The waits then go in queue order. The
     * first execution not ending in SUCCESS ends the command with ERROR, and the remaining
     * executions are not waited for. A slice with no connected authorities queues nothing and
     * still prints Deleted.
     */
    private void executeDelete(@Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeDelete "+slice.getUrnString());

        List<TaskExecution> taskExecutions = new ArrayList<>();
        for (Server server : slice.getConnectAuthorities()) {
            DeleteSliversAtAuthorityTask deleteTask = highLevelTaskFactory.deleteSliversAtAuthority(slice, server);

            taskExecutions.add(taskThread.addTask(deleteTask));
        }

        for (TaskExecution taskExecution : taskExecutions) {
            while (!taskExecution.isCompleted()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for delete interrupted.");
                }
            }

            if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                LOG.error("A Delete failed", taskExecution.getException());
                throw new CliExitException(Context.ExitReason.ERROR, "A Delete failed.");
            }
        }

        LOG.debug("Delete finished.");
        context.getActionLogger().actionPrintln("Deleted: "+slice.getUrnString());
    }

    /**
     * Opens an interactive SSH session, or with show-command only prints the command, for the
     * first manifest node in manifest order that has a login service for the user. When
     * nodeClientId is given, only nodes whose trimmed client id equals the trimmed argument are
     * considered. A missing manifest, or no qualifying node, prints No node login info found to
     * both outputs and returns without throwing.
     */
    private void executeSshLogin(@Nonnull SshInstruction instruction, @Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeSshLogin "+slice.getUrnString());

        GeniUser user = injector.getInstance(GeniUser.class);
        SshCommandBuilderFactory sshCommandBuilderFactory = injector.getInstance(SshCommandBuilderFactory.class);
        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        BasicStringRspec basicStringRspec = manifestRspecSource == null ? null : manifestRspecSource.getStringRspec();
        if (basicStringRspec == null || manifestRspecSource == null) {
            context.getActionLogger().actionJsonOut("No node login info found");
            context.getActionLogger().errorPrintln("No node login info found");
            return;
        }
        BestNodeLoginFinder bestNodeLoginFinder = new BestNodeLoginFinder(basicStringRspec, null, user, new BestNodeLoginFinder.Feedback() {
            @Override
            public void info(String s) {
                LOG.info("executeSshLogin: "+s);
            }

            @Override
            public void error(String s) {
                LOG.error("executeSshLogin: "+s);
            }

            @Override
            public void debug(String s) {
                LOG.debug("executeSshLogin: "+s);
            }
        });

        // A node with no client id never matches a given nodeClientId. Without a filter, every
        // node is tried until one yields a login.
        for (RspecNode rspecNode : manifestRspecSource.getModelRspec().getNodes()) {
            if ((instruction.getNodeClientId() != null) && (rspecNode.getClientId() == null || !rspecNode.getClientId().trim().equals(instruction.getNodeClientId().trim()))) {
                continue;
            }

            // findBestLogin can return null for a node without a usable login. That node is
            // skipped and the loop moves on to the next node.
            Optional<BasicStringRspec.LoginService> best = Optional
                    .ofNullable(bestNodeLoginFinder.findBestLogin(rspecNode.getUniqueId()));

            if (!best.isPresent()) {
                continue;
            } //next node

            LOG.debug("executeSshLogin: found login service for user "+best.get().getUsername());

            BasicStringRspec.LoginService bestLoginService = best.get();

            // the proxy of the login service may lack ssh key info: use the logged-in user's key
            if ((bestLoginService.getSshProxy() != null) && (bestLoginService.getSshProxy().getSshKeyInfo() == null)) {
                LOG.warn("Found proxy info with empty SshKeyInfo. Replacing with logged-in user SshKeyInfo");
                // The proxy info is copied with an SSH key info built from the logged-in GENI
                // user. A new LoginService is then built with authentication, hostname, port and
                // username unchanged and only the proxy replaced.
                JFedConnection.SshProxyInfo newSshProxyInfo = new JFedConnection.SshProxyInfo(bestLoginService.getSshProxy(),
                        SshKeyInfoFactory.createGeniUserSshKeyInfo(user));
                bestLoginService = new BasicStringRspec.LoginService(
                        bestLoginService.getAuthentication(),
                        bestLoginService.getHostname(),
                        bestLoginService.getPort(),
                        bestLoginService.getUsername(),
                        newSshProxyInfo
                );
            }

            SshCommandBuilder sshCommandBuilder = sshCommandBuilderFactory.create();
            sshCommandBuilder.setTargetServerUserName(bestLoginService.getUsername());
            sshCommandBuilder.setHostName(bestLoginService.getHostname());
            sshCommandBuilder.setPort(bestLoginService.getPort());
            sshCommandBuilder.setProxyInfo(bestLoginService.getSshProxy());
            // The SSH agent is not used and a pseudo-terminal is forced, so the spawned ssh runs
            // as an interactive session on this terminal.
            sshCommandBuilder.setUseSshAgent(false);
            sshCommandBuilder.setForcePseudoTerminal(true);

            // With show-command, the command is only printed and nothing is run. Otherwise it is
            // run. Either way the method returns after the first node that has a login service.
            if (instruction.isShowCommand()) {
                // Only the command string of the built pair is used. Any temporary files listed in
                // the pair are neither stored nor deleted on this path, because nothing is run.
                String sshCommand = sshCommandBuilder.build(true).getKey();
                context.getActionLogger().actionJsonOut(Collections.singletonMap("command", sshCommand));
                context.getActionLogger().errorPrintln(sshCommand);
                return;
            } else {
                // This build returns the command plus the temporary files it refers to. The files
                // are written before ssh starts and deleted in the finally block, whether ssh ends
                // normally, fails to start or the wait is interrupted.
                Pair<String, List<TmpFile>> sshComPair = sshCommandBuilder.build(false);
                try {
                    sshComPair.getValue().forEach(TmpFile::store);

                    LOG.debug("Starting terminal with command: "+sshComPair.getKey());

                    // Running through bash -c lets the built string be a full shell command line.
                    // inheritIO connects ssh to this process's stdin, stdout and stderr, and
                    // waitFor blocks until the session ends. A start failure maps to ERROR and an
                    // interrupt maps to INTERRUPTED.
                    ProcessBuilder pb = new ProcessBuilder("bash", "-c", sshComPair.getKey());
                    pb.inheritIO();
                    try {
                        Process p = pb.start();
                        p.waitFor();
                    } catch (IOException e) {
                        LOG.error("Error executing SSH command", e);
                        throw new CliExitException(Context.ExitReason.ERROR, e);
                    } catch (InterruptedException e) {
                        LOG.warn("Interrupted", e);
                        throw new CliExitException(Context.ExitReason.INTERRUPTED, e);
                    }
                } finally {
                    //cleanup tmp files
                    sshComPair.getValue().forEach(TmpFile::delete);
                }
                return;
            }
        }

        // Reached only when no node, after filtering, produced a login service. This is also not
        // an exception, so the method returns normally.
        context.getActionLogger().actionJsonOut("No node login info found");
        context.getActionLogger().errorPrintln("No node login info found");
    }

    /**
     * The best SSH login of each manifest node that has one, by client id (only the node nodeClientId when
     * given). No login at all ends the command with ERROR.
     */
    @Nonnull
    private Map<String, BasicStringRspec.LoginService> findNodeLogins(@Nonnull Slice slice, @Nullable String nodeClientId) throws CliExitException {
        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        BasicStringRspec basicStringRspec = manifestRspecSource == null ? null : manifestRspecSource.getStringRspec();
        // The map keeps insertion order, so results and printed output follow manifest node order.
        // A later node with the same client id replaces an earlier one. With no filter, a node
        // without a client id is stored under the null key.
        Map<String, BasicStringRspec.LoginService> res = new LinkedHashMap<>();
        if (basicStringRspec != null) {
            BestNodeLoginFinder finder = new BestNodeLoginFinder(basicStringRspec, null, injector.getInstance(GeniUser.class), new BestNodeLoginFinder.Feedback() {
                @Override
                public void info(String s) {
                    LOG.info("findNodeLogins: "+s);
                }

                @Override
                public void error(String s) {
                    LOG.error("findNodeLogins: "+s);
                }

                @Override
                public void debug(String s) {
                    LOG.debug("findNodeLogins: "+s);
                }
            });
            // The filter works as in executeSshLogin: trimmed client ids are compared, and nodes
            // without a client id are skipped when a filter is given.
            for (RspecNode rspecNode : manifestRspecSource.getModelRspec().getNodes()) {
                if ((nodeClientId != null) && (rspecNode.getClientId() == null || !rspecNode.getClientId().trim().equals(nodeClientId.trim()))) {
                    continue;
                }
                BasicStringRspec.LoginService login = finder.findBestLogin(rspecNode.getUniqueId());
                if (login != null) {
                    res.put(rspecNode.getClientId(), login);
                }
            }
        }
        // A missing manifest and a filter that matches no node with a login both end here with
        // ERROR, before any SSH connection is attempted.
        if (res.isEmpty()) {
            throw new CliExitException(Context.ExitReason.ERROR, "No node login info found");
        }
        return res;
    }

    /** SSH connection to a node, logged in with the user's key. Nodes behind an SSH proxy are not reached this way. */
    @Nonnull
    private SSHClient connectSsh(@Nonnull BasicStringRspec.LoginService login) throws IOException {
        // Rejected as an IOException, so callers record it like any other per-node connection
        // failure and go on to the next node.
        if (login.getSshProxy() != null) {
            throw new IOException("SSH through a proxy is not supported for this action");
        }
        GeniUser user = injector.getInstance(GeniUser.class);
        SSHClient ssh = new SSHClient();
        // PromiscuousVerifier accepts whatever host key the node presents, so connecting needs no
        // prior known_hosts entry for the node.
        ssh.addHostKeyVerifier(new PromiscuousVerifier());
        try {
            ssh.connect(login.getHostname(), login.getPort());
            // Authentication uses the user's own public and private key pair, wrapped for sshj,
            // with no agent and no key file.
            ssh.authPublickey(login.getUsername(), new KeyPairWrapper(user.getPublicKey(), user.getPrivateKey()));
        } catch (IOException e) {
            // On a failed connect or login the client is closed here, because the caller never
            // receives it and so cannot close it.
            ssh.close();
            throw e;
        }
        return ssh;
    }

    /** Runs the command on the node; returns exit status, stdout (the bytes as they came) and stderr. */
    @Nonnull
    private Map<String, Object> sshExec(@Nonnull BasicStringRspec.LoginService login, @Nonnull String command) throws IOException {
        // try-with-resources closes the session first and then the client, both when the method
        // returns and when it throws.
        try (SSHClient ssh = connectSsh(login); Session session = ssh.startSession()) {
            Session.Command cmd = session.exec(command);
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // stderr is drained on a separate thread while this thread reads stdout, so neither
            // stream has to wait for the other to be read to its end. The bytes collect in a
            // ByteArrayOutputStream that is only read after join.
            Thread errReader = new Thread(() -> {
                try {
                    stderr.write(cmd.getErrorStream().readAllBytes());
                } catch (IOException e) {
                    LOG.debug("stderr read failed", e);
                }
            });
            errReader.start();
            byte[] stdout = net.schmizz.sshj.common.IOUtils.readFully(cmd.getInputStream()).toByteArray();
            // cmd.join waits for the remote command to end so the exit status is available.
            // Joining the reader thread follows, and an interrupt there only restores the
            // interrupt flag, keeping whatever stderr was read so far.
            cmd.join();
            try {
                errReader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Map<String, Object> res = new LinkedHashMap<>();
            // getExitStatus returns an Integer that is null when no status arrived. Callers count
            // anything but exactly 0, null included, as a failure.
            res.put("exitStatus", cmd.getExitStatus());
            res.put("stdout", stdout);
            // stderr is decoded as UTF-8 here. stdout stays as raw bytes, so executeSshFetch can
            // write file content unchanged and executeSshExec decodes it itself.
            res.put("stderr", stderr.toString(StandardCharsets.UTF_8.name()));
            return res;
        }
    }

    /**
     * Runs the same command on each node from findNodeLogins, one after another, and keeps going
     * after failures so that every node gets a result. For example, n1 exiting 0 and n2 exiting 2
     * print both outputs and put both in the JSON, then end with ERROR listing [n2]. A failed
     * connection is recorded under the key error and counts as a failure.
     */
    private void executeSshExec(@Nonnull SshExecInstruction instruction, @Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeSshExec "+slice.getUrnString());
        Map<String, Object> results = new LinkedHashMap<>();
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, BasicStringRspec.LoginService> node : findNodeLogins(slice, instruction.getNodeClientId()).entrySet()) {
            Map<String, Object> res;
            try {
                res = sshExec(node.getValue(), instruction.getCommand());
                // The raw stdout bytes are replaced by UTF-8 text in the same map before it is
                // printed or serialised as JSON.
                res.put("stdout", new String((byte[]) res.get("stdout"), StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("SSH to "+node.getKey()+" failed", e);
                // The singletonMap holds only error, so its exitStatus lookup gives null and the
                // check below records the node as failed.
                res = Collections.singletonMap("error", e.getMessage());
            }
            if (!Integer.valueOf(0).equals(res.get("exitStatus"))) {
                failed.add(node.getKey());
            }
            results.put(node.getKey(), res);
            // Each node's header shows either the error message or the exit status, and is
            // followed by its stdout text when there is any. stderr only appears in the JSON.
            context.getActionLogger().actionPrintln("=== " + node.getKey() + (res.containsKey("error") ? " error: " + res.get("error") : " exit status " + res.get("exitStatus")));
            if (res.get("stdout") != null) {
                context.getActionLogger().actionPrint((String) res.get("stdout"));
            }
        }
        context.getActionLogger().actionJsonOut(results);
        if (!failed.isEmpty()) {
            throw new CliExitException(Context.ExitReason.ERROR, "Command failed on " + failed);
        }
    }

    /**
     * Fetches the remote file of each node into localTargetDir/clientId/, or straight into localTargetDir
     * (flat), or appends all into one file (merge).
     */
    private void executeSshFetch(@Nonnull SshFetchInstruction instruction, @Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeSshFetch "+slice.getUrnString());
        // Only the last path element names the local file, so a remote /var/log/app.log is stored
        // under the name app.log.
        String baseName = new File(instruction.getRemoteFile()).getName();
        // The remote path is single-quoted for the remote shell. Each quote inside it becomes '\''
        // (close quote, escaped quote, reopen), and -- keeps cat from reading a leading dash as an
        // option. A path a'b gives the command cat -- 'a'\''b'.
        String command = "cat -- '" + instruction.getRemoteFile().replace("'", "'\\''") + "'";
        Map<String, Object> results = new LinkedHashMap<>();
        List<String> failed = new ArrayList<>();
        // In merge mode the combined file is deleted once before the loop, so content from a
        // previous run is not kept. Each node's output is then appended to it.
        File mergeFile = new File(instruction.getLocalTargetDir(), baseName);
        if (instruction.isMerge()) {
            mergeFile.delete();
        }
        for (Map.Entry<String, BasicStringRspec.LoginService> node : findNodeLogins(slice, instruction.getNodeClientId()).entrySet()) {
            try {
                Map<String, Object> res = sshExec(node.getValue(), command);
                // A non-zero or missing exit status becomes an IOException carrying the remote
                // stderr. cat errors are therefore reported through the same catch as connection
                // errors, and nothing is written for that node.
                if (!Integer.valueOf(0).equals(res.get("exitStatus"))) {
                    throw new IOException(res.get("stderr").toString().trim());
                }
                // Take localTargetDir out, node n1 and file app.log. By default the target is
                // out/n1/app.log. Flat gives out/app.log, which each later node overwrites. Flat
                // with merge appends every node to out/app.log. Merge without flat still opens
                // each out/n1/app.log in append mode.
                File target = instruction.isFlat()
                        ? (instruction.isMerge() ? mergeFile : new File(instruction.getLocalTargetDir(), baseName))
                        : new File(new File(instruction.getLocalTargetDir(), node.getKey()), baseName);
                // mkdirs creates the per-node subdirectory, or the target directory itself, when
                // it does not exist yet.
                target.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(target, instruction.isMerge())) {
                    fos.write((byte[]) res.get("stdout"));
                }
                results.put(node.getKey(), target.getPath());
                context.getActionLogger().actionPrintln("Fetched " + instruction.getRemoteFile() + " from " + node.getKey() + " to " + target.getPath());
            } catch (IOException e) {
                LOG.error("Fetch from "+node.getKey()+" failed", e);
                failed.add(node.getKey());
                results.put(node.getKey(), Collections.singletonMap("error", e.getMessage()));
                context.getActionLogger().errorPrintln("Fetch from " + node.getKey() + " failed: " + e.getMessage());
            }
        }
        context.getActionLogger().actionJsonOut(results);
        if (!failed.isEmpty()) {
            throw new CliExitException(Context.ExitReason.ERROR, "Fetch failed from " + failed);
        }
    }

    /** Prints the user's private key unencrypted (PEM) followed by the certificate chain. */
    private void executeDecryptPem() {
        GeniUser user = context.getUser();
        // The private key in PEM form comes first, and the certificate chain PEM is appended
        // straight after it. The same text goes to the JSON under the key pem and to the plain
        // output.
        String pem = new String(KeyUtil.privateKeyToAnyPem(user.getPrivateKey())) + KeyUtil.x509certificateChainToPem(user.getClientCertificateChain());
        context.getActionLogger().actionJsonOut(Collections.singletonMap("pem", pem));
        context.getActionLogger().actionPrint(pem);
    }

    /**
     * With a sliver URN the POA action targets that one sliver; without one it targets the whole
     * slice. Restart on the slice queues one task per connected authority, while ReloadOs queues
     * one per sliver from a copy of the slice's sliver list. All tasks are queued before the first
     * wait. The first execution not ending in SUCCESS ends the command with ERROR.
     */
    private void executePoa(@Nonnull PoaInstruction instruction, @Nonnull Slice slice) throws CliExitException {
        LOG.debug("executePoa "+slice.getUrnString());

        PoaInstruction.PoaAction poaAction = instruction.getPoaAction();

        Sliver sliver;
        GeniUrn sliverUrn;
        try {
            // An unparsable URN becomes an ArgumentException. A parsable URN with no matching
            // sliver in this slice ends with ERROR. For Restart and ReloadOs, the found sliver's
            // own server is the target.
            if (instruction.getSliverUrn() != null) {
                sliverUrn = new GeniUrn(instruction.getSliverUrn());
                sliver = slice.findSliver(sliverUrn);
                if (sliver == null) {
                    throw new CliExitException(Context.ExitReason.ERROR, "Sliver not found: "+sliverUrn);
                }
            } else {
                sliver = null;
                sliverUrn = null;
            }
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new ArgumentException("POA sliver URN is invalid: '"+instruction.getSliverUrn()+"'", e);
        }

        List<TaskExecution> taskExecutions = new ArrayList<>();

        if (sliver != null) { //POA on a single Sliver
            Task poaTask;
            switch (poaAction) {
                case Restart:
                    poaTask = highLevelTaskFactory.restart(slice, sliverUrn, sliver.getServer());
                    break;
                case ReloadOs:
                    poaTask = highLevelTaskFactory.reloadOS(slice, sliverUrn, sliver.getServer());
                    break;
                case ConsoleUrl:
                    poaTask = highLevelTaskFactory.openConsole(sliver);
                    break;
                default:
                    throw new ArgumentException("Unknown POA Action: '"+poaAction+"'");
            }
            taskExecutions.add(taskThread.addTask(poaTask));
        } else { // POA on the slice -> all at AM
            // ConsoleUrl has no slice-wide form and is rejected as an argument error when no
            // sliver URN was given.
            switch (poaAction) {
                case Restart:
                    for (Server server : slice.getConnectAuthorities()) {
                        Task poaTask = highLevelTaskFactory.restartSlice(slice, server);
                        taskExecutions.add(taskThread.addTask(poaTask));
                    }
                    break;
                case ReloadOs:
                    for (Sliver s : slice.getSliversCopy()) {
                        Task poaTask = highLevelTaskFactory.reloadOS(s);
                        taskExecutions.add(taskThread.addTask(poaTask));
                    }
                    break;
                case ConsoleUrl:
                    throw new ArgumentException("geni_console_url requires a sliver URN");
                default:
                    throw new ArgumentException("Unknown POA Action: '"+poaAction+"'");
            }
        }

        // Waiting goes in queue order with 100 ms polls. After the first failure, later executions
        // are not waited for.
        for (TaskExecution taskExecution : taskExecutions) {
            while (!taskExecution.isCompleted()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for POA interrupted.");
                }
            }
            if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                LOG.error("One POA failed", taskExecution.getException());
                throw new CliExitException(Context.ExitReason.ERROR, "One POA failed.");
            }
        }

        LOG.debug("POA finished.");
        context.getActionLogger().actionPrintln("POA "+poaAction+": "+slice.getUrnString());
    }

    /**
     * Requires the espec argument exactly for RerunESpec, then runs one of three experiment-level
     * actions through the controller that run started. Each action awaits its future on this
     * thread and writes a JSON summary and a text line. An interrupt maps to INTERRUPTED and an
     * ExecutionException to ERROR.
     */
    private void executeSliceAction(@Nonnull SliceActionInstruction instruction, @Nonnull Slice slice, @Nonnull Experiment experiment, @Nonnull ExperimentController experimentController) throws CliExitException {
        LOG.debug("executeSliceAction "+slice.getUrnString());

        SliceActionInstruction.SliceAction sliceAction = instruction.getSliceAction();
        if ((sliceAction == SliceActionInstruction.SliceAction.RerunESpec) && (instruction.getEspec() == null)) {
            throw new ArgumentException("SliceAction "+sliceAction+" requires espec argument");
        }
        if ((sliceAction != SliceActionInstruction.SliceAction.RerunESpec) && (instruction.getEspec() != null)) {
            throw new ArgumentException("SliceAction "+sliceAction+" makes no sense with espec argument");
        }

        switch (sliceAction) {
            case LinkTest: {
                // The tester factory is installed before testLinks, so the controller builds its
                // TestLinksJob from the injector's services. The assert checks that the factory is
                // only asked for this experiment.
                experimentController.setExperimentLinkTesterFactory(exp -> {
                    assert exp == experiment;
                    return new TestLinksJob(exp,
                            injector.getInstance(HighLevelTaskFactory.class),
                            injector.getInstance(TaskThread.class),
                            injector.getInstance(GeniUserProvider.class),
                            injector.getInstance(JFedPreferences.class),
                            injector.getInstance(ProxyPreferencesManager.class),
                            injector.getInstance(ProxyServiceUtil.class),
                            injector.getInstance(JobStateFactory.class),
                            injector.getInstance(ProxySocketFactoryProvider.class));
                });
                // The listener is added before testLinks starts, so its onAllReports call, which
                // stores the reports and the worst result, is not missed.
                LinkTestResultToOutput linkTestLogger = new LinkTestResultToOutput(context.getActionLogger());
                experiment.addLinkTestListener(linkTestLogger);


                assert experiment.getPartsSize() > 0;

                CompletableFuture<Boolean> future = experimentController.testLinks();
                try {
                    Boolean testSuccess = future.get();

                    // All Links OK needs a recorded worst result equal to SUCCESS. When
                    // onAllReports was never called, worstResult is null and the answer is false,
                    // whatever the future returned.
                    boolean linksOk = (linkTestLogger.getWorstResult() != null) && (linkTestLogger.getWorstResult() == TestLinksJob.LinkTestResult.SUCCESS);
                    LOG.debug("Link Test finished.");

                    Map<String, Object> jsonRes = new HashMap<>();
                    jsonRes.put("All Links OK", linksOk);
                    List<Object> jsonReports = new ArrayList<>();
                    // reports stays null when no onAllReports call came. Otherwise each report
                    // becomes a map with the client ids of both endpoints, the summary, the
                    // expected and measured speeds in Mbps and the loss percentage.
                    if (linkTestLogger.reports != null) {
                        for (TestLinksJob.LinkTestReport linkTestReport : linkTestLogger.reports) {
                            Map<String, Object> jsonReport = new HashMap<>();
                            jsonReport.put("from", linkTestReport.getFrom().getClientId());
                            jsonReport.put("to", linkTestReport.getTo().getClientId());
                            jsonReport.put("summary", linkTestReport.getSummary());
                            jsonReport.put("expected_mbps", linkTestReport.getExpectedLinkSpeed_mbps());
                            jsonReport.put("actual_throughput_mbps", linkTestReport.getActualThroughput_mbps());
                            jsonReport.put("actual_linkspeedsetting_mbps", linkTestReport.getActualLinkSpeedSetting_mbps());
                            jsonReport.put("loss_percent", linkTestReport.getActualLoss_percent());
                            jsonReports.add(jsonReport);
                        }
                    }

                    // The reports key is left out of the JSON entirely when there are no reports,
                    // rather than being written as an empty list.
                    if (!jsonReports.isEmpty()) {
                        jsonRes.put("reports", jsonReports);
                    }
                    context.getActionLogger().actionJsonOut(jsonRes);
                    context.getActionLogger().actionPrintln("All Links OK: "+linksOk);
                } catch (InterruptedException e) {
                    throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for test links interrupted.");
                } catch (ExecutionException e) {
                    LOG.error("Failed to test links -> Error in experimentController.testLinks", e);
                    throw new CliExitException(Context.ExitReason.ERROR, "Failed to test links");
                }
                return;
            }
            case RerunESpec: {
                // Two listeners are attached: one prints each step as it happens, the other counts
                // outcomes per step type for the Overview Counts entry.
                ESpecLoggingToOutput especListener = new ESpecLoggingToOutput(context.getActionLogger());
                experiment.addESpecLogListener(especListener);

                ESpecLoggingCounter eSpecLoggingCounter = new ESpecLoggingCounter();
                experiment.addESpecLogListener(eSpecLoggingCounter);

                try {
                    GeniUser user = injector.getInstance(GeniUser.class);
                    // The bundle is built from the espec argument with the user's identity, its
                    // YAML is parsed, and the experiment's specification is replaced. The
                    // replacement also takes an RSpec generator factory and git SSH preferences
                    // built from the user's private key. Any load or parse failure ends with
                    // ERROR.
                    ESpecBundle experimentSpecificationBundle = ExperimentSetupHelper.createESpecBundle(instruction.getEspec(), user);
                    ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
                    ExperimentSpecification experimentSpecification = parser.parse(experimentSpecificationBundle.getExperimentSpecificationYml());
                    experiment.resetExperimentSpecification(experimentSpecification, experimentSpecificationBundle, getRSpecGeneratorFactory(injector), new SingleSshGitAuthPreferences(user.getPrivateKey()));
                } catch (IOException | ESpecBundle.ESpecBundleInitException | ExperimentSpecificationParser.ExperimentSpecificationParseException e) {
                    LOG.error("ESpec Fetch failed", e);
                    throw new CliExitException(Context.ExitReason.ERROR, "ESpec Fetch failed", e);
                } catch (InterruptedException e) {
                    throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for ESpec Fetch interrupted.");
                }
                // A null file manager after the reset ends with ERROR, because fetchAll below
                // needs it.
                if (experiment.getExperimentSpecificationFileManager() == null) {
                    throw new CliExitException(Context.ExitReason.ERROR, "ESpec setup failed: experiment.experimentSpecificationFileManager == null");
                }
                // All specification resources are fetched before the rerun starts. The manager's
                // error flag then stops the command before rerunESpec is ever called.
                experiment.getExperimentSpecificationFileManager().fetchAll();
                if (experiment.getExperimentSpecificationFileManager().getErrorOccured()) {
                    throw new CliExitException(Context.ExitReason.ERROR, "Error fetching ESpec resources");
                }

                CompletableFuture<Boolean> future = experimentController.rerunESpec(null, null);
                try {
                    Boolean success = future.get();

                    LOG.debug("Rerun ESpec finished. success="+success);

                    Map<String, Object> jsonRes = new HashMap<>();
                    // Counts example: two uploads succeeding and one failing give upload-ok 2 and
                    // upload-fail 1. The JSON is written before the success check, so it is
                    // present even when the command then ends with ERROR.
                    jsonRes.put("Overview Counts", eSpecLoggingCounter.getCounts());
                    jsonRes.put("Rerun ESpec Success", success);
                    context.getActionLogger().actionJsonOut(jsonRes);

                    if (!success) {
                        throw new CliExitException(Context.ExitReason.ERROR, "Rerun ESpec failed");
                    }

                    context.getActionLogger().actionPrintln("Reran ESpec");
                } catch (InterruptedException e) {
                    throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for ESpec Rerun interrupted.");
                } catch (ExecutionException e) {
                    LOG.error("Failed to Rerun ESpec -> Error in experimentController.rerunESpec", e);
                    throw new CliExitException(Context.ExitReason.ERROR, "Failed to Rerun ESpec");
                }
                return;
            }
            case ConnectivityTest: {
                experimentController.setExperimentConnectivityTesterFactory(exp -> new TestConnectivityJob(exp,
                        injector.getInstance(HighLevelTaskFactory.class),
                        injector.getInstance(TaskThread.class),
                        injector.getInstance(GeniUserProvider.class),
                        injector.getInstance(JFedPreferences.class),
                        injector.getInstance(ProxyPreferencesManager.class),
                        injector.getInstance(ProxyServiceUtil.class)));

                // testConnectivity is called on ExperimentControllerImpl. The cast therefore
                // requires the factory used in run to return that class; any other controller
                // fails here with ClassCastException.
                ExperimentControllerImpl experimentControllerImpl = (ExperimentControllerImpl) experimentController;

                CompletableFuture<TestConnectivityJob.TestConnectivityJobResult> future = experimentControllerImpl.testConnectivity();
                try {
                    TestConnectivityJob.TestConnectivityJobResult jobres = future.get();

                    LOG.debug("Connectivity Test finished.");

                    Map<String, Object> connectivityTestResult = new HashMap<>();
                    // Failed and successful nodes are reported as lists of their client ids next
                    // to the overall flag.
                    connectivityTestResult.put("All Connectivity OK", jobres.isAllSuccessFull());
                    connectivityTestResult.put("Failed Nodes", jobres.getFailedNodes().stream().map(FXRspecNode::getClientId).collect(Collectors.toList()));
                    connectivityTestResult.put("Successful Nodes", jobres.getSuccessfulNodes().stream().map(FXRspecNode::getClientId).collect(Collectors.toList()));

                    context.getActionLogger().actionJsonOut(connectivityTestResult);
                    context.getActionLogger().actionPrintln("Connectivity Test success: "+jobres.isAllSuccessFull());
                } catch (InterruptedException e) {
                    throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for Connectivity test interrupted.");
                } catch (ExecutionException e) {
                    LOG.error("Failed to test connectivity -> Error in experimentController.testConnectivity", e);
                    throw new CliExitException(Context.ExitReason.ERROR, "Failed to test connectivity");
                }
                return;
            }
            default:
                throw new ArgumentException("Unhandled Slice Action: '"+sliceAction+"'");
        }
    }

    /**
     * Prints the manifest RSpec XML as text only, with no JSON. Without a manifest it prints an
     * error line and returns normally, without throwing.
     */
    private void executeManifest(@Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeManifest "+slice.getUrnString());

        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        String manifestRspec = (manifestRspecSource == null)? null : manifestRspecSource.getRspecXmlString();

        if (manifestRspec != null) {
            context.getActionLogger().actionPrint(manifestRspec);
        } else {
            context.getActionLogger().errorPrintln("No manifest found");
        }

        LOG.debug("Manifest returned");
    }

    /**
     * Collects the requested slice facts into one map, emitted as JSON at the end, and prints a
     * text form as it goes. Only the slice URN is always present; meta info, users, credentials
     * and status are added by their flags. Status is built per connected authority into nested
     * maps, which are then read back for the text output.
     */
    private void executeSliceInfo(@Nonnull SliceInfoInstruction instruction, @Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeSliceInfo "+slice.getUrnString());

        Map<String, Object> sliceInfoMap = new HashMap<>();

        sliceInfoMap.put("sliceUrn", slice.getUrnString());

        if (instruction.isShowMetaInfo()) {
            GeniUser user = injector.getInstance(GeniUser.class);
            sliceInfoMap.put("userUrn", user.getUserUrnString());
            // usedSpeaksfor is always written as false here.
            sliceInfoMap.put("usedSpeaksfor", false);
            sliceInfoMap.put("sliceAggregates", slice.getAuthorities().stream().map(Server::getDefaultComponentManagerUrn).collect(Collectors.toList()));

            // A slice without a known expiration gets a null entry, and the Slice Expiration text
            // line below is then skipped.
            Instant sliceExpire = slice.getExpirationDate();
            sliceInfoMap.put("sliceExpiration", sliceExpire == null ? null : RFC3339Util.instantToRFC3339String(sliceExpire));
        }

        if (instruction.isShowUsers()) {
            sliceInfoMap.put("sliceUsers", slice.getUsers().stream().map(GeniUrn::toString).collect(Collectors.toList()));
        }

        if (instruction.isShowCredentials()) {
            sliceInfoMap.put("sliceCredentials", slice.getCredentials().stream().map(AnyCredential::getCredentialXml).collect(Collectors.toList()));
        }

        context.getActionLogger().actionPrintln("Slice URN: "+sliceInfoMap.get("sliceUrn"));
        if (sliceInfoMap.get("userUrn")!=null) {
            context.getActionLogger().actionPrintln("User URN: " + sliceInfoMap.get("userUrn"));
        }
        if (sliceInfoMap.get("sliceExpiration")!=null) {
            context.getActionLogger().actionPrintln("Slice Expiration: " + sliceInfoMap.get("sliceExpiration"));
        }

        if (instruction.isShowStatus()) {
            Map<String, Object> outerStatusMap = new HashMap<>();

            Map<String, Object> outerStatusAmDetailMap = new HashMap<>();
            outerStatusMap.put("AMs", outerStatusAmDetailMap);

            sliceInfoMap.put("status", outerStatusMap);

            for (Server amServer: slice.getConnectAuthorities()) {
                // For each authority, the statuses of that server's slivers are folded with
                // StatusDetails.merge, starting from identityStatus. Slivers with no status are
                // skipped, and an authority with none left reports identityStatus.
                StatusDetails statusDetailsForAM = slice
                        .getSliversStream()
                        .filter(s -> s.getServer().equals(amServer))
                        .map(Sliver::getStatus)
                        .filter(Objects::nonNull)
                        .reduce(StatusDetails.identityStatus, StatusDetails.merge);
                context.getActionLogger().actionPrintln("Sliver at  "+amServer.getDefaultComponentManagerUrn()+" has status "+statusDetailsForAM.getGlobalStatus());

                Map<String, Object> outerAMHt = new HashMap<>();
                outerAMHt.put("amUrn", amServer.getDefaultComponentManagerUrn());
                outerAMHt.put("amGlobalSliverStatus", statusDetailsForAM.getGlobalStatus());

                Date earliestAMSliverExpireDate = statusDetailsForAM.getEarliestKnownExpires();
                if (earliestAMSliverExpireDate != null) {
                    outerAMHt.put("earliestSliverExpireDate", RFC3339Util.dateToRFC3339String(earliestAMSliverExpireDate));
                }

                List<Map<String, Object>> detailStatus = new ArrayList<>();
                // Each sliver status and each component status becomes a detail entry with urn,
                // type and status as strings, slivers first.
                for (Map.Entry<GeniUrn, StatusDetails.SliverStatus> detail : statusDetailsForAM.getStatusBySliverUrn()
                        .entrySet()) {
                    Map<String, Object> detailHt = new HashMap<>();
                    detailHt.put("urn", ""+detail.getKey());
                    detailHt.put("type", "sliver");
                    detailHt.put("status", ""+detail.getValue());
                    detailStatus.add(detailHt);
                }
                for (Map.Entry<GeniUrn, StatusDetails.SliverStatus> detail : statusDetailsForAM.getStatusByComponentUrn()
                        .entrySet()) {
                    Map<String, Object> detailHt = new HashMap<>();
                    detailHt.put("urn", ""+detail.getKey());
                    detailHt.put("type", "component");
                    detailHt.put("status", ""+detail.getValue());
                    detailStatus.add(detailHt);
                }

                outerAMHt.put("details", detailStatus);

                outerStatusAmDetailMap.put(amServer.getDefaultComponentManagerUrn(), outerAMHt);
            }

            // The slice-wide earliest expiry comes from the slice's own status. When it is absent,
            // the text reports no slivers for it.
            Date earliestSliverExpireDate = (slice.getStatus() == null) ? null : slice.getStatus().getEarliestKnownExpires();
            if (earliestSliverExpireDate != null) {
                outerStatusMap.put("earliestSliverExpireDate", RFC3339Util.dateToRFC3339String(earliestSliverExpireDate));
            }

            context.getActionLogger().actionPrintln("Status Info:");

            if (outerStatusMap.get("earliestSliverExpireDate") != null) {
                context.getActionLogger().actionPrintln("   Earliest sliver expire date: "+outerStatusMap.get("earliestSliverExpireDate"));
            } else {
                context.getActionLogger().actionPrintln("   Earliest sliver expire date: no slivers");
            }

            // The text output walks the maps just built. AM lines therefore follow HashMap
            // iteration order, not the order of the connected authorities.
            @SuppressWarnings("unchecked") Map<String, Object> amsHt = (Map<String, Object>) outerStatusMap.get("AMs");
            Set<Map.Entry<String, Object>> entries = amsHt.entrySet();
            for (Map.Entry e : entries) {
                String key = (String) e.getKey();
                @SuppressWarnings("unchecked") Map<String, Object> amHt = (Map<String, Object>) e.getValue();
                String amUrn = ""+amHt.get("amUrn");
                String amGlobalSliverStatus = ""+amHt.get("amGlobalSliverStatus");
                String earliestAMSliverExpireDateStr = (amHt.get("earliestSliverExpireDate") == null) ? null : ""+amHt.get("earliestSliverExpireDate");
                context.getActionLogger().actionPrintln("   AM: "+amUrn+" "+amGlobalSliverStatus+(earliestAMSliverExpireDateStr==null?"":" "+earliestAMSliverExpireDateStr));
                @SuppressWarnings("unchecked") List<Object> details = (List<Object>) amHt.get("details");
                for (Object detail: details) {
                    @SuppressWarnings("unchecked") Map<String, Object> detailHt = (Map<String, Object>) detail;
                    String urn = ""+detailHt.get("urn");
                    String type = (String)detailHt.get("type");
                    String status = ""+detailHt.get("status");
                    context.getActionLogger().actionPrintln("      "+type+": "+urn+" "+status);
                }
            }
        }

        if (sliceInfoMap.get("sliceCredentials") != null) {
            @SuppressWarnings("unchecked") List<Object> sliceCreds = (List<Object>) sliceInfoMap.get("sliceCredentials");
            // Credentials are numbered from 1 in list order. Entries that are not strings are
            // skipped without using up a number.
            int i = 0;
            if (sliceCreds != null) {
                // the list holds the credential XML strings
                for (Object c : sliceCreds) {
                    if (c instanceof String) {
                        context.getActionLogger().actionPrintln("Slice Credential "+(++i)+":\n"+c+"\n\nEND SLICE CREDENTIAL\n");
                    }

                }
            }
        }

        // The JSON is emitted last and holds every entry added above, including the nested status
        // maps.
        context.getActionLogger().actionJsonOut(sliceInfoMap);


        LOG.debug("Slice Info returned");
    }

    /**
     * Asks a new controller for the same experiment to renew until now plus expireTimeMin minutes;
     * 120 minutes requested at 10:00 asks for 12:00. JSON is written on both the status path and
     * the exception path before any throw, so a failed renew still shows SliceUrn and Renew
     * Success false. Any status but SUCCESS ends with ERROR.
     */
    private void executeRenew(@Nonnull RenewInstruction instruction, @Nonnull Slice slice, @Nonnull Experiment experiment) throws CliExitException {
        LOG.debug("executeRenew "+slice.getUrnString());
        ExperimentControllerFactory experimentControllerFactory = injector.getInstance(ExperimentControllerFactory.class);

        ExperimentController experimentController = experimentControllerFactory.createExperimentController(experiment);

        Instant requestedRenewInstant = Instant.now().plus(instruction.getSlice().getExpireTimeMin(), ChronoUnit.MINUTES);
        CompletableFuture<ExperimentTaskStatus> future = experimentController.renew(requestedRenewInstant);
        try {
            ExperimentTaskStatus renewStatus = future.get();
            Map<String, Object> jsonOut = new HashMap<>();
            jsonOut.put("SliceUrn", slice.getUrnString());
            jsonOut.put("Renew Status", renewStatus.name());
            jsonOut.put("Renew Success", renewStatus == ExperimentTaskStatus.SUCCESS);
            context.getActionLogger().actionJsonOut(jsonOut);

            if (renewStatus != ExperimentTaskStatus.SUCCESS) {
                LOG.error("Renew failed: "+renewStatus);
                throw new CliExitException(Context.ExitReason.ERROR, "Failed to Renew slice");
            }

            LOG.debug("Renew finished.");
            context.getActionLogger().actionPrintln("Renewed: "+slice.getUrnString());
        } catch (InterruptedException e) {
            throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for Renew interrupted.");
        } catch (ExecutionException e) {
            LOG.error("Failed to renew slice -> Error in experimentController.renew", e);
            Map<String, Object> jsonOut = new HashMap<>();
            jsonOut.put("SliceUrn", slice.getUrnString());
            jsonOut.put("Renew Error", e.getMessage());
            jsonOut.put("Renew Success", false);
            context.getActionLogger().actionJsonOut(jsonOut);

            throw new CliExitException(Context.ExitReason.ERROR, "Failed to Renew slice");
        }
    }

    /**
     * Queues a list-subauthorities task, polls it every 100 ms and returns its names. The result
     * is an empty list when the task gave none. taskDesc only fills the interrupt and failure
     * messages.
     */
    @Nonnull
    private List<String> getUserProjects(String taskDesc) throws CliExitException {
        ListSubAuthoritiesTask listSubAuthoritiesTask = highLevelTaskFactory.listSubAuthorities();
        TaskExecution taskExecution = taskThread.addTask(listSubAuthoritiesTask);

        while (!taskExecution.isCompleted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for "+taskDesc+" interrupted.");
            }
        }

        if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
            LOG.error("Failed to "+taskDesc, taskExecution.getException());
            throw new CliExitException(Context.ExitReason.ERROR, "Failed to "+taskDesc);
        }

        if (listSubAuthoritiesTask.getSubAuthNames() == null) {
            return Collections.emptyList();
        } else {
            return listSubAuthoritiesTask.getSubAuthNames();
        }
    }

    /**
     * Same pattern as getUserProjects, for the list-slices task. Unlike getSliceUrn, a failed
     * listing ends with ERROR rather than BAD_ARGS.
     */
    @Nonnull
    private List<GeniUrn> getUserSlices(String taskDesc) throws CliExitException {
        ListSlicesTask listSlicesTask = highLevelTaskFactory.listSlices();
        TaskExecution taskExecution = taskThread.addTask(listSlicesTask);

        while (!taskExecution.isCompleted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for "+taskDesc+" interrupted.");
            }
        }

        if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
            LOG.error("Failed to "+taskDesc, taskExecution.getException());
            throw new CliExitException(Context.ExitReason.ERROR, "Failed to "+taskDesc);
        }

        if (listSlicesTask.getSlices() == null) {
            return Collections.emptyList();
        } else {
            return listSlicesTask.getSlices();
        }
    }

    /**
     * Resolves the project, queues a create-slice task that ends expireTimeMin minutes from now,
     * and blocks until the task completes. No users are shared with at creation. Success produces
     * no output here; a task not ending in SUCCESS ends with ERROR.
     */
    private void executeCreateSlice(@Nonnull CreateSliceInstruction instruction) throws CliExitException {
        LOG.debug("executeCreateSlice");

        LOG.debug("Getting Slice name and Project");
        String sliceName = instruction.getSlice().getSliceName();
        if (sliceName == null) {
            throw new ArgumentException("Slice name is not allowed to be null");
        }
        String projectName;
        switch (instruction.getSlice().getProjectSource()) {
            // AUTO takes the first project the user's authority lists; names alpha and beta give
            // alpha. An empty list ends with ERROR.
            case AUTO: {
                List<String> projectNames = getUserProjects("Create Slice");

                if (projectNames.isEmpty()) {
                    LOG.error("Failed to get a list of user projects");
                    throw new CliExitException(Context.ExitReason.ERROR, "Failed to get a list of projects");
                }

                projectName = projectNames.get(0);
                LOG.debug("Choosing Project "+projectName+" from "+projectNames);
                break;
            }
            case PROVIDED:
                projectName = instruction.getSlice().getProject();
                if (projectName == null) {
                    throw new ArgumentException("No project provided to create slice in");
                }
                break;
            // NONE passes a null project to the task factory.
            case NONE:
                projectName = null;
                break;
            default:
                throw new CliExitException(
                        Context.ExitReason.ERROR, "unsupported project source: " + instruction.getSlice().getProjectSource());
        }

        Instant requestedEndTime = Instant.now().plus(instruction.getSlice().getExpireTimeMin(), ChronoUnit.MINUTES);
        List<GeniUrn> initialShareWithUsers = Collections.emptyList();

        CreateSliceTask createSliceTask = highLevelTaskFactory.createSlice(sliceName, projectName, initialShareWithUsers, requestedEndTime);

        LOG.debug("Creating slice "+sliceName+" in project "+projectName);

        TaskExecution taskExecution = taskThread.addTask(createSliceTask);

        while (!taskExecution.isCompleted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for create slice interrupted.");
            }
        }

        if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
            LOG.error("Failed to Create slice", taskExecution.getException());
            throw new CliExitException(Context.ExitReason.ERROR, "Failed to Create slice");
        }
    }

    /**
     * Emits the slice credentials as a JSON list of credential XML strings, and as text with the
     * credentials separated by a blank line.
     */
    private void executeSliceCredential(@Nonnull Slice slice) throws CliExitException {
        LOG.debug("executeSliceCredential "+slice.getUrnString());
        context.getActionLogger().actionJsonOut(slice.getCredentials().stream().map(AnyCredential::getCredentialXml).collect(Collectors.toList()));
        context.getActionLogger().actionPrintln(slice.getCredentials().stream().map(AnyCredential::getCredentialXml).collect(Collectors.joining("\n\n")));
    }

    /**
     * Lookup order: an id starting with urn:publicid is only matched as a URN, preferring an exact
     * sub-authority and allowing the top-level one, with no fallback. Any other id is first tried
     * as a testbed id, giving that testbed's default server, and then as an integer server id.
     * Failing all of these ends with BAD_ARGS.
     */
    @Nonnull
    private Server getServerFromAnyId(@Nonnull String anyId) throws CliExitException {
        TestbedInfoSource testbedInfoSource = injector.getInstance(TestbedInfoSource.class);

        if (anyId.startsWith("urn:publicid")) {
            Server server = testbedInfoSource.getByUrn(anyId, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
            if (server != null) {
                return server;
            }

            LOG.error("Could not find server with URN \""+anyId+"\"");
            throw new CliExitException(Context.ExitReason.BAD_ARGS, "Could not find server with URN \""+anyId+"\"");
        }

        Testbed testbed = testbedInfoSource.getTestbedById(anyId);
        if (testbed != null) {
            return testbed.getDefaultServer();
        }

        try {
            // A non-numeric id makes parseInt throw NumberFormatException. This is ignored so that
            // control reaches the not-found error below.
            int serverId = Integer.parseInt(anyId);
            Server server = testbedInfoSource.getServerById(serverId);
            if (server != null) {
                return server;
            }
        } catch (NumberFormatException e) {
            //NOP
        }

        LOG.error("Could not find server with ID \""+anyId+"\"");
        throw new CliExitException(Context.ExitReason.BAD_ARGS, "Could not find server with ID \""+anyId+"\"");
    }

    private void executeListResources(@Nonnull ListResourcesInstruction instruction) throws CliExitException {
        Server server = getServerFromAnyId(instruction.getTestbedId());

        // getAvailable can be null. Only Boolean.TRUE selects the available-only advertisement;
        // null or false fetch the full one.
        GetAdvertisementTask fetchAdvTask = (instruction.getAvailable()== Boolean.TRUE)?
                highLevelTaskFactory.getAvailableAdvertisement(server) :
                highLevelTaskFactory.getAllAdvertisement(server);

        TaskExecution taskExecution = taskThread.addTask(fetchAdvTask);

        while (!taskExecution.isCompleted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.INTERRUPTED, "Wait for "+fetchAdvTask.getName()+" interrupted.");
            }
        }

        if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
            LOG.error("Failed to "+fetchAdvTask.getName(), taskExecution.getException());
            throw new CliExitException(Context.ExitReason.ERROR, "Failed to "+fetchAdvTask.getName());
        }

        // The advertisement RSpec string goes unchanged to both the JSON and the text output.
        String res = fetchAdvTask.getAdvertisementRspecString();
        context.getActionLogger().actionJsonOut(res);
        context.getActionLogger().actionPrintln(res);
    }

    /**
     * Requires both a non-empty project list and a non-empty slice list. A user with no projects
     * or no slices ends with ERROR before anything is printed.
     */
    private void executeUserInfo(@Nonnull UserInfoInstruction instruction) throws CliExitException {
        LOG.debug("executeUserInfo");

        GeniUser user = injector.getInstance(GeniUser.class);

        String authUrn = user.getUserAuthorityServer()==null? null : user.getUserAuthorityServer().getDefaultComponentManagerUrn();
        String authName = user.getUserAuthorityServer()==null? null : user.getUserAuthorityServer().getName();

        List<String> projectNames = getUserProjects("fetch user project info");
        if (projectNames.isEmpty()) {
            LOG.error("Failed to get a list of user projects");
            throw new CliExitException(Context.ExitReason.ERROR, "Failed to get a list of projects");
        }

        List<GeniUrn> sliceUrns = getUserSlices("fetch user slice info");
        if (sliceUrns.isEmpty()) {
            LOG.error("Failed to get a list of user slices");
            throw new CliExitException(Context.ExitReason.ERROR, "Failed to get a list of slices");
        }

        Map<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("urn", user.getUserUrnString());
        userInfoMap.put("auth_urn", authUrn);
        userInfoMap.put("auth_name", authName);
        userInfoMap.put("slices", sliceUrns.stream().map(GeniUrn::toString).collect(Collectors.toList()));
        userInfoMap.put("projects", projectNames);

        context.getActionLogger().actionJsonOut(userInfoMap);
        context.getActionLogger().actionPrintln("User Info: ");
        context.getActionLogger().actionPrintln("   Urn: "+user.getUserUrnString());
        context.getActionLogger().actionPrintln("   Auth Urn: "+authUrn);
        context.getActionLogger().actionPrintln("   Auth Name: "+authName);
        context.getActionLogger().actionPrintln("   Projects: "+projectNames.stream().collect(Collectors.joining(",")));
        context.getActionLogger().actionPrintln("   Slices: "+sliceUrns.stream().map(GeniUrn::toString).collect(Collectors.joining(",")));
    }

    /**
     * Sets up and runs a whole experiment through ExperimentSetupHelper in a fixed order: resolve
     * the optional bind URN, fetch the request RSpec, log the user, find the project, create the
     * experiment with SSH user specs, add output listeners and start it. Then it polls every
     * second until the helper no longer needs waiting. Errors from verifyBindRspecUrn and the
     * RSpec fetch are recorded with exitWithCode and raised by the following throwIfExited.
     */
    private void executeRun(@Nonnull Context context, @Nonnull RunInstruction instruction) throws CliExitException {
        LOG.debug("Executing RunInstruction");

        Injector injector = context.getInjector();
        AdvertisementRspecSource advertisementRspecSource = null;

        GeniUrn bindRspecUrn; // used to know what AM the RSpec must be sent to
        // A bind URN is only read when the request RSpec exists and its source is a provided one.
        // Every other case leaves bindRspecUrn null.
        if ((instruction.getExperiment().getRequestRSpec() != null) && instruction.getExperiment().getRequestRSpec().getSource().isProvide()) {
            ExperimentSetupConfig.ProvidedRequestRSpec pReqRspec = (ExperimentSetupConfig.ProvidedRequestRSpec) instruction.getExperiment().getRequestRSpec();
            if (pReqRspec.getBindUnboundNodesUrn() != null) {
                // verifyBindRspecUrn returns null after recording BAD_ARGS, so throwIfExited must
                // come right after it, before the null is used.
                bindRspecUrn = verifyBindRspecUrn(context, pReqRspec.getBindUnboundNodesUrn(), injector.getInstance(AuthorityFinder.class));
                context.throwIfExited();
            } else {
                bindRspecUrn = null;
            }
        } else {
            bindRspecUrn = null;
        }

        LOG.debug("Setting up ExperimentSetupHelper");
        // advertisementRspecSource is null here. The generator factory is passed as a supplier, so
        // one is built only when the helper asks for it.
        ExperimentSetupHelper experimentSetupHelper = new ExperimentSetupHelper(
                "cli",
                context.getExperimentSetupLogger(),
                instruction.getExperiment(),
                null,
                () -> getRSpecGeneratorFactory(injector),
                advertisementRspecSource,
                injector);

        // Any exception from the fetch is logged and recorded as ERROR with its message.
        // throwIfExited below then ends the command.
        try {
            LOG.debug("Fetching RSpec");
            experimentSetupHelper.getRspec(bindRspecUrn==null? null : bindRspecUrn.toString());
        } catch (Exception e) {
            LOG.error("Exception while retrieving request RSpec", e);
            context.exitWithCode(Context.ExitReason.ERROR, "Exception while retrieving request RSpec: " + e.getMessage());
        }
        context.throwIfExited();


        logUserInfo();

        LOG.debug("Finding Project");
        experimentSetupHelper.findProject();


        LOG.debug("Getting slice name and SSH Keys");
        String sliceName = instruction.getExperiment().getSlice().getSliceName();
        if (sliceName == null) {
            throw new ArgumentException("Slice name is not allowed to be null");
        }
        List<UserSpec> userSpecs = getUserSpecs(instruction.getSshKeys());

        LOG.debug("Creating Experiment");
        // Both fail-on flags are passed negated: failOnExistingSlice false, for example, passes
        // true as the last argument.
        experimentSetupHelper.createExperiment(
                sliceName,
                userSpecs,
                !instruction.getSlice().getFailOnNonExistingSlice(),
                !instruction.getSlice().getFailOnExistingSlice());

        // Listeners are attached after createExperiment, when the helper's context holds the
        // experiment, and before startExperiment, so they see the steps from their start.
        if (instruction.getExperiment().getESpec() != null) {
            ESpecLoggingToOutput especListener = new ESpecLoggingToOutput(context.getActionLogger());
            experimentSetupHelper.getContext().experiment.addESpecLogListener(especListener);
        }
        if (instruction.getExperiment().getRunLinkTest()) {
            LinkTestResultToOutput linkTestListener = new LinkTestResultToOutput(context.getActionLogger());
            experimentSetupHelper.getContext().experiment.addLinkTestListener(linkTestListener);
        }

        LOG.debug("Starting Experiment");
        experimentSetupHelper.startExperiment(injector);


        LOG.debug("Waiting for Experiment readiness");
        // The helper is polled once a second. An interrupt here ends with ERROR, not INTERRUPTED.
        while (experimentSetupHelper.mustWaitForExperiment()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new CliExitException(Context.ExitReason.ERROR, "Interrupted");
            }
        }
        LOG.debug("Experiment ready wait completed");
        // A failure seen during setup is recorded as ERROR, with a note on free resources when
        // shortage was detected, and throwIfExited turns it into an exception.
        if (experimentSetupHelper.getContext().sawFailure) {
            context.exitWithCode(Context.ExitReason.ERROR, "The experiment failed"
                    + (experimentSetupHelper.getContext().notEnoughResourcesDetected ? ": not enough free resources" : ""));
            context.throwIfExited();
        }

        LOG.debug("All done, exiting.");
    }

    /**
     * Builds a new JFedGuiConfigImpl from injector services on every call. The web API URL is the
     * URL bound under the name noClientAuthWebApiUrl, so that binding must exist in the injector.
     */
    @Nonnull
    private JFedGuiConfig getGuiConfig(@Nonnull Injector injector) {
        GeniUserProvider geniUserProvider = injector.getInstance(GeniUserProvider.class);
        be.zalbera.ilabt.jfed.log.Logger logger = injector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);
        TestbedInfoSource testbedInfoSource = injector.getInstance(TestbedInfoSource.class);
        AuthorityFinder authorityFinder = injector.getInstance(AuthorityFinder.class);
        JFedPreferences jFedPreferences = injector.getInstance(JFedPreferences.class);
        ConnectivityDetector connectivityDetector = injector.getInstance(ConnectivityDetector.class);
        UserInfoProvider userInfoProvider = injector.getInstance(UserInfoProvider.class);
        URL webApiUrl = injector.getInstance(Key.get(URL.class, Names.named("noClientAuthWebApiUrl")));
        FedmonWebApiClient fedmonWebApiClient = injector.getInstance(FedmonWebApiClient.class);

        if (geniUserProvider == null) {
            throw new NullPointerException("geniUserProvider may not be null");
        }
        JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider = new JFedExperimenterGuiConfigProvider(
                geniUserProvider, jFedPreferences, connectivityDetector, userInfoProvider, webApiUrl, logger, false);
        TestbedNodesMapsFetcher testbedNodesMapFetcher = new TestbedNodesMapsFetcher(connectivityDetector);
        return new JFedGuiConfigImpl(
                testbedInfoSource,
                authorityFinder,
                jFedExperimenterGuiConfigProvider,
                testbedNodesMapFetcher,
                fedmonWebApiClient);
    }

    /**
     * TestbedInfoSource and AuthorityFinder are fetched once per factory. Each create call builds
     * a fresh GUI config through getGuiConfig.
     */
    @Nonnull
    private RSpecGeneratorFactory getRSpecGeneratorFactory(@Nonnull Injector injector) {
        TestbedInfoSource testbedInfoSource = injector.getInstance(TestbedInfoSource.class);
        AuthorityFinder authorityFinder = injector.getInstance(AuthorityFinder.class);

        return new RSpecGeneratorFactory() {
            @Nonnull
            @Override
            public RSpecGenerator createRSpecGenerator() {
                return new GuiConfigRSpecGenerator(
                        getGuiConfig(injector),
                        authorityFinder,
                        testbedInfoSource);
            }

            @Nonnull
            @Override
            public StitchingTestRSpecGenerator createStitchingTestRSpecGenerator() {
                return new GuiConfigStitchingTestRSpecGenerator(
                        getGuiConfig(injector),
                        authorityFinder,
                        testbedInfoSource);
            }
        };
    }


    /**
     * With the user-certificate source, the result holds one UserSpec for the user's URN, carrying
     * the certificate's public key in OpenSSH authorized_keys form. Otherwise the returned list is
     * empty.
     */
    private List<UserSpec> getUserSpecs(RunInstruction.SshKeySource sshKeySource) {
        List<UserSpec> res = new ArrayList<>();

        if (sshKeySource.isUserCert()) {
            List<String> sshKeys = Collections.singletonList(KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(context.getUser().getPublicKey()));
            UserSpec userSpec = new UserSpec(context.getUser().getUserUrnString(), sshKeys);
            res.add(userSpec);
        }

        // the other key sources are not handled
        if (sshKeySource.isUserKeys()) {
        }

        if (sshKeySource.isShareWith()) {
        }

        if (sshKeySource.isRspec()) {
        }

        if (!sshKeySource.getExtraKeys().isEmpty()) {

        }

        if (!sshKeySource.getExtraUsernames().isEmpty()) {

        }

        return res;
    }

    /**
     * Parses the bind URN and checks that an authority handling request RSpecs exists for it. On
     * either failure it records BAD_ARGS with exitWithCode and returns null instead of throwing,
     * so the caller must call throwIfExited before using the result.
     */
    private static GeniUrn verifyBindRspecUrn(@Nonnull Context context, @Nonnull String bindRspecArg, @Nonnull AuthorityFinder authorityFinder) throws CliExitException {
        GeniUrn bindRspecUrn = GeniUrn.parse(bindRspecArg);
        if (bindRspecUrn == null) {
            context.exitWithCode(Context.ExitReason.BAD_ARGS, "Error parsing provided component_manager_id URN: " + bindRspecArg);
            return null;
        }

        Server bindRspecAuth = authorityFinder.findByUrn(bindRspecUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
        if (bindRspecAuth == null) {
            context.exitWithCode(Context.ExitReason.BAD_ARGS, "Error: could not find server matching component_manager_id URN provided by --bind-rspec: " + bindRspecArg);
            return null;
        }

        return bindRspecUrn;
    }


    /**
     * Prints experiment-specification progress through the ActionLogger: successes with
     * actionPrintln, and failures mostly with errorPrintln plus their throwable. Per-node and
     * per-item start events are ignored; only stage start and end lines and item outcomes are
     * printed.
     */
    private static class ESpecLoggingToOutput implements ESpecLogListener {
        @Nonnull private final ActionLogger actionLogger;

        public ESpecLoggingToOutput(@Nonnull ActionLogger actionLogger) {
            this.actionLogger = actionLogger;
        }

        //---------- File Fetch ----------
        @Override
        public void onPreFileLoad() {
            actionLogger.actionPrintln("ExperimentSpecification : Start loading files.");
        }
        @Override
        public void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {
            // Failures always print. A successful load prints only when isFast is false, so loads
            // reported as fast stay silent.
            if (status.isFailure()) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to load file \""+fileSource.getBasename()+"\"", status.getThrowable());
            } else if (!isFast) {
                actionLogger.actionPrintln("ExperimentSpecification : Successfully loaded file \""+fileSource.getBasename()+"\" ("+byteSize+" byte)");
            }
        }
        @Override
        public void onPostFileLoadAll(boolean success) {
            if (!success) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to load all files.");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Successfully finished loading files.");
            }
        }

        //---------- RSpec ----------
        @Override
        public void onPreRSpec() {
            actionLogger.actionPrintln("ExperimentSpecification : Start Provisioning RSpec.");
        }
        @Override
        public void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {
            actionLogger.actionPrintln("ExperimentSpecification : Request RSpec known:\n"+requestRspec);
        }
        @Override
        public void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {
            if (status.isFailure()) {
                actionLogger.errorPrintln("Failed setting up experiment resources", status.getThrowable());
            }
        }
        @Override
        public void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {
            if (!success) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to Provision RSpec");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Succesfully Provisioned RSpec with nodes "+ allNodeClientIds.stream().collect(Collectors.joining(", ")));
            }
        }

        //---------- Dir ----------
        @Override
        public void onPreDir() {
            actionLogger.actionPrintln("ExperimentSpecification : Start dir setup.");
        }
        @Override
        public void onPreDirNode(@Nonnull String nodeClientId) {
            //NOT USED
        }
        @Override
        public void onPreDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId) {
            //NOT USED
        }
        @Override
        public void onPostDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
            if (status.isFailure()) {
                actionLogger.errorPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Failed to setup dir at \""+fullPath+"\"", status.getThrowable());
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Succesfully setup dir at \""+fullPath+"\"");
            }
        }
        @Override
        public void onPostDirNode(@Nonnull String nodeClientId, boolean success) {
            //NOT USED
        }
        @Override
        public void onPostDirAll(boolean success) {
            if (!success) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to setup dirs");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Succesfully setup dirs");
            }
        }

        //---------- Upload ----------
        @Override
        public void onPreUpload() {
            actionLogger.actionPrintln("ExperimentSpecification : Start upload(s).");
        }
        @Override
        public void onPreUploadNode(@Nonnull String nodeClientId) {
            //NOT USED
        }
        @Override
        public void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {
            //NOT USED
        }
        @Override
        public void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
            // An upload failure line is printed without the throwable, unlike failures in the
            // other stages.
            if (status.isFailure()) {
                actionLogger.errorPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Failed to upload file \""+uploadSpec.getDesc()+"\" at \""+fullPath+"\"");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Succesfully uploaded file \""+uploadSpec.getDesc()+"\" at \""+fullPath+"\"");
            }
        }
        @Override
        public void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {
            //NOT USED
        }
        @Override
        public void onPostUploadAll(boolean success) {
            if (!success) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to upload at least one file to one node");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Succesfully uploaded files");
            }
        }

        //---------- Execute ----------
        @Override
        public void onPreExecute() {
            actionLogger.actionPrintln("ExperimentSpecification : Start execute(s).");
        }
        @Override
        public void onPreExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {
            //NOT USED
        }
        @Override
        public void onPostExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, int exitStatus, @Nonnull ESpecStepStatus status) {
            if (status.isFailure()) {
                actionLogger.errorPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Failed to execute script \""+executeSpec.getDesc()+"\" at \""+fullPath+"\" exitStatus=" + exitStatus, status.getThrowable());
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Succesfully executed script \""+executeSpec.getDesc()+"\" at \""+fullPath+"\" exitStatus=" + exitStatus);
            }
        }
        @Override
        public void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {
            if (!success) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to execute script \""+executeSpec.getDesc()+"\" on at least one node");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Succesfully executed script \""+executeSpec.getDesc()+"\" on all nodes");
            }
        }
        @Override
        public void onPostExecuteAll(boolean success) {
            if (!success) {
                actionLogger.errorPrintln("ExperimentSpecification : Failed to execute at least one script on at least one node");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Succesfully executed all scripts");
            }
        }

        //---------- Ansible ----------
        @Override
        public void onPreAnsible() {
            actionLogger.actionPrintln("ExperimentSpecification : Start ansible(s).");
        }
        @Override
        public void onPreAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {
            //NOT USED
        }
        @Override
        public void onPostAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull ESpecLogListener.ESpecStepStatus status) {
            // Ansible outcomes, unlike the other stages, go to actionPrintln even on failure. The
            // throwable's stack trace is appended to the line as text.
            if (status.isFailure()) {
                actionLogger.actionPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Failed to execute ansible playbook \""+ansiblePlaybookSpec.getDesc()+"\" at \""+fullPath+"\"" + (status.getThrowable()==null ? "" : ": " + IOUtils.exceptionToStacktraceString(status.getThrowable())));
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : (on \""+nodeClientId+"\") Succesfully executed ansible playbook \""+ansiblePlaybookSpec.getDesc()+"\" at \""+fullPath+"\"");
            }
        }
        @Override
        public void onPostAnsibleAll(boolean success) {
            if (!success) {
                actionLogger.actionPrintln("ExperimentSpecification : Failed to ansible at least one script on at least one node");
            } else {
                actionLogger.actionPrintln("ExperimentSpecification : Succesfully ansibled all scripts");
            }
        }
    }

    /**
     * Counts per-item outcomes for six step types: fileload, rspec, dir, upload, execute and
     * ansible. Start events and stage-level results are ignored. The counts feed the Overview
     * Counts entry of a RerunESpec result.
     */
    private static class ESpecLoggingCounter implements ESpecLogListener {
        @Nonnull
        private Map<String, Integer> counts;

        /**
         * The key is the type plus -ok or -fail: a failed dir step increments dir-fail. A missing
         * key starts at 1.
         */
        private void inc(@Nonnull String type, boolean failure) {
            String key = type + (failure?"-fail":"-ok");
            counts.compute(key, (k, v) -> (v == null)? 1 : v+1);
        }

        public ESpecLoggingCounter() {
            this.counts = new HashMap<>();
        }

        //---------- File Fetch ----------
        @Override
        public void onPreFileLoad() {}

        @Override
        public void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {
            inc("fileload", status.isFailure());
        }

        @Override
        public void onPostFileLoadAll(boolean success) {}

        //---------- RSpec ----------
        @Override
        public void onPreRSpec() {}
        @Override
        public void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {

        }
        @Override
        public void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {
            inc("rspec", status.isFailure());
        }
        @Override
        public void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {}

        //---------- Dir ----------
        @Override
        public void onPreDir() {}
        @Override
        public void onPreDirNode(@Nonnull String nodeClientId) {
            //NOT USED
        }
        @Override
        public void onPreDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId) {
            //NOT USED
        }
        @Override
        public void onPostDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
            inc("dir", status.isFailure());
        }
        @Override
        public void onPostDirNode(@Nonnull String nodeClientId, boolean success) {
            //NOT USED
        }
        @Override
        public void onPostDirAll(boolean success) {}

        //---------- Upload ----------
        @Override
        public void onPreUpload() {}
        @Override
        public void onPreUploadNode(@Nonnull String nodeClientId) {
            //NOT USED
        }
        @Override
        public void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {
            //NOT USED
        }
        @Override
        public void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
            inc("upload", status.isFailure());
        }
        @Override
        public void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {
            //NOT USED
        }
        @Override
        public void onPostUploadAll(boolean success) {}

        //---------- Execute ----------
        @Override
        public void onPreExecute() { }
        @Override
        public void onPreExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {
            //NOT USED
        }
        @Override
        public void onPostExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, int exitStatus, @Nonnull ESpecStepStatus status) {
            inc("execute", status.isFailure());
        }
        @Override
        public void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {

        }
        @Override
        public void onPostExecuteAll(boolean success) {}

        //---------- Ansible ----------
        @Override
        public void onPreAnsible() {
            //NOP
        }
        @Override
        public void onPreAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {}
        public void onPostAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull ESpecLogListener.ESpecStepStatus status) {
            inc("ansible", status.isFailure());
        }
        @Override
        public void onPostAnsibleAll(boolean success) {}

        /**
         * @return the number of outcomes per step type, keyed as "type-ok" or "type-fail"
         */
        @Nonnull
        public Map<String, Integer> getCounts() {
            return counts;
        }
    }

    /**
     * Keeps the reports and worst result of the last onAllReports call, so executeSliceAction can
     * build its JSON after the test. Both stay null until that call. Single reports passed to
     * onReport are ignored.
     */
    private static class LinkTestResultToOutput implements LinkTestListener {
        @Nonnull private final ActionLogger actionLogger;

        @Nullable private List<TestLinksJob.LinkTestReport> reports;
        @Nullable private TestLinksJob.LinkTestResult worstResult;

        public LinkTestResultToOutput(@Nonnull ActionLogger actionLogger) {
            this.actionLogger = actionLogger;
        }

        @Override
        public void onReport(@Nonnull TestLinksJob.LinkTestReport report) {

        }

        @Override
        public void onAllReports(@Nonnull List<TestLinksJob.LinkTestReport> reports, @Nonnull TestLinksJob.LinkTestResult worstResult) {

            this.reports = reports;
            this.worstResult = worstResult;

            String reportSummaryString = reports.stream()
                    .map(TestLinksJob.LinkTestReport::toStringNoSuccessDebug)
                    .collect(Collectors.joining("\n"));

            // On SUCCESS only the result is printed and the report details go to the debug log.
            // Otherwise the result goes through errorPrintln and the full report summary is
            // printed.
            if (worstResult == TestLinksJob.LinkTestResult.SUCCESS) {
                actionLogger.actionPrintln("Link Test Result: " + worstResult);
                LOG.debug("Link Test Reports:\n" + reportSummaryString);
            } else {
                actionLogger.errorPrintln("Link Test Result: " + worstResult);
                actionLogger.actionPrintln("Link Test Reports:\n" + reportSummaryString);
            }
        }

        @Nullable
        public List<TestLinksJob.LinkTestReport> getReports() {
            return reports;
        }

        @Nullable
        public TestLinksJob.LinkTestResult getWorstResult() {
            return worstResult;
        }
    }
}
