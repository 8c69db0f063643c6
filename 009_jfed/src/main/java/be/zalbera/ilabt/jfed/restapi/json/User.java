/*
 * Represents a user as JSON-LD: a name, a URN, an authority top-level domain and server, lists of
 * Slice and Project entries, and an "@id" URI. Jackson builds it through the annotated
 * constructor. Null fields are left out of the output and an incoming "@context" is ignored. The
 * "@type" property carries the class name and is checked on input, and toString prints the object
 * as indented JSON for logs.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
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

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL) //we don't want null children in json
@JsonIgnoreProperties({"@context"}) //when we define a class name, the JSON-LD is enabled and when we send our JSON back, the context is included. pretend that it is not there and ignore it.
@JsonLdObjects.JsonLdObjectInfo(pathName = "user", builderClass = UserBuilder.class)
public class User implements JsonLdObjects.BasicLdObject {
    private static final Logger LOG = LoggerFactory.getLogger(User.class);

    private final String name;
    private final GeniUrn urn;
    private final String authorityTld;
    private final URL authorityServer;
    private final List<Slice> slices;
    private final List<Project> projects;
    private final URI uri;

    // Package-private, so only Jackson and code in this package can create instances directly.
    @JsonCreator
    User(@JsonProperty("name") String name, 
            @JsonProperty("urn") GeniUrn urn, 
            @JsonProperty("authorityTld") String authorityTld, 
            @JsonProperty("authorityServer") URL authorityServer, 
            @JsonProperty("slices") List<Slice> slices, 
            @JsonProperty("projects") List<Project> projects, 
            @JsonProperty("@id") URI uri) {
        this.name = name;
        this.urn = urn;
        this.authorityTld = authorityTld;
        this.authorityServer = authorityServer;
        // Both lists are copied into unmodifiable lists, so later changes to the caller's lists do
        // not show here and the getters cannot be used to change them. A null list stays null, and
        // NON_NULL then leaves it out of the JSON.
        this.slices = (slices==null?null:Collections.unmodifiableList(new ArrayList<>(slices)));
        this.projects = (projects==null?null:Collections.unmodifiableList(new ArrayList<>(projects)));
        this.uri = uri;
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

    // Written as "@id", the JSON-LD node identifier, matching the creator parameter's name.
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    // Jackson calls this for an incoming "@type". Anything other than "User" makes deserialization
    // fail with an IllegalArgumentException.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    // Builds a new ObjectMapper on every call. If serialization throws JsonProcessingException,
    // the error is logged and a message string is returned instead, so that exception does not
    // leave toString.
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
