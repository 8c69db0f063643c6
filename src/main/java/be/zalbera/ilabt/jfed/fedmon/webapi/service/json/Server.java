/*
 * Holds the description of one server as a JSON-LD object that Jackson reads and writes. It covers
 * the server's id, certificate data, type, URN top-level domain, base URL, location, linked
 * Service lists, flag names, parent Testbed and the default component manager URN. There are three
 * constructors. The @JsonCreator one serves Jackson. A plain one takes ready Service objects. A
 * builder-based one creates the child Services itself, points each back at this server, and picks
 * the default AM service among them by id. The nested Flag enum translates between the camelCase
 * flag names kept in the JSON and snake_case special-case ids. Flags are stored as a sorted set of
 * plain strings.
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
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "server", builderClass = ServerBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Server extends PrimaryIdObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Server.class);
    private final String name;
    private final String certificateChain;
    private final String allowedCertificateAlias;
    private final String serverType; // "fake" marks an edge-VLAN server
    private final String urnTld; // For GENI like: urn:publicid:IDN+" + urnTld + "+authority+cm"
    private final String baseUrl;
    private final Location location;
    // Stored exactly as passed in, not copied, so the caller's list is the one the getters return.
    private final List<Service> scs; // (nullable)
    private final Service defaultScs; // (nullable)
    private final List<Service> userAuth; // (nullable)
    private final Service defaultUserAuth; // (nullable)
    // A TreeSet, so the flags are kept sorted and free of duplicates, and lookups in it are
    // case-sensitive.
    private final TreeSet<String> flags; // (nullable)

    private final Testbed testbed; // (nullable)
    // With the builder constructor this is an unmodifiable list, or null when no builders were
    // given; the other constructors store the list as passed.
    private final List<Service> services;
    // With the builder constructor this is always one of the objects in services, found by
    // matching ids.
    private final Service defaultAMService;
    private final String defaultComponentManagerUrn; // (nullable)

    // Each constant carries the text stored in the server's flags and, for most constants, a
    // second snake_case id used by the two static translators below.
    public enum Flag {
        preferToplevelOverSubauthority("preferToplevelOverSubauthority", "prefer_toplevel_over_subauthority"),
        fedmonHasNodeAvailabilityDetails("fedmonHasNodeAvailabilityDetails", "fedmon_has_node_availability_details"),
        centralBrokerArchitectureBrokerauth("centralBrokerArchitectureBrokerauth", "central_broker_architecture_brokerauth"),
        centralBrokerArchitectureSubauth("centralBrokerArchitectureSubauth", "central_broker_architecture_subauth"),
        excludeInConnectivityTest("excludeInConnectivityTest", "exclude_in_connectivity_test"),

        workaroundMustReconnectEachCall("workaroundMustReconnectEachCall", "must_reconnect_each_call"),
        workaroundForceAmv2Describe("workaroundForceAmv2Describe", "force_amv2_describe"),
        workaroundForceAmv2Status("workaroundForceAmv2Status", "force_amv2_status"),
        workaroundForceAmv2Delete("workaroundForceAmv2Delete", "force_amv2_delete"),
        workaroundForceAmv2All("workaroundForceAmv2All", "force_amv2_all"),
        workaroundForceAmv3All("workaroundForceAmv3All", "force_amv3_all"),
        workaroundRemoveAbacCredential("workaroundRemoveAbacCredential", "remove_abac_credential"),
        workaroundRemoveSfaCredential("workaroundRemoveSfaCredential", "remove_sfa_credential"),
        workaroundForceRenewAfterCreateSliver("workaroundForceRenewAfterCreateSliver", "force_renew_after_createsliver"),
        workaroundIgnoreProvisionOperationalStatus("workaroundIgnoreProvisionOperationalStatus", "ignore_provision_operational_status"),
        workaroundAddExpiresAttributeToRequestRspec("workaroundAddExpiresAttributeToRequestRspec", "add_expires_attribute_to_request_rspec"),
        workaroundFedMaMatchProjectExpired("workaroundFedMaMatchProjectExpired", "match_project_expired"),
        workaroundFedSaLookupSliceExpiredMatchBoolean("workaroundFedSaLookupSliceExpiredMatchBoolean", "bug_workaround_lookup_slice_expired_match_boolean"),
        workaroundRequestAvailableAdvertisement("workaroundRequestAvailableAdvertisement", "request_available_advertisement"),

        featureStitching("featureStitching", "supports_stitching"),
        featureStitchingAdvertisementRspecUptodate("featureStitchingAdvertisementRspecUptodate", "stitching_advertisement_rspec_uptodate"),
        featureStitchingAny("featureStitchingAny", "stitching_supports_any"),
        featurePoaUpdateSshKeys("featurePoaUpdateSshKeys", "supports_poa_update_ssh_keys"),
        featurePoaShareLan("featurePoaShareLan", "supports_poa_share_lan"),
        featurePoaNodeRestart("featurePoaNodeRestart", "supports_poa_node_restart"),
        featurePoaReloadOs("featurePoaReloadOs", "supports_poa_reload_os"),
        featurePoaOpenConsole("featurePoaOpenConsole", "supports_poa_open_console"),
        featureReservationsNitos("featureReservationsNitos", "supports_reservations_nitos"),
        featureReservationsGeni("featureReservationsGeni", "supports_reservations_geni"),
        featureFedSaLookupSliceForMemberMatchExpired("featureFedSaLookupSliceForMemberMatchExpired", "feature_lookup_slice_for_member_match_expired"),
        featureFedMaRequestMemberSshKey("featureFedMaRequestMemberSshKey", "feature_request_member_ssh_keys"),
        featureFedMaRequestProjectMembers("featureFedMaRequestProjectMembers", "feature_request_project_members"),
        featurePoaExtDiskImageOps("featurePoaExtDiskImageOps", "supports_poa_ext_diskimage_ops"),

        // Following flags have no specialCaseId
        featureListDiskImages("featureListDiskImages", null),
        featureWirelessChannelReservation("featureWirelessChannelReservation", null),
        featureExecuteAndInstallService("featureExecuteAndInstallService", null),
        featureIPv4AddressPool("featureIPv4AddressPool", null);

        private final String jsonText;
        private final String specialCaseId; // (nullable)

        Flag(String jsonText, String specialCaseId) {
            assert jsonText != null;
            this.jsonText = jsonText;
            this.specialCaseId = specialCaseId;
        }

        public String getJsonText() {
            return jsonText;
        }

        public String getSpecialCaseId() {
            return specialCaseId;
        }

        /**
         * The match ignores case, so "FEATURESTITCHING" finds featureStitching. The method never
         * returns null; a null or unknown text runs through every constant and ends in
         * IllegalArgumentException.
         */
        static Flag findByJsonText(String jsonText) {
            for (Flag f : values()) {
                if (f.getJsonText().equalsIgnoreCase(jsonText))
                    return f;
            }
            throw new IllegalArgumentException("No flag found for \"" + jsonText + "\"");
        }

        /**
         * Constants whose specialCaseId is null are skipped before comparing. For example,
         * "supports_stitching" returns featureStitching, while an unknown or null id throws
         * IllegalArgumentException.
         */
        static Flag findBySpecialCaseId(String specialCaseId) {
            for (Flag f : values()) {
                if (f.getSpecialCaseId() != null && f.getSpecialCaseId().equalsIgnoreCase(specialCaseId))
                    return f;
            }
            throw new IllegalArgumentException("No flag found with specialCaseId \"" + specialCaseId + "\"");
        }
    }

    // Turns a snake_case id into its flag text, for example "force_amv2_all" becomes
    // "workaroundForceAmv2All". The lookup throws IllegalArgumentException for an id no constant
    // carries, so that exception reaches the caller.
    public static String specialCaseIdToFlag(String specialCaseId) {
        Flag flag = Flag.findBySpecialCaseId(specialCaseId);
        if (flag == null)
            return null;
        return flag.getJsonText();
    }

    // Goes the other way, from flag text to its special-case id. It returns null for the four
    // flags without one, and throws IllegalArgumentException when the text names no flag.
    public static String flagToSpecialCaseId(String flagJsonText) {
        Flag flag = Flag.findByJsonText(flagJsonText);
        if (flag == null)
            return null;
        return flag.getSpecialCaseId();
    }

    // Jackson builds the object through this constructor. The "@id" property becomes the URI, and
    // the embedding choice comes from JsonLdObjectsMetaData, not from the JSON.
    @JsonCreator
    Server(@JsonProperty("id") Integer id,
           @JsonProperty("name") String name,
           @JsonProperty("certificateChain") String certificateChain,
           @JsonProperty("allowedCertificateAlias") String allowedCertificateAlias,
           @JsonProperty("serverType") String serverType,
           @JsonProperty("urnTld") String urnTld,
           @JsonProperty("baseUrl") String baseUrl,
           @JsonProperty("location") Location location,
           @JsonProperty("scs") List<Service> scs,
           @JsonProperty("defaultScs") Service defaultScs,
           @JsonProperty("userAuth") List<Service> userAuth,
           @JsonProperty("defaultUserAuth") Service defaultUserAuth,
           @JsonProperty("flags") Collection<String> flags,
           @JsonProperty("testbed") Testbed testbed,
           @JsonProperty("services") List<Service> services,
           @JsonProperty("defaultAMService") Service defaultAMService,
           @JsonProperty("defaultComponentManagerUrn") String defaultComponentManagerUrn,
           @JsonProperty("@id")  URI uri  // used to set Server.uri when using Jackson to deserialize
    ) {
        this(id, name, certificateChain, allowedCertificateAlias, serverType,
                urnTld, baseUrl, location, scs, defaultScs, userAuth, defaultUserAuth, flags, testbed, services,
                defaultAMService, defaultComponentManagerUrn, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    // Keeps the given Service objects and lists as they are. Only the flags collection is copied
    // into a fresh TreeSet.
    Server(Integer id,
           String name,
           String certificateChain,
           String allowedCertificateAlias,
           String serverType,
           String urnTld,
           String baseUrl,
           Location location,
           List<Service> scs,
           Service defaultScs,
           List<Service> userAuth,
           Service defaultUserAuth,
           Collection<String> flags,
           Testbed testbed,
           List<Service> services,
           Service defaultAMService,
           String defaultComponentManagerUrn,
           URI uri,
           boolean serializeInfo_SerializeAsEmbeddedObject
    ) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.certificateChain = certificateChain;
        this.allowedCertificateAlias = allowedCertificateAlias;
        this.serverType = serverType;
        this.urnTld = urnTld;
        this.baseUrl = baseUrl;
        this.location = location;
        this.scs = scs;
        this.defaultScs = defaultScs;
        this.userAuth = userAuth;
        this.defaultUserAuth = defaultUserAuth;
        // A null flags collection stays null so that hasFlag and getFlagsAsString can tell "none
        // given" apart. A non-null one such as ["b","a","a"] becomes the sorted set [a, b].
        this.flags = flags == null ? null : new TreeSet<>(flags);
        this.testbed = testbed;
        this.services = services;
        this.defaultAMService = defaultAMService;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
    }

    // Creates child services from builders instead of receiving finished ones.
    // childrenMinimization chooses between create() and createMinimized() for each child.
    Server(JsonLdObjectsMetaData.Minimization childrenMinimization,
           Integer id,
           String name,
           String certificateChain,
           String allowedCertificateAlias,
           String serverType,
           String urnTld,
           String baseUrl,
           Location location,
           List<Service> scs,
           Service defaultScs,
           List<Service> userAuth,
           Service defaultUserAuth,
           Collection<String> flags,
           Testbed testbed,
           List<ServiceBuilder> serviceBuilders,
           ServiceBuilder defaultAMServiceBuilder,
           String defaultComponentManagerUrn,
           URI uri,
           boolean serializeInfo_SerializeAsEmbeddedObject ) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.certificateChain = certificateChain;
        this.allowedCertificateAlias = allowedCertificateAlias;
        this.serverType = serverType;
        this.urnTld = urnTld;
        this.baseUrl = baseUrl;
        this.location = location;
        this.scs = scs;
        this.defaultScs = defaultScs;
        this.userAuth = userAuth;
        this.defaultUserAuth = defaultUserAuth;
        this.flags = flags == null ? null : new TreeSet<>(flags);
        this.testbed = testbed;


        Service newDefaultAMService = null;
        List<Service> newServices = new ArrayList<>();
        // A null builder list is treated as empty for the loop, but is still reported as a null
        // services list below.
        for (ServiceBuilder sb : serviceBuilders == null ? Collections.<ServiceBuilder>emptyList() : serviceBuilders) {
            // Each builder gets this server before its service is created, so every child can
            // refer back to its parent. The server is not fully constructed at that point, because
            // defaultAMService and defaultComponentManagerUrn are assigned after the loop.
            sb.setServer(this);
            Service service = childrenMinimization == null ? sb.create() : sb.createMinimized(childrenMinimization);
            // The default is matched by id, and only when both ids are non-null. For example, with
            // builders for ids 3 and 5 and a default builder with id 5, the created service 5
            // becomes defaultAMService.
            if (defaultAMServiceBuilder != null
                    && defaultAMServiceBuilder.getId() != null
                    && service.getId() != null
                    && defaultAMServiceBuilder.getId().equals(service.getId())) {
                // When assertions are enabled, two created services with the default's id trip
                // this check. Without assertions, the later one wins.
                assert newDefaultAMService == null : "multiple services are defaultAMService";
                newDefaultAMService = service;
            }
            newServices.add(service);
        }
        this.services = serviceBuilders == null ? null : Collections.unmodifiableList(newServices);

        // A default builder that matched nothing throws IllegalArgumentException. That includes a
        // default builder whose id is null, and a non-null default with a null or empty builder
        // list.
        if (newDefaultAMService == null && defaultAMServiceBuilder != null)
            throw new IllegalArgumentException("Default server " + defaultAMServiceBuilder.getId() + " is not in list of servers.");

        this.defaultAMService = newDefaultAMService;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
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

    @JsonProperty
    public String getCertificateChain() {
        return certificateChain;
    }
    // A chain made only of whitespace counts as absent here, even though getCertificateChain still
    // returns it.
    @JsonIgnore
    public boolean hasCertificateChain() {
        return certificateChain != null && !certificateChain.trim().isEmpty();
    }

    @JsonProperty
    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }

    // Same rule as hasCertificateChain: null, empty or blank text all give false.
    @JsonIgnore
    public boolean hasAllowedCertificateAlias() {
        return allowedCertificateAlias != null && !allowedCertificateAlias.trim().isEmpty();
    }

    @JsonProperty
    public String getServerType() {
        return serverType;
    }

    /**
     * Check if this server is an edge-VLANs FakeServer.
     * @return  if we must treat is as "edge-VLANs" or not
     */
    @JsonIgnore
    public boolean isEdgeVlan() {
        // The comparison is exact and case-sensitive, so "Fake" is not an edge-VLAN server,
        // although isServerType("fake") would be true for it.
        return this.serverType != null && this.serverType.equals("fake");
    }

    // Ignores case and returns false when either side is null, so isServerType(null) is always
    // false.
    @JsonIgnore
    public boolean isServerType(String serverType) {
        return serverType != null && this.serverType != null &&
                this.serverType.equalsIgnoreCase(serverType);
    }

    @JsonProperty
    public String getUrnTld() {
        return urnTld;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty
    public Location getLocation() {
        return location;
    }
    // Delegates to Location.encodeAsString and passes a missing location on as null.
    @JsonIgnore
    public String getLocationEncodedAsString() {
        return location == null ? null : location.encodeAsString();
    }

    // Reads and writes this list through custom link (de)serializers rather than Jackson's default
    // bean handling.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Service> getScs() {
        return scs;
    }

    // Joins the ids with commas in list order, for example services 4 and 7 give "4,7". An empty
    // list gives "", and a service with a null id adds the text "null".
    @JsonIgnore
    public String getScsIdsCsv() {
        return scs == null ? null : scs.stream().map(service -> service.getId() + "").collect(Collectors.joining(","));
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultScs() {
        return defaultScs;
    }

    // Returns the linked service's id, or null when there is no default SCS.
    @JsonIgnore
    public Integer getDefaultScsId() {
        return defaultScs == null ? null : defaultScs.getId();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Service> getUserAuth() {
        return userAuth;
    }

    // Works like getScsIdsCsv, but over the userAuth list.
    @JsonIgnore
    public String getUserAuthIdsCsv() {
        return userAuth == null ? null : userAuth.stream().map(service -> service.getId() + "").collect(Collectors.joining(","));
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultUserAuth() {
        return defaultUserAuth;
    }

    @JsonIgnore
    public Integer getDefaultUserAuthId() {
        return defaultUserAuth == null ? null : defaultUserAuth.getId();
    }

    @JsonProperty
    public Set<String> getFlags() {
        return flags;
    }

    // Because the set is sorted, the output is in alphabetical order, for example
    // "featureStitching,workaroundForceAmv2All". It returns null when no flags were given and ""
    // for an empty set.
    @JsonIgnore
    public String getFlagsAsString() {
        return flags == null ? null : String.join(",", flags);
    }

    // An exact, case-sensitive membership test on the stored strings, unlike Flag.findByJsonText,
    // which ignores case.
    @JsonIgnore
    public boolean hasFlag(String flag) {
        return flags == null ? false : flags.contains(flag);
    }

    // Looks for the constant's jsonText, never its specialCaseId, so a server whose flags hold
    // "supports_stitching" does not have featureStitching.
    @JsonIgnore
    public boolean hasFlag(Flag flag) {
        return flags == null ? false : flags.contains(flag.getJsonText());
    }

    // Written through the parent-link serializer, while services uses the children-link
    // serializer.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Testbed getTestbed() {
        return testbed;
    }

    @JsonIgnore
    public String getTestbedId() {
        return testbed == null ? null : testbed.getId();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Service> getServices() {
        return services;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultAMService() {
        return defaultAMService;
    }

    @JsonIgnore
    public Integer getDefaultAMServiceId() {
        return defaultAMService == null ? null : defaultAMService.getId();
    }

    @JsonProperty
    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    // Parses the URN on each call. A parse failure is rethrown as an unchecked RuntimeException
    // that carries the URN text; a null URN gives null.
    @JsonIgnore
    public GeniUrn getDefaultComponentManagerAsGeniUrn() {
        if (defaultComponentManagerUrn == null)
            return null;
        try {
            return new GeniUrn(defaultComponentManagerUrn);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new RuntimeException("Server has invalid defaultComponentManagerUrn\"" + defaultComponentManagerUrn + "\"");
        }
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    // Jackson calls this when reading "@type". Any value other than this class's simple name,
    // "Server", rejects the input with IllegalArgumentException.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
    }

    // Compares fourteen fields one by one, each null-safe. testbed, services, defaultAMService and
    // defaultComponentManagerUrn take no part, so two servers that differ only in those are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Server server = (Server) o;

        if (allowedCertificateAlias != null ? !allowedCertificateAlias.equals(server.allowedCertificateAlias) : server.allowedCertificateAlias != null)
            return false;
        // Each check below treats two nulls as equal and a null against a non-null value as
        // unequal.
        if (baseUrl != null ? !baseUrl.equals(server.baseUrl) : server.baseUrl != null) return false;
        if (certificateChain != null ? !certificateChain.equals(server.certificateChain) : server.certificateChain != null)
            return false;
        if (location != null ? !location.equals(server.location) : server.location != null) return false;
        if (defaultScs != null ? !defaultScs.equals(server.defaultScs) : server.defaultScs != null) return false;
        if (defaultUserAuth != null ? !defaultUserAuth.equals(server.defaultUserAuth) : server.defaultUserAuth != null)
            return false;
        if (id != null ? !id.equals(server.id) : server.id != null) return false;
        if (name != null ? !name.equals(server.name) : server.name != null) return false;
        if (scs != null ? !scs.equals(server.scs) : server.scs != null) return false;
        // Both sides are TreeSets or null, so flags compare as sets: insertion order and
        // duplicates in the original input make no difference.
        if (flags != null ? !flags.equals(server.flags) : server.flags != null) return false;
        if (serverType != null ? !serverType.equals(server.serverType) : server.serverType != null) return false;
        if (uri != null ? !uri.equals(server.uri) : server.uri != null) return false;
        if (urnTld != null ? !urnTld.equals(server.urnTld) : server.urnTld != null) return false;
        if (userAuth != null ? !userAuth.equals(server.userAuth) : server.userAuth != null) return false;

        return true;
    }

    // Uses the same fourteen fields as equals, which keeps equal servers on equal hash codes. A
    // null field adds 0 to the usual 31-based mix.
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (certificateChain != null ? certificateChain.hashCode() : 0);
        result = 31 * result + (allowedCertificateAlias != null ? allowedCertificateAlias.hashCode() : 0);
        result = 31 * result + (serverType != null ? serverType.hashCode() : 0);
        result = 31 * result + (urnTld != null ? urnTld.hashCode() : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (scs != null ? scs.hashCode() : 0);
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + (defaultScs != null ? defaultScs.hashCode() : 0);
        result = 31 * result + (userAuth != null ? userAuth.hashCode() : 0);
        result = 31 * result + (defaultUserAuth != null ? defaultUserAuth.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    // Serializes a minimized copy with full embedding of parent and children, not this object
    // itself, and pretty-prints the result.
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(
                            ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN, this));
        } catch (JsonProcessingException e) {
            // A serialization failure is logged and returned as text instead of being thrown, so
            // toString never fails on a JSON problem.
            LOG.error("Exception converting " + getClass().getSimpleName() + " " + id + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " " + id + " to JSON: " + e.getMessage();
        }
    }

    // Serializes this object directly, so linked services and testbed are written by the
    // serializers declared on the getters rather than through ServerBuilder.minimize.
    public String toStringWithoutMinimize() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Failures are handled the same way as in toString: logged, then returned as a
            // message.
            LOG.error("Exception converting " + getClass().getSimpleName() + " " + id + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " " + id + " to JSON: " + e.getMessage();
        }
    }
}
