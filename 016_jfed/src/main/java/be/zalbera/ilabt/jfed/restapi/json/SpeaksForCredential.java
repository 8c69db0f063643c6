/*
 * Carries a speaks-for credential as an immutable value read and written by Jackson: its XML text,
 * the URNs of the speaker and of the one spoken for, an expiry time and a URI. Unlike Project,
 * Slice and User it declares no NON_NULL inclusion and no ignored "@context" key, so with a
 * default mapper null fields are written out as JSON nulls.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;

public class SpeaksForCredential {
    private final String credentialXml;
    private final GeniUrn speaker;
    private final GeniUrn speakingFor;
    /**
     * No RFC 3339 converter is attached to this Timestamp, so it is written and read with whatever
     * Timestamp handling the mapper has by default.
     */
    private final Timestamp expire;
    private final URI uri;

    @JsonCreator
    public SpeaksForCredential(@JsonProperty("credentialXml") String credentialXml, @JsonProperty("speaker") GeniUrn speaker, @JsonProperty("speakingFor") GeniUrn speakingFor, @JsonProperty("expire") Timestamp expire, @JsonProperty("uri") URI uri) {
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
    @JsonSerialize(using= JsonGeniUrnSerializer.class)
    @JsonDeserialize(using=JsonGeniUrnDeserializer.class)
    public GeniUrn getSpeaker() {
        return speaker;
    }

    @JsonProperty
    @JsonSerialize(using= JsonGeniUrnSerializer.class)
    @JsonDeserialize(using=JsonGeniUrnDeserializer.class)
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

    @JsonProperty("@type")
    public String getClassName(){
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className){
        if (!this.getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be "+this.getClass().getSimpleName());
    }
}
