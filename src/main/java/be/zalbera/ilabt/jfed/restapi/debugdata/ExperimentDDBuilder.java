/*
 * Collects the fields of an ExperimentDD in mutable form and builds the immutable record with
 * create. Nested records are kept as ServerResourceMethodDDBuilder objects, so they stay editable
 * until create turns each one into a ServerResourceMethodDD. A builder can start empty, from an
 * existing ExperimentDD whose nested records are turned back into builders, or from an Experiment,
 * which supplies the id, the slice URN and the owner as user URN.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentDDBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentDDBuilder.class);

    private Long id;
    private GeniUrn sliceUrn;
    private GeniUrn userUrn;
    /**
     * Null means no list, which create passes on as null so the field is omitted from the JSON; an
     * empty list gives [].
     */
    private List<ServerResourceMethodDDBuilder> serverResourceMethodDDs;

    public ExperimentDDBuilder() {
    }

    public ExperimentDDBuilder(ExperimentDD orig) {
        this.id = orig.getId();
        this.sliceUrn = orig.getSliceUrn();
        this.userUrn = orig.getUserUrn();

        this.setServerResourceMethodDDs(orig.getServerResourceMethodDDs());
    }

    /**
     * The asserts run only when assertions are enabled; otherwise a null experiment fails inside
     * setFromExperiment. The list starts empty, so create writes [] here rather than omitting the
     * field.
     */
    public ExperimentDDBuilder(Experiment experiment) {
        assert (experiment != null);
        assert (experiment.getId() != null);

        setFromExperiment(experiment);
        assert (getId() != null);

        this.setServerResourceMethodDDs(new ArrayList<>());
    }

    public ExperimentDDBuilder setFromExperiment(Experiment experiment) {
        this.id = experiment.getId();
        this.sliceUrn = experiment.getSliceUrn();
        this.userUrn = experiment.getOwner();

        return this;
    }

    public ExperimentDDBuilder setId(Long id) {
        this.id = id;
        return this;
    }

    public ExperimentDDBuilder setSliceUrn(GeniUrn sliceUrn) {
        this.sliceUrn = sliceUrn;
        return this;
    }

    public ExperimentDDBuilder setUserUrn(GeniUrn userUrn) {
        this.userUrn = userUrn;
        return this;
    }

    /**
     * The list is created on first use. The builder is stored by reference, so changes made to it
     * after this call still show up in the next create.
     */
    public ExperimentDDBuilder addServerResourceMethodDD(ServerResourceMethodDDBuilder builder) {
        if (this.serverResourceMethodDDs == null) {
            this.serverResourceMethodDDs = new ArrayList<>();
        }
        this.serverResourceMethodDDs.add(builder);

        return this;
    }

    /**
     * Replaces the whole list, dropping builders added earlier through addServerResourceMethodDD.
     * Each record is wrapped in a new builder, and null clears the list.
     */
    public ExperimentDDBuilder setServerResourceMethodDDs(List<ServerResourceMethodDD> serverResourceMethodDDs) {
        if (serverResourceMethodDDs == null) {
            this.serverResourceMethodDDs = null;
        } else {
            this.serverResourceMethodDDs = new ArrayList<>();
            for (ServerResourceMethodDD serverResourceMethodDD : serverResourceMethodDDs) {
                this.serverResourceMethodDDs.add(new ServerResourceMethodDDBuilder(serverResourceMethodDD));
            }
        }

        return this;
    }

    public ExperimentDD create() {
        // Each call builds fresh objects from the current state, so create can be called again
        // after more builders are added.
        return new ExperimentDD(this.id, this.sliceUrn, this.userUrn, this.serverResourceMethodDDs == null ? null : ServerResourceMethodDDBuilder.createAll(this.serverResourceMethodDDs));
    }

    public Long getId() {
        return id;
    }

    public GeniUrn getSliceUrn() {
        return sliceUrn;
    }

    public GeniUrn getUserUrn() {
        return userUrn;
    }

    /**
     * Returns the internal list itself, so adding to it changes what create produces.
     */
    public List<ServerResourceMethodDDBuilder> getServerResourceMethodDDs() {
        return serverResourceMethodDDs;
    }


    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serializes the result of create, so the text shows what create would return at this
            // moment.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.create());
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
