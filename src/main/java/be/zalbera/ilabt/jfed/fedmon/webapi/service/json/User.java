/*
 * Holds one user account as an immutable JSON-LD object: Jackson builds it from JSON through the
 * package-private constructor, or UserBuilder builds it in code, and the getters write it back out
 * with null fields omitted. The id and "@id" URI are handed to the PrimaryIdObject superclass,
 * while name, authority URN, PEM text and self-test result are kept here.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
		pathName = "user",
		builderClass = UserBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
		idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class User extends PrimaryIdObject<String> {
	private final static Logger LOG = LoggerFactory.getLogger(User.class);

	private final String username;
	/**
	 * Written to JSON like any other field whenever it is non-null; UserBuilder.createMinimized
	 * sets it to null unless other properties are included.
	 */
	private final String privateKeyAndCertPem;
	private final String authorityUrn;
	private final Boolean selfTestFailed;

	@JsonCreator
	User(
			@JsonProperty("id") String id,
			@JsonProperty("username") String username,
			@JsonProperty("privateKeyAndCertPem") String privateKeyAndCertPem,
			@JsonProperty("authorityUrn") String authorityUrn,
			@JsonProperty("selfTestFailed") Boolean selfTestFailed,
			@JsonProperty("@id") URI uri
	) {
		super(id, uri, false);
		this.username = username;
		this.authorityUrn = authorityUrn;
		this.privateKeyAndCertPem = privateKeyAndCertPem;
		this.selfTestFailed = selfTestFailed;
	}

	@JsonProperty
	public String getUsername() {
		return username;
	}

	@JsonProperty
	public String getAuthorityUrn() {
		return authorityUrn;
	}

	@JsonProperty
	public String getPrivateKeyAndCertPem() {
		return privateKeyAndCertPem;
	}

	@JsonProperty
	public Boolean getSelfTestFailed() {
		return selfTestFailed;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		User user = (User) o;

		// Compares all six values, including the id and uri inherited from the superclass, so two
		// users with the same id but different PEM text are not equal.
		if (id != null ? !id.equals(user.id) : user.id != null)
			return false;
		if (username != null ? !username.equals(user.username) : user.username != null)
			return false;
		if (privateKeyAndCertPem != null ? !privateKeyAndCertPem.equals(user.privateKeyAndCertPem) : user.privateKeyAndCertPem != null)
			return false;
		if (authorityUrn != null ? !authorityUrn.equals(user.authorityUrn) : user.authorityUrn != null)
			return false;
		if (selfTestFailed != null ? !selfTestFailed.equals(user.selfTestFailed) : user.selfTestFailed != null)
			return false;
		return uri != null ? uri.equals(user.uri) : user.uri == null;
	}

	@Override
	public int hashCode() {
		// Starts from username rather than id, unlike the order in equals, but covers the same six
		// fields, so equal users still hash alike.
		int result = username != null ? username.hashCode() : 0;
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		result = 31 * result + (privateKeyAndCertPem != null ? privateKeyAndCertPem.hashCode() : 0);
		result = 31 * result + (authorityUrn != null ? authorityUrn.hashCode() : 0);
		result = 31 * result + (selfTestFailed != null ? selfTestFailed.hashCode() : 0);
		return result;
	}
}
