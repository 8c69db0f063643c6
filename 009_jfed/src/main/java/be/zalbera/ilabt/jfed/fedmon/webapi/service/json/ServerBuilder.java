/*
 * Assembles Server objects in three ways: by taking every value from an existing Server, by
 * reading a few keys from a JSON-LD map, or through chained setters. create() hands the collected
 * values to one of two Server constructors. One takes plain Service objects for the services and
 * default AM service, the other takes ServiceBuilder objects, and the two forms may not be mixed.
 * createMinimized() drops or shrinks fields according to a Minimization level, and the static
 * minimize helpers apply that to one server or to a collection.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.LdObjectWithIdBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.Minimization;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.ReferenceGetter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.ReferenceListGetter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.ReferenceListSetter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects.ReferenceSetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable builder whose services/serviceBuilders pair and defaultAMService/defaultAMServiceBuilder
 * pair are each exclusive: create() throws IllegalStateException when both members of a pair are
 * non-null.
 */
@JsonLdObjectBuilderInfo(objectClass = Server.class)
public class ServerBuilder implements LdObjectWithIdBuilder<Integer, Server> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerBuilder.class);

    private Integer  id;
    private String  name;
    private String  certificateChain;
    private String  allowedCertificateAlias;
    private String  serverType;
    private String  urnTld;
    private String  baseUrl;
    private Location location;
    private List<Service> scs;
    private Service defaultScs;
    private List<Service> userAuth;
    private Service defaultUserAuth;
    /**
     * Collection of flag texts; addFlag fills a TreeSet, so flags added that way stay sorted and
     * without duplicates, while setFlags accepts any collection as given.
     */
    private Collection<String> flags;
    private Testbed testbed;
    private List<Service> services;
    /**
     * Alternative to services, used when the server is built together with builders for its
     * services; null means this path is not in use.
     */
    private List<ServiceBuilder> serviceBuilders;
    private Service defaultAMService;
    private ServiceBuilder defaultAMServiceBuilder;
    private String defaultComponentManagerUrn;
    private URI      uri;

    public ServerBuilder() {
    }

    /**
     * Non-recursive, so the services list is kept as Service objects and serviceBuilders stays
     * null.
     */
    public ServerBuilder(Server server) {
        this(server, false);
    }
    /**
     * Each field is taken from the matching getter of the given server; only the services get
     * different handling, chosen by the flag.
     */
    public ServerBuilder(Server server, boolean recursiveServiceBuilders) {
        this.id = server.getId();
        this.name = server.getName();
        this.certificateChain = server.getCertificateChain();
        this.allowedCertificateAlias = server.getAllowedCertificateAlias();
        this.serverType = server.getServerType();
        this.urnTld = server.getUrnTld();
        this.baseUrl = server.getBaseUrl();
        this.location = server.getLocation();
        this.scs = server.getScs();
        this.defaultScs = server.getDefaultScs();
        this.userAuth = server.getUserAuth();
        this.defaultUserAuth = server.getDefaultUserAuth();
        this.flags = server.getFlags();
        this.testbed = server.getTestbed();
        this.defaultAMService = server.getDefaultAMService();
        this.defaultComponentManagerUrn = server.getDefaultComponentManagerUrn();
        this.uri = server.getUri();
        // Exactly one of services and serviceBuilders ends up set (or both null), so create()
        // never hits its exclusivity check for this pair. defaultAMService is kept in both modes,
        // so in recursive mode create() wraps it in a new ServiceBuilder.
        if (! recursiveServiceBuilders){
            this.serviceBuilders = null;
            this.services = server.getServices();
        } else {
            this.services = null;
            // A null service list stays null in recursive mode instead of becoming an empty
            // builder list.
            if (server.getServices() != null) {
                this.serviceBuilders = new ArrayList<>();
                for (Service service : server.getServices()) {
                    ServiceBuilder serviceBuilder = new ServiceBuilder(service);
                    this.serviceBuilders.add(serviceBuilder);
                }
            } else {
                this.serviceBuilders = null;
            }
        }
    }
    public ServerBuilder(Map jsonMap) {
        Object type = jsonMap.get("@type");
        if (type == null || !type.equals("Server"))
            throw new IllegalArgumentException("Illegal type, cannot build Server from this: "+type);

        Object uri = jsonMap.get("@id");
        Object id = jsonMap.get("id");
        Object componentManager = jsonMap.get("defaultComponentManagerUrn");

        // Only an Integer instance is accepted, so a Long or the string "5" is silently skipped
        // and id stays null.
        if (id != null && id instanceof Integer)
            this.id = (Integer)id;
        // A malformed @id is logged at debug level and uri stays null rather than failing the
        // whole build.
        if (uri != null && uri instanceof String) {
            try {
                this.uri = new URI((String)uri);
            } catch (URISyntaxException e) {
                LOG.debug("invalid Server URI. will be ignored: \""+uri+"\"");
            }
        }
        if (componentManager != null && componentManager instanceof String)
            defaultComponentManagerUrn = (String)componentManager;
    }

    @Override
    public ServerBuilder setId(Integer id) {
        this.id = id;
        return this;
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
     * Convenience overload that creates the Location itself, passing null as its fourth argument.
     */
    public ServerBuilder setLocation(String country, Double longitude, Double latitude) {
        this.location = new Location(country, longitude, latitude, null);
        return this;
    }

    /**
     * The annotation names this reference list "scs" and the matching getter below carries the
     * same name; getter and setter names should stay in step.
     */
    @ReferenceListSetter(objectClass = Service.class, name = "scs")
    public ServerBuilder setScs(List<Service> scs) {
        this.scs = scs;
        return this;
    }

    @ReferenceSetter(objectClass = Service.class, name = "defaultScs")
    public ServerBuilder setDefaultScs(Service defaultScs) {
        this.defaultScs = defaultScs;
        return this;
    }

    @ReferenceListSetter(objectClass = Service.class, name = "userAuth")
    public ServerBuilder setUserAuth(List<Service> userAuth) {
        this.userAuth = userAuth;
        return this;
    }

    @ReferenceSetter(objectClass = Service.class, name = "defaultUserAuth")
    public ServerBuilder setDefaultUserAuth(Service defaultUserAuth) {
        this.defaultUserAuth = defaultUserAuth;
        return this;
    }

    public ServerBuilder setFlags(Collection<String> flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Unlike the setters this returns void, so it cannot be chained. The set is created lazily; if
     * flags came from setFlags, the flag is added to that same collection.
     */
    public void addFlag(String flag){
        if (flags == null)
            flags = new TreeSet<>();
        flags.add(flag);
    }
    /**
     * Stores the flag's JSON text, so enum flags and string flags end up in one collection of
     * strings.
     */
    public void addFlag(Server.Flag flag){
        if (flags == null)
            flags = new TreeSet<>();
        flags.add(flag.getJsonText());
    }

    @ReferenceSetter(objectClass = Testbed.class)
    public ServerBuilder setTestbed(Testbed testbed) {
        this.testbed = testbed;
        return this;
    }

    /**
     * Setting this while serviceBuilders is also set makes create() throw.
     */
    @ReferenceListSetter(objectClass = Service.class )
    public ServerBuilder setServices(List<Service> services) {
        this.services = services;
        return this;
    }

    @ReferenceListSetter(objectClass = Service.class, builderReference = true)
    public ServerBuilder setServiceBuilders(List<ServiceBuilder> serviceBuilders) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach the builder; null stays null.
        this.serviceBuilders = serviceBuilders==null ? null : new ArrayList<>(serviceBuilders);
        return this;
    }

    /**
     * Lazily creates the list. When the list came from setServices, the service is appended to
     * that same list object.
     */
    public ServerBuilder addService(Service extraService) {
        if (services == null)
            services = new ArrayList<>();
        services.add(extraService);
        return this;
    }

    /**
     * Calling this while services is non-null makes create() throw.
     */
    public ServerBuilder addServiceBuilder(ServiceBuilder curServiceBuilder) {
        if (serviceBuilders == null)
            serviceBuilders = new ArrayList<>();
        serviceBuilders.add(curServiceBuilder);
        return this;
    }

    @ReferenceSetter(objectClass = Service.class, name = "defaultAMService")
    public ServerBuilder setDefaultAMService(Service defaultAMService) {
        this.defaultAMService = defaultAMService;
        return this;
    }
    /**
     * Shares the reference name "defaultAMService" with setDefaultAMService; builderReference
     * tells the two apart. Setting both makes create() throw.
     */
    @ReferenceSetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServerBuilder setDefaultAMServiceBuilder(ServiceBuilder defaultAMServiceBuilder) {
        this.defaultAMServiceBuilder = defaultAMServiceBuilder;
        return this;
    }
    public ServerBuilder setDefaultComponentManagerUrn(String defaultComponentManagerUrn) {
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        return this;
    }

    @Override
    public ServerBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }


    @Override
    public Server create() {
        // Both checks run before anything is built, so a builder with conflicting values never
        // yields a Server.
        if (serviceBuilders != null && services != null)
            throw new IllegalStateException("Either none, only services or only serviceBuilders must be set, not both.");
        if (defaultAMServiceBuilder != null && defaultAMService != null)
            throw new IllegalStateException("Either none, only defaultAMServiceBuilder or only defaultAMService must be set, not both.");

        // The builder path passes defaultAMServiceBuilder, or defaultAMService wrapped in a
        // ServiceBuilder. The other path passes only defaultAMService.
        if (serviceBuilders != null)
            return new Server(id, serviceBuilders,
                    defaultAMServiceBuilder != null || defaultAMService == null ? defaultAMServiceBuilder : new ServiceBuilder(defaultAMService),
                    defaultComponentManagerUrn,
                    name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location,
                    scs, defaultScs, userAuth, defaultUserAuth,
                    flags, testbed,
                    uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        // Plain path, reached when serviceBuilders is null; services and defaultAMService are
        // passed as they are.
        return new Server(id,
                name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location,
                scs, defaultScs, userAuth, defaultUserAuth,
                flags, testbed,
                services,
                defaultAMService, defaultComponentManagerUrn,
                uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Server createMinimized(Minimization minimization) {
        // FULL delegates to create(), so the exclusivity checks there apply and builder fields are
        // allowed.
        if (minimization == Minimization.FULL)
            return create();

        // Every other level needs plain Service objects, because the builder fields cannot be
        // minimized here.
        if (serviceBuilders != null)
            throw new IllegalStateException("It makes no sense to use createMinimized when serviceBuilders is set");
        if (defaultAMServiceBuilder != null)
            throw new IllegalStateException("It makes no sense to use createMinimized when defaultAMServiceBuilder is set");

        // id and uri follow includeId, plain properties follow includeOtherProperties, testbed
        // follows includeParent, and services follow includeChildren. The scs, userAuth and
        // defaultAMService references are always cut to MINIMAL_ID_ONLY, while the testbed and
        // services use the level's parent and children minimizations. For example, a level that
        // includes only the id gives a Server with id and uri and everything else null. The
        // embedding flag comes from the minimization, not from the builder.
        return new Server(
                minimization.includeId() ? id : null,

                minimization.includeOtherProperties() ? name : null,
                minimization.includeOtherProperties() ? certificateChain : null,
                minimization.includeOtherProperties() ? allowedCertificateAlias : null,
                minimization.includeOtherProperties() ? serverType : null,
                minimization.includeOtherProperties() ? urnTld : null,
                minimization.includeOtherProperties() ? baseUrl : null,
                minimization.includeOtherProperties() ? location : null,

                minimization.includeOtherProperties() ? ServiceBuilder.minimize(Minimization.MINIMAL_ID_ONLY, scs) : null,
                minimization.includeOtherProperties() ? ServiceBuilder.minimize(Minimization.MINIMAL_ID_ONLY, defaultScs) : null,

                minimization.includeOtherProperties() ? ServiceBuilder.minimize(Minimization.MINIMAL_ID_ONLY, userAuth) : null,
                minimization.includeOtherProperties() ? ServiceBuilder.minimize(Minimization.MINIMAL_ID_ONLY, defaultUserAuth) : null,

                minimization.includeOtherProperties() ? flags : null,

                testbed != null && minimization.includeParent() ? TestbedBuilder.minimize(minimization.getParentMinimization(), testbed) : null,

                services != null && minimization.includeChildren() ? ServiceBuilder.minimize(minimization.getChildrenMinimization(), services) : null,

                defaultAMService != null && minimization.includeChildren() ? ServiceBuilder.minimize(Minimization.MINIMAL_ID_ONLY, defaultAMService) : null,
                minimization.includeOtherProperties() ? defaultComponentManagerUrn : null,

                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * A null input gives null and an empty input gives an empty list. Each server goes through the
     * non-recursive constructor, so its services stay plain and createMinimized does not throw for
     * them.
     */
    public static List<Server> minimize(Minimization minimization, Collection<Server> in) {
        if (in == null)
            return null;
        List<Server> res = new ArrayList<>();
        for (Server tb : in) {
            res.add(new ServerBuilder(tb).createMinimized(minimization));
        }
        return res;
    }

    /**
     * Single-server form of the above; null in gives null out.
     */
    public static Server minimize(Minimization minimization, Server in) {
        if (in == null)
            return null;
        return new ServerBuilder(in).createMinimized(minimization);
    }

    @Override
    public Integer getId() {
        return id;
    }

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

    /**
     * The getters carry the same reference names as the setters, so each getter/setter pair maps
     * to one name.
     */
    @ReferenceListGetter(objectClass = Service.class, name = "scs")
    public List<Service> getScs() {
        return scs;
    }

    @ReferenceGetter (objectClass = Service.class, name = "defaultScs")
    public Service getDefaultScs() {
        return defaultScs;
    }

    @ReferenceListGetter(objectClass = Service.class, name = "userAuth")
    public List<Service> getUserAuth() {
        return userAuth;
    }

    @ReferenceGetter(objectClass = Service.class,  name = "defaultUserAuth")
    public Service getDefaultUserAuth() {
        return defaultUserAuth;
    }

    public Collection<String> getFlags() {
        return flags;
    }

    @ReferenceGetter(objectClass = Testbed.class)
    public Testbed getTestbed() {
        return testbed;
    }

    /**
     * Null whenever the builder holds serviceBuilders instead, as after the recursive constructor.
     */
    @ReferenceListGetter(objectClass = Service.class)
    public List<Service> getServices() {
        return services;
    }

    @ReferenceGetter(objectClass = Service.class, name = "defaultAMService")
    public Service getDefaultAMService() {
        return defaultAMService;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    /**
     * Returns the builder's own list, not a copy, so changes to it affect what create() passes on.
     */
    @ReferenceListGetter(objectClass = Service.class, builderReference = true)
    public List<ServiceBuilder> getServiceBuilders() {
        return serviceBuilders;
    }

    /**
     * Null unless set explicitly: the copy constructor fills defaultAMService, never this field.
     */
    @ReferenceGetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServiceBuilder getDefaultAMServiceBuilder() {
        return defaultAMServiceBuilder;
    }

    /**
     * Set by the copy constructor, the JSON constructor or its setter; create() passes it on in
     * both paths.
     */
    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }
}
