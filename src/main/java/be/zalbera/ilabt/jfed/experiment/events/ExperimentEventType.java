package be.zalbera.ilabt.jfed.experiment.events;

/**
 * The kind of an {@link ExperimentEvent}; handlers are registered per type.
 */
public final class ExperimentEventType<T extends ExperimentEvent> {
    private final String name;

    public ExperimentEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
