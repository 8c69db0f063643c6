package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.ExperimentPart;

/** The branch of a sliced state that works on one experiment part. */
public abstract class ExperimentPartStateSlice<P extends ExperimentPart> extends StateSlice {
    protected final P experimentPart;

    protected ExperimentPartStateSlice(Job<?> job, P experimentPart) {
        super(job);
        this.experimentPart = experimentPart;
    }

    public P getExperimentPart() {
        return experimentPart;
    }

    @Override
    public String getName() {
        return experimentPart.getName();
    }
}
