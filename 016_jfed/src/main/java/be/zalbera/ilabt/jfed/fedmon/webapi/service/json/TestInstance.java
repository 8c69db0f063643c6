/*
 * Holds one test instance as read from and written to JSON by Jackson: an id, a name, a linked
 * test definition and frequency, enabled flags, a parameter map and its own URIs. The constructor
 * copies the parameter map and rewrites any "testbed" and "user" entries into id-only Testbed and
 * User objects, so the typed accessors can cast them without further checks. The remaining
 * accessors read single parameters as String, Boolean, Integer or Long, and the OrDefault variants
 * fall back to a given TestDefinition's defaults. Equality, hashing and toString all work from
 * these final fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.FedmonFullObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.FedmonObjectInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.Minimization;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonFullObjectLinkDeserializer.FrequencyDeserializer;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonFullObjectLinkDeserializer.TestDefinitionDeserializer;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonFullObjectLinkSerializer.FrequencySerializer;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonFullObjectLinkSerializer.TestDefinitionSerializer;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = "@context")
@FedmonObjectInfo(pathName = "testinstance", builderClass = TestInstanceBuilder.class)
public class TestInstance implements FedmonFullObject<Integer> {
	private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);
	
	private final Integer id;
	private final String name;
	private final TestDefinition testDefinition;
	private final String testVersion;
	private final Boolean enabled;
	private final Boolean allowRestart;
	private final Frequency frequency;
	/**
	 * This is null when no map was given. Otherwise it is an unmodifiable copy in which "testbed"
	 * and "user", if present, always hold minimized Testbed and User objects.
	 */
	private final Map<String,Object> parameters;
	/**
	 * This is false for every instance built from JSON and is reported through
	 * mustPreventSerializeAsLink; equals and hashCode do not look at it.
	 */
	private final boolean preventSerializeAsLink;
	private final URI uri;
	private final URI resultsUri;
	
	/**
	 * Jackson builds instances through this constructor, which always passes false for
	 * preventSerializeAsLink.
	 */
	@JsonCreator
	TestInstance(@JsonProperty("id") Integer id,
				   @JsonProperty("name") String name,
				   @JsonProperty("testDefinition") TestDefinition testDefinition,
				   @JsonProperty("testVersion") String testVersion,
				   @JsonProperty("enabled") Boolean enabled,
				   @JsonProperty("allowRestart") Boolean allowRestart,
				   @JsonProperty("frequency") Frequency frequency,
				   @JsonProperty("parameters") Map<String,Object> parameters,
				   @JsonProperty("@id") URI uri,
				   @JsonProperty("results") URI resultsUri
	) {
		this(id, name, testDefinition, testVersion, enabled, allowRestart, frequency, parameters, uri, resultsUri, false);
	}
	
	/**
	 * The caller's parameter map is copied, never modified, and the stored copy is wrapped at the
	 * end.
	 */
	TestInstance(Integer id,
				 String name,
				 TestDefinition testDefinition,
				 String testVersion,
				 Boolean enabled,
				 Boolean allowRestart,
				 Frequency frequency,
				 Map<String,Object> parameters,
				 URI uri,
				 URI resultsUri,
				 boolean preventSerializeAsLink
	) {
		this.id = id;
		this.name = name;
		this.testDefinition = testDefinition;
		this.testVersion = testVersion;
		this.enabled = enabled;
		this.allowRestart = allowRestart;
		this.frequency = frequency;
		this.uri = uri;
		this.resultsUri = resultsUri;
		this.preventSerializeAsLink = preventSerializeAsLink;
		
		
		// A null map stays null instead of becoming empty, and equals treats null and empty as
		// different.
		if (parameters!=null) {
			Map<String,Object> usedParameters = new HashMap<>(parameters);
			// The "testbed" value is normalized by type. A String becomes an id-only Testbed, so
			// {"testbed":"x"} stores a Testbed with id "x". A Map is checked and then converted,
			// and an existing Testbed is re-minimized. Any other type, or an explicit null value,
			// throws IllegalArgumentException.
			if (usedParameters.containsKey("testbed")) {
				Object o = usedParameters.get("testbed");
				if (!(o instanceof Testbed)) {
					if (o instanceof String) {
						Testbed newO = new TestbedBuilder().setId((String) o).createMinimized(Minimization.ID_ONLY);
						usedParameters.put("testbed", newO);
					} else if (o instanceof Map) {
						//should be a Testbed that was deserialized to Map
						Map oMap = (Map) o;
						Object type = oMap.get("@type");
						Object testbedUri = oMap.get("@id");
						Object testbedId = oMap.get("id");
						// A Map is accepted only when "@type" equals "Testbed", "id" is a String
						// and "@id" is absent or a String. Anything else is rejected, and the
						// map's contents appear in the message.
						if (type==null ||
								!type.equals("Testbed") ||
								!(testbedId instanceof String) ||
								(!(testbedUri==null || testbedUri instanceof String))) {
							throw new IllegalArgumentException("parameters[\"testbed\"] must be a Testbed, not a Map containing: "+o);
						} else {
							//it is a valid-looking map with a Testbed inside: convert Map to Testbed
							//noinspection unchecked
							usedParameters.put("testbed", new TestbedBuilder((Map<String, Object>) oMap).createMinimized(Minimization.ID_ONLY));
						}
					} else
						throw new IllegalArgumentException("parameters[\"testbed\"] must be a Testbed, not a "+(o==null ? "null" : o.getClass().getName()));
				} else {
					// Even a real Testbed is rebuilt at ID_ONLY, so the stored value keeps only
					// what the builder keeps at that level.
					usedParameters.put("testbed", new TestbedBuilder((Testbed)o).createMinimized(Minimization.ID_ONLY));
				}
			}
			// Unlike testbed, a bare String is not accepted for "user". Only a User or a matching
			// Map passes; everything else, null included, throws.
			if (usedParameters.containsKey("user")) {
				Object o = usedParameters.get("user");
				if (!(o instanceof User)) {
					if (o instanceof Map) {
						//should be a User that was deserialized to Map
						Map oMap = (Map) o;
						Object type = oMap.get("@type");
						Object userUri = oMap.get("@id");
						Object userId = oMap.get("id");
						Object username = oMap.get("username");
						// Same check as for testbed, plus "username" must be absent or a String.
						if (type==null ||
								!type.equals("User") ||
								!(userId instanceof String) ||
								(!(username==null || username instanceof String)) ||
								(!(userUri==null || userUri instanceof String))) {
							throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a Map containing: "+o);
						} else {
							//it is a valid-looking map with a User inside: convert Map to User
							//noinspection unchecked
							usedParameters.put("user", new UserBuilder((Map<String, Object>) oMap).createMinimized(Minimization.ID_ONLY));
						}
					} else
						throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a "+(o==null ? "null" : o.getClass()));
				} else {
					usedParameters.put("user", new UserBuilder((User)o).createMinimized(Minimization.ID_ONLY));
				}
			}
			
			// Wrapping makes any change through getParameters throw UnsupportedOperationException,
			// so the normalized values cannot be replaced later.
			this.parameters = Collections.unmodifiableMap(usedParameters);
		} else {
			this.parameters = null;
		}
		
	}
	
	@Override
	@JsonProperty
	public Integer getId() {
		return id;
	}
	
	@JsonProperty
	public String getName() {
		return name;
	}
	
	@JsonIgnore
	public String getTestDefinitionId() {
		// Gives null when no test definition is linked; equals and hashCode compare test
		// definitions only through this id.
		return testDefinition==null?null:testDefinition.getId();
	}
	
	@JsonIgnore
	public URI getTestDefinitionUri() {
		return testDefinition==null?null:testDefinition.getUri();
	}
	
	/**
	 * This getter is package-private, yet it is annotated as a JSON property whose conversion runs
	 * through the custom TestDefinition serializer and deserializer.
	 */
	@JsonProperty
	@JsonDeserialize(using = TestDefinitionDeserializer.class)
	@JsonSerialize(using = TestDefinitionSerializer.class)
	TestDefinition getTestDefinition() {
		return testDefinition;
	}
	
	@JsonProperty
	public String getTestVersion() {
		return testVersion;
	}
	
	@JsonProperty
	public Boolean getEnabled() {
		return enabled;
	}
	
	@JsonProperty
	public Boolean getAllowRestart() {
		return allowRestart;
	}
	
	/**
	 * Frequency uses the same pattern as testDefinition: a package-private property with its own
	 * serializer and deserializer.
	 */
	@JsonProperty
	@JsonDeserialize(using = FrequencyDeserializer.class)
	@JsonSerialize(using = FrequencySerializer.class)
	Frequency getFrequency() {
		return frequency;
	}
	
	@JsonIgnore
	public Integer getFrequencyId() {
		return frequency==null?null:frequency.getId();
	}
	
	@JsonIgnore
	public URI getFrequencyUri() {
		return frequency==null?null:frequency.getUri();
	}
	
	@JsonProperty
	public Map<String,Object> getParameters() {
		return parameters;
	}
	
	/**
	 * returns the parameters, without any "testbed" and "user" parameters (so probably the test type-specific ones)
	 * @return the parameters, without any "testbed" and "user" parameters
	 */
	@JsonIgnore
	public Map<String,Object> getParametersExceptTestbedAndUser() {
		// The result is always a new mutable map, empty when there are no parameters, so removing
		// keys here never touches the stored map.
		Map<String, Object> res = parameters==null ? new HashMap<>() : new HashMap<>(parameters);
		res.remove("testbed");
		res.remove("user");
		return res;
	}
	
	@JsonIgnore
	public Testbed getTestbedParameter() {
		if (parameters==null)
			return null;
		else {
			Object o = parameters.get("testbed");
			if (o==null)
				return null;
			// The assert relies on the constructor's normalization. With assertions off, a wrong
			// type would still fail at the cast with ClassCastException.
			assert o instanceof Testbed;
			return (Testbed) o;
		}
	}
	
	@JsonIgnore
	public User getUserParameter() {
		if (parameters==null)
			return null;
		else {
			Object o = parameters.get("user");
			if (o==null)
				return null;
			assert o instanceof User;
			return (User) o;
		}
	}
	
	@JsonIgnore
	public String getTestbedIdParameter() {
		if (parameters==null)
			return null;
		else {
			// This follows the same lookup as getTestbedParameter, then takes only the id.
			Object o = parameters.get("testbed");
			if (o==null)
				return null;
			assert o instanceof Testbed;
			return ((Testbed)o).getId();
		}
	}
	
	@JsonIgnore
	public String getUserIdParameter() {
		if (parameters==null)
			return null;
		else {
			Object o = parameters.get("user");
			if (o==null)
				return null;
			assert o instanceof User;
			return ((User)o).getId();
		}
	}
	
	@JsonIgnore
	public String getUsernameParameter() {
		if (parameters==null)
			return null;
		else {
			// Gives null for a missing user; a User that has no username also gives null here.
			Object o = parameters.get("user");
			if (o==null)
				return null;
			assert o instanceof User;
			return ((User)o).getUsername();
		}
	}
	
	@Override
	@JsonProperty("@id")
	public URI getUri() {
		return uri;
	}
	
	@JsonProperty("statistics")
	public URI getStatistics() {
		if (uri==null)
			return null;
		try {
			// Statistics are derived rather than stored: ".../testinstance/42" becomes
			// ".../testinstancestatistics/42". A URI that does not end in "/testinstance/" plus
			// digits, for example one with a trailing slash, is returned unchanged.
			return new URI(uri.toASCIIString().replaceFirst("/testinstance/([0-9]*)$", "/testinstancestatistics/$1"));
		} catch (URISyntaxException e) {
			throw new RuntimeException("Unexpected URISyntaxException", e);
		}
	}
	/**
	 * Jackson needs a setter so that "statistics" in incoming JSON is accepted. The value is only
	 * checked and then dropped, because the getter derives it from uri.
	 */
	@JsonProperty("statistics")
	void setStatistics(URI statistics) {
		// we need this or statistics will not be accepted by deserializer
		if (id!=null && statistics!=null && !statistics.toASCIIString().endsWith(""+id)) {
			throw new IllegalArgumentException("statistics must end with id (id="+id+"). (statistics=\""+statistics.toASCIIString()+"\"");
		}
	}
	
	@JsonProperty("results")
	public URI getResultsUri() {
		return resultsUri;
	}
	
	@Override
	@JsonProperty("@type")
	public String getClassName() {
		// For this class the result is "TestInstance", written as "@type".
		return getClass().getSimpleName();
	}
	@JsonProperty("@type")
	private void setClassName(String className) {
		// Rejects incoming JSON whose "@type" names a different class.
		if (!getClass().getSimpleName().equals(className)) {
			throw new IllegalArgumentException("@type must be "+getClass().getSimpleName());
		}
	}
	
	@JsonIgnore
	public Object getParameter(String name) {
		if (parameters==null)
			return null;
		else
			return parameters.get(name);
	}
	
	@JsonIgnore
	public String getStringParameter(String name) {
		// Testbed and user hold objects, not Strings, so they are refused here before any lookup.
		// A null name throws NullPointerException at equals.
		if (name.equals("testbed"))
			throw new IllegalArgumentException("testbed parameter may not be requested with this accessor.");
		if (name.equals("user"))
			throw new IllegalArgumentException("user parameter may not be requested with this accessor.");
		if (parameters==null)
			return null;
		else {
			Object res = parameters.get(name);
			if (res==null)
				return null;
			if (!(res instanceof String))
				throw new IllegalStateException("Parameter "+name+" is not a String but a " + res.getClass().getName());
			return (String) res;
		}
	}
	
	@JsonIgnore
	public Boolean getBooleanParameter(String name) {
		if (parameters==null)
			return null;
		else {
			Object raw = parameters.get(name);
			if (raw==null)
				return null;
			
			// A null result from the conversion is treated as unparseable, and the message then
			// depends on whether the raw value was a String.
			Boolean res = TextUtil.objectToBoolean(raw);
			if (res==null && raw instanceof String)
				throw new IllegalStateException("Parameter "+name+" is not a Boolean or parsable String but the String \"" + raw + "\"");
			else if (res==null)
				throw new IllegalStateException("Parameter "+name+" is not a Boolean or parsable String but a " + raw.getClass().getName());
			return res;
		}
		
	}
	
	@JsonIgnore
	public String getStringParameterOrDefault(String name, TestDefinition testDefinition) {
		// The type check runs before the fallback, so a stored non-String value throws even when a
		// test definition is given. The default is used only when the value is absent or null.
		Object res = parameters==null?null:parameters.get(name);
		if (res!=null && !(res instanceof String))
			throw new IllegalStateException("Parameter "+name+" is not a String but a " + res.getClass().getName());
		
		if (testDefinition!=null && res==null) {
			return testDefinition.getParameterDefault(name);
		} else {
			return (String) res;
		}
		
	}
	
	@JsonIgnore
	public Boolean getBooleanParameterOrDefault(String name, TestDefinition testDefinition) {
		Object raw = parameters==null?null:parameters.get(name);
		
		// A default from the test definition goes through the same Boolean conversion and errors
		// as a stored value.
		if (testDefinition!=null && raw==null) {
			raw = testDefinition.getParameterDefault(name);
		}
		
		if (raw==null)
			return null;
		
		Boolean res = TextUtil.objectToBoolean(raw);
		
		if (res==null && raw instanceof String)
			throw new IllegalStateException("Parameter "+name+" is not a Boolean or parsable String but the String \"" + raw + "\"");
		if (res==null)
			throw new IllegalStateException("Parameter "+name+" is not a Boolean or parsable String but a " + raw.getClass().getName());
		return res;
		
	}
	
	@JsonIgnore
	public Integer getIntegerParameterOrDefault(String name, TestDefinition testDefinition) {
		Object raw = parameters==null?null:parameters.get(name);
		
		if (testDefinition!=null && raw==null) {
			raw = testDefinition.getParameterDefault(name);
		}
		
		if (raw==null)
			return null;
		
		// Accepted forms: an Integer as is, a Long narrowed with intValue() (keeping its low 32
		// bits), or a String parsed in base 10, so "12" gives 12. "12a" is logged and then throws,
		// and other types such as Double throw directly.
		if (raw instanceof Integer)
			return (Integer) raw;
		else if  (raw instanceof Long)
			return ((Long)raw).intValue();
		else if (raw instanceof String) {
			try {
				return Integer.parseInt((String) raw);
			} catch (NumberFormatException e) {
				LOG.error("Error parsing integer parameter \""+name+"\": \""+raw+"\"", e);
				throw new IllegalStateException("Parameter "+name+" is not an Integer or parsable String but the String \"" + raw + "\"", e);
			}
		} else {
			throw new IllegalStateException("Parameter "+name+" is not an Integer or parsable String but a " + raw.getClass().getName());
		}
	}
	
	@JsonIgnore
	public Long getLongParameterOrDefault(String name, TestDefinition testDefinition) {
		Object raw = parameters==null?null:parameters.get(name);
		
		if (testDefinition!=null && raw==null) {
			raw = testDefinition.getParameterDefault(name);
		}
		
		if (raw==null)
			return null;
		
		// Mirrors the Integer variant, except that an Integer is widened and never narrowed.
		if (raw instanceof Long)
			return (Long) raw;
		else if  (raw instanceof Integer)
			return ((Integer)raw).longValue();
		else if (raw instanceof String) {
			try {
				return Long.parseLong((String) raw);
			} catch (NumberFormatException e) {
				// Same handling as the Integer variant: a bad String is logged and throws.
				LOG.error("Error parsing integer parameter \""+name+"\": \""+raw+"\"", e);
				throw new IllegalStateException("Parameter "+name+" is not an Long or parsable String but the String \"" + raw + "\"", e);
			}
		} else {
			throw new IllegalStateException("Parameter "+name+" is not an Long or parsable String but a " + raw.getClass().getName());
		}
	}
	
	@JsonIgnore
	public boolean isEnabled() {
		// A null enabled counts as disabled, so isEnabled and isDisabled always return opposite
		// values.
		if (enabled==null)
			return false;
		return enabled;
	}
	
	@JsonIgnore
	public boolean isDisabled() {
		if (enabled==null)
			return true;
		return !enabled;
	}
	
	@Override
	@JsonIgnore
	public boolean mustPreventSerializeAsLink() {
		return preventSerializeAsLink;
	}
	
	
	/**
	 * Test definition and frequency are compared by id only, so two instances that link different
	 * objects with the same ids are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TestInstance that = (TestInstance) o;

		if (allowRestart != null ? !allowRestart.equals(that.allowRestart) : that.allowRestart != null) return false;
		if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null) return false;
		if (getFrequencyId() != null ? !getFrequencyId().equals(that.getFrequencyId()) : that.getFrequencyId() != null)
			return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
		if (getTestDefinitionId() != null ? !getTestDefinitionId().equals(that.getTestDefinitionId()) : that.getTestDefinitionId() != null)
			return false;
		if (testVersion != null ? !testVersion.equals(that.testVersion) : that.testVersion != null) return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
		if (resultsUri != null ? !resultsUri.equals(that.resultsUri) : that.resultsUri != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, including the ids of the linked objects, so equal
		// instances hash alike.
		int result = uri != null ? uri.hashCode() : 0;
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
		result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
		result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
		result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
		result = 31 * result + (allowRestart != null ? allowRestart.hashCode() : 0);
		result = 31 * result + (getFrequencyId() != null ? getFrequencyId().hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		// A new ObjectMapper is made on each call. Serialization errors are logged and returned as
		// text instead of thrown, so toString never fails on bad JSON.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting TestInstance "+getId()+" to JSON", e);
			return "Exception converting TestInstance "+getId()+" to JSON: "+e.getMessage();
		}
	}
}
