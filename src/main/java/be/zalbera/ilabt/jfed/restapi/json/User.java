/*
 * Represents a user as a read-only JSON-LD object with a String primary id, a URN, an authority
 * TLD and server URL, and the user's slices and projects. Jackson reads it through the
 * package-private annotated constructor and writes the annotated getters. Null fields are omitted
 * and an incoming "@context" is ignored. The list arguments are copied into unmodifiable lists, so
 * later changes to the passed lists do not show up in the User, and the returned lists reject
 * modification.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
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
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "user",
		builderClass = UserBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
		idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class User extends PrimaryIdObject<String> {
	private static final Logger LOG = LoggerFactory.getLogger(User.class);

	private final GeniUrn urn;
	private final String authorityTld;
	private final URL authorityServer;
	private final List<Slice> slices;
	private final List<Project> projects;

	/**
	 * Jackson entry point. The embedded-object flag is not read from JSON but from
	 * mustSerializeAsEmbeddedObjectForJacksonConstructor().
	 */
	@JsonCreator
	User(@JsonProperty("id") String id,
	     @JsonProperty("urn") GeniUrn urn,
	     @JsonProperty("authorityTld") String authorityTld,
	     @JsonProperty("authorityServer") URL authorityServer,
	     @JsonProperty("slices") List<Slice> slices,
	     @JsonProperty("projects") List<Project> projects,
	     @JsonProperty("@id") URI uri) {
		this(id, urn, authorityTld, authorityServer, slices, projects, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}

	/**
	 * Package-private, so outside this package a User comes from Jackson or from UserBuilder.
	 */
	User(String id,
	     GeniUrn urn,
	     String authorityTld,
	     URL authorityServer,
	     List<Slice> slices,
	     List<Project> projects,
	     URI uri,
	     boolean serializeInfo_SerializeAsEmbeddedObject) {
		super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
		this.urn = urn;
		this.authorityTld = authorityTld;
		this.authorityServer = authorityServer;
		// Copies first, then wraps. A null list stays null and is omitted from the JSON, and an
		// empty list stays an empty list.
		this.slices = slices == null ? null : Collections.unmodifiableList(new ArrayList<>(slices));
		this.projects = projects == null ? null : Collections.unmodifiableList(new ArrayList<>(projects));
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
}
