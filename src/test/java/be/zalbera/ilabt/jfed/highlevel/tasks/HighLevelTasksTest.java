/*
 * Starts a TestbedStandIn in a temporary directory, builds a user from its PEM file, and asks a
 * Guice injector for the HighLevelTaskFactory and the TaskThread that runs the tasks. Each test
 * creates a slice first. It then drives a sliver through create, status polling, restart, reload,
 * console, manifest, keys, renew and delete, or through allocate and provision, or into a failing
 * status wait. The run helper adds one task, waits for it and fails the test unless the task ended
 * in SUCCESS.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityInfo;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.*;

/**
 * The high-level tasks as the jobs and cli2 run them: made by the HighLevelTaskFactory of the Guice modules, run
 * on the TaskThread (with their credential tasks as dependencies) against the testbed stand-in.
 */
public class HighLevelTasksTest {
    /**
     * One exclusive raw-pc node, bound to the AM of the TestbedStandIn by its component manager
     * URN.
     */
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\"><sliver_type name=\"raw-pc\"/></node></rspec>";

    private TestbedStandIn standIn;
    private HighLevelTaskFactory hltf;
    private TaskThread taskThread;
    private Server server;
    private GeniUser user;

    @Before
    public void start() throws Exception {
        Path dir = Files.createTempDirectory("standin");
        standIn = new TestbedStandIn(0, dir, 0);
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        // This first injector has no user and is used only to read the server list from
        // testbeds.json; its first server is the one the user and slivers are tied to.
        server = Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(), prefs).getInstance(TestbedInfoSource.class).getServers().get(0);
        // The user's URN, key and certificate chain are read from the PEM file the TestbedStandIn
        // provides, then rebuilt as a SimpleGeniUser tied to that server.
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null);
        user = new SimpleGeniUser(server, loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);
        // Both injectors get the same preferences module, so both read the same testbeds.json.
        Injector injector = Guice.createInjector(new BasicAuthoritiesModule(), new DirectUserModule(user), new PreLoginCoreModule(),
                new PostLoginCoreModule(), new HighLevelModule(), prefs);
        hltf = injector.getInstance(HighLevelTaskFactory.class);
        taskThread = injector.getInstance(TaskThread.class);
    }

    @After
    public void stop() {
        taskThread.requestStop();
        standIn.close();
    }

    private <T extends Task> T run(T task) throws InterruptedException {
        TaskExecution<T> execution = taskThread.addTask(task);
        execution.waitUntilCompleted();
        // The assertion message carries the task name and its exception, so a failed step shows
        // why it failed.
        assertEquals(task.getName() + ": " + execution.getException(), TaskExecution.TaskState.SUCCESS, execution.getState());
        return task;
    }

    @Test
    public void createSliverWaitRestartRenewAndDelete() throws Exception {
        assertTrue(run(hltf.listSubAuthorities()).getSubAuthNames().contains("standinproject"));
        Slice slice = run(hltf.createSlice("hltest", "standinproject", null)).getSlice();
        slice.setRequestRspec(new RequestRspecSource(REQUEST, ModelRspecType.BASIC));
        Instant end = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);

        UserSpec me = new UserSpec(user.getUserUrnString(), "ssh-rsa AAAA test");
        // The user spec pairs the test user's URN with an ssh-rsa key string.
        CreateSliverTask create = run(hltf.createSliver(slice, end, new AuthorityInfo(new SfaAuthority(server)), List.of(me)));
        assertEquals(1, create.getCreatedSlivers().size());
        Sliver sliver = create.getCreatedSlivers().iterator().next();

        // Polls status until the sliver is ready or has failed; on success the slice's global
        // status must be READY, and the status text is shown if a fatal stop ended the wait.
        GetStatusUntilReadyOrFailTask ready = run(hltf.getStatusUntilReadyOrFail(new SfaAuthority(server), slice));
        assertTrue(ready.isFinished());
        assertFalse(ready.getStatus(), ready.isFatalStop());
        assertEquals(StatusDetails.SliverStatus.READY, slice.getStatus().getGlobalStatus());

        run(hltf.restartSliver(sliver));
        run(hltf.reloadOS(sliver));
        assertTrue(run(hltf.openConsole(sliver)).getUrl().toExternalForm().startsWith(standIn.getBaseUrl() + "/console/"));
        ListSliceResourcesTask resources = run(hltf.listSliceResources(slice, server));
        // The slice manifest must mention the sliver created above by its URN.
        assertTrue(resources.getManifest().contains(sliver.getUrnString()));

        assertTrue(run(hltf.getSliceMembersSSHKeys(slice)).getUserSpecs().stream().anyMatch(u -> u.getUrn().equals(user.getUserUrnString())));
        // After the key fetch, the slice's user list must include the test user.
        assertTrue(slice.getUsers().contains(user.getUserUrn()));

        // Truncated to whole seconds so that the slice's expiration date, read back after
        // renewSlice, can equal it exactly.
        Instant later = Instant.now().plus(10, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        run(hltf.renewSlice(slice, later, false));
        assertEquals(later, slice.getExpirationDate());

        // After deleting at that server, the slice must have no slivers left there.
        run(hltf.deleteSliversAtAuthority(slice, server));
        assertTrue(slice.findSlivers(server).isEmpty());
    }

    /** The two-step start on an AM v3: Allocate (AllocateSliverTask), then Provision. */
    @Test
    public void allocateThenProvision() throws Exception {
        Slice slice = run(hltf.createSlice("hlalloc", "standinproject", null)).getSlice();
        slice.setRequestRspec(new RequestRspecSource(REQUEST, ModelRspecType.BASIC));
        Instant end = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        AllocateSliverTask allocate = run(hltf.allocateSliver(slice, end, new AuthorityInfo(new SfaAuthority(server))));
        assertEquals(1, allocate.getCreatedSlivers().size());
        ProvisionSliverTask provision = run(hltf.provisionSliver(slice, end, server, List.of(new UserSpec(user.getUserUrnString(), "ssh-rsa AAAA test"))));
        // The provision manifest must carry username tester, and provisioning must report no newly
        // created slivers; the one sliver came from the allocate step.
        assertTrue(provision.getManifestRspec().contains("username=\"tester\""));
        assertTrue(provision.getCreatedSlivers().isEmpty());
    }

    /** A status call that fails (no credential for the slice) ends the waiting as a fatal stop, and it is finished. */
    @Test
    public void statusErrorIsFatalStop() throws Exception {
        Slice other = run(hltf.createSlice("hlother", "standinproject", null)).getSlice();
        GetStatusUntilReadyOrFailTask wait = hltf.getStatusUntilReadyOrFail(new SfaAuthority(server), other);
        // The task is added directly instead of through run, because run would require SUCCESS,
        // which this case does not expect.
        taskThread.addTask(wait).waitUntilCompleted();
        assertTrue(wait.isFinished());
        assertTrue(wait.isFatalStop());
    }
}
