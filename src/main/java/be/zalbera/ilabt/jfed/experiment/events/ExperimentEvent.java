package be.zalbera.ilabt.jfed.experiment.events;

/**
 * Something that happened to an experiment, dispatched by its controller to the handlers of its type.
 */
public class ExperimentEvent {
    private final Object source;
    private final ExperimentEventType<? extends ExperimentEvent> type;

    public ExperimentEvent(Object source, ExperimentEventType<? extends ExperimentEvent> type) {
        this.source = source;
        this.type = type;
    }

    public Object getSource() {
        return source;
    }

    public ExperimentEventType<? extends ExperimentEvent> getEventType() {
        return type;
    }
}
