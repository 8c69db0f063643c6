package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes the URIs of JSON-LD objects: {@code <baseUrl><pathName>} for a collection or singleton,
 * {@code <baseUrl><pathName>/<id>} for one object.
 */
public class UriTool {
    /** Adds URIs that are not derived from the object's own primary ID (search links, foreign IDs). */
    public interface DerivedUriGenerator {
        void addDerivedUri(JsonLdObjectBuilder<?> builder, UriTool uriTool);

        void addForeignUri(JsonLdObjectBuilder<?> builder, UriTool uriTool);
    }

    private final String baseUrl;
    private final JsonLdObjectsMetaData metaData;
    private final List<DerivedUriGenerator> derivedUriGenerators;

    public UriTool(@Nonnull String baseUrl, @Nonnull JsonLdObjectsMetaData metaData, @Nullable List<DerivedUriGenerator> derivedUriGenerators) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.metaData = metaData;
        this.derivedUriGenerators = derivedUriGenerators == null ? Collections.emptyList() : new ArrayList<>(derivedUriGenerators);
    }

    public String getBaseUrlString() {
        return baseUrl;
    }

    public JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        return metaData;
    }

    /**
     * @param id null for the URI of the collection (or of a singleton)
     */
    public URI getUriUsingFedmonObject(@Nonnull Class<? extends JsonLdObject> objectClass, @Nullable Object id) {
        final String path = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
        if (path == null)
            throw new IllegalArgumentException("No URI path known for " + objectClass.getName());
        try {
            return new URI(baseUrl + path + (id == null ? "" : "/" + id));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Cannot make URI for " + objectClass.getSimpleName() + " id=" + id, e);
        }
    }

    /** Sets the URIs of the object and all objects it links to; returns the new object. */
    @SuppressWarnings("unchecked")
    public <T extends JsonLdObject> T setUriRecursive(@Nonnull T object) {
        return setUriRecursive(JsonLdObjectsMetaData.createBuilderCopy(object), true).create();
    }

    public <B extends JsonLdObjectBuilder<?>> B setUriRecursive(@Nonnull B builder) {
        return setUriRecursive(builder, true);
    }

    /** Same as {@link #setUriRecursive(JsonLdObjectBuilder, boolean)} (the name the service tests use). */
    public <B extends JsonLdObjectBuilder<?>> B setBuilderUri(@Nonnull B builder, boolean recursive) {
        return setUriRecursive(builder, recursive);
    }

    /**
     * Sets the URI of the builder (from its ID) and its derived URIs, the URIs of the child builders it holds (always,
     * they are part of the object being built) and the URIs of the objects it links to.
     * @param recursive also set the URIs of what the linked objects link to (else only their own URI)
     * @return the same builder
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <B extends JsonLdObjectBuilder<?>> B setUriRecursive(@Nonnull B builder, boolean recursive) {
        setOwnUri(builder);
        {
            final JsonLdObjectsMetaData.ReferenceAccessorHelper helper =
                    new JsonLdObjectsMetaData.ReferenceAccessorHelper(builder.getClass(), builder);
            for (Object o : new ArrayList<>(helper.getReferenceIds())) {
                final JsonLdObjectsMetaData.ReferenceAccessorHelper.ReferenceId rid = (JsonLdObjectsMetaData.ReferenceAccessorHelper.ReferenceId) o;
                if (helper.hasDirectAccessorCallback(rid)) {
                    helper.modifyUsingAccessorCallback(rid, r -> r == null ? null : linkedUri((JsonLdObjectWithUri) r, recursive));
                } else if (helper.hasBuilderAccessorCallback(rid)) {
                    helper.modifyUsingBuilderAccessorCallback(rid, b -> b == null ? null : setUriRecursive((JsonLdObjectBuilder) b, recursive));
                } else if (helper.isList(rid)) {
                    final Collection<JsonLdObjectWithUri> list = helper.getCollection(rid);
                    if (list != null) {
                        final List<JsonLdObjectWithUri> res = new ArrayList<>();
                        for (JsonLdObjectWithUri r : list)
                            res.add(r == null ? null : linkedUri(r, recursive));
                        helper.setCollection(rid, res);
                    }
                } else {
                    final JsonLdObjectWithUri r = helper.get(rid);
                    if (r != null)
                        helper.set(rid, linkedUri(r, recursive));
                }
                if (helper.hasBuilderAccessors(rid)) {
                    if (helper.isList(rid)) {
                        final Collection<JsonLdObjectBuilder> builders = helper.getCollectionBuilder(rid);
                        if (builders != null)
                            for (JsonLdObjectBuilder b : builders)
                                setUriRecursive(b, recursive);
                    } else {
                        final JsonLdObjectBuilder b = helper.getBuilder(rid);
                        if (b != null)
                            setUriRecursive(b, recursive);
                    }
                }
            }
        }
        return builder;
    }

    @SuppressWarnings("unchecked")
    private <T extends JsonLdObject> T linkedUri(@Nonnull T object, boolean recursive) {
        if (recursive)
            return setUriRecursive(object);
        return setOwnUri(JsonLdObjectsMetaData.createBuilderCopy(object)).create();
    }

    /** Sets only the URI of the builder itself (from its ID) and its derived URIs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <B extends JsonLdObjectBuilder<?>> B setOwnUri(@Nonnull B builder) {
        final JsonLdObjectsMetaData.JsonLdObjectBuilderInfo builderInfo = builder.getClass().getAnnotation(JsonLdObjectsMetaData.JsonLdObjectBuilderInfo.class);
        if (builderInfo != null && builder instanceof JsonLdObjectWithUriBuilder) {
            final Class<? extends JsonLdObject> objectClass = builderInfo.objectClass();
            final JsonLdObjectsMetaData.JsonLdObjectInfo info = objectClass.getAnnotation(JsonLdObjectsMetaData.JsonLdObjectInfo.class);
            final JsonLdObjectWithUriBuilder uriBuilder = (JsonLdObjectWithUriBuilder) builder;
            if (info != null && info.uriType() == JsonLdObjectsMetaData.UriType.SINGLETON) {
                uriBuilder.setUri(getUriUsingFedmonObject(objectClass, null));
            } else if (info != null && info.idType() == JsonLdObjectsMetaData.IdType.PRIMARY
                    && builder instanceof JsonLdObjectWithIdBuilder && ((JsonLdObjectWithIdBuilder) builder).getId() != null) {
                uriBuilder.setUri(getUriUsingFedmonObject(objectClass, ((JsonLdObjectWithIdBuilder) builder).getId()));
            }
        }
        for (DerivedUriGenerator generator : derivedUriGenerators) {
            generator.addDerivedUri(builder, this);
            generator.addForeignUri(builder, this);
        }
        return builder;
    }
}
