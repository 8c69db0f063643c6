/*
 * Links a config set id to two optional strings, userUrnTla and usernameRegex, as an immutable
 * JSON-LD object with neither an id nor a URI. Jackson builds it through the constructor and
 * writes it back through the getters with nulls omitted; equals, hashCode and toString all use the
 * three values.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a mapping from user to a config group.
 */
@SuppressWarnings("unused")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
		pathName = "userconfigsetmapping",
		builderClass = UserConfigSetMappingBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.NONE,
		idType = JsonLdObjectsMetaData.IdType.NONE)
public class UserConfigSetMapping extends BasicLdObject {

	@Nullable
	private final String userUrnTla;
	/**
	 * Kept as plain text; nothing here compiles or applies the pattern, so equality compares the
	 * pattern text, not what it matches.
	 */
	@Nullable
	private final String usernameRegex;

	@Nonnull
	private final String configSetId;

	/**
	 * Package-private; the nullness annotations are not checked at run time, so values are stored
	 * exactly as passed.
	 */
	@JsonCreator
	UserConfigSetMapping(
			@Nullable @JsonProperty("userUrnTla") String userUrnTla,
			@Nullable @JsonProperty("usernameRegex") String usernameRegex,
			@Nonnull @JsonProperty("configSetId") String configSetId
	) {
		this.userUrnTla = userUrnTla;
		this.usernameRegex = usernameRegex;
		this.configSetId = configSetId;
	}

	@Nullable
	@JsonProperty
	public String getUserUrnTla() {
		return userUrnTla;
	}

	@Nullable
	@JsonProperty
	public String getUsernameRegex() {
		return usernameRegex;
	}

	@Nonnull
	@JsonProperty
	public String getConfigSetId() {
		return configSetId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof, so an instance of a subclass can equal a plain mapping when all three
		// strings match.
		if (!(o instanceof UserConfigSetMapping)) return false;

		UserConfigSetMapping that = (UserConfigSetMapping) o;

		if (userUrnTla != null ? !userUrnTla.equals(that.userUrnTla) : that.userUrnTla != null)
			return false;
		if (usernameRegex != null ? !usernameRegex.equals(that.usernameRegex) : that.usernameRegex != null)
			return false;
		return configSetId != null ? configSetId.equals(that.configSetId) : that.configSetId == null;

	}

	@Override
	public int hashCode() {
		// Example: a mapping with only configSetId "a" hashes to 97, since the two null fields
		// give 0 and 31 * 0 + 97 is 97.
		int result = userUrnTla != null ? userUrnTla.hashCode() : 0;
		result = 31 * result + (usernameRegex != null ? usernameRegex.hashCode() : 0);
		result = 31 * result + (configSetId != null ? configSetId.hashCode() : 0);
		return result;
	}

	/**
	 * Same pretty-printed JSON as TriggeredMessage.toString, but a conversion failure is only
	 * returned in the string, not logged.
	 */
	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			return "Exception converting " + getClassName() + " to JSON: " + e.getMessage();
		}
	}
}
