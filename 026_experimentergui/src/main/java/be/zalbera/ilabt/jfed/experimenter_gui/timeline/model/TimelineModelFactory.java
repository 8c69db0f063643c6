/*
 * Singleton that keeps the injected SSH pool factory and timeline node factory and passes them to
 * the two TimelineModel constructors, so callers supply only an experiment for a live model or an
 * rspec for an offline one.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.model;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SshConnectionPoolFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineNodeFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimelineModelFactory {
    private final SshConnectionPoolFactory sshConnectionPoolFactory;
    private final TimelineNodeFactory timelineNodeFactory;

    @Inject
    public TimelineModelFactory(SshConnectionPoolFactory sshConnectionPoolFactory, TimelineNodeFactory timelineNodeFactory) {
        this.sshConnectionPoolFactory = sshConnectionPoolFactory;
        this.timelineNodeFactory = timelineNodeFactory;
    }

    public TimelineModel createControllerModel(Experiment experiment) {
        return new TimelineModel(experiment, sshConnectionPoolFactory, timelineNodeFactory);
    }

    /**
     * The offline variant takes no SSH pool factory, so the model it returns has no SSH pool.
     */
    public TimelineModel createControllerModel(FXModelRspec modelRspec) {
        return new TimelineModel(modelRspec, timelineNodeFactory);
    }

}
