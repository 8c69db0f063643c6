/*
 * Builds one slice per experiment part, lazily on the first getSlices call, by asking the
 * subclass's createJobSlice for each part together with that part's controller from the
 * ExperimentPartControllerManager. When no part collection is given, all parts of the experiment
 * are used.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartController;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A SlicedState that creates Slices per experimentPart
 */
public abstract class ExperimentPartsSlicedState<JS extends ExperimentPartStateSlice> extends SlicedState<JS> {
    private final Experiment experiment;

    /**
     * Stays null until the first getSlices call fills it.
     */
    Map<ExperimentPart, JS> experimentPartJobSlices = null;
    private final ExperimentPartControllerManager manager;
    private final Collection<ExperimentPart> parts;
    
    protected ExperimentPartsSlicedState(String name, Experiment experiment, ExperimentPartControllerManager manager) {
        this(name, experiment, null, manager);
    }
    protected ExperimentPartsSlicedState(String name, Experiment experiment, Collection<ExperimentPart> experimentParts, ExperimentPartControllerManager manager) {
        super(name);
        
        this.experiment = experiment;
        this.manager=manager;
        // The part collection is fixed here; getSlices never asks the experiment again.
        parts=experimentParts!=null ? experimentParts : experiment.getParts();
    }
    
    private void initializeStateSlices() {
        experimentPartJobSlices = new HashMap<>();
        
        for (ExperimentPart experimentPart : parts) {
            ExperimentPartController controller=manager.getController(experimentPart);
            // Unchecked cast: a subclass returning a slice of another type only fails later, where
            // the value is used as JS.
            JS jobSlice= (JS) createJobSlice(controller, experimentPart);
            experimentPartJobSlices.put(experimentPart, jobSlice);
        }
    }
    
    /**
     * Synchronized so concurrent first calls create the slices only once; the map's values view is
     * returned, one slice per distinct part.
     */
    @Override
    public final synchronized Collection<JS> getSlices() {
        if (experimentPartJobSlices==null)
            initializeStateSlices();
        return experimentPartJobSlices.values();
    }
    
    /**
     * Create the ExperimentPartJobSlice for the specified ExperimentPart
     * @param controller the controller of the ExperimentPart
     * @param experimentPart the ExperimentPart part that wants a jobslice created
     * @return the created jobslice
     */
    public abstract <EP extends ExperimentPart> ExperimentPartStateSlice createJobSlice(ExperimentPartController<EP> controller, EP experimentPart);

}
