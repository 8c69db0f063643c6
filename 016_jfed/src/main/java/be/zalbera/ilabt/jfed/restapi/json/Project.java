/*
 * Represents a project as a JSON object with a name and a URN, written and read by Jackson through
 * the annotated constructor and getters. Null fields are left out of the output and an incoming
 * "@context" key is ignored. An "@type" key carrying the simple class name is added on output and,
 * when present on input, must match it.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class Project {
    private final static Logger LOG = LoggerFactory.getLogger(Project.class);

    private final String name;
    private final GeniUrn urn;

    @JsonCreator
    public Project(@JsonProperty("name") String name,
                   @JsonProperty("urn") GeniUrn urn) {
        this.name = name;
        this.urn = urn;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    /**
     * The URN is written as its plain string value and parsed back from a string by the two
     * GeniUrn converter classes in this package.
     */
    @JsonProperty
    @JsonSerialize(using= JsonGeniUrnSerializer.class)
    @JsonDeserialize(using=JsonGeniUrnDeserializer.class)
    public GeniUrn getUrn() {
        return urn;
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
        // A fresh mapper is built on each call; a failed conversion is logged and returned as a
        // message string instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting "+this.getClass().getSimpleName()+" to JSON", e);
            return "Exception converting "+this.getClass().getSimpleName()+" to JSON: "+e.getMessage();
        }
    }
}
