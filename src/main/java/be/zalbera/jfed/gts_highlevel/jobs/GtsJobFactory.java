/*
 * Singleton that receives the task thread, the GTS model and the GTS task factory by injection
 * through a package-private constructor and keeps them in final fields.
 */
package be.zalbera.jfed.gts_highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GtsJobFactory {
    private final TaskThread tt;
    private final GtsModel model;
    private final GtsTaskFactory gtsTaskFactory;

    @Inject
    GtsJobFactory(TaskThread tt, GtsModel model, GtsTaskFactory gtsTaskFactory) {
        this.tt = tt;
        this.model = model;
        this.gtsTaskFactory = gtsTaskFactory;
    }


}
