/*
 * Runs each Ansible service declared on the nodes of the experiment's request model. Each service
 * is handled over its own SSH connection to its node. The outer constructor builds one slice per
 * node/service pair and picks one login key pair and one login finder, which every slice shares.
 * Each slice's statefulRun drives its nested states in a fixed order: connect, optionally wait for
 * finished-files, optionally upload a generated inventory, then run ansible-galaxy and
 * ansible-playbook. The nested states share the slice's ssh client and externalFileUtil, so the
 * connection state must succeed before the others run. Remote command output is streamed by reader
 * threads into JavaFX string properties and into the log.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.util.ExternalFileUtil;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.highlevel.util.StringMemorySourceFile;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.BestNodeLoginFinder;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.SocketFactory;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * A sliced state whose slices are the per-node Ansible runs; getSlices hands back the list built
 * once in the constructor.
 */
public class ExecuteAnsibleServicesState extends SlicedState<ExecuteAnsibleServicesState.ExecuteAnsibleServiceStateSlice> {
    private static final Logger LOG = LoggerFactory.getLogger(ExecuteAnsibleServicesState.class);

    /**
     * Together with the sleep below, a missing finished-file is polled up to 60 times at 10 s
     * intervals, so one file can take roughly 600 s before the wait state gives up.
     */
    public static final int MAX_EXECUTE_FINISHED_FILE_DETECTION_TRIES = 60;
    public static final int TIME_BETWEEN_FINISHED_FILE_DETECTION_TRIES_MS = 10 * 1000;

    private final Job<?> job;
    private final Experiment experiment;
    private final GeniUserProvider geniUserProvider;

    private final ProxySocketFactoryProvider proxySocketFactoryProvider;

    /**
     * Taken from the first experiment keypair entry with a non-null value, otherwise from the
     * logged-in user's own public/private key; every slice authenticates with this one pair.
     */
    @Nonnull
    private final KeyPair loginKeyPair;

    /**
     * One entry per node/service pair, in node order and then in service order; a node without
     * Ansible services contributes no slice.
     */
    private final List<ExecuteAnsibleServiceStateSlice> slices;

    /**
     * Shared by all slices to choose the hostname, port and username used for each node's SSH
     * connection.
     */
    private final BestNodeLoginFinder bestNodeLoginFinder;

    protected ExecuteAnsibleServicesState(Job<?> job, GeniUserProvider geniUserProvider, ProxySocketFactoryProvider proxySocketFactoryProvider) {
        super("Execute ansible services");
        this.job = job;
        this.experiment = job.getExperiment();
        this.geniUserProvider = geniUserProvider;
        this.proxySocketFactoryProvider = proxySocketFactoryProvider;

        // Asserts only run with assertions enabled; without them a null slice surfaces as a
        // NullPointerException on the next statement.
        assert this.experiment.getSlice() != null;

        this.slices = new ArrayList<>();
        // The FX model is requested, so the result is cast to the JavaFX implementation in order
        // to reach FXRspecNode and its Ansible services.
        FXModelRspec model = (FXModelRspec) this.experiment.getSlice().getRequestRspec().getModelRspec(ModelRspecType.FX);
        assert model != null;
        for (FXRspecNode node : model.getNodes()) {
            for (AnsibleService ansibleService : node.getAnsibleServices()) {
                this.slices.add(new ExecuteAnsibleServiceStateSlice(job, node, ansibleService));
            }
        }

        assert this.experiment.getKeypairs() != null;

        // Both values come from the same map entry, so the username passed to the login finder
        // always belongs to the chosen key pair's user; it stays null if that keypair has no user.
        String distributedSshKeysUsername = null;
        KeyPair loginKeyPair = null;
        // Stops at the first entry with a non-null KeyPair, so with several usable keypairs the
        // map's iteration order decides which one is used.
        for (Map.Entry<DistributeSshKeypair, KeyPair> e : this.experiment.getKeypairs().entrySet()) {
            if (e.getValue() != null) {
                distributedSshKeysUsername = e.getKey().getUser() == null ? null : e.getKey().getUser().getResourceName();
                loginKeyPair = e.getValue();
                break;
            }
        }
        // No distributed keypair was usable, so login falls back to the logged-in user's key; the
        // username stays null in that case.
        if (loginKeyPair == null) {
            loginKeyPair = new KeyPair(this.geniUserProvider.getLoggedInGeniUser().getPublicKey(), this.geniUserProvider.getLoggedInGeniUser().getPrivateKey());
        }
        this.loginKeyPair = loginKeyPair;

        // The login finder reads the manifest as a raw string and gets the distributed-keys
        // username found above, so logins can resolve to that distributed user where available.
        this.bestNodeLoginFinder = new BestNodeLoginFinder(this.experiment.getSlice().getManifestRspec().getStringRspec(), distributedSshKeysUsername, this.geniUserProvider.getLoggedInGeniUser(), new BestNodeLoginFinder.Feedback() {
            @Override
            public void info(String s) {
                LOG.info("DistributeSshKeysStateSlice: " + s);
            }

            @Override
            public void error(String s) {
                LOG.error("DistributeSshKeysStateSlice: " + s);
            }

            @Override
            public void debug(String s) {
                LOG.debug("DistributeSshKeysStateSlice: " + s);
            }
        });
    }

