/*
 * Mutable builder for Graph. Values are filled in through chained setters or copied from an
 * existing Graph, and create or createMinimized turns them into a new immutable Graph.
 * createMinimized decides field by field, based on the Minimization it is given, which values
 * survive; it also reduces the test instance and test definition through their own builders. The
 * static minimize helpers wrap this for one Graph or a collection, going from Graph to builder to
 * minimized Graph. Every setter returns this, so calls can be chained in any order before create.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Graph.class)
public class GraphBuilder extends PrimaryIdObjectBuilder<String, Graph, GraphBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(GraphBuilder.class);

    /**
     * Each field mirrors the Graph field of the same name. null means not set and passes through
     * to the built Graph as null.
     */
    private String graphDefinitionId;
    private String subType;
    private String periodString;
    private String description;
    private Long periodInSeconds;
    private TestInstance testInstance;
    private TestDefinition testDefinition;
    private java.sql.Timestamp graphStartTime;
    private java.sql.Timestamp graphEndTime;
    private java.sql.Timestamp expire;
    private java.net.URI imageUri;

    public GraphBuilder() {
    }

    /**
     * Copies every value from orig, with id and uri handled by the superclass constructor. The
     * Timestamps and linked test objects are the same instances that orig's getters return, so
     * they are shared, not copied.
     */
    public GraphBuilder(Graph orig) {
        super(orig);
        this.graphDefinitionId = orig.getGraphDefinitionId();
        this.subType = orig.getSubType();
        this.periodString = orig.getPeriodString();
        this.description = orig.getDescription();
        this.periodInSeconds = orig.getPeriodInSeconds();
        this.testInstance = orig.getTestInstance();
        this.testDefinition = orig.getTestDefinition();
        this.graphStartTime = orig.getGraphStartTime();
        this.graphEndTime = orig.getGraphEndTime();
        this.expire = orig.getExpire();
        this.imageUri = orig.getImageUri();
    }

    @Override
    public GraphBuilder setId(String id) {
        // Writes the id field inherited from PrimaryIdObjectBuilder and returns this for chaining.
        this.id = id;
        return this;
    }

    public GraphBuilder setGraphDefinitionId(String graphDefinitionId) {
        this.graphDefinitionId = graphDefinitionId;
        return this;
    }

    public GraphBuilder setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public GraphBuilder setPeriodString(String periodString) {
        this.periodString = periodString;
        return this;
    }

    public GraphBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public GraphBuilder setPeriodInSeconds(Long periodInSeconds) {
        this.periodInSeconds = periodInSeconds;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public GraphBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    /**
     * Replaces the linked test instance with a new one that carries only this id; a null id clears
     * the link.
     */
    public GraphBuilder setTestInstanceId(Integer testInstanceId) {
        this.testInstance = (testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).create());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestDefinition.class)
    public GraphBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }

    /**
     * Builds a TestDefinition holding only the given id; null removes the link.
     */
    public GraphBuilder setTestDefinitionId(String testDefinitionId) {
        this.testDefinition = (testDefinitionId == null ? null : new TestDefinitionBuilder().setId(testDefinitionId).create());
        return this;
    }

    /**
     * Turns any Date into a new Timestamp with the same millisecond value, so later changes to the
     * caller's Date do not reach the builder; null clears the value.
     */
    public GraphBuilder setGraphStartTime(Date graphStartTime) {
        this.graphStartTime = (graphStartTime == null ? null : new Timestamp(graphStartTime.getTime()));
        return this;
    }

    public GraphBuilder setGraphEndTime(Date graphEndTime) {
        this.graphEndTime = (graphEndTime == null ? null : new Timestamp(graphEndTime.getTime()));
        return this;
    }

    public GraphBuilder setExpire(Date expire) {
        this.expire = (expire == null ? null : new Timestamp(expire.getTime()));
        return this;
    }


    /**
     * A Timestamp argument picks this more specific overload and is stored as is, without the copy
     * the Date version makes. A bare null literal also resolves here.
     */
    public GraphBuilder setGraphStartTime(Timestamp graphStartTime) {
        this.graphStartTime = graphStartTime;
        return this;
    }

    public GraphBuilder setGraphEndTime(Timestamp graphEndTime) {
        this.graphEndTime = graphEndTime;
        return this;
    }

    public GraphBuilder setExpire(Timestamp expire) {
        this.expire = expire;
        return this;
    }

    public GraphBuilder setImageUri(URI imageUri) {
        this.imageUri = imageUri;
        return this;
    }


    @Override
    public GraphBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public Graph create() {
        // Passes every field unchanged. The embedded flag comes from
        // mustSerializeAsEmbeddedObjectForNonMinimizedCreate in the superclass.
        return new Graph(
                id,
                graphDefinitionId,
                subType,
                periodString,
                description,
                periodInSeconds,
                testInstance,
                testDefinition,
                graphStartTime,
                graphEndTime,
                expire,
                imageUri,
                uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Graph createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // id and uri survive only with includeId, and the plain fields only with
        // includeOtherProperties. The two links are kept when either other properties or the
        // parent are included. With includeParent they are minimized using getParentMinimization;
        // otherwise they are cut to MINIMAL_ID_ONLY. For example, other properties on and parent
        // off keeps the links but as id-only objects.
        return new Graph(minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? graphDefinitionId : null,
                minimization.includeOtherProperties() ? subType : null,
                minimization.includeOtherProperties() ? periodString : null,
                minimization.includeOtherProperties() ? description : null,
                minimization.includeOtherProperties() ? periodInSeconds : null,
                (minimization.includeOtherProperties() || minimization.includeParent()) ?
                        (testInstance == null ? null : new TestInstanceBuilder(testInstance).createMinimized(
                                minimization.includeParent() ? minimization.getParentMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY)) : null,
                (minimization.includeOtherProperties() || minimization.includeParent()) ?
                        (testDefinition == null ? null : new TestDefinitionBuilder(testDefinition).createMinimized(
                                minimization.includeParent() ? minimization.getParentMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY)) : null,
                minimization.includeOtherProperties() ? graphStartTime : null,
                minimization.includeOtherProperties() ? graphEndTime : null,
                minimization.includeOtherProperties() ? expire : null,
                minimization.includeOtherProperties() ? imageUri : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * Returns null for a null collection and an empty list for an empty one. Each Graph is wrapped
     * in a new builder and minimized, and results keep the collection's iteration order.
     */
    public static List<Graph> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Graph> in) {
        if (in == null) {
            return null;
        }

        List<Graph> res = new ArrayList<Graph>();
        for (Graph g : in) {
            res.add(new GraphBuilder(g).createMinimized(minimization));
        }
        return res;
    }

    /**
     * Single-object form of minimize: null gives null, otherwise one builder round trip.
     */
    public static Graph minimize(JsonLdObjectsMetaData.Minimization minimization, Graph in) {
        if (in == null) {
            return null;
        }
        return new GraphBuilder(in).createMinimized(minimization);
    }

    public String getGraphDefinitionId() {
        return graphDefinitionId;
    }

    public String getSubType() {
        return subType;
    }

    public String getPeriodString() {
        return periodString;
    }

    public String getDescription() {
        return description;
    }

    public long getPeriodInSeconds() {
        return periodInSeconds;
    }

    /**
     * Returns the stored Timestamp typed as Date. The same applies to the end-time and expire
     * getters.
     */
    public Date getGraphStartTime() {
        return graphStartTime;
    }

    public Date getGraphEndTime() {
        return graphEndTime;
    }

    public Date getExpire() {
        return expire;
    }

    public URI getImageUri() {
        return imageUri;
    }

    /**
     * Marked as the reference getter for TestInstance in JsonLdObjectsMetaData, paired with the
     * ReferenceSetter on setTestInstance.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }
}
