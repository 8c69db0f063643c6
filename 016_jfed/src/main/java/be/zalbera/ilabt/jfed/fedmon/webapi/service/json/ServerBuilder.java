/*
 * Assembles Server objects, either by chained setters or by copying an existing Server, and can
 * also produce reduced copies whose properties are dropped according to a Minimization level.
 * Services are held in one of two exclusive forms, a plain Service list or a list of
 * ServiceBuilders, and the default AM service likewise as a Service or a ServiceBuilder. create()
 * checks that only one form of each is set and picks one of two Server constructors by whether the
 * builder list is non-null, while createMinimized() accepts only the plain forms. The static
 * minimize helpers copy each Server into a fresh builder and minimize it. Reference annotations on
 * setters and getters tag which properties point at Service or Testbed objects, with
 * builderReference marking the builder-based variants.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.ReferenceGetter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.ReferenceListGetter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.ReferenceListSetter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FedmonApiCommon.ReferenceSetter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The class annotation ties this builder to the Server class it produces.
 */
@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass = Server.class)
public class ServerBuilder implements FedmonApiCommon.FedmonFullObjectBuilder<Integer, Server> {

    // CONSTRUCTORS //
    public ServerBuilder() {
    }

    /**
     * Copies the server while keeping its services as plain Service objects, so createMinimized()
     * can be used on the result.
     */
    public ServerBuilder(Server server) {
        this(server, false);
    }