    @Override
    public Collection<ExecuteAnsibleServiceStateSlice> getSlices() {
        return this.slices;
    }

    /**
     * One node/service run; ssh and externalFileUtil are set by SetupSshConnectionState and read
     * by the later nested states of the same slice.
     */
    public class ExecuteAnsibleServiceStateSlice extends StateSlice {
        protected final FXRspecNode node;
        protected final AnsibleService ansibleService;

        private SSHClient ssh = null;
        private ExternalFileUtil externalFileUtil;

        public ExecuteAnsibleServiceStateSlice(@Nonnull Job<?> job, FXRspecNode node, AnsibleService ansibleService) {
            super(job);
            this.node = node;
            this.ansibleService = ansibleService;
        }

        @Override
        public String getName() {
            return "Execute ansible-playbook " + this.ansibleService.getExecutePlaybook() + " on " + this.node.getClientId();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            SetupSshConnectionState setupSshConnectionState = new SetupSshConnectionState();
            try {
                setAndRunState(setupSshConnectionState);
                if (setupSshConnectionState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                    return ExperimentTaskStatus.FAILED;
                }

                // The wait state is entered only when at least one execute-service on this node
                // declares a finished-file; it then checks only those services.
                if (this.node.getExecuteServices().stream().anyMatch(es -> es.getFinishedFile() != null)) {
                    WaitForExecuteServicesState waitForExecuteServicesState = new WaitForExecuteServicesState();
                    setAndRunState(waitForExecuteServicesState);
                    if (waitForExecuteServicesState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                        return ExperimentTaskStatus.FAILED;
                    }
                } else {
                    LOG.info("Did not find any execute-services with finished-file attribute. We assume that all files that are needed are present!");
                }

                // The inventory is generated and uploaded only when the service names an inventory
                // path.
                if (this.ansibleService.getInventory() != null) {
                    UploadInventoryState uploadInventoryState = new UploadInventoryState();
                    setAndRunState(uploadInventoryState);
                    if (uploadInventoryState.getStatus() != ExperimentTaskStatus.SUCCESS) {
                        return ExperimentTaskStatus.FAILED;
                    }
                } else {
                    LOG.debug("No inventory-path specified. Skipping upload inventory");
                }

                setAndRunState(new ExecuteAnsibleServiceState());
            } finally {
                // Runs on every exit path, including failure returns and exceptions thrown by
                // nested states; an IOException from close is swallowed so it cannot replace the
                // earlier result or exception.
                try {
                    if (this.ssh != null) {
                        this.ssh.close();
                    }
                } catch (IOException ignored) {
                }
            }

            return null;
        }

