/*
 * A mutable builder that assembles JFedExperimenterGuiConfig objects, either from scratch or
 * starting from an existing config. Setters store the given reference, while the add methods copy
 * the current list or map before changing it, so the config the builder came from stays untouched.
 * create and createMinimized take resource classes either as finished objects or as builders,
 * never both. Both turn bound and hidden servers into id-only references. The static minimize
 * methods run existing configs back through this builder to produce reduced copies.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Used to create {@link JFedExperimenterGuiConfig} objects.
 *
 * NOT immutable!
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = JFedExperimenterGuiConfig.class)
public class JFedExperimenterGuiConfigBuilder extends BasicLdObjectBuilder<JFedExperimenterGuiConfig> {
    private UserInfo user;
    /**
     * Once setFlags or setFlag has run, this is a TreeMap, so keys come out in sorted order; after
     * the copy constructor it may still be the original config's map.
     */
    private Map<String, Object> flags;
    private GtsConfig gtsConfig;
    /**
     * At most one of resourceClasses and resourceClassBuilders may be non-null when create or
     * createMinimized runs.
     */
    private List<ResourceClass> resourceClasses;
    private List<ResourceClassBuilder> resourceClassBuilders;

    private List<Server> bindableServers;
    private List<Server> hideServers;
    private List<TriggeredMessage> triggeredMessages;
    private List<LoginSite> loginSites;

    public JFedExperimenterGuiConfigBuilder() {
    }

    /**
     * Copies references, not contents, so lists and the flag map are shared with orig until an add
     * method or setFlag replaces them with a copy.
     */
    public JFedExperimenterGuiConfigBuilder(JFedExperimenterGuiConfig orig) {
        this.user = orig.getUser();
        this.flags = orig.getFlags();
        this.gtsConfig = orig.getGtsConfig();
        this.resourceClasses = orig.getResourceClasses();
        // Left null because a built config only holds finished resource classes. To switch to
        // builders, call setResourceClasses(null) first, or create will throw.
        this.resourceClassBuilders = null;
        this.bindableServers = orig.getBindableServers();
        this.hideServers = orig.getHideServers();
        this.triggeredMessages = orig.getTriggeredMessages();
        this.loginSites = orig.getLoginSites();
    }

    public JFedExperimenterGuiConfigBuilder setUser(UserInfo user) {
        this.user = user;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setFlags(Map<String, Object> flags) {
        // Copies the given map, so later changes by the caller do not reach this builder.
        this.flags = new TreeMap<>(flags);
        return this;
    }
    /**
     * Writes into a copy of the map, so an object this builder was made from (or created before)
     * keeps its flags.
     */
    public JFedExperimenterGuiConfigBuilder setFlag(String key, Object value) {
        // a copy: the map may be shared with the object this builder was made from
        this.flags = this.flags == null ? new TreeMap<>() : new TreeMap<>(this.flags);
        flags.put(key, value);

        return this;
    }

    public JFedExperimenterGuiConfigBuilder setGtsConfig(GtsConfig gtsConfig) {
        this.gtsConfig = gtsConfig;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = ResourceClass.class)
    public JFedExperimenterGuiConfigBuilder setResourceClasses(List<ResourceClass> resourceClasses) {
        // Stores the caller's list itself; later changes to that list show up in the config
        // created from this builder.
        this.resourceClasses = resourceClasses;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = ResourceClass.class, builderReference = true)
    public JFedExperimenterGuiConfigBuilder setResourceClassBuilders(List<ResourceClassBuilder> resourceClassBuilders) {
        this.resourceClassBuilders = resourceClassBuilders;
        return this;
    }


    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "bindableServers")
    public JFedExperimenterGuiConfigBuilder setBindableServers(List<Server> bindableServers) {
        this.bindableServers = bindableServers;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "hideServers")
    public JFedExperimenterGuiConfigBuilder setHideServers(List<Server> hideServers) {
        this.hideServers = hideServers;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder addBindableServer(Server server) {
        // a copy: the list may be shared with the object this builder was made from
        this.bindableServers = this.bindableServers == null ? new ArrayList<>() : new ArrayList<>(this.bindableServers);
        this.bindableServers.add(server);
        return this;
    }

    public JFedExperimenterGuiConfigBuilder addHideServer(Server server) {
        // a copy: the list may be shared with the object this builder was made from
        this.hideServers = this.hideServers == null ? new ArrayList<>() : new ArrayList<>(this.hideServers);
        this.hideServers.add(server);
        return this;
    }

    /** Adds a built resource class (create then fails if resource class builders are set too). */
    public JFedExperimenterGuiConfigBuilder addResourceClass(ResourceClass resourceClass) {
        // a copy: the list may be shared with the object this builder was made from
        this.resourceClasses = this.resourceClasses == null ? new ArrayList<>() : new ArrayList<>(this.resourceClasses);
        this.resourceClasses.add(resourceClass);
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setTriggeredMessages(List<TriggeredMessage> triggeredMessages) {
        this.triggeredMessages = triggeredMessages;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder addTriggeredMessage(TriggeredMessage triggeredMessage) {
        // a copy: the list may be shared with the object this builder was made from
        this.triggeredMessages = this.triggeredMessages == null ? new ArrayList<>() : new ArrayList<>(this.triggeredMessages);
        this.triggeredMessages.add(triggeredMessage);
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setLoginSites(List<LoginSite> loginSites) {
        this.loginSites = loginSites;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder addLoginSite(LoginSite loginSite) {
        // a copy: the list may be shared with the object this builder was made from
        this.loginSites = this.loginSites == null ? new ArrayList<>() : new ArrayList<>(this.loginSites);
        this.loginSites.add(loginSite);
        return this;
    }

    @Override
    public JFedExperimenterGuiConfig create() {
        // The check fails when both resource forms are set, for example a builder made from an
        // existing config with resource classes, followed by setResourceClassBuilders.
        if (resourceClassBuilders != null && resourceClasses != null) {
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        }

        List<ResourceClass> usedResourceClasses = null;
        if (resourceClassBuilders != null) {
            // Each resource class builder is built at this point, so a builder's later changes do
            // not affect this config.
            usedResourceClasses = resourceClassBuilders.stream()
                    .map(ResourceClassBuilder::create)
                    .collect(Collectors.toList());
        }
        if (resourceClasses != null) {
            usedResourceClasses = resourceClasses;
        }

        // Only checked with assertions enabled: a null resource list in the result must mean that
        // neither input form was given.
        assert (
                ((resourceClassBuilders == null) && (resourceClasses == null))
                        == (usedResourceClasses == null));

        return new JFedExperimenterGuiConfig(
                user,
                flags,
                gtsConfig,
                usedResourceClasses,
                bindableServers==null ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, bindableServers),
                hideServers==null ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, hideServers),
                triggeredMessages,
                loginSites
        );
    }

    /**
     * Keeps user, flags and GTS config at every level. Resource classes and both server lists
     * survive only when minimization.includeChildren() is true; triggered messages and login sites
     * survive only when includeOtherProperties() is true.
     */
    public JFedExperimenterGuiConfig createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        if (resourceClassBuilders != null && resourceClasses != null) {
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        }

        List<ResourceClass> usedResourceClasses = null;
        // Builders are built only when children will be kept, since the result would be dropped
        // otherwise.
        if (resourceClassBuilders != null && minimization.includeChildren()) {
            usedResourceClasses = resourceClassBuilders.stream()
                    .map(ResourceClassBuilder::create)
                    .collect(Collectors.toList());
        }
        if (resourceClasses != null) {
            usedResourceClasses = resourceClasses;
        }

        assert (
                ((resourceClassBuilders == null) && (resourceClasses == null))
                        == (usedResourceClasses == null));

        return new JFedExperimenterGuiConfig(
                user,
                flags,
                gtsConfig,
                (usedResourceClasses == null || !minimization.includeChildren()?null:
                        ResourceClassBuilder.minimize(minimization.getChildrenMinimization(), usedResourceClasses)),
                bindableServers == null || !minimization.includeChildren()? null:ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, bindableServers),
                hideServers==null || !minimization.includeChildren()? null:ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, hideServers),
                minimization.includeOtherProperties() ? triggeredMessages : null,
                minimization.includeOtherProperties() ? loginSites : null
        );
    }

    /**
     * A null collection gives null, and an empty one gives an empty list. Otherwise each config is
     * copied through a fresh builder in iteration order.
     */
    public static List<JFedExperimenterGuiConfig> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<JFedExperimenterGuiConfig> in) {
        if (in == null) {
            return null;
        }
        List<JFedExperimenterGuiConfig> res = new ArrayList<>();
        for (JFedExperimenterGuiConfig jegc : in) {
            res.add(new JFedExperimenterGuiConfigBuilder(jegc).createMinimized(minimization));
        }
        return res;
    }
    /**
     * A null config gives null; otherwise the config goes through a new builder with the same
     * minimization.
     */
    public static JFedExperimenterGuiConfig minimize(JsonLdObjectsMetaData.Minimization minimization, JFedExperimenterGuiConfig in) {
        if (in == null) {
            return null;
        }
        return new JFedExperimenterGuiConfigBuilder(in).createMinimized(minimization);
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * Returns the stored map itself, so changes made through it alter what create passes on.
     */
    public Map<String, Object> getFlags() {
        return flags;
    }

    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = ResourceClass.class)
    public List<ResourceClass> getResourceClasses() {
        return resourceClasses;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = ResourceClass.class, builderReference = true)
    public List<ResourceClassBuilder> getResourceClassBuilders() {
        return resourceClassBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "bindableServers")
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "hideServers")
    public List<Server> getHideServers() {
        return hideServers;
    }
}
