/*
 * Models a testbed as an immutable JSON-LD object that Jackson both writes and reads. It holds
 * descriptive strings, contact lists and links to its organisation, servers, proxies and
 * federations. Reading JSON goes through the annotated constructor, which forwards to the
 * list-taking constructor. Builder code uses the constructor that takes server and proxy builders;
 * it gives each server builder this testbed and picks the default server by id. Related objects
 * are written as links by dedicated serializers, toString prints a minimized pretty JSON form,
 * equals and hashCode cover the descriptive fields, and sorting goes by id alone.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import be.zalbera.ilabt.jfed.util.GeniUrn;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null fields are left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName="testbed", builderClass= TestbedBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
@JsonIgnoreProperties({"@context"})
public class Testbed extends PrimaryIdObject<String> implements Comparable {
	// Used only by toString, to log JSON conversion failures with their stack trace.
	private static final Logger LOG = LoggerFactory.getLogger(Testbed.class);
	private final String longName;
	private final String interfaceUrl;
	private final String infoUrl;
	private final String helpUrl;
	private final String pingHost;
	// Kept as plain text; getDefaultComponentManagerAsGeniUrn parses it on demand instead of at
	// construction.
	private final String defaultComponentManagerUrn;
	private final String otrsName;
	private final String description;
	private final String geniId;
	// A URI, unlike the other link fields, which are Strings; getGeniHrefAsString gives its text
	// form.
	private final URI geniHref;
	private final String color;
	private final String logo;
	private final String nodesLocationVisualisationImageUrl;
	private final String nodesLocationVisualisationCoordinatesUrl;
	// A Boolean, not boolean, so an absent value stays null and, under NON_NULL, is left out of
	// the JSON.
	private final Boolean allowLinks;
	// Either null or a read-only TreeSet copy built in the constructors, never the caller's own
	// collection.
	private final SortedSet<TestbedCategory> categories;
	private final Organisation organisation;
	// When set by the builder constructor, this is the same Server object as one entry of servers;
	// the list constructors store whatever they are given.
	private final Server defaultServer;
	private final List<Server> servers;
	private final List<Proxy> proxies;
	// Both result URIs are written under the JSON names results and testInstances, taken from the
	// getters' @JsonProperty values, not from the field names.
	private final URI resultsUri;
	private final URI testInstancesUri;
	private final String notes;
	// Software, notes, federation status, GDPR data, contact lists, admin URNs and federations are
	// assigned as passed in every constructor, with no copy or wrap.
	private final List<String> software;
	private final F4FFederationStatus f4fFederationStatus;
	private final GDPRInfo gdprInfo;
	private final List<String> gdprContactEmails;
	private final List<String> primaryContactEmails;
	private final List<String> technicalContactEmails;
	private final List<String> testbedAdminUrns;
	private final List<Federation> federations;


	// Jackson entry point. The embedded-object flag is not read from JSON; it comes from
	// JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor().
	@JsonCreator
	Testbed(@JsonProperty("id") String id,
			@JsonProperty("longName") String longName,
			@JsonProperty("interfaceUrl") String interfaceUrl,
			@JsonProperty("pingHost") String pingHost,
			@JsonProperty("infoUrl") String infoUrl,
			@JsonProperty("helpUrl") String helpUrl,
			@JsonProperty("defaultComponentManagerUrn") String defaultComponentManagerUrn,
			@JsonProperty("otrsName") String otrsName,
			@JsonProperty("description") String description,
			@JsonProperty("geniId") String geniId,
			@JsonProperty("geniHref") URI geniHref,
			@JsonProperty("color") String color,
			@JsonProperty("logo") String logo,
			@JsonProperty("nodesLocationVisualisationImageUrl") String nodesLocationVisualisationImageUrl,
			@JsonProperty("nodesLocationVisualisationCoordinatesUrl") String nodesLocationVisualisationCoordinatesUrl,
			@JsonProperty("allowLinks") Boolean allowLinks,
			@JsonProperty("categories") Collection<TestbedCategory> categories,
			@JsonProperty("organisation") Organisation organisation,
			@JsonProperty("servers") List<Server> servers,
			@JsonProperty("defaultServer") Server defaultServer,
			@JsonProperty("proxies") List<Proxy> proxies,
			@JsonProperty("notes") String notes,
			@JsonProperty("software") List<String> software,
			@JsonProperty("f4fFederationStatus") F4FFederationStatus f4fFederationStatus,
			@JsonProperty("gdprInfo") GDPRInfo gdprInfo,
			@JsonProperty("gdprContactEmails") List<String> gdprContactEmails,
			@JsonProperty("primaryContactEmails") List<String> primaryContactEmails,
			@JsonProperty("technicalContactEmails") List<String> technicalContactEmails,
			@JsonProperty("testbedAdminUrns") List<String> testbedAdminUrns,
			@JsonProperty("federations") List<Federation> federations,
			@JsonProperty("@id") URI uri,
			@JsonProperty("results") URI resultsUri,
			@JsonProperty("testInstances") URI testInstancesUri) {
		// Positional forward: the argument order must match the list constructor, in which
		// pingHost precedes infoUrl and defaultServer follows servers.
		this(id, longName, interfaceUrl, pingHost, infoUrl, helpUrl,
				defaultComponentManagerUrn, otrsName, description, geniId, geniHref,
				color, logo, nodesLocationVisualisationImageUrl, nodesLocationVisualisationCoordinatesUrl, allowLinks,
				categories, organisation, servers, defaultServer, proxies,
			notes, software, f4fFederationStatus, gdprInfo, gdprContactEmails, primaryContactEmails, technicalContactEmails, testbedAdminUrns, federations,
			uri, resultsUri, testInstancesUri,
			JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}
	
	// The parameter order differs from the field order (pingHost comes before infoUrl), so
	// positional callers must follow this signature.
	Testbed(String id,
			String longName,
			String interfaceUrl,
			String pingHost,
			String infoUrl,
			String helpUrl,
			String defaultComponentManagerUrn,
			String otrsName,
			String description,
			String geniId,
			URI geniHref,
			String color,
			String logo,
			String nodesLocationVisualisationImageUrl,
			String nodesLocationVisualisationCoordinatesUrl,
			Boolean allowLinks,
			Collection<TestbedCategory> categories,
			Organisation organisation,
			List<Server> servers,
			Server defaultServer,
			List<Proxy> proxies,
			String notes, List<String> software, F4FFederationStatus f4fFederationStatus, GDPRInfo gdprInfo,
			List<String> gdprContactEmails, List<String> primaryContactEmails, List<String> technicalContactEmails,
			List<String> testbedAdminUrns, List<Federation> federations,
			URI uri,
			URI resultsUri,
			URI testInstancesUri,
			       boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The superclass receives the id, the @id URI and the embedded flag; getId and getUri
        // below read the id and uri it holds.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
		this.longName = longName;
		this.interfaceUrl = interfaceUrl;
		this.pingHost = pingHost;
		this.infoUrl = infoUrl;
		this.helpUrl = helpUrl;
		this.defaultComponentManagerUrn = defaultComponentManagerUrn;
		this.otrsName = otrsName;
		this.description = description;
		this.geniId = geniId;
		this.geniHref = geniHref;
		this.color = color;
		this.logo = logo;
		this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
		this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
		this.allowLinks = allowLinks;
		this.organisation = organisation;
		// Unlike the builder constructor, servers and proxies are kept as the given lists, not
		// wrapped read-only. defaultServer is not checked against servers here.
		this.servers = servers;
		this.defaultServer = defaultServer;
		this.proxies = proxies;
		this.resultsUri = resultsUri;
		this.testInstancesUri = testInstancesUri;
		this.notes = notes;
		this.software = software;
		this.f4fFederationStatus = f4fFederationStatus;
		this.gdprInfo = gdprInfo;
		this.gdprContactEmails = gdprContactEmails;
		this.primaryContactEmails = primaryContactEmails;
		this.technicalContactEmails = technicalContactEmails;
		this.testbedAdminUrns = testbedAdminUrns;
		this.federations = federations;

		// Categories are copied into a TreeSet ordered by TestbedCategory's natural order.
		// Categories that compare equal collapse into one, and a null element makes the TreeSet
		// throw. The result is read-only.
		if(categories !=null){
			// Example: categories given as B, A, B by natural order end as the two-element set A,
			// B.
			SortedSet<TestbedCategory> tmp = new TreeSet<>(categories);
			this.categories = Collections.unmodifiableSortedSet(tmp);
		}else
			this.categories = null;
	}

	// Builder-facing variant: it takes the server, default server and proxy builders before the
	// other values, so its argument order differs from both constructors above.
	Testbed(String id,
			List<ServerBuilder> serverBuilders,
			ServerBuilder defaultServerBuilder,
			List<ProxyBuilder> proxyBuilders,
			String longName,
			String interfaceUrl,
			String pingHost,
			String infoUrl,
			String helpUrl,
			String defaultComponentManagerUrn,
			String otrsName,
			String description,
			String geniId,
			URI geniHref,
			String color,
			String logo,
			String nodesLocationVisualisationImageUrl,
			String nodesLocationVisualisationCoordinatesUrl,
			Boolean allowLinks,
			Collection<TestbedCategory> categories,
			Organisation organisation,
			String notes, List<String> software, F4FFederationStatus f4fFederationStatus, GDPRInfo gdprInfo,
			List<String> gdprContactEmails, List<String> primaryContactEmails, List<String> technicalContactEmails,
			List<String> testbedAdminUrns, List<Federation> federations,
			URI uri,
			URI resultsUri,
			URI testInstancesUri,
	       boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
		this.longName = longName;
		this.interfaceUrl = interfaceUrl;
		this.pingHost = pingHost;
		this.infoUrl = infoUrl;
		this.helpUrl = helpUrl;
		this.defaultComponentManagerUrn = defaultComponentManagerUrn;
		this.otrsName = otrsName;
		this.description = description;
		this.geniId = geniId;
		this.geniHref = geniHref;
		this.color = color;
		this.logo = logo;
		this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
		this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
		this.allowLinks = allowLinks;
		this.organisation = organisation;
		
		// Stays null unless a built server's id equals the default builder's id.
		Server newDefaultServer = null;
		// A null builder list leaves servers null; an empty list gives an empty read-only list.
		if(serverBuilders!=null){
			List<Server> newServers = new ArrayList<>();
			// Servers are built in the builder list's order and kept in that order.
			for(ServerBuilder sb : serverBuilders){
				// Each server builder gets this testbed before proxies, uri, resultsUri,
				// testInstancesUri and categories are assigned below, so creating a server must
				// not read those fields.
				sb.setTestbed(this);
				Server server = sb.create();

				// The default server is matched by id. A server with a null id can never be the
				// default, and a default builder with a null id never matches, which ends in the
				// exception below.
				if(defaultServerBuilder!=null)
				if(server.getId()!=null)
				if(defaultServerBuilder.getId()!=null)
				if(defaultServerBuilder.getId().equals(server.getId())){
					// This check runs only with assertions enabled. Without them, when several
					// servers share the default id, the last one wins.
					assert newDefaultServer==null : "multiple servers are default";
					// Example: builders with ids 1, 2 and 3 and a default builder with id 2 make
					// defaultServer the second built server.
					newDefaultServer = server;
				}
				newServers.add(server);
			}
			// Read-only view of the freshly built list; the builder list itself is not kept.
			this.servers = Collections.unmodifiableList(newServers);
		}else{
			this.servers = null;
		}
		
		// This also throws when a default server builder is given but serverBuilders is null. A
		// null default builder leaves defaultServer null.
		if(newDefaultServer==null && defaultServerBuilder!=null)
			throw new IllegalArgumentException("Default server "+defaultServerBuilder.getId()+" is not in list of servers.");
		this.defaultServer = newDefaultServer;
		
		// A null builder list leaves proxies null, not empty.
		if(proxyBuilders!=null){
			List<Proxy> newProxies = new ArrayList<>();
			// Unlike the server builders, proxy builders are not handed this testbed before create
			// is called.
			for(ProxyBuilder sb : proxyBuilders){
				newProxies.add(sb.create());
			}
			// Read-only, in the builders' order.
			this.proxies = Collections.unmodifiableList(newProxies);
		}else{
			this.proxies = null;
		}
		this.resultsUri = resultsUri;
		this.testInstancesUri = testInstancesUri;
		this.notes = notes;
		this.software = software;
		this.f4fFederationStatus = f4fFederationStatus;
		this.gdprInfo = gdprInfo;
		this.gdprContactEmails = gdprContactEmails;
		this.primaryContactEmails = primaryContactEmails;
		this.technicalContactEmails = technicalContactEmails;
		this.testbedAdminUrns = testbedAdminUrns;
		this.federations = federations;

		// Same category handling as the list constructor: sorted, equal entries collapsed,
		// read-only, or null when absent.
		if(categories!=null){
			SortedSet<TestbedCategory> tmp = new TreeSet<>(categories);
			this.categories = Collections.unmodifiableSortedSet(tmp);
		}else
			this.categories = null;
	}

	// Returns the id held by the superclass; it is also the only key compareTo uses.
	@Override
	@JsonProperty
	public String getId() {
		return id;
	}

	@JsonProperty
	public String getLongName() {
		return longName;
	}

	@JsonProperty
	public String getInterfaceUrl() {
		return interfaceUrl;
	}

	@JsonProperty
	public String getPingHost() {
		return pingHost;
	}

	@JsonProperty
	public String getInfoUrl() {
		return infoUrl;
	}

	@JsonProperty
	public String getHelpUrl() {
		return helpUrl;
	}

	@JsonProperty
	public String getDefaultComponentManagerUrn() {
		return defaultComponentManagerUrn;
	}

	// Parses the URN on every call. A null URN gives null, and an unparsable one becomes an
	// unchecked RuntimeException.
	@JsonIgnore
	public GeniUrn getDefaultComponentManagerAsGeniUrn() {
		if (defaultComponentManagerUrn==null) return null;
		try {
			return new GeniUrn(defaultComponentManagerUrn);
		} catch (GeniUrn.GeniUrnParseException e) {
			throw new RuntimeException("Testbed has invalid defaultComponentManagerUrn\""+defaultComponentManagerUrn+"\"");
		}
	}

	@JsonProperty
	public String getOtrsName() {
		return otrsName;
	}

	@JsonProperty
	public String getDescription() {
		return description;
	}

	@JsonProperty
	public String getGeniId() {
		return geniId;
	}

	@JsonProperty
	public URI getGeniHref() {
		return geniHref;
	}

	@JsonIgnore
	public String getGeniHrefAsString(){
		// Gives the ASCII form of the URI, with non-ASCII characters escaped. A null href gives
		// null.
		return geniHref==null?null:geniHref.toASCIIString();
	}

	@JsonProperty
	public String getColor() {
		return color;
	}

	@JsonProperty
	public String getLogo() {
		return logo;
	}

	// These three getters carry no @JsonProperty, but under Jackson's default getter detection
	// they are still serialized.
	public String getNodesLocationVisualisationImageUrl() {
		return nodesLocationVisualisationImageUrl;
	}

	public String getNodesLocationVisualisationCoordinatesUrl() {
		return nodesLocationVisualisationCoordinatesUrl;
	}

	public Boolean getAllowLinks() {
		return allowLinks;
	}

	// Written through the parent-link serializer and read through the organisation deserializer,
	// so the JSON form of this property is set by those two classes.
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.OrganisationDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
	public Organisation getOrganisation() {
		return organisation;
	}

	@JsonIgnore
	public String getOrganisationId(){
		// Null when no organisation is set; @JsonIgnore keeps this derived value out of the JSON.
		return organisation==null?null:organisation.getId();
	}

	// Written through the children-link list serializer and read by the server list deserializer;
	// in the builder path, defaultServer is one of these entries.
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
	public List<Server> getServers() {
		return servers;
	}

	// The default server is always written as a link, never embedded, so it is not duplicated
	// beside the servers list.
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
	public Server getDefaultServer() {
		return defaultServer;
	}

	@JsonIgnore
	public Integer getDefaultServerId(){
		// Returns the default server's id, the same id the builder constructor matched with
		// equals, or null when there is no default server.
		return defaultServer==null?null:defaultServer.getId();
	}
	
	// No custom serializer is named here, so proxies are written by Jackson's default handling of
	// Proxy.
	@JsonProperty
	public List<Proxy> getProxies() {
		return proxies;
	}

	// Returns the read-only set itself, which may be null; callers cannot add to it.
	@JsonProperty
	public SortedSet<TestbedCategory> getCategories(){
		return categories;
	}

	// Returns an empty set instead of null when categories are absent, and a new mutable TreeSet
	// otherwise. Categories with the same id appear once.
	@JsonIgnore
	public SortedSet<Integer> getCategoryIds(){
		if(categories==null)
			return Collections.emptySortedSet();

		// Example: three categories with ids 3, 1 and 3 give the set {1, 3}.
		return categories.stream()
				.map(TestbedCategory::getId)
				.collect(Collectors.toCollection(TreeSet::new));
	}

	// Same as getCategoryIds: empty when absent, and duplicate names collapse.
	@JsonIgnore
	public SortedSet<String> getCategoryNames(){
		if(categories==null)
			return Collections.emptySortedSet();
		// Example: names web, cloud and web give the set {cloud, web}.
		return categories.stream()
				.map(TestbedCategory::getName)
				.collect(Collectors.toCollection(TreeSet::new));
	}

	// Written as the JSON-LD @id; the value comes from the superclass, set in the constructor.
	@Override
	@JsonProperty("@id")
	public URI getUri() {
		return uri;
	}

	@JsonProperty("results")
	public URI getResultsUri() {
		return resultsUri;
	}

	@JsonProperty("testInstances")
	public URI getTestInstancesUri() {
		return testInstancesUri;
	}

	@JsonProperty("@type")
	@Override
	public String getClassName() {
		// Uses getClass rather than a fixed name, so a subclass reports its own simple name.
		return getClass().getSimpleName();
	}

	// Used only when reading JSON. It stores nothing and rejects any @type other than this class's
	// simple name.
	@JsonProperty("@type")
	private void setClassName(final String className){
		// Example: an @type of Testbed passes, while Server or the lower-case testbed throws,
		// since the comparison is case-sensitive.
		if(!getClass().getSimpleName().equals(className))
			throw new IllegalArgumentException("@type must be "+getClass().getSimpleName());
	}

	

	// Equality ignores organisation, servers, defaultServer, proxies and the embedded flag.
	// hashCode uses the same field set, so change both together.
	@Override
	public boolean equals(Object o) {
		// The getClass comparison means a subclass instance never equals a plain Testbed.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		// Beyond the fields named above, notes, software, federation status, GDPR data, contact
		// and admin lists and federations are not compared either.
		Testbed testbed = (Testbed) o;

		// Categories compare as sets, so only membership matters, not order.
		if (categories != null ? !categories.equals(testbed.categories) : testbed.categories != null) return false;
		if (defaultComponentManagerUrn != null ? !defaultComponentManagerUrn.equals(testbed.defaultComponentManagerUrn) : testbed.defaultComponentManagerUrn != null)
			return false;
		if (description != null ? !description.equals(testbed.description) : testbed.description != null) return false;
		if (geniHref != null ? !geniHref.equals(testbed.geniHref) : testbed.geniHref != null) return false;
		if (geniId != null ? !geniId.equals(testbed.geniId) : testbed.geniId != null) return false;
		if (helpUrl != null ? !helpUrl.equals(testbed.helpUrl) : testbed.helpUrl != null) return false;
		if (interfaceUrl != null ? !interfaceUrl.equals(testbed.interfaceUrl) : testbed.interfaceUrl != null)
			return false;
		if (infoUrl != null ? !infoUrl.equals(testbed.infoUrl) : testbed.infoUrl != null) return false;
		if (longName != null ? !longName.equals(testbed.longName) : testbed.longName != null) return false;
		if (otrsName != null ? !otrsName.equals(testbed.otrsName) : testbed.otrsName != null) return false;
		if (pingHost != null ? !pingHost.equals(testbed.pingHost) : testbed.pingHost != null) return false;
		if (allowLinks != null ? !allowLinks.equals(testbed.allowLinks) : testbed.allowLinks != null) return false;
		if (nodesLocationVisualisationCoordinatesUrl != null ? !nodesLocationVisualisationCoordinatesUrl.equals(testbed.nodesLocationVisualisationCoordinatesUrl) : testbed.nodesLocationVisualisationCoordinatesUrl != null)
			return false;
		if (nodesLocationVisualisationImageUrl != null ? !nodesLocationVisualisationImageUrl.equals(testbed.nodesLocationVisualisationImageUrl) : testbed.nodesLocationVisualisationImageUrl != null)
			return false;
		if (color != null ? !color.equals(testbed.color) : testbed.color != null) return false;
		if (logo != null ? !logo.equals(testbed.logo) : testbed.logo != null) return false;
		if (id != null ? !id.equals(testbed.id) : testbed.id != null) return false;
		if (uri != null ? !uri.equals(testbed.uri) : testbed.uri != null) return false;
		if (resultsUri != null ? !resultsUri.equals(testbed.resultsUri) : testbed.resultsUri != null) return false;
		if (testInstancesUri != null ? !testInstancesUri.equals(testbed.testInstancesUri) : testbed.testInstancesUri != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Example: a testbed whose fields are all null hashes to 0; the repeated multiply by 31
		// wraps silently on int overflow.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (longName != null ? longName.hashCode() : 0);
		result = 31 * result + (interfaceUrl != null ? interfaceUrl.hashCode() : 0);
		result = 31 * result + (pingHost != null ? pingHost.hashCode() : 0);
		result = 31 * result + (infoUrl != null ? infoUrl.hashCode() : 0);
		result = 31 * result + (helpUrl != null ? helpUrl.hashCode() : 0);
		result = 31 * result + (defaultComponentManagerUrn != null ? defaultComponentManagerUrn.hashCode() : 0);
		result = 31 * result + (otrsName != null ? otrsName.hashCode() : 0);
		result = 31 * result + (allowLinks != null ? allowLinks.hashCode() : 0);
		result = 31 * result + (nodesLocationVisualisationCoordinatesUrl != null ? nodesLocationVisualisationCoordinatesUrl.hashCode() : 0);
		result = 31 * result + (nodesLocationVisualisationImageUrl != null ? nodesLocationVisualisationImageUrl.hashCode() : 0);
		result = 31 * result + (color != null ? color.hashCode() : 0);
		result = 31 * result + (logo != null ? logo.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (geniId != null ? geniId.hashCode() : 0);
		result = 31 * result + (geniHref != null ? geniHref.hashCode() : 0);
		// Uses the set's hash, the sum of its element hashes, which agrees with the set equality
		// used in equals.
		result = 31 * result + (categories != null ? categories.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
		result = 31 * result + (testInstancesUri != null ? testInstancesUri.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// A fresh ObjectMapper is built on each call. Serialization errors are logged and returned
		// as text, so toString never throws for them.
		final ObjectMapper mapper = new ObjectMapper();
		try {
			// The object is first reduced by TestbedBuilder.minimize with FULL_WITH_LINK_IDS, and
			// that reduced result, not this, is what gets written.
			return mapper
					.writerWithDefaultPrettyPrinter()
					.writeValueAsString(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS,this));
		} catch (JsonProcessingException e) {
			// Logged with the exception, then a text message is returned in place of the JSON.
			LOG.error("Exception converting Testbed "+getId()+" to JSON",e);
			return "Exception converting Testbed "+getId()+" to JSON: "+e.getMessage();
		}
	}

	// Natural String order is case-sensitive and compares UTF-16 code units, so Zeta sorts before
	// alpha.
	private static final Comparator<String> ID_COMP = Comparator.naturalOrder();

	// Orders by id alone, so testbeds with the same id count as one in sorted sets even when
	// equals is false. A null id makes naturalOrder throw. When assertions are off, a non-Testbed
	// argument fails at the cast.
	@Override
	public int compareTo(Object o) {
		assert o instanceof Testbed;
		// Example: ids a and b give a negative result, so the testbed with id a sorts first.
		return ID_COMP.compare(this.getId(),((Testbed) o).getId());
	}

	@JsonProperty
	public String getNotes() { return notes; }

	// The stored list is returned directly, with no copy made here.
	@JsonProperty
	public List<String> getSoftware() { return software; }

	@JsonProperty
	public F4FFederationStatus getF4fFederationStatus() { return f4fFederationStatus; }

	@JsonProperty
	public GDPRInfo getGdprInfo() { return gdprInfo; }

	@JsonProperty
	public List<String> getGdprContactEmails() { return gdprContactEmails; }

	@JsonProperty
	public List<String> getPrimaryContactEmails() { return primaryContactEmails; }

	@JsonProperty
	public List<String> getTechnicalContactEmails() { return technicalContactEmails; }

	@JsonProperty
	public List<String> getTestbedAdminUrns() { return testbedAdminUrns; }

	// Federations are written as parent links, never embedded, and read back by Federation's own
	// list deserializer.
	@JsonProperty
	@JsonDeserialize(using = Federation.ListDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentsLinkListSerializer.class)
	public List<Federation> getFederations() { return federations; }
}
