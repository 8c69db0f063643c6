/*
 * Mutable builder for OAuthAccessToken: the setters chain by returning this, and create checks
 * that all three values were set before making the immutable object.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import javax.annotation.Nonnull;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = OAuthAccessToken.class)
public class OAuthAccessTokenBuilder extends BasicLdObjectBuilder<OAuthAccessToken> {
	private String username;
	private String serviceProviderBaseUrl;
	private String accessToken;

	public OAuthAccessTokenBuilder() {
	}

	/**
	 * Copies all three values from an existing token, so single fields can be replaced before
	 * create.
	 */
	public OAuthAccessTokenBuilder(@Nonnull OAuthAccessToken orig) {
		super(orig);
		this.username = orig.getUsername();
		this.serviceProviderBaseUrl = orig.getServiceProviderBaseUrl();
		this.accessToken = orig.getAccessToken();
	}


	@Nonnull
	public OAuthAccessTokenBuilder setUsername(@Nonnull String username) {
		this.username = username;
		return this;
	}

	@Nonnull
	public OAuthAccessTokenBuilder setServiceProviderBaseUrl(@Nonnull String serviceProviderBaseUrl) {
		this.serviceProviderBaseUrl = serviceProviderBaseUrl;
		return this;
	}

	@Nonnull
	public OAuthAccessTokenBuilder setAccessToken(@Nonnull String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	/**
	 * Throws IllegalStateException naming the first missing value, checked in the order username,
	 * base URL, token. Nonnull is not enforced at runtime, so a null passed to a setter is only
	 * caught here.
	 */
	@Nonnull
	@Override
	public OAuthAccessToken create() {
		if (username==null) {
			throw new IllegalStateException("You need to specify username");
		}
		if (serviceProviderBaseUrl==null) {
			throw new IllegalStateException("You need to specify serviceProviderBaseUrl");
		}
		if (accessToken==null) {
			throw new IllegalStateException("You need to specify accessToken");
		}
		return new OAuthAccessToken(username, serviceProviderBaseUrl, accessToken);
	}
}