        /**
         * Opens the SSH connection for this slice and authenticates it; its success is a
         * precondition for every later nested state.
         */
        public class SetupSshConnectionState extends be.zalbera.ilabt.jfed.highlevel.jobs.State {
            protected SetupSshConnectionState() {
                super("Setting up SSH Connection to '" + node.getClientId() + "'");
            }

            @Override
            @Nonnull
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                // The login for this node is looked up by its unique id through the outer, shared
                // finder.
                BasicStringRspec.LoginService loginService = bestNodeLoginFinder.findBestLogin(node.getUniqueId());

                // Stored in the slice field so the later states can reuse it and statefulRun's
                // finally block can close it even if connecting fails.
                ssh = new SSHClient();
                // PromiscuousVerifier accepts whatever host key the node presents, so connecting
                // needs no prior known-hosts entry.
                ssh.addHostKeyVerifier(new PromiscuousVerifier());

                try {
                    // A null factory means a direct connection; if creating the proxy factory
                    // fails, the error is only logged and the connection is attempted directly.
                    SocketFactory socketFactory = proxySocketFactoryProvider.createProxySocketFactory(loginService.getHostname(), loginService.getPort());
                    if (socketFactory != null) {
                        LOG.debug("Using proxy for distributing keys");
                        ssh.setSocketFactory(socketFactory);
                    } else {
                        LOG.debug("No proxy needed for distributing keys");
                    }
                } catch (IOException ex) {
                    LOG.error("Error while creating ProxySocketFactory. Trying without now.", ex);
                    // try anyway
                }

                try {
                    // A connection failure ends the state with FAILED and an explanatory message
                    // rather than an exception.
                    ssh.connect(loginService.getHostname(), loginService.getPort());
                } catch (IOException e) {
                    updateMessage("Error while connecting to " + loginService.getHostname() + ": " + e.getMessage());
                    LOG.error("Error while connecting to {}: {}", loginService.getHostname(), e.getMessage(), e);
                    return ExperimentTaskStatus.FAILED;
                }

                // authenticate
                try {
                    // KeyPairWrapper adapts the java.security KeyPair to sshj; externalFileUtil is
                    // created only after authentication succeeds, so the upload state can rely on
                    // it.
                    ssh.authPublickey(loginService.getUsername(), new KeyPairWrapper(loginKeyPair));
                    externalFileUtil = new ExternalFileUtil(ssh);
                } catch (UserAuthException e) {
                    updateMessage("Could not authenticate: " + e.getMessage());
                    LOG.error("Authentication failed on {}: {}", node.getClientId(), e.getMessage(), e);
                    return ExperimentTaskStatus.FAILED;
                } catch (TransportException e) {
                    updateMessage("Error while authenticating: " + e.getMessage());
                    LOG.error("Error while authenticating on {}: {}", node.getClientId(), e.getMessage(), e);
                    return ExperimentTaskStatus.FAILED;
                }

                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Polls the node until the finished-file of each execute-service that declares one exists,
         * before Ansible is run.
         */
        public class WaitForExecuteServicesState extends be.zalbera.ilabt.jfed.highlevel.jobs.State {
            protected WaitForExecuteServicesState() {
                super("Waiting for execute-services to finish on " + node.getClientId());
            }

