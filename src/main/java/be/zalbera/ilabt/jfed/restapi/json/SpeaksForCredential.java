/*
 * Holds a speaks-for credential as a read-only JSON-LD object: the credential XML, the speaker and
 * speakingFor URNs, and an expiry time. Its only identity is the URI handed to ForeignIdObject,
 * not a primary id. Jackson builds it through the annotated constructor and writes it through the
 * annotated getters. Null fields are left out of the output, and an incoming "@context" property
 * is ignored. SpeaksForCredentialBuilder is registered as its builder and also makes minimized
 * instances, whose nulled fields then disappear from the JSON.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "speaksfor",
		builderClass = SpeaksForCredentialBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
		idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class SpeaksForCredential extends ForeignIdObject {
	private final String credentialXml;
	private final GeniUrn speaker;
	private final GeniUrn speakingFor;
	private final Timestamp expire;

	/**
	 * Used by Jackson. The property names match the getters, so written JSON can be read back. The
	 * embedded-object flag is not in the JSON and comes from
	 * mustSerializeAsEmbeddedObjectForJacksonConstructor().
	 */
	@JsonCreator
	public SpeaksForCredential(@JsonProperty("credentialXml") String credentialXml,
	                           @JsonProperty("speaker") GeniUrn speaker,
	                           @JsonProperty("speakingFor") GeniUrn speakingFor,
	                           @JsonProperty("expire") Timestamp expire,
	                           @JsonProperty("@id") URI uri) {
		this(credentialXml, speaker, speakingFor, expire, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}

	/**
	 * Full constructor used by the builder's minimized path, where the caller chooses the embedded
	 * flag.
	 */
	public SpeaksForCredential(String credentialXml,
	                           GeniUrn speaker,
	                           GeniUrn speakingFor,
	                           Timestamp expire,
	                           URI uri,
	                           boolean serializeInfo_SerializeAsEmbeddedObject) {
		super(uri, serializeInfo_SerializeAsEmbeddedObject);
		this.credentialXml = credentialXml;
		this.speaker = speaker;
		this.speakingFor = speakingFor;
		this.expire = expire;
	}

	@JsonProperty
	public String getCredentialXml() {
		return credentialXml;
	}

	/**
	 * URNs are written and read with the GeniUrn serializer pair instead of Jackson's default bean
	 * handling; speakingFor below does the same.
	 */
	@JsonProperty
	@JsonSerialize(using = JsonGeniUrnSerializer.class)
	@JsonDeserialize(using = JsonGeniUrnDeserializer.class)
	public GeniUrn getSpeaker() {
		return speaker;
	}

	@JsonProperty
	@JsonSerialize(using = JsonGeniUrnSerializer.class)
	@JsonDeserialize(using = JsonGeniUrnDeserializer.class)
	public GeniUrn getSpeakingFor() {
		return speakingFor;
	}

	/**
	 * The timestamp is converted by the JsonTimeStampRFC3339 serializer pair in both directions.
	 */
	@JsonProperty
	@JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
	@JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
	public Timestamp getExpire() {
		return expire;
	}
}
