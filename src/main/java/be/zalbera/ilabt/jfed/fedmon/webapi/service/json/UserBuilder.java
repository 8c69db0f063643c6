/*
 * Collects User values step by step and turns them into a User, starting empty, from a copy of an
 * existing User, or from a parsed JSON map. Setters return this for chaining; create builds the
 * full User and createMinimized leaves fields out according to a Minimization setting. The id and
 * uri fields come from PrimaryIdObjectBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class to build a User object.
 * See the User class for info.
 */
@SuppressWarnings("unused")
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = User.class)
public class UserBuilder extends PrimaryIdObjectBuilder<String, User, UserBuilder> {
	private final static Logger LOG = LoggerFactory.getLogger(UserBuilder.class);

	private String username;
	private String authorityUrn;
	private String privateKeyAndCertPem;
	private Boolean selfTestFailed;

	public UserBuilder() {
		super();
	}

	public UserBuilder(User orig) {
		super(orig);
		this.username = orig.getUsername();
		this.authorityUrn = orig.getAuthorityUrn();
		this.privateKeyAndCertPem = orig.getPrivateKeyAndCertPem();
		this.selfTestFailed = orig.getSelfTestFailed();
	}

	public UserBuilder(Map jsonMap) {
		Object type = jsonMap.get("@type");
		Object uri = jsonMap.get("@id");
		Object id = jsonMap.get("id");
		Object username = jsonMap.get("username");
		Object pem = jsonMap.get("pem");
		Object authorityUrn = jsonMap.get("authorityUrn");
		Object selfTestFailed = jsonMap.get("selfTestFailed");

		if (type == null || !(type.equals("User")))
			throw new IllegalArgumentException("Illegal type, cannot build User from this: " + type);
		if ((id != null) && (id instanceof String)) {
			this.id = (String) id;
		}
		if ((username != null) && (username instanceof String)) {
			this.username = (String) username;
		}
		if ((authorityUrn != null) && (authorityUrn instanceof String)) {
			this.authorityUrn = (String) authorityUrn;
		}
		if ((pem != null) && (pem instanceof String)) {
			this.privateKeyAndCertPem = (String) pem;
		}
		if ((selfTestFailed != null) && (selfTestFailed instanceof Boolean)) {
			this.selfTestFailed = (Boolean) selfTestFailed;
		}
		// A malformed "@id" is only logged at debug level and leaves uri null, so building still
		// succeeds.
		if ((uri != null) && (uri instanceof String)) {
			try {
				this.uri = new URI((String) uri);
			} catch (URISyntaxException e) {
				LOG.debug("invalid Testbed URI. will be ignored: \"" + uri + "\"");
			}
		}
	}

	public UserBuilder setUsername(String username) {
		this.username = username;
		return this;
	}

	public UserBuilder setPrivateKeyAndCertPem(String privateKeyAndCertPem) {
		this.privateKeyAndCertPem = privateKeyAndCertPem;
		return this;
	}

	public UserBuilder setSelfTestFailed(Boolean selfTestFailed) {
		this.selfTestFailed = selfTestFailed;
		return this;
	}

	public UserBuilder setAuthorityUrn(String authorityUrn) {
		this.authorityUrn = authorityUrn;
		return this;
	}

	/**
	 * The argument order must match the User constructor; three neighbouring arguments are
	 * Strings, so a swap would compile and silently mix values.
	 */
	@Override
	public User create() {
		return new User(id, username, privateKeyAndCertPem, authorityUrn, selfTestFailed, uri);
	}

	/**
	 * includeId controls both id and uri, includeExtraIds only username, and
	 * includeOtherProperties the PEM, authority URN and self-test flag together.
	 */
	@Override
	public User createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		return new User(
				minimization.includeId() ? id : null,
				minimization.includeExtraIds() ? username : null,
				minimization.includeOtherProperties() ? privateKeyAndCertPem : null,
				minimization.includeOtherProperties() ? authorityUrn : null,
				minimization.includeOtherProperties() ? selfTestFailed : null,
				minimization.includeId() ? uri : null
		);

	}

	public String getUsername() {
		return username;
	}

	public String getPrivateKeyAndCertPem() {
		return privateKeyAndCertPem;
	}

	public String getPem() {
		return privateKeyAndCertPem;
	}

	public String getAuthorityUrn() {
		return authorityUrn;
	}

	public Boolean getselfTestFailed() {
		return selfTestFailed;
	}
}
