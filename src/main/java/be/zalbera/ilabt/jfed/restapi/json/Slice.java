/*
 * JSON value describing a slice by name, project name, GeniUrn and the URL of its experiment; User
 * holds a list of these. Like Project, Jackson creates it through the annotated constructor,
 * leaves null fields out of the output, ignores an incoming "@context" and checks "@type" against
 * the class name. toString gives indented JSON for log messages.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnSerializer;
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

@JsonInclude(JsonInclude.Include.NON_NULL) //we don't want null children in json
@JsonIgnoreProperties({"@context"}) //when we define a class name, the JSON-LD is enabled and when we send our JSON back, the context is included. pretend that it is not there and ignore it.
public class Slice {
    private static final Logger LOG = LoggerFactory.getLogger(Slice.class);

    private final String name;
    // Stored as plain text, not as a Project object, so nothing here ties it to an entry in User's
    // project list.
    private final String project;
    private final GeniUrn urn;
    // A URL pointing at the experiment rather than an Experiment object, serialized as a plain
    // string.
    private final URL experiment;

    // All four values are taken as given, and any may be null; the URN uses the GeniUrn
    // deserializer declared on getUrn.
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
    
    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    @JsonDeserialize(using = JsonGeniUrnDeserializer.class)
    public GeniUrn getUrn() {
        return urn;
    }
    
    @JsonProperty
    public URL getExperiment() {
        return experiment;
    }

    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    // Only "Slice" is accepted as the incoming "@type"; any other value makes deserialization fail
    // with an IllegalArgumentException.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    // Builds a new ObjectMapper per call. On a JsonProcessingException it logs the error and
    // returns a message string, so logging a Slice does not throw that exception.
    @Override
    public String toString() {
        //usefull for logging
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }

}
