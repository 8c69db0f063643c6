package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.jfed.gts_highlevel.GtsModule;
import be.zalbera.jfed.gts_highlevel.GtsPreferenceKey;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.gts.GtsStandIn;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Runs the GTS tasks as the program joins them (Guice GtsModule, endpoint preference, "gts" login in the password
 * manager, task thread with the login task as dependency) against the stand-in: create a project, start the
 * resources of a type until they are active, stop them and delete the project.
 */
public class GtsTasksTest {
    private GtsStandIn standIn;
    private final TaskThread taskThread = new TaskThread();

    @Before
    public void start() throws Exception {
        standIn = new GtsStandIn(0, Map.of("alice", "secret"));
    }

    @After
    public void stop() {
        taskThread.requestStop();
        standIn.stop();
    }

    private <T extends Task> T run(T task) throws InterruptedException {
        TaskExecution<T> execution = taskThread.addTask(task);
        execution.waitUntilCompleted();
        assertEquals(String.valueOf(execution.getException()), TaskExecution.TaskState.SUCCESS, execution.getState());
        return task;
    }

    private GtsTaskFactory taskFactory(String password) {
        JFedPreferences preferences = mock(JFedPreferences.class);
        when(preferences.hasKey(GtsPreferenceKey.PREF_GTS_ENDPOINT)).thenReturn(true);
        when(preferences.getString(GtsPreferenceKey.PREF_GTS_ENDPOINT)).thenReturn("http://127.0.0.1:" + standIn.getPort());
        GeniUserProvider userProvider = mock(GeniUserProvider.class);
        when(userProvider.isUserLoggedIn()).thenReturn(true);
        JFedPasswordManager passwordManager = new JFedPasswordManager();
        Injector injector = Guice.createInjector(new GtsModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(JFedPreferences.class).toInstance(preferences);
                bind(GeniUserProvider.class).toInstance(userProvider);
                bind(JFedPasswordManager.class).toInstance(passwordManager);
                bind(JFedTrustStore.class).toInstance(new JFedTrustStore());
                bind(TaskThread.class).toInstance(taskThread);
            }
        });
        injector.getInstance(GtsModel.class); // loads the (empty) stored logins
        passwordManager.addLogin(new JFedPasswordManager.LoginInfo("gts", "alice", password));
        return injector.getInstance(GtsTaskFactory.class);
    }

    @Test
    public void createProjectStartAndStopResources() throws Exception {
        GtsTaskFactory tasks = taskFactory("secret");
        CreateGtsProjectTask create = run(tasks.createCreateGtsProjectTask("exp1", "exp1_vpn", "pw", Collections.singletonList("alice")));
        assertEquals("exp1", create.getProject().getId());

        StartGtsResourcesTask start = run(tasks.createStartGtsResourcesTask("Topo",
                "Topo {\n\thost {\n\t\tid = \"h1\"\n\t}\n\tlink {\n\t\tid = \"l1\"\n\t}\n}\n", create.getProject()));
        assertEquals("Topo", start.getType().getName());
        UpdateGtsReservationTask update = tasks.createUpdateGtsReservationTask(create.getProject(), start.getReservation().getId());
        for (int i = 0; i < 3 && !update.isFinalState(); i++)
            run(update);
        assertEquals(GtsXmlReservation.Status.ACTIVE, update.getResult().getStatus());

        run(tasks.createStopGtsResourcesTask(update.getResult(), start.getType(), create.getProject()));
        run(tasks.createDeleteGtsProjectTask(create.getProject()));
    }

    @Test
    public void creatingAProjectWithAWrongPasswordFails() throws Exception {
        TaskExecution<CreateGtsProjectTask> execution = taskThread.addTask(
                taskFactory("wrong").createCreateGtsProjectTask("exp1", "v", "pw", Collections.singletonList("alice")));
        execution.waitUntilCompleted();
        assertEquals(TaskExecution.TaskState.FAILED, execution.getState());
    }
}
