/*
 * Collects Task fields through chained setters and turns them into immutable Task objects, either
 * full or with fields stripped by a minimization level. A test instance can be given whole or
 * built as an id-only stub. A result is stored only as its id and URI and is rebuilt through
 * ResultBuilder whenever a Task or getResult needs it. When implicit state is switched on, create
 * and createMinimized first rewrite the builder's own state and stop fields from the deadline and
 * the clock, so that change stays in the builder for later calls.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Builder for {@link Task}, an object describing information
 * about a test that is scheduled to run in the near
 * future or is currently running or has run recently.
 */
@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = Task.class)
public class TaskBuilder implements JsonLdObjects.LdObjectWithIdBuilder<Long, Task> {
    private Long id;
    private TestInstance testInstance;
    private Timestamp start;
    private Timestamp deadline;
    private Timestamp stop;
    private String log;
    /**
     * The result is held only as an id and a URI; a URI with a null id produces no Result when a
     * Task is built.
     */
    private Long resultId;
    private URI resultUri;
    private String runInfo;
    private Task.State state;
    private URI uri;

    public TaskBuilder() {

    }

    /**
     * Copies every field of an existing Task and keeps the same test instance object, so a Task
     * can be edited by building a changed copy.
     */
    public TaskBuilder(be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task orig) {
        this.id = orig.getId();//Long
        this.testInstance = orig.getTestInstance();
        this.start = orig.getStart();
        this.deadline = orig.getDeadline();
        this.stop = orig.getStop();
        this.log = orig.getLog();
        this.resultId = orig.getResultId();//Long
        this.resultUri = orig.getResult() != null ? orig.getResult().getUri() : null;//URI
        this.runInfo = orig.getRunInfo();//String
        this.state = orig.getState();//State (enum)
        this.uri = orig.getUri();//URI
    }


    @Override
    public TaskBuilder setId(Long id) {
        this.id = id;
        return this;
    }

    public TaskBuilder setTestInstanceId(Integer testInstanceId) {
        setTestInstance(testInstanceId);
        return this;
    }

    public TaskBuilder setTestInstance(Integer testInstanceId) {
        if (testInstanceId == null) {
            this.testInstance = null;
        } else {
            // Only the id is known here, so the test instance becomes an ID_ONLY minimized stub.
            this.testInstance = new TestInstanceBuilder().setId(testInstanceId).createMinimized(JsonLdObjects.Minimization.ID_ONLY);
        }
        return this;
    }

    public TaskBuilder setTestInstance(Integer testInstanceId, URI testInstanceURI) {
        // The reference is cleared only when both id and URI are null; if just one is given, the
        // stub still carries it and the other stays null.
        if ((testInstanceId == null) && (testInstanceURI == null)) {
            this.testInstance = null;
        } else {
            this.testInstance = new TestInstanceBuilder()
                    .setId(testInstanceId)
                    .setUri(testInstanceURI)
                    .createMinimized(JsonLdObjects.Minimization.ID_ONLY);
        }
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = TestInstance.class)
    public TaskBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    public TaskBuilder setStart(Timestamp start) {
        this.start = start;
        return this;
    }

    public TaskBuilder setStart(Date start) {
        // Converts to a Timestamp by millisecond value; unlike the Timestamp overload, this one
        // needs a non-null date because it calls getTime.
        this.start = new Timestamp(start.getTime());
        return this;
    }

    public TaskBuilder setDeadline(Timestamp deadline) {
        this.deadline = deadline;
        return this;
    }

    public TaskBuilder setDeadline(Date deadline) {
        this.deadline = new Timestamp(deadline.getTime());
        return this;
    }

    public TaskBuilder setStop(Timestamp stop) {
        this.stop = stop;
        return this;
    }

    public TaskBuilder setStop(Date stop) {
        this.stop = new Timestamp(stop.getTime());
        return this;
    }

    public TaskBuilder setLog(String log) {
        this.log = log;
        return this;
    }

    public TaskBuilder setResult(Long resultId, URI resultUri) {
        this.resultId = resultId;
        this.resultUri = resultUri;
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = Result.class)
    public TaskBuilder setResult(Result result) {
        // Keeps only the id and URI of the result, so any other data it holds does not reappear in
        // built Tasks.
        this.resultId = (result == null) ? null : result.getId();
        this.resultUri = (result == null) ? null : result.getUri();
        return this;
    }