            @Override
            @Nonnull
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                try {
                    // Services are checked one after another, so the worst-case total wait grows
                    // with the number of services that declare a finished-file.
                    for (FXExecuteService executeService : node.getExecuteServices()) {
                        if (executeService.getFinishedFile() == null)
                            continue;

                        boolean fileFound = false;
                        int tries = 0;
                        while (!fileFound && tries < MAX_EXECUTE_FINISHED_FILE_DETECTION_TRIES) {
                            // A fresh session is opened for each probe and closed in the finally
                            // block, since each sshj session carries one command.
                            Session session = ssh.startSession();
                            try {
                                // `test -f` exits with 0 only when the path exists as a regular
                                // file, so the exit status alone decides whether the file was
                                // found.
                                Session.Command command = session.exec("test -f " + executeService.getFinishedFile());
                                command.join();
                                fileFound = (command.getExitStatus() == 0);
                            } finally {
                                session.close();
                            }

                            // The sleep happens only after a miss, so a file found on the third
                            // probe costs two waits (20 s) and no delay after success.
                            tries++;
                            if (!fileFound) {
                                updateMessage("Looked for '" + executeService.getFinishedFile() + "' " + tries + " times.");
                                Thread.sleep(TIME_BETWEEN_FINISHED_FILE_DETECTION_TRIES_MS);
                            }
                        }

                        // The first file that never appears fails the whole state, and the
                        // remaining services are not checked.
                        if (!fileFound) {
                            updateMessage("Timed out while waiting for finished-file '" + executeService.getFinishedFile() + "' to appear");
                            return ExperimentTaskStatus.FAILED;
                        } else {
                            updateMessage("Found finished-file '" + executeService.getFinishedFile() + "'");
                        }
                    }
                } catch (IOException ex) {
                    LOG.error("Error while waiting for finished-files on {}", node.getClientId(), ex);
                    updateMessage("Error while waiting for finished-files on " + node.getClientId() + ": " + ex.getMessage());
                    return ExperimentTaskStatus.FAILED;
                }

                updateMessage("Found all finished-files");
                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Builds an Ansible inventory from the request model and copies it to the node over SCP.
         */
        public class UploadInventoryState extends be.zalbera.ilabt.jfed.highlevel.jobs.State {
            private final FXModelRspec request;
            private final FXModelRspec manifest;

            private final BestNodeLoginFinder bestNodeLoginFinder;

            protected UploadInventoryState() {
                super("Uploading inventory on " + node.getClientId());

                // Both models are parsed in the constructor, and a parse failure throws a
                // RuntimeException; that happens inside statefulRun's try block, so the ssh client
                // is still closed.
                assert ExecuteAnsibleServiceStateSlice.this.experiment.getNewRequestRspecSource() != null;
                // The request model comes from the experiment's new request rspec source, not from
                // the slice's request rspec used in the outer constructor.
                this.request = (FXModelRspec) ExecuteAnsibleServiceStateSlice.this.experiment.getNewRequestRspecSource().getModelRspec(ModelRspecType.FX);
                if (this.request == null) {
                    LOG.error("Cannot create inventory file because parsing request rspec failed");
                    throw new RuntimeException("Cannot create inventory file because parsing request rspec failed");
                }

                assert ExecuteAnsibleServiceStateSlice.this.experiment.getSlice() != null;
                this.manifest = (FXModelRspec) ExecuteAnsibleServiceStateSlice.this.experiment.getSlice().getManifestRspec().getModelRspec(ModelRspecType.FX);
                if (this.manifest == null) {
                    LOG.error("Cannot create inventory file because parsing manifest rspec failed");
                    throw new RuntimeException("Cannot create inventory file because parsing manifest rspec failed");
                }

                // This finder gets no distributed-keys username, unlike the outer one, so
                // inventory logins are resolved without that user.
                this.bestNodeLoginFinder = new BestNodeLoginFinder(ExecuteAnsibleServiceStateSlice.this.experiment.getSlice().getManifestRspec().getStringRspec(), null, geniUserProvider.getLoggedInGeniUser(), new BestNodeLoginFinder.Feedback() {

                    @Override
                    public void info(String s) {
                        LOG.info(s);
                    }

                    @Override
                    public void error(String s) {
                        LOG.error(s);
                    }

                    @Override
                    public void debug(String s) {
                        LOG.debug(s);
                    }
                });
            }

