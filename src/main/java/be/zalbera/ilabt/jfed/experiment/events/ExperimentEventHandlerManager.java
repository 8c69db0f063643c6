package be.zalbera.ilabt.jfed.experiment.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the handlers per event type and hands each dispatched event to the handlers of its type.
 */
public class ExperimentEventHandlerManager {
    private final Map<ExperimentEventType<?>, List<ExperimentEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public <T extends ExperimentEvent> void addExperimentEventHandler(ExperimentEventType<T> type, ExperimentEventHandler<T> handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dispatch(ExperimentEvent event) {
        for (ExperimentEventHandler handler : handlers.getOrDefault(event.getEventType(), List.of()))
            handler.handle(event);
    }
}
