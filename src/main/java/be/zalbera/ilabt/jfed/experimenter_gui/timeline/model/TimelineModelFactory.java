/*
 * Builds TimelineModel instances from the injected factories: one overload ties the model to a
 * live experiment and its SSH connection pool, the other wraps a bare FXModelRspec as an offline
 * editor with no experiment or connections.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.model;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SshConnectionPoolFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineNodeFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimelineModelFactory {
    /**
     * May be null; then only the FXModelRspec overload can build a model.
     */
    @Nullable
    private final SshConnectionPoolFactory sshConnectionPoolFactory;
    @Nonnull
    private final TimelineNodeFactory timelineNodeFactory;

    @Inject
    public TimelineModelFactory(@Nullable SshConnectionPoolFactory sshConnectionPoolFactory, @Nonnull TimelineNodeFactory timelineNodeFactory) {
        this.sshConnectionPoolFactory = sshConnectionPoolFactory;
        this.timelineNodeFactory = timelineNodeFactory;
    }

    public TimelineModel createControllerModel(@Nonnull final Experiment experiment) {
        // The experiment constructor gets its SSH pool from this factory, so a missing factory
        // fails here before any model is built.
        if (sshConnectionPoolFactory == null) {
            throw new IllegalStateException("When creating a TimeLineModel with an experiment, the sshConnectionPoolFactory should be non-null");
        }
        return new TimelineModel(experiment, sshConnectionPoolFactory, timelineNodeFactory);
    }

    public TimelineModel createControllerModel(@Nonnull final FXModelRspec modelRspec) {
        return new TimelineModel(modelRspec, timelineNodeFactory);
    }

}