            /**
             * Covers every node of the request, not just this slice's node. Nodes without groups
             * are written first with no header, then each group gets a "[name]" section; for
             * example, a (no group), b (web) and c (web, db) give "a…", a blank line, "[web]" with
             * b and c, a blank line, and "[db]" with c. HashMultimap leaves the group order
             * unspecified.
             */
            public String createInventoryFile() {
                Multimap<String, FXRspecNode> nodesPerGroup = HashMultimap.create();
                for (FXRspecNode node : request.getNodes()) {
                    if (node.getAnsibleGroups().isEmpty()) {
                        nodesPerGroup.put(null, node);
                    } else {
                        // A node in several groups is listed once under each of them.
                        node.getAnsibleGroups().forEach(name -> {
                            nodesPerGroup.put(name, node);
                        });
                    }
                }

                StringBuilder inventory = new StringBuilder();

                if (nodesPerGroup.containsKey(null)) {
                    // removeAll also removes the null key, so the group loop below never writes a
                    // "[null]" header.
                    Collection<FXRspecNode> grouplessNodes = nodesPerGroup.removeAll(null);
                    grouplessNodes.forEach(groupless -> {
                        writeNodeToInventory(groupless, inventory);
                    });
                    inventory.append('\n');
                }
                for (String groupName : nodesPerGroup.keySet()) {
                    inventory.append("[").append(groupName).append("]\n");
                    nodesPerGroup.get(groupName).forEach(groupedNode -> {
                        writeNodeToInventory(groupedNode, inventory);
                    });
                    inventory.append('\n');
                }

                return inventory.toString();
            }

            /**
             * Writes one tab-separated host line. For example, a login on host h, port 2222, user
             * u gives "n1\tansible_host=h\tansible_port=2222\tansible_user=u"; port 22 and a
             * username equal to the logged-in user's URN resource name are left out.
             */
            private void writeNodeToInventory(FXRspecNode node, StringBuilder inventory) {
                BasicStringRspec.LoginService loginService = this.bestNodeLoginFinder.findBestLogin(node.getUniqueId());
                inventory.append(node.getClientId()).append("\tansible_host=").append(loginService.getHostname());
                if (loginService.getPort() != 22) {
                    inventory.append("\tansible_port=").append(loginService.getPort());
                }
                if (!Objects.equals(loginService.getUsername(), geniUserProvider.getLoggedInGeniUser().getUserUrn().getResourceName())) {
                    inventory.append("\tansible_user=").append(loginService.getUsername());
                }
                inventory.append('\n');
            }

            @Override
            @Nonnull
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                // statefulRun enters this state only when an inventory path is set, so the
                // explicit path is the one used there.
                String inventoryFilename;
                if (ansibleService.getInventory() != null) {
                    inventoryFilename = ansibleService.getInventory();
                } else {
                    inventoryFilename = "/etc/ansible/hosts";
                }

                try {
                    String inventory = createInventoryFile();
                    // The inventory is built in memory and sent over the same SSH connection via
                    // SCP; ExternalFileUtil splits the path into the remote folder and the file
                    // name.
                    ssh.newSCPFileTransfer().upload(new StringMemorySourceFile(externalFileUtil.getBasename(inventoryFilename), inventory), externalFileUtil.getFolder(inventoryFilename));
                } catch (IOException ex) {
                    LOG.error("Error while uploading inventory-file to {} on {}", inventoryFilename, node.getClientId(), ex);
                    updateMessage(String.format("Error while uploading inventory-file to %s on %s: %s", inventoryFilename, node.getClientId(), ex.getMessage()));
                    return ExperimentTaskStatus.FAILED;
                }

                return ExperimentTaskStatus.SUCCESS;
            }
        }

        /**
         * Runs the optional ansible-galaxy install and then the playbook. Each property starts
         * empty and every streamed line is appended after a newline, so non-empty text begins with
         * '\n'.
         */
        public class ExecuteAnsibleServiceState extends be.zalbera.ilabt.jfed.highlevel.jobs.State {
            private final StringProperty galaxyInputStream = new SimpleStringProperty("");
            private final StringProperty galaxyErrorStream = new SimpleStringProperty("");

            private final StringProperty playbookInputStream = new SimpleStringProperty("");
            private final StringProperty playbookErrorStream = new SimpleStringProperty("");