    public TaskBuilder setRunInfo(String runInfo) {
        this.runInfo = runInfo;
        return this;
    }

    public TaskBuilder setState(Task.State state) {
        this.state = state;
        return this;
    }

    @Override
    public TaskBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Off by default, so the state passes through to Task unchanged unless one of the
     * useImplicitState methods is called.
     */
    private boolean forceImplicitState = false;

    /**
     * The useImplicitState() function can be used to auto set the state to EXPIRED or CANCELLED when appropriate.
     *
     * @return this builder
     */
    public TaskBuilder useImplicitState() {
        this.forceImplicitState = true;
        return this;
    }

    /**
     * Enables or disables automatically setting the state to EXPIRED or CANCELLED when appropriate,
     * based on the deadline and the current time, when the Task is created.
     *
     * @param val true to enable implicit state, false to disable.
     * @return this builder
     */
    public TaskBuilder useImplicitState(boolean val) {
        this.forceImplicitState = val;
        return this;
    }

    /**
     * Called at the start of create and createMinimized, and does nothing unless implicit state is
     * on. A state must be set, because Task.isExpired switches on it, and a CANCELLING state also
     * needs a deadline.
     */
    public void processUseImplicitState() {
        if (!forceImplicitState)
            return;

        final Result result = resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create();

        // A throwaway Task is built only to reuse isExpired, which counts CREATED or RUNNING with
        // the deadline before Clock.nowDate, or an explicit EXPIRED, as expired. Example: RUNNING,
        // deadline 10:00, now 10:05 and no stop gives EXPIRED with stop set to 10:00; a stop that
        // is already set is kept.
        final Task tmp = new Task(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri);
        if (tmp.isExpired()) {
            state = Task.State.EXPIRED;
            if (stop == null)
                stop = deadline;
        }
        // isExpired never reports CANCELLING as expired, so that case is handled here: a passed
        // deadline turns it into CANCELLED and again fills a missing stop with the deadline. A
        // task just moved to EXPIRED above no longer matches.
        if ((state == Task.State.CANCELLING) && (deadline.before(Clock.nowDate()))) {
            state = Task.State.CANCELLED;
            if (stop == null)
                stop = deadline;
        }
    }

    @Override
    public Task create() {
        processUseImplicitState();
        // A Result is rebuilt from the stored id and URI only when the id is set.
        final Result result = resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create();

        Task res = new Task(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri);

        return res;
    }

    @Override
    public Task createMinimized(JsonLdObjects.Minimization minimization) {
        // Implicit state is applied before stripping, so it changes the builder even when the
        // minimization drops state and stop. Id and URI follow includeId, and all other fields
        // follow includeOtherProperties.
        processUseImplicitState();
        final Result result = resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create();

        Task res = new Task(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? testInstance : null,
                minimization.includeOtherProperties() ? start : null,
                minimization.includeOtherProperties() ? deadline : null,
                minimization.includeOtherProperties() ? stop : null,
                minimization.includeOtherProperties() ? log : null,
                minimization.includeOtherProperties() ? result : null,
                minimization.includeOtherProperties() ? runInfo : null,
                minimization.includeOtherProperties() ? state : null,
                minimization.includeId() ? uri : null
        );

        return res;
    }

    @Override
    public Long getId() {
        return id;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public Timestamp getStart() {
        return start;
    }

    public Timestamp getDeadline() {
        return deadline;
    }

    public Timestamp getStop() {
        return stop;
    }

    public String getLog() {
        return log;
    }

    public Long getResultId() {
        return resultId;
    }

    public URI getResultUri() {
        return resultUri;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = Result.class)
    public Result getResult() {
        // Each call builds a new Result from the stored id and URI rather than returning a kept
        // object.
        if (resultId == null)
            return null;
        else
            return new ResultBuilder().setId(resultId).setUri(resultUri).create();
    }

    public String getRunInfo() {
        return runInfo;
    }

    public Task.State getState() {
        return state;
    }

    @Override
    public URI getUri() {
        return uri;
    }
}