    /**
     * Each property is taken straight from the server's getters. The default AM service stays a
     * plain Service even in recursive mode, so create() later wraps it in its own ServiceBuilder.
     */
    public ServerBuilder(Server server, boolean recursiveServiceBuilders) {
        id = server.getId();
        name = server.getName();
        certificateChain = server.getCertificateChain();
        allowedCertificateAlias = server.getAllowedCertificateAlias();
        serverType = server.getServerType();
        urnTld = server.getUrnTld();
        baseUrl = server.getBaseUrl();
        location = server.getLocation();
        scs = server.getScs();
        defaultScs = server.getDefaultScs();
        userAuth = server.getUserAuth();
        defaultUserAuth = server.getDefaultUserAuth();
        flags = server.getFlags();
        testbed = server.getTestbed();
        defaultAMService = server.getDefaultAMService();
        defaultComponentManagerUrn = server.getDefaultComponentManagerUrn();
        uri = server.getUri();

        // either keep the services as they are, or wrap each one in its own builder
        if(!recursiveServiceBuilders) {
            // Leaving exactly one of services and serviceBuilders set keeps the rule that create()
            // checks.
            this.serviceBuilders = null;
            this.services = server.getServices();
        } else {
            this.services = null;
            // A null service list stays null instead of becoming an empty builder list, so
            // create() then takes the plain constructor rather than the builder one.
            if(server.getServices()!=null) {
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
    // FIELDS //
    private Integer id;
    private String name;
    private String certificateChain;
    private String allowedCertificateAlias;
    private String serverType;
    private String urnTld;
    private String baseUrl;
    private Location location;
    private List<Service> scs;
    private Service defaultScs;
    private List<Service> userAuth;
    private Service defaultUserAuth;
    /**
     * setFlags() stores whatever collection it is given, while addFlag() on a null value starts a
     * TreeSet, which keeps flags sorted and drops duplicates.
     */
    private Collection<String> flags;
    private Testbed testbed;
    /**
     * Exclusive with serviceBuilders; create() throws if both are non-null.
     */
    private List<Service> services;
    private List<ServiceBuilder> serviceBuilders;
    /**
     * Exclusive with defaultAMServiceBuilder; create() throws if both are non-null.
     */
    private Service defaultAMService;
    private ServiceBuilder defaultAMServiceBuilder;
    private String defaultComponentManagerUrn;
    private URI uri;

    // SETTERS //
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
     * Replaces any earlier Location as a whole rather than changing parts of it.
     */
    public ServerBuilder setLocation(String country, Double longitude, Double latitude) {
        this.location = new Location(country, longitude, latitude, null);
        return this;
    }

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
     * Unlike the setters this returns nothing, so it cannot be chained.
     */
    public void addFlag(String flag) {
        if (this.flags==null)
            this.flags = new TreeSet<>();
        this.flags.add(flag);
    }
    /**
     * Stores the enum's JSON text, so string and enum flags end up in one collection; in a TreeSet
     * a flag added both ways is kept once.
     */
    public void addFlag(Server.Flag flag) {
        if (this.flags==null)
            this.flags = new TreeSet<>();
        this.flags.add(flag.getJsonText());
    }

    @ReferenceSetter(objectClass = Testbed.class)
    public ServerBuilder setTestbed(Testbed testbed) {
        this.testbed = testbed;
        return this;
    }

    /**
     * Does not clear serviceBuilders, so combining it with the builder setters makes create()
     * throw.
     */
    @ReferenceListSetter(objectClass = Service.class)
    public ServerBuilder setServices(List<Service> services) {
        this.services = services;
        return this;
    }

    @ReferenceListSetter(objectClass = Service.class, builderReference = true)
    public ServerBuilder setServiceBuilders(List<ServiceBuilder> serviceBuilders) {
        // Copying into a new ArrayList means later changes to the caller's list do not reach this
        // builder. A null argument makes the ArrayList constructor throw NullPointerException.
        this.serviceBuilders = new ArrayList<>(serviceBuilders);
        return this;
    }
    /**
     * The list is created on first use. After the non-recursive copy constructor, services is
     * already set, so adding a builder here leads create() to throw.
     */
    public ServerBuilder addServiceBuilder(ServiceBuilder curServiceBuilder) {
        if(serviceBuilders== null) {
            serviceBuilders = new ArrayList<>();
        }
        serviceBuilders.add(curServiceBuilder);
        return this;
    }

    @ReferenceSetter(objectClass = Service.class, name = "defaultAMService")
    public ServerBuilder setDefaultAMService(Service defaultAMService) {
        this.defaultAMService = defaultAMService;
        return this;
    }

    /**
     * Shares the reference name defaultAMService with the plain setter and is told apart only by
     * builderReference.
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


    // CREATE //
    @Override
    public Server create() {
        // Rejects a builder holding both service forms before any Server is built.
        if (serviceBuilders!=null && services!=null)
            throw new IllegalStateException("Either none, only testbeds or only testbedBuilders must be set, not both.");

        if (defaultAMServiceBuilder!=null && defaultAMService!=null)
            throw new IllegalStateException("Either none, only defaultAMServiceBuilder or only defaultAMService must be set, not both.");

        // Any non-null serviceBuilders list, even an empty one, selects the builder-based Server
        // constructor. A plain defaultAMService is wrapped in its own ServiceBuilder on that path.
        if(serviceBuilders!=null) {
            // An explicit builder wins over the plain service; a plain service is wrapped only
            // when no builder was set, and otherwise null is passed.
            ServiceBuilder amServiceBuilder = defaultAMServiceBuilder != null ? defaultAMServiceBuilder
                    : (defaultAMService != null ? new ServiceBuilder(defaultAMService) : null);
            return new Server(id, serviceBuilders, amServiceBuilder, defaultComponentManagerUrn, name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location, scs, defaultScs, userAuth, defaultUserAuth, flags, testbed, uri);
        }

        // Plain path: services and defaultAMService are passed as stored and may be null.
        return new Server(id, name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location, scs, defaultScs, userAuth, defaultUserAuth, flags, testbed, services, defaultAMService, defaultComponentManagerUrn, uri);
    }

    @Override
    public Server createMinimized(FedmonApiCommon.Minimization minimization) {
        // FULL bypasses the checks below, so builder-based fields are allowed only at this level.
        if (minimization == FedmonApiCommon.Minimization.FULL) {
            return create();
        }
        // Children are reduced by ServiceBuilder.minimize on plain Service objects, so the builder
        // forms cannot be minimized here.
        if (serviceBuilders!=null)
            throw new IllegalStateException("It makes no sense to use createMinimized when testbedBuilders is set");
        if (defaultAMServiceBuilder!=null)
            throw new IllegalStateException("It makes no sense to use createMinimized when defaultAMServiceBuilder is set");
        // id and uri follow includeId(), baseUrl follows includeExtraIds(), and the other scalar
        // and list properties follow includeOtherProperties(). The testbed is reduced by the
        // parent level and services by the children level, while defaultAMService is always cut to
        // ID_ONLY. For example, a level whose includeId() is true and every other include method
        // false yields a Server with only id and uri set.
        return new Server(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? name : null,
                minimization.includeOtherProperties() ? certificateChain : null,
                minimization.includeOtherProperties() ? allowedCertificateAlias : null,
                minimization.includeOtherProperties() ? serverType : null,
                minimization.includeOtherProperties() ? urnTld : null,
                minimization.includeExtraIds() ? baseUrl : null,
                minimization.includeOtherProperties() ? location : null,
                minimization.includeOtherProperties() ? scs : null,
                minimization.includeOtherProperties() ? defaultScs : null,
                minimization.includeOtherProperties() ? userAuth : null,
                minimization.includeOtherProperties() ? defaultUserAuth : null,
                minimization.includeOtherProperties() ? flags : null,
                (testbed!=null &&minimization.includeParent()) ? TestbedBuilder.minimize(minimization.getParentMinimization(), testbed) : null,
                (services!=null &&minimization.includeChildren()) ? ServiceBuilder.minimize(minimization.getChildrenMinimization(), services) : null,
                (defaultAMService!=null && minimization.includeChildren()) ? ServiceBuilder.minimize(FedmonApiCommon.Minimization.ID_ONLY, defaultAMService) : null,
                minimization.includeOtherProperties() ? defaultComponentManagerUrn : null,
                minimization.includeId() ? uri : null
        );
    }

    /**
     * A null input gives null and an empty one an empty list. Each Server goes through the
     * non-recursive copy constructor, so the builder checks in createMinimized() cannot fire.
     */
    public static List<Server> minimize(FedmonApiCommon.Minimization minimization, Collection<Server> in) {
        if (in == null)
            return null;
        List<Server> res = new ArrayList<>();
        for (Server tb : in) {
            res.add(
                    new ServerBuilder(tb).createMinimized(minimization)
            );
        }
        return res;
    }
    /**
     * Returns null for null input; otherwise it copies the server and minimizes it just as the
     * list version does.
     */
    public static Server minimize(FedmonApiCommon.Minimization minimization, Server in) {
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
     * The getter annotations mirror the setter annotations with the same name, so a reference
     * property can be both read and written.
     */
    @ReferenceListGetter(objectClass = Service.class, name = "scs")
    public List<Service> getScs() {
        return scs;
    }

    @ReferenceGetter(objectClass = Service.class, name = "defaultScs")
    public Service getDefaultScs() {
        return defaultScs;
    }

    @ReferenceListGetter(objectClass = Service.class, name = "userAuth")
    public List<Service> getUserAuth() {
        return userAuth;
    }

    @ReferenceGetter(objectClass = Service.class, name = "defaultUserAuth")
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
     * Returns null when the builder holds its services as ServiceBuilders instead.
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
     * Returns the builder's own list, so changes made through it alter what create() later uses.
     */
    @ReferenceListGetter(objectClass = Service.class, builderReference = true)
    public List<ServiceBuilder> getServiceBuilders() {
        return serviceBuilders;
    }


    @ReferenceGetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServiceBuilder getDefaultAMServiceBuilder() {
        return defaultAMServiceBuilder;
    }

    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }
}
