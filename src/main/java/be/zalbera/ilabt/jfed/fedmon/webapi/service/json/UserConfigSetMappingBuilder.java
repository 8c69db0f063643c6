/*
 * Builds UserConfigSetMapping objects from set values, from an existing mapping, or from a parsed
 * JSON map; setters return this for chaining and create passes the three current values to the
 * constructor.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.util.Map;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = UserConfigSetMapping.class)
public class UserConfigSetMappingBuilder extends BasicLdObjectBuilder<UserConfigSetMapping> {
	private String userUrnTla;
	private String usernameRegex;
	private String configSetId;

	/**
	 * One Dropwizard-configured mapper shared by every instance; a Jackson mapper may be shared
	 * across threads once configured.
	 */
	private final static ObjectMapper MAPPER = Jackson.newObjectMapper();

	public UserConfigSetMappingBuilder() {
		super();
	}

	public UserConfigSetMappingBuilder(UserConfigSetMapping orig) {
		super(orig);
		this.userUrnTla = orig.getUserUrnTla();
		this.usernameRegex = orig.getUsernameRegex();
		this.configSetId = orig.getConfigSetId();
	}

	public UserConfigSetMappingBuilder(Map jsonMap) throws IOException {
		this(MAPPER.readValue(
				MAPPER.writer().writeValueAsString(jsonMap),
				UserConfigSetMapping.class));
	}

	public UserConfigSetMappingBuilder setUserUrnTla(String userUrnTla) {
		this.userUrnTla = userUrnTla;
		return this;
	}

	public UserConfigSetMappingBuilder setUsernameRegex(String usernameRegex) {
		this.usernameRegex = usernameRegex;
		return this;
	}

	public UserConfigSetMappingBuilder setConfigSetId(String configSetId) {
		this.configSetId = configSetId;
		return this;
	}

	@Override
	public UserConfigSetMapping create() {
		return new UserConfigSetMapping(userUrnTla, usernameRegex, configSetId);
	}


	public String getUserUrnTla() {
		return userUrnTla;
	}

	public String getUsernameRegex() {
		return usernameRegex;
	}

	public String getConfigSetId() {
		return configSetId;
	}
}
