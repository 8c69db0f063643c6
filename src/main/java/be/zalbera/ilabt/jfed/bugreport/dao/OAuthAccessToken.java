/*
 * Immutable holder for an OAuth access token, identified by username together with service
 * provider base URL, and registered as a JSON-LD object whose builder is OAuthAccessTokenBuilder.
 * OAuthMapper creates it from database rows, and OAuthDao binds its getters as query parameters.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "oauth", builderClass = OAuthAccessTokenBuilder.class, uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE)
public class OAuthAccessToken implements JsonLdObject {
	@Nonnull
	private final String serviceProviderBaseUrl;
	@Nonnull
	private final String username;
	@Nonnull
	private final String accessToken;

	/**
	 * Parameter order is username, base URL, token, which differs from the field order; callers
	 * must pass the values in this order.
	 */
	public OAuthAccessToken(@Nonnull String username,
							@Nonnull String serviceProviderBaseUrl,
							@Nonnull String accessToken) {
		this.serviceProviderBaseUrl = serviceProviderBaseUrl;
		this.username = username;
		this.accessToken = accessToken;
	}

	@Nonnull
	public String getServiceProviderBaseUrl() {
		return serviceProviderBaseUrl;
	}

	@Nonnull
	public String getUsername() {
		return username;
	}

	@Nonnull
	public String getAccessToken() {
		return accessToken;
	}


	@Override
	public String toString() {
		return "OAuthAccessToken{" +
				"serviceProviderBaseUrl='" + serviceProviderBaseUrl + '\'' +
				", username='" + username + '\'' +
				", accessToken='" + accessToken + '\'' +
				'}';
	}

	@JsonProperty("@type")
	public String getClassName() {
		return getClass().getSimpleName();
	}
	@JsonProperty("@type")
	private void setClassName(String className) {
		if (!getClass().getSimpleName().equals(className)) {
			throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
		}
	}

}
