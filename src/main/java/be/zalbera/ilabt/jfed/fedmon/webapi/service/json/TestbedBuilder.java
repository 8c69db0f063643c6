/*
 * Builds Testbed objects in three ways: from scratch through chained setters, by copying an
 * existing Testbed, or as an id and URI reference read from a JSON map. Servers and proxies can be
 * held either as finished objects or as builders. Both create and createMinimized go through make.
 * For a full build that uses server builders, make hands the builders on to Testbed. Otherwise it
 * turns the builders into objects and nulls out each property that the requested minimization
 * level leaves out. The static minimize methods copy a testbed into a new builder and create it
 * again at a given level.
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

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Testbed.class)
public class TestbedBuilder extends PrimaryIdObjectBuilder<String, Testbed, TestbedBuilder> {
    private String longName;
    private String interfaceUrl;
    private String pingHost;
    private String infoUrl;
    private String helpUrl;
    private String defaultComponentManagerUrn;
    private String otrsName;
    private String description;
    private String geniId;
    private URI geniHref;
    private String color;
    private String logo;
    private String nodesLocationVisualisationImageUrl;
    private String nodesLocationVisualisationCoordinatesUrl;
    private Boolean allowLinks;
    /**
     * Kept as a TreeSet, so categories are ordered by their natural ordering, and a category that
     * compares equal to one already present is not added a second time.
     */
    private Collection<TestbedCategory> categories;
    private Organisation organisation;
    /**
     * Servers and defaultServer are one way to give the servers, and serverBuilders and
     * defaultServerBuilder are the other; usesServerBuilders rejects having both servers and
     * serverBuilders, or both defaultServer and defaultServerBuilder, at create time.
     */
    private List<Server> servers;
    private Server defaultServer;
    private List<ServerBuilder> serverBuilders;
    private ServerBuilder defaultServerBuilder;
    /**
     * Unlike servers, plain proxies and proxy builders may both be set; allProxies and make merge
     * them.
     */
    private List<Proxy> proxies;
    private List<ProxyBuilder> proxyBuilders;
    private URI resultsUri;
    private URI testInstancesUri;
    private String notes;
    private List<String> software;
    private F4FFederationStatus f4fFederationStatus;
    private GDPRInfo gdprInfo;
    private List<String> gdprContactEmails;
    private List<String> primaryContactEmails;
    private List<String> technicalContactEmails;
    /**
     * Stored as the string values of the URNs, not as GeniUrn objects.
     */
    private List<String> testbedAdminUrns;
    private List<Federation> federations;

    public TestbedBuilder() { }

    /**
     * Copies without server builders, so the servers stay plain Server objects and cannot get this
     * testbed as parent.
     */
    public TestbedBuilder(Testbed orig) {
        this(orig, false);
    }

    /**
     * @param recursiveServerBuilders true: the servers are copied into ServerBuilders (with their services as builders),
     *                                so they can be changed and get this testbed as parent when created
     */
    public TestbedBuilder(Testbed orig, boolean recursiveServerBuilders) {
        super(orig);
        longName = orig.getLongName();
        interfaceUrl = orig.getInterfaceUrl();
        pingHost = orig.getPingHost();
        infoUrl = orig.getInfoUrl();
        helpUrl = orig.getHelpUrl();
        defaultComponentManagerUrn = orig.getDefaultComponentManagerUrn();
        otrsName = orig.getOtrsName();
        description = orig.getDescription();
        geniId = orig.getGeniId();
        geniHref = orig.getGeniHref();
        color = orig.getColor();
        logo = orig.getLogo();
        nodesLocationVisualisationImageUrl = orig.getNodesLocationVisualisationImageUrl();
        nodesLocationVisualisationCoordinatesUrl = orig.getNodesLocationVisualisationCoordinatesUrl();
        allowLinks = orig.getAllowLinks();
        // Copied into a new set so that addCategory on this builder does not change the original's
        // collection.
        categories = orig.getCategories() == null ? null : new TreeSet<>(orig.getCategories());
        organisation = orig.getOrganisation();
        proxies = orig.getProxies() == null ? null : new ArrayList<>(orig.getProxies());
        resultsUri = orig.getResultsUri();
        testInstancesUri = orig.getTestInstancesUri();
        notes = orig.getNotes();
        // The software, email, admin URN and federation lists are assigned exactly as the getters
        // return them, with no copy made here.
        software = orig.getSoftware();
        f4fFederationStatus = orig.getF4fFederationStatus();
        gdprInfo = orig.getGdprInfo();
        gdprContactEmails = orig.getGdprContactEmails();
        primaryContactEmails = orig.getPrimaryContactEmails();
        technicalContactEmails = orig.getTechnicalContactEmails();
        testbedAdminUrns = orig.getTestbedAdminUrns();
        federations = orig.getFederations();
        // Each server becomes a ServerBuilder, and the default server is matched to its builder by
        // id. For example, with servers 3 and 5 and default server 5, the builder for 5 becomes
        // defaultServerBuilder and is the same instance as the one in the list. A null id or an
        // unmatched default leaves defaultServerBuilder null, and if two servers share the id, the
        // last one wins because the loop does not stop.
        if (recursiveServerBuilders && orig.getServers() != null) {
            serverBuilders = new ArrayList<>();
            for (Server server : orig.getServers()) {
                final ServerBuilder sb = new ServerBuilder(server, true);
                serverBuilders.add(sb);
                if (orig.getDefaultServer() != null && server.getId() != null && server.getId().equals(orig.getDefaultServer().getId()))
                    defaultServerBuilder = sb;
            }
        } else {
            // Only the plain server fields are set on this branch, so the builder never holds both
            // forms and usesServerBuilders will not throw for a copy.
            servers = orig.getServers() == null ? null : new ArrayList<>(orig.getServers());
            defaultServer = orig.getDefaultServer();
        }
    }

    /** Builds an ID-only testbed reference from a JSON map (needs "@type":"Testbed"). */
    public TestbedBuilder(Map<String, Object> jsonMap) {
        // Only the "@type", "id" and "@id" keys are read, and all other keys are ignored; a
        // missing or different type is rejected before anything is set.
        final Object type = jsonMap.get("@type");
        if (!"Testbed".equals(type))
            throw new IllegalArgumentException("Illegal type, cannot build Testbed from this: " + type);
        // An id that is not a String, for example a number, is ignored and the id stays null.
        if (jsonMap.get("id") instanceof String)
            this.id = (String) jsonMap.get("id");
        if (jsonMap.get("@id") instanceof String) {
            try {
                // A malformed "@id" is reported as IllegalArgumentException, with the
                // URISyntaxException as its cause.
                this.uri = new URI((String) jsonMap.get("@id"));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid Testbed URI " + jsonMap.get("@id"), e);
            }
        }
    }

    public TestbedBuilder setLongName(String longName) { this.longName = longName; return this; }
    public TestbedBuilder setInterfaceUrl(String interfaceUrl) { this.interfaceUrl = interfaceUrl; return this; }
    public TestbedBuilder setPingHost(String pingHost) { this.pingHost = pingHost; return this; }
    public TestbedBuilder setInfoUrl(String infoUrl) { this.infoUrl = infoUrl; return this; }
    public TestbedBuilder setHelpUrl(String helpUrl) { this.helpUrl = helpUrl; return this; }
    public TestbedBuilder setDefaultComponentManagerUrn(String urn) { this.defaultComponentManagerUrn = urn; return this; }
    public TestbedBuilder setOtrsName(String otrsName) { this.otrsName = otrsName; return this; }
    public TestbedBuilder setDescription(String description) { this.description = description; return this; }
    public TestbedBuilder setGeniId(String geniId) { this.geniId = geniId; return this; }
    public TestbedBuilder setGeniHref(URI geniHref) { this.geniHref = geniHref; return this; }
    public TestbedBuilder setColor(String color) { this.color = color; return this; }
    public TestbedBuilder setLogo(String logo) { this.logo = logo; return this; }
    public TestbedBuilder setNodesLocationVisualisationImageUrl(String url) { this.nodesLocationVisualisationImageUrl = url; return this; }
    public TestbedBuilder setNodesLocationVisualisationCoordinatesUrl(String url) { this.nodesLocationVisualisationCoordinatesUrl = url; return this; }
    public TestbedBuilder setAllowLinks(Boolean allowLinks) { this.allowLinks = allowLinks; return this; }
    public TestbedBuilder setResultsUri(URI resultsUri) { this.resultsUri = resultsUri; return this; }
    public TestbedBuilder setTestInstancesUri(URI testInstancesUri) { this.testInstancesUri = testInstancesUri; return this; }
    public TestbedBuilder setNotes(String notes) { this.notes = notes; return this; }
    public TestbedBuilder setSoftware(List<String> software) { this.software = software; return this; }
    public TestbedBuilder setF4fFederationStatus(F4FFederationStatus status) { this.f4fFederationStatus = status; return this; }
    public TestbedBuilder setGdprInfo(GDPRInfo gdprInfo) { this.gdprInfo = gdprInfo; return this; }
    public TestbedBuilder setGdprContactEmails(List<String> emails) { this.gdprContactEmails = emails; return this; }
    public TestbedBuilder setPrimaryContactEmails(List<String> emails) { this.primaryContactEmails = emails; return this; }
    public TestbedBuilder setTechnicalContactEmails(List<String> emails) { this.technicalContactEmails = emails; return this; }
    /** The URNs of the users that administer the testbed (kept as their string values). */
    public TestbedBuilder setTestbedAdminUrns(List<be.zalbera.ilabt.jfed.util.GeniUrn> urns) {
        // A null list stays null; otherwise each GeniUrn is replaced by its getValue string, in
        // list order.
        this.testbedAdminUrns = urns == null ? null : urns.stream().map(be.zalbera.ilabt.jfed.util.GeniUrn::getValue).collect(java.util.stream.Collectors.toList());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = TestbedCategory.class)
    public TestbedBuilder setCategories(Collection<TestbedCategory> categories) {
        // Copied into a new TreeSet, which sorts the entries and drops any that compare equal.
        this.categories = categories == null ? null : new TreeSet<>(categories);
        return this;
    }

    /**
     * Creates the set on first use, then builds a TestbedCategory from the given id and name; one
     * that compares equal to an existing category leaves the set unchanged.
     */
    public TestbedBuilder addCategory(Integer categoryId, String categoryName) {
        if (categories == null)
            categories = new TreeSet<>();
        categories.add(new TestbedCategoryBuilder().setId(categoryId).setName(categoryName).create());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Organisation.class)
    public TestbedBuilder setOrganisation(Organisation organisation) { this.organisation = organisation; return this; }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Federation.class)
    public TestbedBuilder setFederations(List<Federation> federations) { this.federations = federations; return this; }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class)
    public TestbedBuilder setServers(List<Server> servers) { this.servers = servers == null ? null : new ArrayList<>(servers); return this; }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, builderReference = true)
    public TestbedBuilder setServerBuilders(List<ServerBuilder> serverBuilders) {
        this.serverBuilders = serverBuilders == null ? null : new ArrayList<>(serverBuilders);
        return this;
    }

    /**
     * Creates the list on first use; the builder is stored as given, so later changes to it still
     * take effect at create time.
     */
    public TestbedBuilder addServerBuilder(ServerBuilder serverBuilder) {
        if (serverBuilders == null)
            serverBuilders = new ArrayList<>();
        serverBuilders.add(serverBuilder);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, name = "defaultServer")
    public TestbedBuilder setDefaultServer(Server defaultServer) { this.defaultServer = defaultServer; return this; }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, name = "defaultServer", builderReference = true)
    public TestbedBuilder setDefaultServerBuilder(ServerBuilder defaultServerBuilder) { this.defaultServerBuilder = defaultServerBuilder; return this; }

    /**
     * Sets a plain id-only server, not a builder, so combining it with setDefaultServerBuilder
     * makes create throw IllegalStateException; a null id clears the default.
     */
    public TestbedBuilder setDefaultServerId(Integer serverId) {
        this.defaultServer = serverId == null ? null
                : new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Proxy.class)
    public TestbedBuilder setProxies(List<Proxy> proxies) { this.proxies = proxies == null ? null : new ArrayList<>(proxies); return this; }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Proxy.class, builderReference = true)
    public TestbedBuilder setProxyBuilders(List<ProxyBuilder> proxyBuilders) {
        this.proxyBuilders = proxyBuilders == null ? null : new ArrayList<>(proxyBuilders);
        return this;
    }

    /**
     * Creates the list on first use; in make, builders added here come after any plain proxies.
     */
    public TestbedBuilder addProxyBuilder(ProxyBuilder proxyBuilder) {
        if (proxyBuilders == null)
            proxyBuilders = new ArrayList<>();
        proxyBuilders.add(proxyBuilder);
        return this;
    }

    public String getLongName() { return longName; }
    public String getDefaultComponentManagerUrn() { return defaultComponentManagerUrn; }
    public URI getResultsUri() { return resultsUri; }
    public URI getTestInstancesUri() { return testInstancesUri; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = TestbedCategory.class)
    public Collection<TestbedCategory> getCategories() { return categories; }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Organisation.class)
    public Organisation getOrganisation() { return organisation; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Federation.class)
    public List<Federation> getFederations() { return federations; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class)
    public List<Server> getServers() { return servers; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, builderReference = true)
    public List<ServerBuilder> getServerBuilders() { return serverBuilders; }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "defaultServer")
    public Server getDefaultServer() { return defaultServer; }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "defaultServer", builderReference = true)
    public ServerBuilder getDefaultServerBuilder() { return defaultServerBuilder; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Proxy.class)
    public List<Proxy> getProxies() { return proxies; }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Proxy.class, builderReference = true)
    public List<ProxyBuilder> getProxyBuilders() { return proxyBuilders; }

    /**
     * Throws if both forms of one role are set, and otherwise returns true as soon as either
     * builder field is set. A builder list combined with a plain default server, or the reverse,
     * therefore counts as using builders.
     */
    private boolean usesServerBuilders() {
        if ((serverBuilders != null && servers != null) || (defaultServerBuilder != null && defaultServer != null))
            throw new IllegalStateException("Either servers or serverBuilders must be set, not both.");
        return serverBuilders != null || defaultServerBuilder != null;
    }

    /**
     * Without proxy builders, this returns the plain list itself, which may be null. Otherwise it
     * returns a new list with the plain proxies first and one newly created proxy per builder
     * after them. For example, 2 proxies and 1 builder give 3 entries, with the created one last.
     */
    private List<Proxy> allProxies() {
        if (proxyBuilders == null)
            return proxies;
        final List<Proxy> res = new ArrayList<>();
        if (proxies != null)
            res.addAll(proxies);
        for (ProxyBuilder pb : proxyBuilders)
            res.add(pb.create());
        return res;
    }

    @Override
    public Testbed create() {
        // A full build takes its embed flag from the inherited
        // mustSerializeAsEmbeddedObjectForNonMinimizedCreate, not from a minimization.
        return make(JsonLdObjectsMetaData.Minimization.FULL, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Testbed createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // FULL is sent through create so that a full build always gets its embed flag from the
        // same place.
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        return make(minimization, minimization.serializeAsEmbeddedObject());
    }

    /**
     * Works out once which groups the minimization keeps: other properties, children (servers and
     * proxies) and parent (organisation and federations). FULL forces children and parent on.
     */
    private Testbed make(JsonLdObjectsMetaData.Minimization m, boolean embed) {
        final boolean full = m == JsonLdObjectsMetaData.Minimization.FULL;
        final boolean o = m.includeOtherProperties();
        final boolean children = full || m.includeChildren();
        final boolean parent = full || m.includeParent();
        // The organisation is kept as is for FULL, minimized with the parent minimization
        // otherwise, and null when parents are excluded.
        final Organisation org = organisation == null || !parent ? null
                : full ? organisation : OrganisationBuilder.minimize(m.getParentMinimization(), organisation);
        // Federations are passed on unminimized whenever parents are included.
        final List<Federation> feds = federations == null || !parent ? null : federations;
        final List<Proxy> prox = children ? allProxies() : null;
        // A full build that has server builders uses the Testbed constructor that takes builders,
        // so servers and proxies reach Testbed still as builders.
        if (usesServerBuilders() && full) {
            // no proxies stays no proxy list (null), as for a testbed made without server builders
            final List<ProxyBuilder> pbs = proxies == null && proxyBuilders == null ? null : new ArrayList<>();
            if (proxies != null)
                for (Proxy p : proxies)
                    pbs.add(new ProxyBuilder(p));
            if (proxyBuilders != null)
                pbs.addAll(proxyBuilders);
            // a default server set as a plain server is the server builder with its id
            ServerBuilder defSb = defaultServerBuilder;
            // If no default builder is set, the plain default server is matched by id against the
            // server builders. For example, default server 7 selects the builder whose id is 7. If
            // none matches, defSb stays null.
            if (defSb == null && defaultServer != null && defaultServer.getId() != null && serverBuilders != null)
                for (ServerBuilder sb : serverBuilders)
                    if (defaultServer.getId().equals(sb.getId()))
                        defSb = sb;
            return new Testbed(id, serverBuilders, defSb, pbs, longName, interfaceUrl, pingHost, infoUrl, helpUrl,
                    defaultComponentManagerUrn, otrsName, description, geniId, geniHref, color, logo, nodesLocationVisualisationImageUrl,
                    nodesLocationVisualisationCoordinatesUrl, allowLinks, categories, org,
                    notes, software, f4fFederationStatus, gdprInfo, gdprContactEmails, primaryContactEmails, technicalContactEmails,
                    testbedAdminUrns, feds, uri, resultsUri, testInstancesUri, embed);
        }
        // All other cases: plain servers are used directly, or built from the server builders
        // first.
        List<Server> srv = servers;
        Server defSrv = defaultServer;
        if (usesServerBuilders()) {
            srv = new ArrayList<>();
            // If only defaultServerBuilder is set and serverBuilders is null, the server list
            // comes out empty, not null.
            for (ServerBuilder sb : serverBuilders == null ? new ArrayList<ServerBuilder>() : serverBuilders)
                srv.add(sb.create());
            // Builds the default builder when there is one, and otherwise keeps the plain default
            // server.
            defSrv = defaultServerBuilder == null ? defaultServer : defaultServerBuilder.create();
        }
        // The id and URI survive when the level includes ids or is FULL.
        // defaultComponentManagerUrn is also kept when extra ids are requested. Servers are
        // minimized with the children minimization, the default server is always reduced to
        // MINIMAL_ID_ONLY, and the proxies are passed on as allProxies returned them.
        return new Testbed(m.includeId() || full ? id : null,
                o ? longName : null, o ? interfaceUrl : null, o ? pingHost : null, o ? infoUrl : null, o ? helpUrl : null,
                o || m.includeExtraIds() ? defaultComponentManagerUrn : null, o ? otrsName : null, o ? description : null,
                o ? geniId : null, o ? geniHref : null, o ? color : null, o ? logo : null,
                o ? nodesLocationVisualisationImageUrl : null, o ? nodesLocationVisualisationCoordinatesUrl : null, o ? allowLinks : null,
                o ? categories : null, org,
                srv == null || !children ? null : full ? srv : ServerBuilder.minimize(m.getChildrenMinimization(), srv),
                defSrv == null || !children ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defSrv),
                prox,
                o ? notes : null, o ? software : null, o ? f4fFederationStatus : null, o ? gdprInfo : null, o ? gdprContactEmails : null,
                o ? primaryContactEmails : null, o ? technicalContactEmails : null, o ? testbedAdminUrns : null, feds,
                m.includeId() || full ? uri : null, o ? resultsUri : null, o ? testInstancesUri : null, embed);
    }

    /**
     * A null input gives null; otherwise each testbed is minimized in the collection's iteration
     * order into a new list.
     */
    public static List<Testbed> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Testbed> in) {
        if (in == null)
            return null;
        final List<Testbed> res = new ArrayList<>();
        for (Testbed tb : in)
            res.add(minimize(minimization, tb));
        return res;
    }

    public static Testbed minimize(JsonLdObjectsMetaData.Minimization minimization, Testbed in) {
        // Copies without server builders, so make follows the plain-server path and minimizes the
        // server list it already has.
        return in == null ? null : new TestbedBuilder(in).createMinimized(minimization);
    }
}
