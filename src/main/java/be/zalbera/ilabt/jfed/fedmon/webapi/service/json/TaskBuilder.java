/*
 * Fills in a Task field by field through chained setters and then makes it with create or
 * createMinimized. The result is kept only as an id and URI pair and is rebuilt as a new Result on
 * every create. The test instance is kept either as a given object or as an ID_ONLY stub. When
 * useImplicitState is switched on, both create methods first run processUseImplicitState, which
 * can change the builder's own state and stop based on the deadline and Clock. id and uri are
 * inherited from PrimaryIdObjectBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Date;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Task.class)
public class TaskBuilder extends PrimaryIdObjectBuilder<Long, Task, TaskBuilder> {
    private TestInstance testInstance;
    private Timestamp start;
    private Timestamp deadline;
    private Timestamp stop;
    private String log;
    /**
     * Only the result's id and URI are kept; any other Result data passed in is dropped.
     */
    private Long resultId;
    private URI resultUri;
    private String runInfo;
    private Task.State state;

    public TaskBuilder() {
    }

    /**
     * Copies through Task's package-private getters, cutting the result down to its id and URI.
     * The embedding flag and the implicit-state switch are not carried over.
     */
    public TaskBuilder(Task orig) {
        this.id = orig.getId();
        this.testInstance = orig.getTestInstance();
        this.start = orig.getStart();
        this.deadline = orig.getDeadline();
        this.stop = orig.getStop();
        this.log = orig.getLog();
        this.resultId = orig.getResultId();
        this.resultUri = orig.getResult()!=null?orig.getResult().getUri():null;
        this.runInfo = orig.getRunInfo();
        this.state = orig.getState();
        this.uri = orig.getUri();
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

    /**
     * A null id clears the link; otherwise an ID_ONLY stub TestInstance is built that holds only
     * the id.
     */
    public TaskBuilder setTestInstance(Integer testInstanceId) {
        if (testInstanceId == null)
            testInstance = null;
        else
            testInstance = new TestInstanceBuilder().setId(testInstanceId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return this;
    }

    /**
     * The stub is built when either value is present; for example, a null id with a non-null URI
     * still gives a stub carrying just the URI.
     */
    public TaskBuilder setTestInstance(Integer testInstanceId, URI testInstanceURI) {
        if (testInstanceId == null && testInstanceURI == null)
            testInstance = null;
        else
            testInstance = new TestInstanceBuilder().setId(testInstanceId).setUri(testInstanceURI).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public TaskBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    public TaskBuilder setStart(Timestamp start) {
        this.start = start;
        return this;
    }

    /**
     * Converts through epoch milliseconds; a null Date throws NullPointerException here, unlike
     * the Timestamp overload, which accepts null.
     */
    public TaskBuilder setStart(Date start) {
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

    /**
     * A null result clears both the id and the URI.
     */
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class)
    public TaskBuilder setResult(Result result) {
        this.resultId = result==null?null:result.getId();
        this.resultUri = result==null?null:result.getUri();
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
     * False by default; when true, create and createMinimized run processUseImplicitState first.
     */
    private boolean forceImplicitState = false;

    public TaskBuilder useImplicitState() {
        this.forceImplicitState = true;
        return this;
    }

    public TaskBuilder useImplicitState(boolean val) {
        this.forceImplicitState = val;
        return this;
    }
    /**
     * Builds a temporary Task so that it can reuse isExpired, then changes this builder, so later
     * creates see the new values. For example, a RUNNING task with a 10:00 deadline checked at
     * 10:05 with no stop becomes EXPIRED with its stop set to 10:00. A CANCELLING task is never
     * expired, so it skips the first step and goes through the deadline check below. When the
     * switch is on, the state must be non-null, and for CANCELLING the deadline must be non-null
     * too.
     */
    public void processUseImplicitState() {
        if (! forceImplicitState)
            return;

        Result result = resultId==null?null:new ResultBuilder().setId(resultId).setUri(resultUri).create();
        Task tmp = new Task(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri);

        // set state if expired
        if (tmp.isExpired())
            this.state = Task.State.EXPIRED;
        // set stop if expired
        if (state == Task.State.EXPIRED) {
            // An existing stop time is kept; only a missing one is filled with the deadline.
            if (stop == null)
                this.stop = deadline;
        }

        // CANCELLING can only occur if before deadline
        if (state == Task.State.CANCELLING) {
            // Applies only when the deadline is strictly before now; the task then becomes
            // CANCELLED with stop defaulting to the deadline.
            if (deadline.before(Clock.nowDate())) {
                this.state = Task.State.CANCELLED; // can't be sure but probably right
                if (this.stop == null)
                    this.stop = this.deadline;
            }
        }
    }

    /**
     * The embedding flag comes from the inherited
     * mustSerializeAsEmbeddedObjectForNonMinimizedCreate.
     */
    @Override
    public Task create() {
        processUseImplicitState();

        Result result = resultId==null?null:new ResultBuilder().setId(resultId).setUri(resultUri).create();
        return new Task(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * Each field is kept or nulled according to the Minimization flags. For example, a
     * minimization that includes only the id keeps id and uri and leaves everything else null. The
     * test instance and result are kept when either other properties or children are included;
     * they are minimized with getChildrenMinimization when children are included and with
     * MINIMAL_ID_ONLY otherwise. The implicit state is still applied first.
     */
    @Override
    public Task createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        processUseImplicitState();

        Result result = resultId==null?null:new ResultBuilder().setId(resultId).setUri(resultUri).create();
        return new Task(
                minimization.includeId()? id : null,
                ((minimization.includeOtherProperties()) || (minimization.includeChildren()))
                        ?testInstance==null?null:(new TestInstanceBuilder(testInstance).createMinimized(minimization.includeChildren()?minimization.getChildrenMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                        : null,
                minimization.includeOtherProperties()? start : null,
                minimization.includeOtherProperties()? deadline : null,
                minimization.includeOtherProperties()? stop : null,
                minimization.includeOtherProperties()? log : null,
                ((minimization.includeOtherProperties()) || (minimization.includeChildren())) ? result==null?null:(new ResultBuilder(result).createMinimized(minimization.includeChildren()?minimization.getChildrenMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                        : null,
                minimization.includeOtherProperties()? runInfo : null,
                minimization.includeOtherProperties()? state : null,
                minimization.includeId()? uri : null,
                minimization.serializeAsEmbeddedObject()
        );
    }

    @Override
    public Long getId() {
        return id;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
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

    /**
     * Returns a new Result on each call, built from the stored id and URI, so two calls give
     * distinct objects.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class)
    public Result getResult() {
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
