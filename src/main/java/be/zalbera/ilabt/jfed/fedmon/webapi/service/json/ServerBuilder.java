/*
 * Builds Server objects for the JSON-LD web API. A builder can copy an existing Server, read a few
 * keys from a parsed JSON map, or be filled through fluent setters. The hosted services and the
 * default AM service are held either as plain Service objects or as ServiceBuilder objects.
 * usesBuilders rejects any mix of the two forms, and create and createMinimized use its answer to
 * choose the matching Server constructor. createMinimized drops or reduces fields according to a
 * Minimization level, and the static minimize helpers run each input Server through a fresh
 * builder to do the same.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation ties this builder to Server in the JsonLdObjectsMetaData metadata, with Integer
 * as the type of the primary id.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(
        objectClass = Server.class)
public class ServerBuilder extends PrimaryIdObjectBuilder<Integer, Server, ServerBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerBuilder.class);


    private String name;
    private String certificateChain;
    private String allowedCertificateAlias;
    private String serverType;
    private String urnTld;
    private String baseUrl;
    private Location location;
    /**
     * The scs, userAuth and their defaults are plain Service references, and no builder form of
     * them exists.
     */
    private List<Service> scs;
    private Service defaultScs;
    private List<Service> userAuth;
    private Service defaultUserAuth;
    private Collection<String> flags;
    private Testbed testbed;
    /**
     * services and serviceBuilders are two forms of the same data. At create time at most one of
     * them may be non-null, or usesBuilders throws.
     */
    private List<Service> services;
    private List<ServiceBuilder> serviceBuilders;
    /**
     * defaultAMService pairs with services, and defaultAMServiceBuilder pairs with
     * serviceBuilders. Each default must use the same form as the list it belongs to.
     */
    private Service defaultAMService;
    private ServiceBuilder defaultAMServiceBuilder;
    private String defaultComponentManagerUrn;

    public ServerBuilder() {
    }

    /**
     * Keeps the plain Service form, so the result never holds builders unless setters add them
     * later.
     */
    public ServerBuilder(Server orig) {
        this(orig, false);
    }

    /**
     * When recursiveServiceBuilders is true, the services and the default AM service are turned
     * into ServiceBuilder objects so that they can be edited. When it is false, every field is
     * taken over as the original returns it.
     */
    public ServerBuilder(Server orig, boolean recursiveServiceBuilders) {
        super(orig);
        this.name = orig.getName();
        this.certificateChain = orig.getCertificateChain();
        this.allowedCertificateAlias = orig.getAllowedCertificateAlias();
        this.serverType = orig.getServerType();
        this.urnTld = orig.getUrnTld();
        this.baseUrl = orig.getBaseUrl();
        this.location = orig.getLocation();
        // The constructor itself makes no copy of these collections. It stores whatever references
        // the getters of orig return.
        this.scs = orig.getScs();
        this.defaultScs = orig.getDefaultScs();
        this.userAuth = orig.getUserAuth();
        this.defaultUserAuth = orig.getDefaultUserAuth();
        this.flags = orig.getFlags();
        this.testbed = orig.getTestbed();
        this.defaultAMService = orig.getDefaultAMService();
        this.defaultComponentManagerUrn= orig.getDefaultComponentManagerUrn();

        // In this branch defaultAMService keeps the value set above, so the copy stays fully in
        // the plain form.
        if (!recursiveServiceBuilders) {
            this.serviceBuilders = null;
            this.services = orig.getServices();
        } else {
            this.services = null;
            this.defaultAMService = null;


            if (orig.getServices() != null) {
                this.serviceBuilders = new ArrayList<>();
                for (Service service : orig.getServices()) {
                    ServiceBuilder serviceBuilder = new ServiceBuilder(service);
                    this.serviceBuilders.add(serviceBuilder);
                    // The default is matched by id, not by object identity, and a service with a
                    // null id never matches. For ids [1, 2, 3] and a default with id 2, the
                    // builder made for 2 becomes the default and is the same instance as the one
                    // in the list. If two services share an id, the last match wins.
                    if (orig.getDefaultAMService()!=null) {
                        if (service.getId()!=null) {
                            if (service.getId().equals(orig.getDefaultAMService().getId())) {
                                this.defaultAMServiceBuilder = serviceBuilder;
                            }
                        }
                    }
                }
                // This runs only when no listed service matched. The fallback builder is not added
                // to serviceBuilders, so it stays a separate object.
                if (this.defaultAMServiceBuilder==null && orig.getDefaultAMService()!=null) {
                    LOG.warn("Default AM service for testbed " + getId() + " was not in list of services.");
                    this.defaultAMServiceBuilder = new ServiceBuilder(orig.getDefaultAMService());
                }
            } else {
                // Without a service list there is nothing to hold a default, so any default AM
                // service is dropped and only a warning is left.
                this.serviceBuilders = null;
                if (orig.getDefaultAMService()!=null) {
                    LOG.warn("Default AM service for testbed " + getId() + " was specified, but there is no list of services. Will remove default AM.");
                }
                this.defaultAMServiceBuilder = null;
            }
        }
    }

    public ServerBuilder(Map jsonMap) {
        final Object type = jsonMap.get("@type");
        // The type must equal the exact string Server. A missing or different @type stops
        // construction with IllegalArgumentException.
        if (type==null || !type.equals("Server")) {
            throw new IllegalArgumentException("Illegal type, cannot build Server from this: "+type);
        }

        final Object uri = jsonMap.get("@id");
        final Object id = jsonMap.get("id");
        final Object componentManager = jsonMap.get("defaultComponentManagerUrn");

        if (id!=null) {
            // Only an Integer id is taken. A Long, a String or any other type is ignored without
            // notice, and the id stays unset.
            if (id instanceof Integer) {
                this.id = (Integer) id;
            }
        }
        if (uri!=null) {
            if (uri instanceof String) {
                try {
                    // A malformed URI is only logged at debug level, and uri keeps its previous
                    // value.
                    this.uri = new URI((String) uri);
                } catch (URISyntaxException e) {
                    LOG.debug("invalid Server URI. will be ignored: \"" + uri + "\"");
                }
            }
        }

        if (componentManager!=null) {
            if (componentManager instanceof String) {
                defaultComponentManagerUrn = (String) componentManager;
            }
        }
    }

    public ServerBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ServerBuilder setCertificateChain(String certificateChain) {
        this.certificateChain = certificateChain;
        return this;
    }

    public ServerBuilder setAllowedCertificateAlias(String allowedCertificateAlias) {
        this.allowedCertificateAlias = allowedCertificateAlias;
        return this;
    }

    public ServerBuilder setServerType(String serverType) {
        this.serverType = serverType;
        return this;
    }

    public ServerBuilder setUrnTld(String urnTld) {
        this.urnTld = urnTld;
        return this;
    }

    public ServerBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ServerBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    /**
     * This builds a Location from the country and coordinates and passes null for the fourth
     * constructor argument.
     */
    public ServerBuilder setLocation(String country, Double longitude, Double latitude) {
        this.location = new Location(country, longitude, latitude, null);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, name = "scs")
    public ServerBuilder setScs(List<Service> scs) {
        this.scs = scs;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultScs")
    public ServerBuilder setDefaultScs(Service defaultScs) {
        this.defaultScs = defaultScs;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, name = "userAuth")
    public ServerBuilder setUserAuth(List<Service> userAuth) {
        this.userAuth = userAuth;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultUserAuth")
    public ServerBuilder setDefaultUserAuth(Service defaultUserAuth) {
        this.defaultUserAuth = defaultUserAuth;
        return this;
    }

    public ServerBuilder setFlags(Collection<String> flags) {
        this.flags = flags;
        return this;
    }
    /**
     * A missing flag set is created as a TreeSet, which keeps flags sorted and drops duplicates.
     * Unlike the setters, this returns nothing, so it cannot be chained.
     */
    public void addFlag(String flag) {
        if (flags==null) {
            flags = new TreeSet<>();
        }
        flags.add(flag);
    }
    public void addFlag(Server.Flag flag) {
        if (flags==null) {
            flags = new TreeSet<>();
        }
        // The enum flag is stored as its JSON text, in the same set of strings as the plain
        // addFlag.
        flags.add(flag.getJsonText());
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Testbed.class)
    public ServerBuilder setTestbed(Testbed testbed) {
        this.testbed = testbed;
        return this;
    }

    /**
     * The Testbed built here carries only the given id, as a reference and not as full data.
     */
    public ServerBuilder setTestbedId(String testbedId) {
        this.testbed = new TestbedBuilder().setId(testbedId).create();
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class)
    public ServerBuilder setServices(List<Service> services) {
        this.services = services;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, builderReference = true)
    public ServerBuilder setServiceBuilders(List<ServiceBuilder> serviceBuilders) {
        // Unlike setServices, this copies the list, so later addServiceBuilder calls do not change
        // the caller's list.
        this.serviceBuilders = serviceBuilders==null?null:new ArrayList<>(serviceBuilders);
        return this;
    }

    /**
     * Creates the list on first use. After setServices it appends to whatever list was set there.
     */
    public ServerBuilder addService(Service extraService) {
        if (this.services==null) {
            this.services = new ArrayList<>();
        }
        this.services.add(extraService);
        return this;
    }

    public ServerBuilder addServiceBuilder(ServiceBuilder curServiceBuilder) {
        if (this.serviceBuilders==null) {
            this.serviceBuilders = new ArrayList<>();
        }
        this.serviceBuilders.add(curServiceBuilder);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultAMService")
    public ServerBuilder setDefaultAMService(Service defaultAMService) {
        this.defaultAMService = defaultAMService;
        return this;
    }

    /**
     * This shares the JSON-LD name defaultAMService with the plain setter above. The
     * builderReference flag marks it as the builder form.
     */
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServerBuilder setDefaultAMServiceBuilder(ServiceBuilder defaultAMServiceBuilder) {
        this.defaultAMServiceBuilder = defaultAMServiceBuilder;
        return this;
    }

    public ServerBuilder setDefaultComponentManagerUrn(String defaultComponentManagerUrn) {
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        return this;
    }

    /**
     * Will throw an exception if both builders and no-builders versions are set
     * @return true if builders are used
     * @throws IllegalStateException mixing is not allowed
     */
    public boolean usesBuilders() throws IllegalStateException {
        // Mixed states are checked in this order: both list forms set, then both default forms
        // set, then a default in the other form from the list. For example, serviceBuilders
        // together with defaultAMService passes the first two checks and throws at the third. If
        // all four fields are null, the result is false.
        if (this.serviceBuilders!=null && this.services!=null) {
            throw new IllegalStateException("Either none, only services or only serviceBuilders must be set, not both.");
        }
        if (this.defaultAMServiceBuilder!=null && this.defaultAMService!=null) {
            throw new IllegalStateException("Either none, only defaultAMServiceBuilder or only defaultAMService must be set, not both.");
        }
        if ((defaultAMServiceBuilder!=null && services != null) || (defaultAMService!=null && serviceBuilders!=null)) {
            throw new IllegalStateException("defaultAMService("+(defaultAMService!=null?"not":"")+"Builder) and service("+(services != null?"not":"")+"Builders) mismatch.");
        }
        // A single builder field is enough to choose the builder path, even when the other builder
        // field is null.
        return (serviceBuilders!=null || defaultAMServiceBuilder!=null);
    }

    @Override
    public Server create() {
        // usesBuilders runs first, so a mixed state fails here before any Server is built.
        final boolean builders = this.usesBuilders();
        if (builders) {
            // The builder-form constructor takes one more leading argument. In this position
            // create passes null, where createMinimized passes the children minimization.
            return new Server(
                    null,
                    this.id,
                    this.name,
                    this.certificateChain,
                    this.allowedCertificateAlias,
                    this.serverType,
                    this.urnTld,
                    this.baseUrl,
                    this.location,
                    this.scs,
                    this.defaultScs,
                    this.userAuth,
                    this.defaultUserAuth,
                    this.flags,
                    this.testbed,
                    serviceBuilders,
                    defaultAMServiceBuilder,
                    defaultComponentManagerUrn,
                    this.uri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        } else {
            return new Server(
                    this.id,
                    this.name,
                    this.certificateChain,
                    this.allowedCertificateAlias,
                    this.serverType,
                    this.urnTld,
                    this.baseUrl,
                    this.location,
                    this.scs,
                    this.defaultScs,
                    this.userAuth,
                    this.defaultUserAuth,
                    this.flags,
                    this.testbed,
                    this.services,
                    this.defaultAMService,
                    defaultComponentManagerUrn,
                    this.uri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        }
    }

    @Override
    public Server createMinimized (JsonLdObjectsMetaData.Minimization minimization) {
        // usesBuilders is checked before the minimization level, so a mixed state throws even for
        // FULL, which only delegates to create.
        final boolean builders = usesBuilders();
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL) {
            return create();
        } else {

            if (builders) {
                // Fields are filtered by flag. id and uri need includeId, and the plain properties
                // need includeOtherProperties. The referenced scs, userAuth and their defaults are
                // cut down to id-only, and testbed needs includeParent and is reduced with the
                // parent minimization. Children are passed as builders, unreduced, and the
                // children minimization goes in as the first argument instead.
                return new Server(
                        minimization.getChildrenMinimization(),
                        (minimization.includeId() ? this.id : null),
                        (minimization.includeOtherProperties() ? this.name : null),
                        (minimization.includeOtherProperties() ? this.certificateChain : null),
                        (minimization.includeOtherProperties() ? this.allowedCertificateAlias : null),
                        (minimization.includeOtherProperties() ? this.serverType : null),
                        (minimization.includeOtherProperties() ? this.urnTld : null),
                        (minimization.includeOtherProperties() ? this.baseUrl : null),
                        (minimization.includeOtherProperties() ? this.location : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, scs) : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultScs) : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, userAuth) : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultUserAuth) : null),
                        (minimization.includeOtherProperties() ? this.flags : null),
                        (testbed!=null && minimization.includeParent() ? TestbedBuilder.minimize(minimization.getParentMinimization(), testbed) : null),
                        (!minimization.includeChildren() ? null : serviceBuilders),
                        (!minimization.includeChildren() ? null : defaultAMServiceBuilder),
                        (minimization.includeOtherProperties() ? defaultComponentManagerUrn : null),
                        (minimization.includeId() ? this.uri : null),
                        minimization.serializeAsEmbeddedObject()
                );
            } else {
                // This repeats the filtering of the builder branch, but here the services are
                // reduced with the children minimization. The default AM service is always cut
                // down to id-only, so it stays a reference into the service list.
                return new Server(
                        (minimization.includeId() ? this.id : null),
                        (minimization.includeOtherProperties() ? this.name : null),
                        (minimization.includeOtherProperties() ? this.certificateChain : null),
                        (minimization.includeOtherProperties() ? this.allowedCertificateAlias : null),
                        (minimization.includeOtherProperties() ? this.serverType : null),
                        (minimization.includeOtherProperties() ? this.urnTld : null),
                        (minimization.includeOtherProperties() ? this.baseUrl : null),
                        (minimization.includeOtherProperties() ? this.location : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, scs) : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultScs) : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, userAuth) : null),
                        (minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultUserAuth) : null),
                        (minimization.includeOtherProperties() ? this.flags : null),
                        (testbed!=null && minimization.includeParent() ? TestbedBuilder.minimize(minimization.getParentMinimization(), testbed) : null),
                        (services!=null && minimization.includeChildren() ? ServiceBuilder.minimize(minimization.getChildrenMinimization(), services) : null),
                        (defaultAMService!=null && minimization.includeChildren() ? ServiceBuilder.minimize(
                                JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY,
                                defaultAMService) : null),
                        (minimization.includeOtherProperties() ? defaultComponentManagerUrn : null),
                        (minimization.includeId() ? this.uri : null),
                        minimization.serializeAsEmbeddedObject()
                );
            }
        }
    }



    /**
     * Null input gives null, and empty input gives a new empty list. Each Server goes through the
     * non-recursive copy constructor and then createMinimized, so a Server holding mixed service
     * forms would throw here.
     */
    public static List<Server> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Server> in) {
        if (in==null) {
            return null;
        }

        List<Server> res = new ArrayList<>();
        for (Server tb : in) {
            res.add(new ServerBuilder(tb).createMinimized(minimization));
        }
        return res;
    }
    /**
     * This is the single-object form of the list helper above, and it also returns null for null
     * input.
     */
    public static Server minimize(JsonLdObjectsMetaData.Minimization minimization, Server in) {
        if (in==null) {
            return null;
        }

        return new ServerBuilder(in).createMinimized(minimization);
    }

    /**
     * The getters return the stored references unchanged, including the collections. Changes made
     * through a returned list affect this builder.
     */
    public String getName() {
        return name;
    }

    public String getCertificateChain() {
        return certificateChain;
    }

    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }

    public String getServerType() {
        return serverType;
    }

    public String getUrnTld() {
        return urnTld;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Location getLocation() {
        return location;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, name = "scs")
    public List<Service> getScs() {
        return scs;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultScs")
    public Service getDefaultScs() {
        return defaultScs;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, name = "userAuth")
    public List<Service> getUserAuth() {
        return userAuth;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultUserAuth")
    public Service getDefaultUserAuth() {
        return defaultUserAuth;
    }

    public Collection<String> getFlags() {
        return flags;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Testbed.class)
    public Testbed getTestbed() {
        return testbed;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class)
    public List<Service> getServices() {
        return services;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultAMService")
    public Service getDefaultAMService() {
        return defaultAMService;
    }

    /**
     * The list returned here is the builder's own copy from setServiceBuilders, or the list filled
     * by the recursive copy constructor.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, builderReference = true)
    public List<ServiceBuilder> getServiceBuilders() {
        return serviceBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServiceBuilder getDefaultAMServiceBuilder() {
        return defaultAMServiceBuilder;
    }

    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }
}
