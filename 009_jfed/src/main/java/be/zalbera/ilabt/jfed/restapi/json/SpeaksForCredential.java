/*
 * Holds a speaks-for credential as a JSON-LD value whose fields are all final: the credential XML
 * text, the speaker and speakingFor URNs, an expiry and a URI, all set once by the Jackson creator
 * constructor. The URNs go through the project's GeniUrn serializer and deserializer. An "@type"
 * property carries the simple class name, and deserialization checks it.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;

@JsonLdObjects.JsonLdObjectInfo(
        pathName = "speaksForCredential",
        builderClass = SpeaksForCredentialBuilder.class
)
public class SpeaksForCredential implements JsonLdObjects.BasicLdObject {
    private final String credentialXml;
    private final GeniUrn speaker;
    private final GeniUrn speakingFor;
    private final Timestamp expire; 
    private final URI uri;

    /**
     * Jackson maps each JSON property by name to a parameter, and a property missing from the JSON
     * arrives as null. No argument is checked here.
     */
    @JsonCreator
    public SpeaksForCredential(@JsonProperty("credentialXml") String credentialXml,
                               @JsonProperty("speaker") GeniUrn speaker, 
                               @JsonProperty("speakingFor") GeniUrn speakingFor,
                               @JsonProperty("expire") Timestamp expire, 
                               @JsonProperty("uri") URI uri) {
        this.credentialXml = credentialXml;
        this.speaker = speaker;
        this.speakingFor = speakingFor;
        this.expire = expire;
        this.uri = uri;
    }

    @JsonProperty
    public String getCredentialXml() {
        return credentialXml;
    }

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

    @JsonProperty
    public Timestamp getExpire() {
        return expire;
    }

    @JsonProperty
    public URI getUri() {
        return uri;
    }
    
    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }
}
