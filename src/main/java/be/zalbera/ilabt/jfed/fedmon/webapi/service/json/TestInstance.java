/*
 * Holds one configured monitoring test instance as an immutable JSON-LD object that Jackson reads
 * and writes: a name, a linked test definition and frequency, enabled flags and a free-form
 * parameter map. The constructor normalises the parameter map once. It turns "server" and "user"
 * entries given as ids, maps or http URIs into minimal Server and User objects, and an "email" map
 * into a TestEmailConfig, so the typed getters can simply cast them. The many parameter accessors
 * then read that map, and the OrDefault variants fall back to defaults of a TestDefinition passed
 * in by the caller. Derived links such as statistics are computed from the object's own URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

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

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "testinstance",
		builderClass = TestInstanceBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TestInstance extends PrimaryIdObject<Integer> {
	// Used only to log JSON conversion failures and unparsable integer or long parameters.
	private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);
	private final String name;
	private final TestDefinition testDefinition;
	private final String testVersion;
	private final Boolean enabled;
	private final Boolean selfTestImmune;
	private final Frequency frequency;
	// Either null or an unmodifiable copy whose "server" and "user" entries, when present, are
	// minimal Server and User objects; it is never the caller's own map.
	private final Map<String, Object> parameters;
	private final URI resultsUri; //convenient method in JSON to access the results
	// Link read and written under the JSON key "graphs" and stored as given.
	private final URI graphsUri;
                                  
                                  
	// Jackson's entry point. It maps the JSON keys, taking "@id" as the object URI and "results"
	// and "graphs" as link URIs, and delegates with the embedded-object flag that
	// JsonLdObjectsMetaData supplies for Jackson-built objects.
	@JsonCreator
	TestInstance(
			@JsonProperty("id") Integer id,
			@JsonProperty("name") String name,
			@JsonProperty("testDefinition") TestDefinition testDefinition,
			@JsonProperty("testVersion") String testVersion,
			@JsonProperty("enabled") Boolean enabled,
			@JsonProperty("frequency") Frequency frequency,
			@JsonProperty("parameters") Map<String, Object> parameters,
			@JsonProperty("selfTestImmune") Boolean selfTestImmune,
			@JsonProperty("@id") URI uri,
			@JsonProperty("results") URI resultsUri,
			@JsonProperty("graphs") URI graphsUri
	) {
		this(
				id,
				name,
				testDefinition,
				testVersion,
				enabled,
				frequency,
				parameters,
				selfTestImmune,
				uri,
				resultsUri,
				graphsUri,
				JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor()
		);
	}
	
	// Stores the scalar fields as given, then builds the parameter map. It throws
	// IllegalArgumentException when a "server" or "user" entry cannot be turned into a minimal
	// object, so one bad parameter stops the whole construction.
	TestInstance(
			Integer id,
			String name,
			TestDefinition testDefinition,
			String testVersion,
			Boolean enabled,
			Frequency frequency,
			Map<String, Object> parameters,
			Boolean selfTestImmune,
			URI uri,
			URI resultsUri,
			URI graphsUri,
			boolean serializeInfo_serializeAsEmbeddedObject
	) {
        super(id, uri, serializeInfo_serializeAsEmbeddedObject);
		this.name = name;
		this.testDefinition = testDefinition;
		this.testVersion = testVersion;
		this.enabled = enabled;
		this.selfTestImmune = selfTestImmune;
		this.frequency = frequency;
		this.resultsUri = resultsUri;
		this.graphsUri = graphsUri;
		
		// A null map stays null instead of becoming empty, so every accessor below has to handle
		// both a null map and an absent key.
		if (parameters == null) {
			this.parameters = null;
		} else {
			//copy parameters, do some type checking,...
			final Map<String, Object> usedParameters = new HashMap<>(parameters);
			
			//if we have server parameter, make sure is minimal Server object
			if (usedParameters.containsKey("server")) {
				// containsKey is used, so an explicit null value still enters this branch and
				// reaches the final else, which rejects it with the text "not a null".
				Object o = usedParameters.get("server");
				if (! (o instanceof Server)) {
					// A bare integer is taken as the server id, e.g. 42 becomes a minimized Server
					// built only from setId(42).
					if (o instanceof Integer) {
						final Server newO = new ServerBuilder()
								.setId((Integer) o)
								.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
						usedParameters.put("server", newO);
					} else if (o instanceof Map) {
						final Map oMap = (Map) o;
						//check expected/needed values:
						final Object type = oMap.get("@type");
						final Object serverUri = oMap.get("@id");
						final Object serverId = oMap.get("id");
						// A map passes only with "@type" equal to "Server" and an Integer "id";
						// "@id" may be absent but must be a String when present. So
						// {"@type":"Server","id":7} is accepted, while {"@type":"Server","id":"7"}
						// throws.
						if (type == null || (!type.equals("Server"))
								|| (! (serverId instanceof Integer))
								|| ((serverUri != null) && (! (serverUri instanceof String)))) {
							//this Map does not look like a Server: throw Exception
							throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a Map containing: " + o);
						} else {
							//add a server converted to a minimal server:
							usedParameters.put("server",
									new ServerBuilder(oMap)
											.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
						}
					} else if ((o instanceof String) && (((String) o).startsWith("http"))) {
						//try to recognize server and convert to minimal server
						final String serverParamUri = (String) o;
						// Only strings starting with "http" get here. The Integer id is taken from
						// the URI for the "server" kind, and a URISyntaxException from building
						// the URI is rethrown as IllegalArgumentException.
						try {
							final Integer serverParamId = JsonLdObjectLinkDeserializer.uriToId(serverParamUri, Integer.class, "server");
							final Server newO = new ServerBuilder()
									.setId(serverParamId)
									.setUri(new URI(serverParamUri))
									.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
							usedParameters.put("server", newO);
						} catch (URISyntaxException e) {
							throw new IllegalArgumentException("parameters[\"server\"] must be a Server, or server URI not the String \"" + serverParamUri +"\"");
						}
					} else {
						// Any other type lands here, such as a String not starting with "http" or
						// a Long id.
						throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a "+ (o==null ? "null" : o.getClass().getName()));
					}
				} else {
					//replace it with a minimalized server
					Server newO = new ServerBuilder((Server)o)
							.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
					// Even a full Server is cut down to its id-only form, so the stored value is
					// the minimal form whichever input shape was given.
					usedParameters.put("server", newO);
				}
			}
			
			//if we have user parameter, make sure is minimal User object
			if (usedParameters.containsKey("user")) {
				// Same normalisation as for "server", with two differences. A user id must be a
				// String, so a bare number is not accepted and falls to the final else. A map may
				// also carry a "username", which must be a String when present.
				Object o = usedParameters.get("user");
				if (! (o instanceof User)) {
					if (o instanceof Map) {
						final Map oMap = (Map) o;
						//check expected/needed values:
						final Object type = oMap.get("@type");
						final Object userUri = oMap.get("@id");
						final Object userId = oMap.get("id");
						final Object username = oMap.get("username");
						// For example, {"@type":"User","id":"u1"} is accepted, while
						// {"@type":"User","id":"u1","username":5} throws.
						if (type == null || (!type.equals("User"))
								|| (! (userId instanceof String))
								|| ((username != null) && (! (username instanceof String)))
								|| ((userUri != null) && (! (userUri instanceof String)))) {
							//this Map does not look like a User: throw Exception
							throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a Map containing: " + o);
						} else {
							//add a user converted to a minimal user:
							usedParameters.put("user",
									new UserBuilder(oMap)
											.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
						}
					} else if ((o instanceof String) && (((String) o).startsWith("http"))) {
						//try to recognize user and convert to minimal user
						final String userParamUri = (String) o;
						// Here the id is extracted from the URI as a String for the "user" kind.
						try {
							final String userParamId = JsonLdObjectLinkDeserializer.uriToId(userParamUri, String.class, "user");
							final User newO = new UserBuilder()
									.setId(userParamId)
									.setUri(new URI(userParamUri))
									.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
							usedParameters.put("user", newO);
						} catch (URISyntaxException e) {
							throw new IllegalArgumentException("parameters[\"user\"] must be a User, or user URI not the String \"" + userParamUri +"\"");
						}
					} else {
						// A null value or a numeric user id ends here.
						throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a "+ (o==null ? "null" : o.getClass()));
					}
				} else {
					//replace it with a minimalized user
					User newO = new UserBuilder((User)o)
							.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
					// The stored value is the minimal id-only User even when a full User was
					// passed in.
					usedParameters.put("user", newO);
				}
			}
			
			// An unmodifiable view over a private copy, so parameters cannot change after
			// construction.
			// an "email" parameter read from JSON (a Map) becomes the TestEmailConfig that getEmailParameter returns
			if (usedParameters.get("email") instanceof Map)
				usedParameters.put("email", new com.fasterxml.jackson.databind.ObjectMapper().convertValue(usedParameters.get("email"), TestEmailConfig.class));
			// Wrapping has to be the last step, because every conversion above writes into
			// usedParameters and the read-only view no longer allows writes.
			this.parameters = Collections.unmodifiableMap(usedParameters);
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
	
	// Returns null when no test definition is linked. equals and hashCode compare instances
	// through this id instead of the whole TestDefinition.
	@JsonIgnore
	public String getTestDefinitionId() { return testDefinition==null?null:testDefinition.getId(); }
	@JsonIgnore
	public URI getTestDefinitionUri() { return testDefinition==null?null:testDefinition.getUri(); }
	
	// Serialised by ParentLinkSerializer and deserialised by the matching Fedmon deserializer, so
	// the JSON shape of this field is set by those classes and not by TestDefinition's own
	// annotations.
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
	public TestDefinition getTestDefinition() {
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
	public Boolean getSelfTestImmune() {
		return selfTestImmune;
	}
	
	// Package-private, but @JsonProperty still makes Jackson include it; outside code can use
	// getFrequencyId or getFrequencyUri, which are null-safe.
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.FrequencyDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
	Frequency
	getFrequency() {
		return frequency;
	}
	@JsonIgnore
	public Integer getFrequencyId() { return frequency==null?null:frequency.getId(); }
	@JsonIgnore
	public URI getFrequencyUri() { return frequency==null?null:frequency.getUri(); }
	
	// Written through NeverEmbedChildLinkMapSerializer. Callers get the unmodifiable map, so put
	// or remove on it throws UnsupportedOperationException.
	@JsonProperty
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkMapSerializer.class)
	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	// Returns a fresh mutable HashMap that callers may change, empty when parameters is null; e.g.
	// keys {server, user, timeout} yield {timeout}.
	@JsonIgnore
	public Map<String, Object> getParametersExceptServerAndUser() {
		final Map<String, Object> res = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
		res.remove("server");
		res.remove("user");
		return res;
	}
	
	@JsonIgnore
	public String getParametersExceptServerAndUserAsJsonString() {
		// A new Dropwizard-configured mapper is created on each call and the output is
		// pretty-printed; a failure is logged and rethrown as an unchecked RuntimeException.
		final ObjectMapper mapper = Jackson.newObjectMapper();
		
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getParametersExceptServerAndUser());
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting Result details into JSON", e);
			throw new RuntimeException("Exception converting Result details into JSON");
		}
	}
	
	// The cast relies on the constructor having replaced any "server" entry with a Server; the
	// assert only fires when assertions are enabled.
	@JsonIgnore
	public Server  getServerParameter() {
		if (parameters == null) return null;
		final Object o =  parameters.get("server");
		if (o == null) return null;
		assert (o instanceof Server);
		return (Server) o;
	}
	
	// Same reasoning as getServerParameter, relying on the constructor's User normalisation.
	@JsonIgnore
	public User getUserParameter() {
		if (parameters == null) return null;
		final Object o =  parameters.get("user");
		if (o == null) return null;
		assert (o instanceof User);
		return (User) o;
	}
	
	// The minimal server keeps its id, so this works without loading the full Server.
	@JsonIgnore
	public Integer  getServerIdParameter() {
		if (parameters == null) return null;
		final Object o =  parameters.get("server");
		if (o == null) return null;
		assert (o instanceof Server);
		return ((Server)o).getId();
	}
	
	/** The "email" parameter: the e-mail settings of this test instance (null without one). */
	@JsonIgnore
	public TestEmailConfig getEmailParameter() {
		// An "email" map was already converted at construction; any other non-TestEmailConfig
		// value is converted here with a new ObjectMapper on each call.
		final Object o = parameters == null ? null : parameters.get("email");
		if (o == null || o instanceof TestEmailConfig) return (TestEmailConfig) o;
		return new com.fasterxml.jackson.databind.ObjectMapper().convertValue(o, TestEmailConfig.class);
	}

	/** The "testbed" parameter (a testbed id), else the id of the testbed of the "server" parameter (null without either). */
	@JsonIgnore
	public String getTestbedIdParameter() {
		// An explicit "testbed" entry wins, either as a String id or as a Testbed object. Any
		// other type, or no entry, falls back to the server's testbed id, and null is returned
		// when there is no server either.
		final Object testbed = parameters == null ? null : parameters.get("testbed");
		if (testbed instanceof String)
			return (String) testbed;
		if (testbed instanceof Testbed)
			return ((Testbed) testbed).getId();
		final Server server = getServerParameter();
		return server == null ? null : server.getTestbedId();
	}

	@JsonIgnore
	public String getUserIdParameter() {
		if (parameters == null) return null;
		final Object o =  parameters.get("user");
		if (o == null) return null;
		assert (o instanceof User);
		return ((User)o).getId();
	}
	
	@JsonIgnore
	public String getUsernameParameter() {
		if (parameters == null) return null;
		final Object o =  parameters.get("user");
		if (o == null) return null;
		assert (o instanceof User);
		return ((User)o).getUsername();
	}
	
	@Override
	@JsonProperty("@id")
	public URI getUri() {
		return uri;
	}
	
	@JsonProperty("statistics")
	public URI getStatistics() {
		if (uri==null) return null;
		try {
			// Rewrites only a trailing "/testinstance/<digits>" segment, e.g.
			// ".../testinstance/12" becomes ".../testinstancestatistics/12". Any other URI comes
			// back with the same text.
			return new URI(uri.toASCIIString().replaceFirst("/testinstance/([0-9]*)$", "/testinstancestatistics/$1"));
		} catch (URISyntaxException e) {
			throw new RuntimeException("Unexpected URISyntaxException",e);
		}
	}
	
	//statistics is derived from the URI; the setter only checks that a given value matches the id
	@JsonProperty("statistics")
	void setStatistics(URI statistics) {
		// The check is a plain text suffix test: with id 12, ".../testinstancestatistics/12"
		// passes and ".../12/x" throws. The value itself is never stored.
		if (id != null && statistics != null) {
			if (!statistics.toASCIIString().endsWith("" + id)) {
				throw new IllegalArgumentException("statistics must end with id (id=" + id +
						"). (statistics=\"" + statistics.toASCIIString() + "\"");
			}
		}
	}
	
	@JsonProperty("results")
	public URI getResultsUri() {
		return resultsUri;
	}
	
	@Override
	@JsonProperty("@type")
	public String getClassName() { return this.getClass().getSimpleName(); }
	
	
	// On input, "@type" must equal this concrete class's simple name, so JSON typed as, for
	// example, "Server" is rejected when read into this class.
	@JsonProperty("@type")
	private void setClassName(String className) {
		if (! this.getClass().getSimpleName().equals(className)) {
			throw new IllegalArgumentException("@type must be "+this.getClass().getSimpleName());
		}
	}
	
	@JsonIgnore
	public Object getParameter(String name) {
		if (parameters == null) return null;
		return parameters.get(name);
	}
	
	@JsonIgnore
	public String getStringParameter(String name) {
		// server and user are refused here because they hold Server and User objects. For other
		// names, a non-String value such as an Integer 5 throws IllegalStateException instead of
		// being converted.
		if (name.equals("server")) throw new IllegalArgumentException(
				"server parameter may not be requested with this accessor.");
		if (name.equals("user")) throw new IllegalArgumentException(
				"user parameter may not be requested with this accessor.");
		if (parameters == null) return null;
		final Object res = parameters.get(name);
		if (res == null) return null;
		if (!(res instanceof String)) throw new IllegalStateException(
				"Parameter "+name+" is not a String but a "+res.getClass().getName());
		return (String)res;
	}
	
	@JsonIgnore
	public Boolean getBooleanParameter(String name) {
		if (parameters == null) return null;
		final Object raw = parameters.get(name);
		if (raw == null) return null;
		
		// TextUtil decides which values count as booleans. A null result means the value could not
		// be parsed, and the error message then tells a String apart from other types.
		final Boolean res = TextUtil.objectToBoolean(raw);
		if (res == null && raw instanceof String) throw new IllegalStateException(
				"Parameter "+name+" is not a Boolean or parsable String but the String \"" + raw +"\"");
		if (res == null) throw new IllegalStateException(
				"Parameter "+name+" is not a Boolean or parsable String but a "+raw.getClass().getName());
		return res;
	}
	
	@JsonIgnore
	public Object getParameterOrDefault(String name, TestDefinition testDefinition) {
		final Object res = parameters==null ? null : parameters.get(name);
		// An explicit value wins whatever its type. The definition's default is used only when the
		// entry is missing or null and the definition declares that parameter.
		if (res == null && testDefinition != null && testDefinition.getParameter(name) != null) return testDefinition.getParameter(name).getDefaultValue();
		return res;
	}
	
	@JsonIgnore
	public String getStringParameterOrDefault(String name, TestDefinition testDefinition) {
		final Object res = parameters==null ? null : parameters.get(name);
		if ((res != null) && !(res instanceof String)) throw new IllegalStateException(
				"Parameter "+name+" is not a String but a "+res.getClass().getName());
		// The type check runs before the fallback, so a non-String explicit value throws even when
		// a default exists.
		if (testDefinition != null && res == null) return testDefinition.getParameterDefault(name);
		return (String)res;
	}
	
	@JsonIgnore
	public Boolean getBooleanParameterOrDefault(String name, TestDefinition testDefinition) {
		Object raw = parameters==null ? null : parameters.get(name);
		// A default taken from the definition goes through the same boolean parsing and errors as
		// an explicit value.
		if (testDefinition != null && raw == null) raw = testDefinition.getParameterDefault(name);
		if (raw == null) return null;
		
		final Boolean res = TextUtil.objectToBoolean(raw);
		if (res == null && raw instanceof String) throw new IllegalStateException(
				"Parameter "+name+" is not a Boolean or parsable String but the String \"" + raw +"\"");
		if (res == null) throw new IllegalStateException(
				"Parameter "+name+" is not a Boolean or parsable String but a "+raw.getClass().getName());
		return res;
	}
	
	@JsonIgnore
	public Integer getIntegerParameterOrDefault(String name, TestDefinition testDefinition) {
		Object raw = parameters==null ? null : parameters.get(name);
		if (testDefinition != null && raw == null) raw = testDefinition.getParameterDefault(name);
		if (raw == null) return null;
		// Accepts Integer, Long (narrowed with intValue) and numeric Strings. Anything else throws.
		if (raw instanceof Integer)
			return (Integer) raw;
		// Narrowing keeps only the low 32 bits, so 4294967297L becomes 1.
		if (raw instanceof Long)
			return ((Long)raw).intValue();
		if (raw instanceof String) {
			try {
				// parseInt rejects spaces and decimals: "7" gives 7, while " 7" or "7.0" throw
				// IllegalStateException carrying the parse exception as cause.
				return Integer.parseInt((String) raw);
			} catch (NumberFormatException e) {
				LOG.error("Error parsing integer parameter \"" + name + "\": \""+raw+"\"", e);
				throw new IllegalStateException(
						"Parameter "+name+" is not an Integer or parsable String but the String \"" + raw +"\"", e);
			}
		}
		throw new IllegalStateException(
				"Parameter "+name+" is not an Integer or parsable String but a "+raw.getClass().getName());
	}
	
	@JsonIgnore
	public Long getLongParameterOrDefault(String name, TestDefinition testDefinition) {
		Object raw = parameters==null ? null : parameters.get(name);
		if (testDefinition != null && raw == null) raw = testDefinition.getParameterDefault(name);
		if (raw == null) return null;
		// Mirrors the integer accessor, but an Integer widens to long here without losing any
		// value.
		if (raw instanceof Long)
			return (Long)raw;
		if (raw instanceof Integer)
			return ((Integer)raw).longValue();
		if (raw instanceof String) {
			try {
				return Long.parseLong((String) raw);
			} catch (NumberFormatException e) {
				LOG.error("Error parsing integer parameter \"" + name + "\": \""+raw+"\"", e);
				throw new IllegalStateException(
						"Parameter "+name+" is not an Long or parsable String but the String \"" + raw +"\"", e);
			}
		}
		throw new IllegalStateException(
				"Parameter "+name+" is not an Long or parsable String but a "+raw.getClass().getName());
	}
	
	@JsonIgnore
	public boolean isEnabled() {
		// A null flag counts as disabled, so isEnabled and isDisabled always return opposite
		// values.
		if (enabled == null) return false;
		return enabled;
	}
	
	@JsonIgnore
	public boolean isDisabled() {
		if (enabled == null) return true;
		return !enabled;
	}
	
	
	
	// The linked definition and frequency are compared by id only, so two instances pointing at
	// the same definition id and frequency id can be equal even when the embedded objects differ.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		TestInstance that = (TestInstance) o;
		
		if (selfTestImmune != null ? !selfTestImmune.equals(that.selfTestImmune) : that.selfTestImmune != null) return false;
		if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null) return false;
		if (getFrequencyId() != null ? !getFrequencyId().equals(that.getFrequencyId()) : that.getFrequencyId() != null) return false;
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
		// Uses the same fields as equals, with the definition and frequency reduced to their ids,
		// so equal instances get equal hash codes.
		int result = (uri != null ? uri.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
		result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
		result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
		result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
		result = 31 * result + (selfTestImmune != null ? selfTestImmune.hashCode() : 0);
		result = 31 * result + (getFrequencyId() != null ? getFrequencyId().hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		// Uses a plain ObjectMapper and never throws: a failure is logged, and its message is
		// returned as the string instead.
		final ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting TestInstance " + getId() + " to JSON", e);
			return "Exception converting TestInstance " + getId() + " to JSON: " + e.getMessage();
		}
	}

	// Exposed under "graphs" and not part of equals or hashCode.
	@JsonProperty("graphs")
	public URI getGraphsUri() {
		return graphsUri;
	}
}
