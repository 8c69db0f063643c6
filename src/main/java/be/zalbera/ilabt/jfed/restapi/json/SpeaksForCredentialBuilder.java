/*
 * Assembles SpeaksForCredential objects from chained setters or from a copy of an existing one.
 * create() goes through the Jackson constructor, so
 * mustSerializeAsEmbeddedObjectForJacksonConstructor() decides its embedded-object flag.
 * createMinimized() instead uses the full constructor and takes the flag from the minimization.
 * The uri inherited from ForeignIdObjectBuilder is the object's only identity.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = SpeaksForCredential.class)
public class SpeaksForCredentialBuilder extends ForeignIdObjectBuilder<SpeaksForCredential, SpeaksForCredentialBuilder> {
	private String credentialXml;
	private GeniUrn speaker;
	private GeniUrn speakingFor;
	private Timestamp expire;

	public SpeaksForCredentialBuilder() {
	}

	/**
	 * Copies the four fields from orig's getters and leaves the uri to the superclass constructor.
	 */
	public SpeaksForCredentialBuilder(SpeaksForCredential orig) {
		super(orig);
		this.credentialXml = orig.getCredentialXml();
		this.speaker = orig.getSpeaker();
		this.speakingFor = orig.getSpeakingFor();
		this.expire = orig.getExpire();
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

	/**
	 * Overridden so chained calls keep the SpeaksForCredentialBuilder type; it writes the
	 * inherited uri field directly.
	 */
	@Override
	public SpeaksForCredentialBuilder setUri(URI uri) {
		this.uri = uri;
		return this;
	}

	/**
	 * Unlike ExperimentBuilder.create(), this does not call
	 * mustSerializeAsEmbeddedObjectForNonMinimizedCreate(). The flag comes from the five-argument
	 * constructor instead.
	 */
	@Override
	public SpeaksForCredential create() {
		return new SpeaksForCredential(credentialXml, speaker, speakingFor, expire, uri);
	}

	@Override
	public SpeaksForCredential createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		// FULL is not special-cased here. The fields follow includeId() and
		// includeOtherProperties(); the embedded flag is taken from the minimization.
		return new SpeaksForCredential(
				minimization.includeOtherProperties() ? credentialXml : null,
				minimization.includeOtherProperties() ? speaker: null,
				minimization.includeOtherProperties() ? speakingFor : null,
				minimization.includeOtherProperties() ? expire : null,
				minimization.includeId() ? uri : null,
				minimization.serializeAsEmbeddedObject()
		);
	}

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
}
