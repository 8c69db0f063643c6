/*
 * Mutable counterpart of SpeaksForCredential: fields are filled through chained setters or copied
 * from an existing credential, and create then builds the credential object. No field is required,
 * so create passes null for anything never set.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URI;
import java.sql.Timestamp;

@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = SpeaksForCredential.class)
public class SpeaksForCredentialBuilder implements JsonLdObjects.BasicLdObjectBuilder<SpeaksForCredential> {
    private String credentialXml;
    private GeniUrn speaker;
    private GeniUrn speakingFor;
    private Timestamp expire;
    private URI uri;

    public SpeaksForCredentialBuilder() {
    }
    
    /**
     * Copies the credential XML, speaker, speakingFor, expire and uri from orig.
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

    @Override
    public SpeaksForCredential create() {
       // Arguments follow the constructor order credentialXml, speaker, speakingFor, expire, uri.
       // Swapping speaker and speakingFor would still compile, since both are GeniUrn.
       return new SpeaksForCredential(credentialXml,
               speaker,
               speakingFor,
               expire,
               uri);
    }

    /**
     * These getters let callers inspect the partly built state before calling create.
     */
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
