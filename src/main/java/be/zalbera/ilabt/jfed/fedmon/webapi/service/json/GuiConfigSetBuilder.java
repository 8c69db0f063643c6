/*
 * Collects the parts of a GuiConfigSet through chained setters or by copying an existing set. It
 * then builds either a full set with create or a reduced copy with createMinimized. The two server
 * lists carry reference-list annotations for JSON-LD metadata and are cut to id-only servers when
 * minimized. Flags can be given as a whole map or added one key at a time.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = GuiConfigSet.class)
public class GuiConfigSetBuilder extends PrimaryIdObjectBuilder<String, GuiConfigSet, GuiConfigSetBuilder> {
    /**
     * The server lists hold full Server objects here; createMinimized reduces each entry to
     * MINIMAL_ID_ONLY.
     */
    private List<Server> bindableServers;
    private List<Server> hideServers;
    /**
     * null until setFlags or the first setFlag call.
     */
    private Map<String, Object> flags;
    private GtsConfig gtsConfig;
    private List<TriggeredMessage> triggeredMessages;
    private List<LoginSite> loginSites;
    private String description;

    public GuiConfigSetBuilder() {
    }

    /**
     * Takes each value from orig's getters as returned, so lists and maps are shared with orig
     * rather than copied.
     */
    public GuiConfigSetBuilder(GuiConfigSet orig) {
        super(orig);
        this.bindableServers = orig.getBindableServers();
        this.hideServers = orig.getHideServers();
        this.flags = orig.getFlags();
        this.gtsConfig = orig.getGtsConfig();
        this.triggeredMessages = orig.getTriggeredMessages();
        this.loginSites = orig.getLoginSites();
        this.description = orig.getDescription();
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name="bindableServers")
    public GuiConfigSetBuilder setBindableServers(List<Server> bindableServers) {
        this.bindableServers = bindableServers;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name="hideServers")
    public GuiConfigSetBuilder setHideServers(List<Server> hideServers) {
        this.hideServers = hideServers;
        return this;
    }

    /**
     * Replaces the whole map. A later setFlag puts entries into this same map object.
     */
    public GuiConfigSetBuilder setFlags(Map<String, Object> flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Lazily creates a TreeMap, so flags added this way are kept sorted by key, and a null key
     * throws NullPointerException. A second put on the same key replaces the earlier value.
     */
    public GuiConfigSetBuilder setFlag(String key, Object value) {
        if(flags==null){
            flags = new TreeMap<>();
        }
        flags.put(key,value);
        return this;
    }

    public GuiConfigSetBuilder setGtsConfig(GtsConfig gtsConfig) {
        this.gtsConfig = gtsConfig;
        return this;
    }

    public GuiConfigSetBuilder setTriggeredMessages(List<TriggeredMessage> triggeredMessages) {
        this.triggeredMessages = triggeredMessages;
        return this;
    }

    public GuiConfigSetBuilder setLoginSites(List<LoginSite> loginSites) {
        this.loginSites = loginSites;
        return this;
    }

    public GuiConfigSetBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public GuiConfigSet create() {
        // Passes every field through unchanged, with no minimization.
        return new GuiConfigSet(id, bindableServers, hideServers, flags, gtsConfig, triggeredMessages, loginSites, description, uri);
    }

    @Override
    public GuiConfigSet createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // bindableServers is kept when children or other properties are included, but hideServers
        // only when children are. Both go through ServerBuilder.minimize with MINIMAL_ID_ONLY. For
        // example, other properties without children keeps bindableServers and drops hideServers.
        // The remaining fields are passed by reference when other properties are included.
        return new GuiConfigSet(minimization.includeId() ? id : null,
                (bindableServers == null || (!minimization.includeChildren() && !minimization.includeOtherProperties())) ? null
                        : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, bindableServers),
                (hideServers == null || !minimization.includeChildren()) ? null
                        : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, hideServers),
                minimization.includeOtherProperties() ? flags : null,
                minimization.includeOtherProperties() ? gtsConfig : null,
                minimization.includeOtherProperties() ? triggeredMessages : null,
                minimization.includeOtherProperties() ? loginSites : null,
                minimization.includeOtherProperties() ? description : null,
                minimization.includeId() ? uri : null);
    }

    /**
     * Reference-list getter named bindableServers, matching the setter annotation so metadata
     * pairs them.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name="bindableServers")
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name="hideServers")
    public List<Server> getHideServers() {
        return hideServers;
    }

    public Map<String, Object> getFlags() {
        return flags;
    }

    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    public String getDescription() {
        return description;
    }


}
