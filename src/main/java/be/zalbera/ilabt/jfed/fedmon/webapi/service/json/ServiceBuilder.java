/*
 * Builds Service objects from chained setters, either complete or reduced by a minimization level.
 * Static helpers minimize existing services by copying each one into a new builder. The id and URI
 * fields and the embedded-object flag used by create come from PrimaryIdObjectBuilder. A server
 * can be set whole, or as a minimal id-only stub.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Service.class)
public class ServiceBuilder extends PrimaryIdObjectBuilder<Integer, Service, ServiceBuilder> {
    private Server server;
    private String api;
    private String apiVersion;
    private String url;
    private String urn;

    public ServiceBuilder() {

    }

    /**
     * Copies every field of the given service and keeps the same Server object; the assert rejects
     * null only when assertions are enabled.
     */
    public ServiceBuilder(Service service) {
        assert(service != null);

        id = service.getId();//integer
        server = service.getServer();
        api = service.getApi();//string
        apiVersion = service.getApiVersion();//string
        url = service.getUrl();//string
        urn = service.getUrn();//string
        uri = service.getUri();//URI
    }

    @Override
    public ServiceBuilder setId(Integer id) {
        this.id = id;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class)
    public ServiceBuilder setServer(Server server) {
        this.server = server;
        return this;
    }

    /**
     * A non-null id becomes a MINIMAL_ID_ONLY server stub that holds just that id, and null clears
     * the server.
     */
    public ServiceBuilder setServerId(Integer serverId) {
        if (serverId == null) {
            this.server = null;
        } else
            this.server = new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        return this;
    }

    public ServiceBuilder setApi(String api) {
        this.api = api;
        return this;
    }

    public ServiceBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public ServiceBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public ServiceBuilder setUrn(String urn) {
        this.urn = urn;
        return this;
    }

    @Override
    public ServiceBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }


    @Override
    public Service create() {
        return new Service(id, server, api, apiVersion, url, urn, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Service createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // FULL goes through create, so there the embedded flag comes from the builder instead of
        // the minimization. For other levels, id and URI follow includeId and the text fields
        // follow includeOtherProperties. The server is kept only when it is set and includeParent
        // allows it, and it is reduced with the parent minimization.
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        else
            return new Service(
                    minimization.includeId() ? id : null,
                    (server != null) && minimization.includeParent() ? ServerBuilder.minimize(minimization.getParentMinimization(), server) : null,
                    minimization.includeOtherProperties() ? api : null,
                    minimization.includeOtherProperties() ? apiVersion : null,
                    minimization.includeOtherProperties() ? url : null,
                    minimization.includeOtherProperties() ? urn : null,
                    minimization.includeId() ? uri : null,
                    minimization.serializeAsEmbeddedObject()
            );
    }

    /**
     * Returns null for a null collection; otherwise it returns a new list with one minimized copy
     * per input item, in the collection's iteration order.
     */
    public static List<Service> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Service> in) {
        if (in == null)
            return null;

        List<Service> res = new ArrayList<>();
        for (Service item : in)
            res.add(new ServiceBuilder(item).createMinimized(minimization));
        return res;
    }

    /**
     * Single-object form of the list helper: a null input gives null.
     */
    public static Service minimize(JsonLdObjectsMetaData.Minimization minimization, Service in) {
        if (in == null)
            return null;
        return new ServiceBuilder(in).createMinimized(minimization);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class)
    public Server getServer() {
        return server;
    }

    public String getApi() {
        return api;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getUrl() {
        return url;
    }

    public String getUrn() {
        return urn;
    }

    @Override
    public URI getUri() {
        return uri;
    }



}