            protected ExecuteAnsibleServiceState() {
                super("Executing ansible-playbook '" + ansibleService.getExecutePlaybook() + "' on " + node.getClientId());
            }

            @Override
            @Nonnull
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
                try {
                    // The galaxy step runs only when a requirements file is given; without one the
                    // playbook runs directly.
                    if (ansibleService.getInstallRequirements() != null) {
                        // The path is split at its last '/': "deploy/reqs.yml" gives folder
                        // "deploy" and file "reqs.yml", while "reqs.yml" has no divider (-1) and
                        // gives folder "." and the whole name.
                        int dividerPosition = ansibleService.getInstallRequirements().lastIndexOf('/');

                        String folder = dividerPosition < 0 ? "." : ansibleService.getInstallRequirements().substring(0, dividerPosition);
                        String filename = ansibleService.getInstallRequirements().substring(dividerPosition + 1);

                        String galaxyCommand = ansibleService.getGalaxyCommand();
                        if (galaxyCommand == null)
                            galaxyCommand = "ansible-galaxy";

                        // The command changes into the requirements folder first, so roles are
                        // installed into a "roles" directory next to the requirements file.
                        String galaxyCommandString = String.format("cd %s && %s install -r %s -p roles", folder, galaxyCommand, filename);
                        LOG.debug("Executing galaxy command: " + galaxyCommandString);

                        Session.Command c = ssh.startSession().exec(galaxyCommandString);

                        // The reader threads are started before join, so output reaches the
                        // properties and the log while the command is still running.
                        new InputStreamToStringPropertyReaderThread(c.getInputStream(), galaxyInputStream, Level.INFO, "GALAXY-OUTPUT: ").start();
                        new InputStreamToStringPropertyReaderThread(c.getErrorStream(), galaxyErrorStream, Level.WARN, "GALAXY-ERROR: ").start();

                        c.join();

                        // A non-zero galaxy exit aborts the state before the playbook is started.
                        if (c.getExitStatus() != 0) {
                            updateMessage("ansible-galaxy execution was unsuccessful. Aborting");
                            return ExperimentTaskStatus.FAILED;
                        }
                    }

                    assert ansibleService.getExecutePlaybook() != null;
                    int dividerPosition = ansibleService.getExecutePlaybook().lastIndexOf('/');

                    String folder = dividerPosition < 0 ? "." : ansibleService.getExecutePlaybook().substring(0, dividerPosition);
                    String filename = ansibleService.getExecutePlaybook().substring(dividerPosition + 1);

                    String playbookCommand = ansibleService.getPlaybookCommand();
                    if (playbookCommand == null)
                        playbookCommand = "ansible-playbook";

                    // For example, playbook "site/main.yml" with debug on, inventory "hosts" and
                    // logfile "/tmp/a.log" gives "set -o pipefail; cd site && ansible-playbook
                    // main.yml -v -i 'hosts' 2>&1 | tee '/tmp/a.log'".
                    String arguments = "";
                    arguments += filename;
                    // A null debug flag counts as off.
                    if (ansibleService.getDebug() == Boolean.TRUE) {
                        arguments += " -v";
                    }
                    if (ansibleService.getInventory() != null) {
                        arguments += " -i '" + ansibleService.getInventory() + "'";
                    }
                    if (ansibleService.getLogfile() != null) {
                        // use tee to output to stdout as well as to the log file
                        arguments += " 2>&1 | tee '" + ansibleService.getLogfile() + "'";
                    }

                    // pipefail is added only with a logfile. Without it, the pipeline's exit
                    // status would come from tee, and a failed playbook would look successful.
                    // With a logfile, stderr is merged into stdout, so the error property receives
                    // nothing.
                    String playbookCommandString = String.format("%scd %s && %s %s", ansibleService.getLogfile() != null ? "set -o pipefail; " : "", folder, playbookCommand, arguments);
                    LOG.debug("Executing playbook command: " + playbookCommandString);
                    Session.Command c = ssh.startSession().exec(playbookCommandString);

                    new InputStreamToStringPropertyReaderThread(c.getInputStream(), playbookInputStream, Level.INFO, "PLAYBOOK-OUTPUT: ").start();
                    new InputStreamToStringPropertyReaderThread(c.getErrorStream(), playbookErrorStream, Level.WARN, "PLAYBOOK-ERROR: ").start();

                    c.join();

                    // Only the remote exit status decides the outcome; the streamed output is not
                    // inspected.
                    if (c.getExitStatus() != 0) {
                        updateMessage("ansible-playbook execution was unsuccessful.");
                        return ExperimentTaskStatus.FAILED;
                    }
                } catch (TransportException | ConnectionException ex) {
                    // SSH transport and connection failures become a JFedException instead of a
                    // FAILED status, so they propagate through statefulRun after its finally block
                    // closes ssh.
                    throw new JFedException("SSH-exception while executing ansible: " + ex.getMessage(), ex);
                }

