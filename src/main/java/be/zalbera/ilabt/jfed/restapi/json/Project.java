/*
 * Small JSON value naming a project by name and GeniUrn; User holds a list of these. Jackson
 * creates it through the annotated constructor, leaves out null fields, ignores "@context" and
 * checks "@type" against the class name. toString renders indented JSON for logging. Unlike User,
 * it carries no URI and implements no JSON-LD object interface.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL) //we don't want null children in json
@JsonIgnoreProperties({"@context"}) //when we define a class name, the JSON-LD is enabled and when we send our JSON back, the context is included. pretend that it is not there and ignore it.
public class Project {
    private static final Logger LOG = LoggerFactory.getLogger(Project.class);

    private final String name;
    private final GeniUrn urn;

    // Either value may be null; nothing is checked, and a null field is simply left out of the
    // output.
    @JsonCreator
    public Project(@JsonProperty("name") String name, @JsonProperty("urn") GeniUrn urn) {
        this.name = name;
        this.urn = urn;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    @JsonDeserialize(using = JsonGeniUrnDeserializer.class)
    public GeniUrn getUrn() {
        return urn;
    }

    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    // Only "Project" is accepted as the incoming "@type"; any other value throws an
    // IllegalArgumentException during deserialization.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    // Serializes with a fresh ObjectMapper each time. A JsonProcessingException is logged and
    // turned into a returned message rather than thrown.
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
