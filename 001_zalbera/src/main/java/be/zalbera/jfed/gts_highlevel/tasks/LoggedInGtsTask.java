/*
 * Base for GTS tasks that need a login. It declares the login task as a dependency, then on each
 * run builds a reservation manager from the credentials held in GtsModel and passes it to
 * doGtsRMTask, which is all a subclass implements.
 */
package be.zalbera.jfed.gts_highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManager;
import be.zalbera.jfed.gts_highlevel.controller.GtsReservationManagerFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

public abstract class LoggedInGtsTask extends GtsTask {

    private final JavaFXLogger logger;
    private final GtsReservationManagerFactory gtsReservationManagerFactory;
    private final Provider<GtsLoginTask> loginGtsTaskProvider;
    protected final GtsModel gtsModel;

    public LoggedInGtsTask(String name, JavaFXLogger logger, GtsReservationManagerFactory gtsReservationManagerFactory, Provider<GtsLoginTask> loginGtsTaskProvider, GtsModel gtsModel) {
        super(name);
        this.logger = logger;
        this.gtsReservationManagerFactory = gtsReservationManagerFactory;
        this.loginGtsTaskProvider = loginGtsTaskProvider;
        this.gtsModel = gtsModel;
    }

    @Override
    protected final void doGtsTask(TaskExecution taskExecution) throws GtsException {
        // Depends on the login task having stored credentials first; the assert runs only when
        // assertions are enabled, otherwise a null is passed on to the factory.
        assert gtsModel.getCredentials() != null;
        // A new manager is built on every run, so it uses whatever credentials the model holds at
        // that moment.
        GtsReservationManager reservationManager = gtsReservationManagerFactory.createGtsReservationManager(gtsModel.getCredentials(), JavaFXLogger.wrap(logger, taskExecution));
        doGtsRMTask(taskExecution, reservationManager);
    }

    protected abstract void doGtsRMTask(TaskExecution taskExecution, GtsReservationManager reservationManager) throws GtsException;

    @Override
    public List<Task> initDependsOn() {
        // GtsLoginTask is annotated @Singleton, so an injector that honours it gives every
        // logged-in task the same login task, and that task's newExecutionNeeded decides whether
        // the login runs again.
        return Collections.singletonList(loginGtsTaskProvider.get());
    }
}
