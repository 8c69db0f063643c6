/*
 * Represents a slice as a JSON object holding its name, the name of its project, its URN and a URL
 * for its experiment, mapped by Jackson through the annotated constructor and getters. It follows
 * the same conventions as Project: null fields are omitted, "@context" is ignored on input, and
 * "@type" is written as the simple class name and checked against it when read.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class Slice {
    private final static Logger LOG = LoggerFactory.getLogger(Slice.class);

    private final String name;
    private final String project;
    private final GeniUrn urn;
    /**
     * Stored as a URL, so Jackson reads it from a string and the read fails if the text is not a
     * well-formed URL.
     */
    private final URL experiment;

    @JsonCreator
    public Slice(@JsonProperty("name") String name,
                 @JsonProperty("project") String project,
                 @JsonProperty("urn") GeniUrn urn,
                 @JsonProperty("experiment") URL experiment) {
        this.name = name;
        this.project = project;
        this.urn = urn;
        this.experiment = experiment;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getProject() {
        return project;
    }

    /**
     * Uses the package's string converters for GeniUrn in both directions.
     */
    @JsonProperty
    @JsonSerialize(using= JsonGeniUrnSerializer.class)
    @JsonDeserialize(using=JsonGeniUrnDeserializer.class)
    public GeniUrn getUrn() {
        return urn;
    }

    @JsonProperty
    public URL getExperiment() {
        return experiment;
    }

    @JsonProperty("@type")
    public String getClassName(){
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className){
        if (!this.getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be "+this.getClass().getSimpleName());
    }

    @Override
    public String toString() {
        // Produces pretty-printed JSON that includes "@type"; on failure the error is logged and a
        // message string is returned.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting "+this.getClass().getSimpleName()+" to JSON", e);
            return "Exception converting "+this.getClass().getSimpleName()+" to JSON: "+e.getMessage();
        }
    }
}