                return ExperimentTaskStatus.SUCCESS;
            }

            /**
             * These getters expose the live output properties and the node/service of this run to
             * callers.
             */
            public StringProperty getGalaxyInputStream() {
                return galaxyInputStream;
            }

            public StringProperty getGalaxyErrorStream() {
                return galaxyErrorStream;
            }

            public StringProperty getPlaybookInputStream() {
                return playbookInputStream;
            }

            public StringProperty getPlaybookErrorStream() {
                return playbookErrorStream;
            }

            public FXRspecNode getNode() {
                return node;
            }

            public AnsibleService getAnsibleService() {
                return ansibleService;
            }
        }
    }

    /**
     * Drains one remote output stream line by line into a StringProperty and, optionally, into the
     * log.
     */
    private static class InputStreamToStringPropertyReaderThread extends Thread {
        private final InputStream inputStream;
        private final StringProperty output;

        private final String logPrefix;
        private final LogFunction logFunction;

        private InputStreamToStringPropertyReaderThread(InputStream inputStream, StringProperty output, @Nullable Level logLevel, String logPrefix) {
            this.inputStream = inputStream;
            this.output = output;
            this.logPrefix = logPrefix;

            // The SLF4J method is chosen once here; a null level or one not listed leaves
            // logFunction null, and the lines are still collected but not logged.
            if (logLevel != null) {
                switch (logLevel) {
                    case TRACE:
                        this.logFunction = LOG::trace;
                        break;
                    case DEBUG:
                        this.logFunction = LOG::debug;
                        break;
                    case INFO:
                        this.logFunction = LOG::info;
                        break;
                    case WARN:
                        this.logFunction = LOG::warn;
                        break;
                    case ERROR:
                        this.logFunction = LOG::error;
                        break;
                    default:
                        this.logFunction = null;
                }
            } else {
                this.logFunction = null;
            }
        }

        @Override
        public void run() {
            try {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(inputStream));

                String s;
                // readLine returns null at end of stream, which ends the loop once the remote side
                // closes that stream.
                while ((s = stdInput.readLine()) != null) {
                    // Each line is also echoed to standard output, whether or not a log level was
                    // given.
                    System.out.println(s);
                    final String line = s;
                    if (this.logFunction != null) {
                        this.logFunction.log(this.logPrefix + line);
                    }
                    // The property is updated on the JavaFX application thread; because the read
                    // and the append both happen inside the runnable, and runnables run in
                    // submission order, lines keep their order and none are lost.
                    Platform.runLater(() -> this.output.setValue(this.output.get() + '\n' + line));
                }
                // The stream is closed only after a normal end of input; after an IOException it
                // is only logged.
                inputStream.close();
            } catch (IOException ex) {
                LOG.error("Error while reading from InputStream to StringProperty", ex);
            }
        }

        /**
         * Lets the constructor bind any of the SLF4J level methods as one method reference.
         */
        private interface LogFunction {
            void log(String s);
        }
    }
}
