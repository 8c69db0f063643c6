/*
 * Represents a user as a JSON object: name, URN, authority top-level domain and server, the user's
 * slices and projects, and the user's own URI under the "@id" key. Jackson builds it through the
 * package-private annotated constructor, which copies both lists into unmodifiable lists, and
 * serializes it through the getters, nesting each Slice and Project with its own "@type". Null
 * fields are omitted, "@context" is ignored on input, and "@type" is written as the simple class
 * name and checked when read.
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

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class User {
    private final static Logger LOG = LoggerFactory.getLogger(User.class);

    private final String name;
    private final GeniUrn urn;
    private final String authorityTld;
    private final URL authorityServer;
    private final List<Slice> slices;
    private final List<Project> projects;
    private final URI uri;

    @JsonCreator
    User(@JsonProperty("name") String name,
         @JsonProperty("urn")GeniUrn urn,
         @JsonProperty("authorityTld") String authorityTld,
         @JsonProperty("authorityServer") URL authorityServer,
         @JsonProperty("slices") List<Slice> slices,
         @JsonProperty("projects") List<Project> projects,
         @JsonProperty("@id") URI uri) {
        this.name = name;
        this.urn = urn;
        this.authorityTld = authorityTld;
        this.authorityServer = authorityServer;
        // Each list is copied before wrapping, so later changes to the caller's list do not show
        // here and callers of getSlices or getProjects cannot modify it; a null list stays null
        // and is then left out of the JSON rather than written as an empty array.
        this.slices = slices==null?null:Collections.unmodifiableList(new ArrayList<>(slices));
        this.projects = projects==null?null:Collections.unmodifiableList(new ArrayList<>(projects));
        this.uri = uri;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    @JsonSerialize(using= JsonGeniUrnSerializer.class)
    @JsonDeserialize(using=JsonGeniUrnDeserializer.class)
    public GeniUrn getUrn() {
        return urn;
    }

    @JsonProperty
    public String getAuthorityTld() {
        return authorityTld;
    }

    @JsonProperty
    public URL getAuthorityServer() {
        return authorityServer;
    }

    @JsonProperty
    public List<Slice> getSlices() {
        return slices;
    }

    @JsonProperty
    public List<Project> getProjects() {
        return projects;
    }

    @JsonProperty("@id")
    public URI getUri() {
        return uri;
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
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting "+this.getClass().getSimpleName()+" to JSON", e);
            return "Exception converting "+this.getClass().getSimpleName()+" to JSON: "+e.getMessage();
        }
    }
}
