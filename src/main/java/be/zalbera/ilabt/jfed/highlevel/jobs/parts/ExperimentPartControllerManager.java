package be.zalbera.ilabt.jfed.highlevel.jobs.parts;

import be.zalbera.ilabt.jfed.experiment.ExperimentPart;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the controller for each kind of experiment part.
 */
public class ExperimentPartControllerManager {
    private final Map<Class<? extends ExperimentPart>, ExperimentPartController<?>> controllers = new LinkedHashMap<>();

    private final boolean strict;

    /** @param strict when true, asking the controller of a part nobody handles is an error; else it gives null */
    public ExperimentPartControllerManager(boolean strict) {
        this.strict = strict;
    }

    public <P extends ExperimentPart> void registerController(Class<P> partClass, ExperimentPartController<P> controller) {
        controllers.put(partClass, controller);
    }

    @SuppressWarnings("unchecked")
    public <P extends ExperimentPart> ExperimentPartController<P> getController(P experimentPart) {
        for (Map.Entry<Class<? extends ExperimentPart>, ExperimentPartController<?>> e : controllers.entrySet())
            if (e.getKey().isInstance(experimentPart))
                return (ExperimentPartController<P>) e.getValue();
        if (!strict)
            return null;
        throw new IllegalArgumentException("No controller registered for " + experimentPart.getClass().getName());
    }

    public Collection<ExperimentPartController<?>> getControllers() {
        return controllers.values();
    }
}
