/*
 * Gathers the five values of a SpeaksForCredential one at a time, starting empty or from an
 * existing credential, and builds the immutable object in create. Setters return the builder for
 * chaining and the getters expose the values currently held.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URI;
import java.sql.Timestamp;

/**
 * builder for {@link SpeaksForCredential}
 */
public class SpeaksForCredentialBuilder {
    private String credentialXml;
    private GeniUrn speaker;
    private GeniUrn speakingFor;
    private Timestamp expire;
    private URI uri;

    public SpeaksForCredentialBuilder() {
    }

    /**
     * Copies each value through orig's getters, so orig must not be null.
     */
    public SpeaksForCredentialBuilder(SpeaksForCredential orig) {
        this.credentialXml = orig.getCredentialXml();
        this.speaker = orig.getSpeaker();
        this.speakingFor = orig.getSpeakingFor();
        this.expire = orig.getExpire();
        this.uri = orig.getUri();
    }

    public SpeaksForCredentialBuilder setCredentialXml(String credentialXml) {
        this.credentialXml = credentialXml;
        return this;
    }

    public SpeaksForCredentialBuilder setSpeaker(GeniUrn speaker) {
        this.speaker = speaker;
        return this;
    }

    public SpeaksForCredentialBuilder setSpeakingFor(GeniUrn speakingFor) {
        this.speakingFor = speakingFor;
        return this;
    }

    public SpeaksForCredentialBuilder setExpire(Timestamp expire) {
        this.expire = expire;
        return this;
    }

    public SpeaksForCredentialBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Nothing is validated; unset values are passed as null, and each call returns a new
     * credential from the current values, leaving the builder reusable.
     */
    public SpeaksForCredential create(){
        return new SpeaksForCredential(credentialXml, speaker, speakingFor, expire, uri);
    }


    //getters
    public String getCredentialXml() {
        return credentialXml;
    }

    public GeniUrn getSpeaker() {
        return speaker;
    }

    public GeniUrn getSpeakingFor() {
        return speakingFor;
    }

    public Timestamp getExpire() {
        return expire;
    }

    public URI getUri() {
        return uri;
    }
}
