/*
 * Bean-style snapshot of one task execution: its id as text, name, state, the task's runtime class
 * name, start and end instants, and references to its API calls. The copying constructor reads all
 * of these from a TaskExecution. The no-argument constructor and setters allow building it field
 * by field, and the getter returns the stored list itself.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class SerializableTaskExecution {
    private String id;
    private String name;
    private TaskExecution.TaskState state;
    private String taskClass;
    private Instant start;
    private Instant end;
    private List<ApiCallDetailsRef> apiCallDetails = new ArrayList<>();

    public SerializableTaskExecution() {
    }

    public SerializableTaskExecution(TaskExecution<?> taskExecution) {
        // The id is stored as text, whatever type the execution reports it as.
        this.id = String.valueOf(taskExecution.getId());
        this.name = taskExecution.getName();
        this.state = taskExecution.getState();
        // Stores the fully qualified name of the task's runtime class, which may be a subclass of
        // the declared task type.
        this.taskClass = taskExecution.getTask().getClass().getName();
        // A missing run start or stop stays null instead of being converted.
        this.start = taskExecution.getRunStart() != null ? taskExecution.getRunStart().toInstant() : null;
        this.end = taskExecution.getRunStop() != null ? taskExecution.getRunStop().toInstant() : null;
        // Only references to API call details are kept; the HTML writer resolves them through
        // ApiCallDetailsCache when it renders the report.
        this.apiCallDetails.addAll(taskExecution.getApiCallHistory());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaskExecution.TaskState getState() {
        return state;
    }

    public void setState(TaskExecution.TaskState state) {
        this.state = state;
    }

    public String getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(String taskClass) {
        this.taskClass = taskClass;
    }

    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public List<ApiCallDetailsRef> getApiCallDetails() {
        return apiCallDetails;
    }

    public void setApiCallDetails(List<ApiCallDetailsRef> apiCallDetails) {
        this.apiCallDetails = apiCallDetails;
    }
}
