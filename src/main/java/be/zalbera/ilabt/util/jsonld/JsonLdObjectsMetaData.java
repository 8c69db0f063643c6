/*
 * Scans the classpath once per prefix set for concrete JsonLdObject classes, checks that each
 * class and its builder name each other through two class annotations, and then answers lookups
 * between objects, builders, URI path segments, type names and id classes. getInstance caches one
 * instance per normalized prefix set, and the constructor scans, filters and validates before
 * returning, so later lookups can rely on the annotations being present. The static helpers read
 * only annotations and reflection, and they create builders through a no-argument or copy
 * constructor. Minimization describes how much of an object, its children and its parent to
 * serialize. ReferenceAccessorHelper maps a builder's annotated reference getters, setters and
 * callbacks so callers can read and write references through a ReferenceId.
 */
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to get meta data about JSON LD objects.
 */
public class JsonLdObjectsMetaData {
    /**
     * SINGLETON is the only UriType value tested in this class, by both isSingleton overloads;
     * each object class declares its UriType and IdType in its JsonLdObjectInfo annotation.
     */
    public enum UriType { NONE, SINGLETON, ID_BASED }
    public enum IdType { NONE, FOREIGN, PRIMARY }

    private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectsMetaData.class);

    /**
     * Holds only concrete classes, since interfaces and abstract types are filtered out in the
     * constructor. Every element has passed checkAnnotations, so lookups over this set can call
     * getAnnotation(JsonLdObjectInfo.class) without a null check.
     */
    public final Set<Class<? extends JsonLdObject>>
            allJsonLdObjectClasses;


    /**
     * Keyed by the unmodifiable prefix set that getInstance builds, so prefix collections with the
     * same members share one instance regardless of order or duplicates. For example, ["a.b", "c"]
     * and ["c", "a.b", "c"] both map to the key {a.b, c}.
     */
    private static Map<Set<String>, JsonLdObjectsMetaData> metaDataByMinimalRequiredPackageReflectionPrefixes = new HashMap<>();

    /**
     * Get/create the singleton JsonLdObjectsMetaData object for the given minimalRequiredPackageReflectionPrefixes.
     * For every set of prefixes, 1 object is cached.
     * @param minimalRequiredPackageReflectionPrefixes a set of prefixes of the package which contain classes implementing {@link JsonLdObject}
     * @return singleton JsonLdObjectsMetaData object.
     */
    public static synchronized JsonLdObjectsMetaData getInstance(@Nullable Collection<String> minimalRequiredPackageReflectionPrefixes) {
        // Null and empty input both map to the same empty-set key, so they share one instance that
        // the constructor builds with a default Reflections.
        final Set<String> minimalRequiredPackageReflectionPrefixesSet;
        if (minimalRequiredPackageReflectionPrefixes == null || minimalRequiredPackageReflectionPrefixes.isEmpty())
            minimalRequiredPackageReflectionPrefixesSet = Collections.emptySet(); // use no parameter constructor
        else
            minimalRequiredPackageReflectionPrefixesSet = Collections.unmodifiableSet(new HashSet<>(minimalRequiredPackageReflectionPrefixes));
        // computeIfAbsent stores nothing when the constructor throws, so a class with broken
        // annotations makes every call rescan and fail again. The map is a plain HashMap, guarded
        // by this synchronized method.
        return metaDataByMinimalRequiredPackageReflectionPrefixes.computeIfAbsent(minimalRequiredPackageReflectionPrefixesSet, key -> new JsonLdObjectsMetaData(key));
    }
    /**
     * Get/create the singleton JsonLdObjectsMetaData object for the given minimalRequiredPackageReflectionPrefix.
     * For every set, 1 object is cached.
     * @param minimalRequiredPackageReflectionPrefix a prefixes of the package which contain classes implementing {@link JsonLdObject}.
     *                                               This may be null: then all classes on classpath checked.
     * @return singleton JsonLdObjectsMetaData object.
     */
    public static JsonLdObjectsMetaData getInstance(@Nullable String minimalRequiredPackageReflectionPrefix) {
        // Not synchronized itself, because the collection overload it delegates to holds the class
        // lock while it reads and fills the cache.
        if (minimalRequiredPackageReflectionPrefix == null)
            return getInstance(Collections.emptySet());
        else
            return getInstance(Collections.singleton(minimalRequiredPackageReflectionPrefix));
    }

    /**
     * Private constructor, because {@link #getInstance(String)} or {@link #getInstance(Collection)} to make sure only 1 copy is generated
     * @param requiredPackageReflectionPrefixes Optional: scanning goes faster if specified
     */
    private JsonLdObjectsMetaData(Collection<String> requiredPackageReflectionPrefixes) {
        final Reflections reflections;

        // Either way, the Reflections object only feeds the subtype query below and is not kept
        // after construction.
        if (requiredPackageReflectionPrefixes == null || requiredPackageReflectionPrefixes.isEmpty()) {
            LOG.debug("Will initialise Reflections without package prefixes");
            reflections = new Reflections();
        } else {
            LOG.debug("Will initialise Reflections with package prefixes \"" + requiredPackageReflectionPrefixes + "\"");
            // A set of URLs, so a classpath root shared by several prefixes is scanned once.
            Set<URL> urls = new HashSet<>();
            for (String prefix : requiredPackageReflectionPrefixes)
                urls.addAll(ClasspathHelper.forPackage(prefix));

            // Adding this class's own package lets the scan find the JsonLdObject interface
            // hierarchy, which subtype lookup needs even when callers name only their own
            // packages. The asserts below check that the iface types live under this package, so
            // this URL covers them.
            urls.addAll(ClasspathHelper.forPackage(JsonLdObjectsMetaData.class.getPackage().getName())); // a bit of internal code too

            // debug check:
            assert JsonLdObject.class.getPackage().getName().startsWith(JsonLdObjectsMetaData.class.getPackage().getName());
            assert JsonLdObjectWithIdBuilder.class.getPackage().getName().startsWith(JsonLdObjectsMetaData.class.getPackage().getName());

            reflections = new Reflections(
                    new ConfigurationBuilder().setUrls(urls));
        }

        // getSubTypesOf also returns interfaces and abstract classes in the hierarchy, so the
        // result is narrowed below to classes that can be instantiated.
        Set<Class<? extends JsonLdObject>> scannedBasicLdObjects = reflections.getSubTypesOf(JsonLdObject.class);
        assert scannedBasicLdObjects != null;
        Set<Class<? extends JsonLdObject>> nonAbstractBasicLdObjects = scannedBasicLdObjects.stream()
                .filter(c -> !c.isInterface())
                .filter(c -> !Modifier.isAbstract(c.getModifiers()))
                .collect(Collectors.toSet());

        LOG.debug("scannedBasicLdObjects.size()=" + scannedBasicLdObjects.size());
        LOG.debug("nonAbstractBasicLdObjects.size()=" + nonAbstractBasicLdObjects.size());


        // Must be assigned before checkAnnotations, which iterates this field.
        allJsonLdObjectClasses = Collections.unmodifiableSet(nonAbstractBasicLdObjects);


        // Runs last and throws on the first bad class, so no instance with broken annotations
        // reaches the cache. Its boolean result is ignored here.
        checkAnnotations();
    }


    /**
     * Check whether all annotations are present correctly,
     * so we don't have to check again when doing the real work.
     *
     * We use class scanning reflection a lot, so this should not be done too often.
     *
     * Throws when something is missing or incorrect.
     *
     * @return true
     */
    private boolean checkAnnotations() {
        // For each class there are four checks, in order: the class has JsonLdObjectInfo; if it is
        // a JsonLdObjectWithId, its builder is a JsonLdObjectWithIdBuilder; the builder has
        // JsonLdObjectBuilderInfo; and that annotation's objectClass is exactly this class. For
        // example, Foo annotated with builderClass=FooBuilder passes only if FooBuilder is
        // annotated with objectClass=Foo. If FooBuilder names a superclass of Foo instead, the
        // equals test fails and the message names both classes.
        for (Class<? extends JsonLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
            if (jsonLdObjectClass.isInterface() || Modifier.isAbstract(jsonLdObjectClass.getModifiers()))
                continue; // interfaces and abstract classes don't need annotations

            // Computed before the annotations are read because it decides whether the builder type
            // check applies. Objects without an id may use any JsonLdObjectBuilder.
            boolean isObjectWithId = JsonLdObjectWithId.class.isAssignableFrom(jsonLdObjectClass);

            // check whether all JSON LD objects have the correct builder annotation
            JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
            if (jsonLdObjectInfoAnnotation == null)
                throw new RuntimeException("The JSON LD object is missing the JsonLdObjectInfo annotation for " + jsonLdObjectClass.getSimpleName());

            Class<? extends JsonLdObjectBuilder> builderClass = jsonLdObjectInfoAnnotation.builderClass();

            if (isObjectWithId && !JsonLdObjectWithIdBuilder.class.isAssignableFrom(builderClass))
                throw new RuntimeException("The object is marked as having an ID, but the builder is not for " + jsonLdObjectClass.getSimpleName());

            JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builderClass.getAnnotation(JsonLdObjectBuilderInfo.class);
            if (jsonLdObjectBuilderInfoAnnotation == null)
                throw new RuntimeException("The builder is missing the JsonLdObjectBuilderInfo annotation for " + jsonLdObjectClass.getSimpleName());

            // Uses exact equality, not assignability. Because JsonLdObjectInfo is @Inherited, a
            // subclass without its own annotation gets its parent's builder, whose objectClass is
            // the parent, so the subclass fails here.
            if (!jsonLdObjectBuilderInfoAnnotation.objectClass().equals(jsonLdObjectClass))
                throw new RuntimeException("Builder and JsonLdObject class annotations do not cross reference for " + jsonLdObjectClass.getSimpleName()
                        + " (builder=" + builderClass.getName() + ")");
        }

        return true;
    } // boolean checkAnnotations()


    /**
     * Each constant fixes three flags (id, extra ids, other properties) plus the Minimization to
     * use for children and for the parent; null leaves that side out. Callers follow these links
     * recursively. For example, FULL_EMBEDDING_PARENT_AND_CHILDREN gives children
     * FULL_FOR_EMBEDDING_IN_PARENT, whose own children are itself again and whose parent is
     * MINIMAL_ID_ONLY.
     */
    public enum Minimization {
        /**
         * minimal JSON LD object: only the id/uri is enough.
         */
        MINIMAL_ID_ONLY(true, false, false, (Minimization)null, (Minimization)null),
        /**
         * slightly less minimal, but the JSON LD object only contains NO children.
         * So only the ID {@link #includeId()} and IDs of references {@link #includeExtraIds()},
         * but no references themselves {@link #includeChildren()} and other properties {@link #includeOtherProperties()} (like name, created_at, ... )
         */
        ID_ONLY(true, true, false, (Minimization)null, (Minimization)null),

        /**
         * Same flags as ID_ONLY, but children and parent are rendered as ID_ONLY instead of being
         * left out, so includeChildren() and includeParent() return true. A constant may only name
         * constants declared above it, which is why the referencing constants come after the ones
         * they point to.
         */
        ID_AND_LINKS(true, true, false, ID_ONLY, ID_ONLY),

        /** children/parent are only links (MINIMAL_ID_ONLY), no deep children though */
        FULL_WITH_MINIMAL_LINK_IDS(true, true, true, MINIMAL_ID_ONLY, MINIMAL_ID_ONLY),
        /** children/parent are only links, but with minimal properties (ID_ONLY), not full details */
        FULL_WITH_LINK_IDS(true, true, true, ID_ONLY, ID_ONLY),


        /** children are exported in FULL, parent is just a link with basic properties */
        FULL_FOR_EMBEDDING_IN_PARENT(true, true, true, true, MINIMAL_ID_ONLY),

        /** children are exported as MINIMAL, parent is exported in FULL */
        FULL_FOR_EMBEDDING_IN_CHILD(true, true, true, MINIMAL_ID_ONLY, true),

        /**
         * children are exported as FULL_FOR_EMBEDDING_IN_PARENT,
         * the parent as FULL_FOR_EMBEDDING_IN_CHILD
         */
        FULL_EMBEDDING_PARENT_AND_CHILDREN(true, true, true, FULL_FOR_EMBEDDING_IN_PARENT, FULL_FOR_EMBEDDING_IN_CHILD),

        /** children are exported in FULL, parent is left out */
        FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK(true, true, true, true, (Minimization)null),

        /** children are left out, parent is exported in FULL */
        FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK(true, true, true, (Minimization)null, true),

        /**
         * children are exported as FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK,
         * the parent as FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK
         */
        FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK(true, true, true, FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK, FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK),

        /**
         * full, all other props, no children, parent only as a link.
         */
        FULL_NO_CHILDREN_PARENT_ID_ONLY(true, true, true, (Minimization)null, MINIMAL_ID_ONLY),

        /**
         * full, all other props, children in full, parent will only be shown when parent is embedding children
         */
        FULL_EMBED_ONLY_CHILDREN(true, true, true, true, (Minimization) null),

        /**
         * full, all other props, children in full, parent linked
         */
        FULL_EMBED_CHILDREN_LINK_PARENT(true, true, true, FULL_EMBED_ONLY_CHILDREN, MINIMAL_ID_ONLY),

        /**
         * full, all other props, children linked, parent in full
         */
        FULL_LINK_CHILDREN_EMBED_PARENT(true, true, true, MINIMAL_ID_ONLY, FULL_EMBED_ONLY_CHILDREN),




        /**
         * full with children embedded, except for the hyperlink to itself (id)
         */
        FULL_WITHOUT_ID_EMBED_ONLY_CHILDREN(false, true, true, true, (Minimization) null),


        /** 100% default: include all returned by getters */
        FULL(true, true, true, true, true),

        /**
         * Only the IDs, but with the parent embedded.
         */
        ID_ONLY_WITH_EMBEDDED_PARENT_ID(true, true, false, (Minimization)null, true);


        /**
         * The three flags and two links are fixed per constant at class initialisation; no method
         * changes them afterwards.
         */
        private final boolean mustIncludeId;
        private final boolean mustIncludeExtraIds;
        private final boolean mustIncludeOtherProperties;

        private final Minimization childrenMinimization;
        private final Minimization parentMinimization;

        /**
         * One of four overloads that differ only in whether the children and parent arguments are
         * a Minimization or a Boolean. A literal true boxes to Boolean, and a cast null or a
         * constant selects Minimization. An uncast null would match both types and fail to
         * compile, which is why the constants write (Minimization)null.
         */
        Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Minimization childrenMinimization, Minimization parentMinimization) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = childrenMinimization;
            this.parentMinimization = parentMinimization;
        }

        /**
         * @param selfChildrenMinimizationForm non-null: children are minimized in this same form, null = leave out
         * @param selfParentMinimizationForm non-null: parent is minimized in this same form, null = leave out
         */
        Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Boolean selfChildrenMinimizationForm, Boolean selfParentMinimizationForm) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;

            // A constant cannot name itself in its own arguments, so a non-null Boolean stands for
            // "this same constant". The Boolean's value is never read, and even FALSE counts as
            // self. For example, FULL passes (true, true) and ends with children and parent both
            // FULL.
            this.childrenMinimization = (selfChildrenMinimizationForm == null ? null : this);
            this.parentMinimization = (selfParentMinimizationForm == null ? null : this);
        }

        /**
         * @param selfChildrenMinimizationForm non-null: children are minimized in this same form, null = leave out
         */
        Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Boolean selfChildrenMinimizationForm, Minimization parentMinimization) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;

            // Self-referencing children with an explicit parent link. For example,
            // FULL_FOR_EMBEDDING_IN_PARENT gets children = itself and parent = MINIMAL_ID_ONLY.
            this.childrenMinimization = (selfChildrenMinimizationForm == null ? null : this);
            this.parentMinimization = parentMinimization;
        }

        /**
         * @param selfParentMinimizationForm non-null: parent is minimized in this same form, null = leave out
         */
        Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Minimization childrenMinimization, Boolean selfParentMinimizationForm) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;

            this.childrenMinimization = childrenMinimization;
            // Mirror of the previous overload. For example, FULL_FOR_EMBEDDING_IN_CHILD gets
            // children = MINIMAL_ID_ONLY and parent = itself.
            this.parentMinimization = (selfParentMinimizationForm == null ? null : this);
        }

        /** must always include the id? */
        public boolean includeId() {
            return mustIncludeId;
        }

        /**
         * should you include the IDs of extra attributes?
         * (like a foreign user ID)
         */
        public boolean includeExtraIds() {
            return mustIncludeExtraIds;
        }

        /**
         * only true if you must include other properties in the JSON-LD (like the name)
         * @return true if the JSON LD Object needs to be exported fully, false if only ID needed
         */
        public boolean includeOtherProperties() {
            return mustIncludeOtherProperties;
        }

        /** true if children are included */
        public boolean includeChildren() {
            // Derived from the link rather than stored separately, so a constant with a null
            // children link both excludes children and returns null from getChildrenMinimization.
            return childrenMinimization != null;
        }

        /**
         * Returns null when children are left out, so callers should test includeChildren() first.
         */
        public Minimization getChildrenMinimization() {
            assert (childrenMinimization != Minimization.FULL); // sanity check
            return childrenMinimization;
        }

        /**
         * Returns null when the parent is left out, so callers should test includeParent() first.
         */
        public Minimization getParentMinimization() {
            assert (parentMinimization != Minimization.FULL); // sanity check
            return parentMinimization;
        }

        /** true if the parent is included */
        public boolean includeParent() {
            return parentMinimization != null;
        }

        /**
         * placing in a list or map in the parent? or adding own parent/children too?
         * @return true when there is a parent, children, other properties or extra ids
         */
        public boolean serializeAsEmbeddedObject() {
            // Only the id flag is ignored here. MINIMAL_ID_ONLY has no links and false for both
            // other flags, so it gives false. ID_ONLY gives true through its extra-ids flag alone,
            // even without links.
            return parentMinimization != null || childrenMinimization != null // contains parent or children
                    || mustIncludeOtherProperties // or has other props
                    || mustIncludeExtraIds;
        }
    } // end of Minimization enum


    /**
     * Always returns the constant true and takes no arguments, so it gives no per-object or
     * per-Minimization decision.
     */
    public static final boolean mustSerializeAsEmbeddedObjectForJacksonConstructor() {
        return true;
    }


    public boolean isSingleton(@NotNull JsonLdObject jsonLdObject) {
        JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObject.getClass().getAnnotation(JsonLdObjectInfo.class);
        assert (jsonLdObjectInfoAnnotation != null);
        return jsonLdObjectInfoAnnotation.uriType().equals(UriType.SINGLETON);
    }

    public boolean isSingleton(@NotNull JsonLdObjectBuilder builder) {
        // Needs two annotation lookups: from the builder's runtime class to its objectClass, then
        // to that class's JsonLdObjectInfo, because only the object annotation carries uriType.
        JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        assert (jsonLdObjectBuilderInfoAnnotation != null);
        JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectBuilderInfoAnnotation.objectClass().getAnnotation(JsonLdObjectInfo.class);
        assert (jsonLdObjectInfoAnnotation != null);
        return jsonLdObjectInfoAnnotation.uriType().equals(UriType.SINGLETON);
    }

    /**
     * Reads the first type argument of the direct generic superclass. This works only when
     * objectClass extends a parameterized class whose first argument is a concrete class, such as
     * Base<Long>. A plain superclass makes the ParameterizedType cast throw ClassCastException,
     * and a type variable argument fails the Class cast.
     */
    public static <I, T extends JsonLdObjectWithId<I>> Class<I> getIdClassFromObjectClass(
            @Nonnull Class<T> objectClass) {
        return (Class<I>)((ParameterizedType) objectClass.getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** get id from uri */
    @Nonnull
    public <I> I getIdFromUri(@Nonnull URI uri) {
        assert (uri != null);

        String usedPath = uri.getPath();
        if (usedPath.startsWith("/"))
            usedPath = usedPath.substring(1);

        // Splits the raw path, so a leading slash yields an empty first segment. Segments are
        // tried from left to right, and within each segment every URI-capable class is tried in
        // set iteration order. The first pathName that matches decides the class, even if a later
        // segment would also match.
        String[] pathParts = uri.getPath().split("/");
        for (String pathPart : pathParts) {
            for (Class<? extends JsonLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
                boolean isObjectWithUri = JsonLdObjectWithUri.class.isAssignableFrom(jsonLdObjectClass);
                if (!isObjectWithUri)
                    continue; // not a full object, embedded only

                // Cannot be null, because every class in allJsonLdObjectClasses passed
                // checkAnnotations.
                JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
                if (jsonLdObjectInfoAnnotation.pathName().equals(pathPart)) {
                    // found class!
                    try {
                        // Assumes that any class whose pathName matches also carries an id, so
                        // getIdClassFromObjectClass can read the id type from its generic
                        // superclass.
                        Class<? extends JsonLdObjectWithId> matchingJsonLdObjectClass = (Class<? extends JsonLdObjectWithId>)jsonLdObjectClass;

                        Class<I> idClass = getIdClassFromObjectClass(matchingJsonLdObjectClass);

                        // Passes the whole URI, not just the path, together with the matched
                        // segment so the id can be located relative to it. A URISyntaxException
                        // from that parsing is rethrown as IllegalArgumentException.
                        I id = JsonLdObjectLinkDeserializer.uriToId(uri.toASCIIString(), idClass, pathPart);

                        LOG.debug("Found " + pathPart + " in URL. This matches class " + matchingJsonLdObjectClass.getName()
                                + " with ID class " + idClass.getName());

                        return id; // found !
                    } catch (URISyntaxException e) {
                        throw new IllegalArgumentException("Bad JsonLD URI format: \"" + uri.toASCIIString() + "\"", e);
                    }
                }
            }
        }

        // Reached when no segment equals the pathName of any URI-capable class, including when the
        // path is empty.
        throw new IllegalArgumentException("Unknown JSON LD Object Class for uri: \"" + uri.toASCIIString() + "\"");
    }


    public <I, T extends JsonLdObjectWithUri> Class<T> getObjectClassFromUri(
            @Nonnull URI uri) {
        assert (uri != null);

        String usedPath = uri.getPath();
        if (usedPath.startsWith("/"))
            usedPath = usedPath.substring(1);

        // Uses the same segment and class order as getIdFromUri, but returns the class without
        // parsing an id. T is unchecked, so asking for the wrong T only fails where the caller
        // uses the result.
        String[] pathParts = uri.getPath().split("/");
        for (String pathPart : pathParts) {
            for (Class<? extends JsonLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
                boolean isObjectWithUri = JsonLdObjectWithUri.class.isAssignableFrom(jsonLdObjectClass);
                if (!isObjectWithUri)
                    continue; // not a full object, embedded only

                JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
                if (jsonLdObjectInfoAnnotation.pathName().equals(pathPart)) {
                    return (Class<T>)jsonLdObjectClass; // found !
                }
            }
        }

        throw new IllegalArgumentException("Unknown JSON LD Object Class for uri: \"" + uri.toASCIIString() + "\"");
    }

    public <T extends JsonLdObject> Class<T> getObjectClassFromAtType(@Nonnull String atType) {
        assert (atType != null);

        for (Class<? extends JsonLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {

            // Compares the bare simple name with no package, so @type values must be unqualified
            // class names. If two scanned classes share a simple name, the one returned depends on
            // set iteration order.
            String curAtType = jsonLdObjectClass.getSimpleName();

            if (curAtType.equals(atType)) {
                return (Class<T>)jsonLdObjectClass; // found !
            }
        }
        // Unlike the URI lookups, an unknown type returns null instead of throwing, so callers
        // must handle null.
        return null; // failed to find
    }


    /**
     * Each getObjectClassFromBuilder overload reads only the builder's JsonLdObjectBuilderInfo
     * annotation and casts its objectClass unchecked. Being static, they work without a scanned
     * instance and so can also see builders outside allJsonLdObjectClasses.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> Class<ObjectType> getObjectClassFromBuilder(
            JsonLdObjectWithIdBuilder<IdType, ObjectType> builder) {
        JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null)
            throw new RuntimeException("The builder (" + builder.getClass().getSimpleName() + ") is missing the JsonLdObjectBuilderInfo annotation");

        return (Class<ObjectType>)jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    public static <IdType, ObjectType extends JsonLdObject> Class<ObjectType> getObjectClassFromBuilder(
            JsonLdObjectBuilder<ObjectType> builder) {
        JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null)
            throw new RuntimeException("The builder (" + builder.getClass().getSimpleName() + ") is missing the JsonLdObjectBuilderInfo annotation");

        return (Class<ObjectType>)jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> Class<ObjectType> getObjectClassFromBuilder(
            Class<? extends JsonLdObjectWithIdBuilder<IdType, ObjectType>> builderClass) {
        // Takes the builder class instead of an instance, so it can be used before any builder
        // exists. The message cannot name the builder.
        JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builderClass.getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null)
            throw new RuntimeException("The builder is missing the JsonLdObjectBuilderInfo annotation");

        return (Class<ObjectType>)jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Returns the annotation's builderClass cast unchecked to an id builder. If the annotated
     * builder is not a JsonLdObjectWithIdBuilder, nothing fails here and the mismatch shows up
     * where the result is used. checkAnnotations enforces this only for scanned classes.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>> getJsonLdObjectWithIdBuilderClassFromObject(
            Class<ObjectType> objectClass) {
        JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null)
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the JsonLdObjectInfo annotation");

        return (Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>>)jsonLdObjectInfoAnnotation.builderClass();
    }

    /**
     * Same lookup as the id variant, cast to the URI builder type. The IdType type parameter is
     * not used in the signature.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithUri> Class<JsonLdObjectWithUriBuilder<ObjectType>> getJsonLdObjectWithUriBuilderClassFromObject(
            Class<ObjectType> objectClass) {
        JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null)
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the JsonLdObjectInfo annotation");

        return (Class<JsonLdObjectWithUriBuilder<ObjectType>>)jsonLdObjectInfoAnnotation.builderClass();
    }

    /**
     * The broadest of the three builder-class lookups. createJsonLdObjectBuilder and
     * createBuilderCopy rely on it.
     */
    public static <ObjectType extends JsonLdObject> Class<JsonLdObjectBuilder<ObjectType>> getJsonLdObjectBuilderClassFromObject(
            Class<ObjectType> objectClass) {
        JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null)
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the JsonLdObjectInfo annotation");

        return (Class<JsonLdObjectBuilder<ObjectType>>)jsonLdObjectInfoAnnotation.builderClass();
    }

    /**
     * Unlike the other lookups, a missing annotation is fatal only for URI-capable classes. Other
     * objects return null, meaning they get no URL path segment.
     */
    public static String getUrlObjectName(Class<? extends JsonLdObject> objectClass) {
        JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null) {
            if (JsonLdObjectWithUri.class.isAssignableFrom(objectClass))
                throw new RuntimeException("The JSON LD object " + objectClass.getName() + " is missing the JsonLdObjectInfo annotation");
            else
                return null; // only add linking  ability when having the annotation.
        }

        return jsonLdObjectInfoAnnotation.pathName();
    }

    public static <ObjectType extends JsonLdObject> JsonLdObjectBuilder<ObjectType> createJsonLdObjectBuilder(
            Class<ObjectType> objectClass) {
        // Resolved from the annotation on each call, with no caching. Creation needs an accessible
        // no-argument constructor on the builder.
        Class<JsonLdObjectBuilder<ObjectType>> builder = JsonLdObjectsMetaData.getJsonLdObjectBuilderClassFromObject(objectClass);
        try {
            // Any failure, including a missing or inaccessible constructor or an exception thrown
            // by the constructor, is wrapped in a RuntimeException that names the object class.
            return builder.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using default constructor (" + objectClass.getSimpleName() + ")", e);
        }
    }


    public static <ObjectType extends JsonLdObjectWithUri> JsonLdObjectWithUriBuilder<ObjectType> createJsonLdObjectWithUriBuilder(
            Class<ObjectType> objectClass) {
        // Same creation path as createJsonLdObjectBuilder, but typed as a URI builder.
        Class<JsonLdObjectWithUriBuilder<ObjectType>> builder = JsonLdObjectsMetaData.getJsonLdObjectWithUriBuilderClassFromObject(objectClass);
        try {
            return builder.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using default constructor (" + objectClass.getSimpleName() + ")", e);
        }
    }



    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> JsonLdObjectWithIdBuilder<IdType, ObjectType> createJsonLdObjectWithIdBuilder(
            Class<ObjectType> objectClass) {
        // Same creation path, typed as an id builder through an unchecked cast of the annotation's
        // builderClass.
        Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>> builder = JsonLdObjectsMetaData.getJsonLdObjectWithIdBuilderClassFromObject(objectClass);
        try {
            return builder.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using default constructor (" + objectClass.getSimpleName() + ")", e);
        }
    }

    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> JsonLdObjectWithIdBuilder<IdType, ObjectType> createBuilderCopy(ObjectType object) {
        if (object == null)
            throw new IllegalArgumentException("Can't create Builder copy from null");
        // Uses the object's runtime class, so a subclass instance looks up its own annotation, or
        // its parent's through @Inherited.
        Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>> builder = JsonLdObjectsMetaData.getJsonLdObjectWithIdBuilderClassFromObject((Class<ObjectType>)object.getClass());
        try {
            // getConstructor matches parameter types exactly, so the builder needs a public
            // constructor whose single parameter is exactly the object's runtime class. A
            // constructor taking an interface or superclass is not found, and the resulting
            // NoSuchMethodException is wrapped below.
            Constructor<JsonLdObjectWithIdBuilder<IdType, ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }


    /**
     * Broader overload for objects without an id. An argument statically typed as a
     * JsonLdObjectWithId resolves to the more specific overload above instead.
     */
    public static <ObjectType extends JsonLdObject> JsonLdObjectBuilder<ObjectType> createBuilderCopy(ObjectType object) {
        if (object == null)
            throw new IllegalArgumentException("Can't create Builder copy from null");
        Class<JsonLdObjectBuilder<ObjectType>> builder = JsonLdObjectsMetaData.getJsonLdObjectBuilderClassFromObject((Class<ObjectType>)object.getClass());
        try {
            Constructor<JsonLdObjectBuilder<ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }

    /**
     * URI-builder variant of the copy path, with the same exact-parameter-type rule for the
     * constructor.
     */
    public static <ObjectType extends JsonLdObjectWithUri> JsonLdObjectWithUriBuilder<ObjectType> createBuilderWithUriCopy(ObjectType object) {
        if (object == null)
            throw new IllegalArgumentException("Can't create Builder copy from null");
        Class<JsonLdObjectWithUriBuilder<ObjectType>> builder = JsonLdObjectsMetaData.getJsonLdObjectWithUriBuilderClassFromObject((Class<ObjectType>)object.getClass());
        try {
            Constructor<JsonLdObjectWithUriBuilder<ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }

    /**
     * Built for one builder instance. The constructor collects the annotated reference methods of
     * the builder class, and the accessors below invoke them reflectively on that builder, keyed
     * by ReferenceId.
     */
    public static class ReferenceAccessorHelper<T extends JsonLdObjectBuilder> {
        /**
         * Value key for one reference: the target class plus an optional name. Blank names are
         * stored as null, so Foo.class with "", "  " or null are all equal, and a getter using the
         * annotation's default "" pairs with a setter that names nothing.
         */
        public static class ReferenceId<T extends JsonLdObjectWithUri> {
            private final Class<T> objectClass;
            private final String name;

            /**
             * Constructor which makes name null, this is fine for {@link ReferenceAccessorHelper}.
             * @param objectClass the target object class (annotation/getter instance type)
             */
            public ReferenceId(Class<T> objectClass) {
                this(objectClass, null);
            }
            public ReferenceId(Class<T> objectClass, String name) {
                assert (objectClass != null);
                this.objectClass = objectClass;
                if (name == null || name.trim().isEmpty())
                    this.name = null;
                else {
                    assert (name != null);
                    assert (!name.trim().isEmpty());
                    this.name = name;
                }
            }

            public Class<T> getObjectClass() {
                return objectClass;
            }

            /**
             * Resolves through the target class's JsonLdObjectInfo on every call, so it throws
             * here if that annotation is absent. The raw Class cast gets past the generic bound of
             * the static lookup.
             */
            public Class<? extends JsonLdObjectWithUriBuilder> getBuilderClass() {
                // NOTE: unsafe cast and extra lookup!
                return getJsonLdObjectWithUriBuilderClassFromObject((Class)objectClass);
            }

            public String getName() {
                return name;
            }

            public boolean hasName() {
                return name != null;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                // Requires the exact same runtime class, so a subclass of ReferenceId never equals
                // a ReferenceId.
                if (o == null || getClass() != o.getClass()) return false;

                ReferenceId that = (ReferenceId) o;

                // Two null names are equal, and a null name never equals a non-null one, matching
                // the blank-to-null normalization in the constructor.
                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                if (!objectClass.equals(that.objectClass)) return false;

                return true;
            }

            @Override
            public int hashCode() {
                // Consistent with equals. A null name contributes 0, so the hash is 31 times the
                // class hash.
                int result = objectClass.hashCode();
                result = 31 * result + (name != null ? name.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                // Quotes the name so a named reference is distinguishable in error messages from
                // an unnamed one to the same class.
                if (hasName())
                    return objectClass.getSimpleName() + " \"" + name + "\"";
                else
                    return objectClass.getSimpleName();
            }
        } // end of ReferenceId class

        /** contains info about a reference, can be partially filled during initialisation */
        private class InternalInfo {
            /**
             * Filled in incrementally as the builder's methods are scanned. One instance collects
             * up to six methods for a single ReferenceId, and list is fixed by the first
             * annotation seen.
             */
            ReferenceId referenceId;
            Method setter, getter;
            Method builderSetter, builderGetter;
            Method accessorCallback, builderAccessorCallback;
            boolean list;

            String name;

            public InternalInfo(ReferenceId referenceId, boolean list) {
                this.referenceId = referenceId;
                this.list = list;
            }

            private boolean complete() {
                // For example, a getter and setter with no builder methods give true. Adding only
                // a builderGetter makes it false, even though getter and setter exist. Any
                // accessor callback alone gives true, regardless of the other fields.
                if (this.accessorCallback != null || this.builderAccessorCallback != null)
                    return true; // an accessor callback is enough, no getter/setter needed

                if ((builderSetter != null) != (builderGetter != null))
                    return false; // if a builder setter is present, there must also be a getter and vice versa.

                return getter != null && setter != null;
            }

            @Override
            public String toString() {
                return "InternalInfo{" +
                        "referenceId=" + referenceId +
                        ", setter=" + setter +
                        ", getter=" + getter +
                        ", builderSetter=" + builderSetter +
                        ", builderGetter=" + builderGetter +
                        ", list=" + list +
                        ", iaccessorCallback=" + accessorCallback +
                        ", name='" + name + '\'' +
                        '}';
            }
        }

        private final Class<T> builderClass;
        private final T builder;

        private final Set<ReferenceId> referencedObjectClasses = new HashSet<>();
        private final Map<ReferenceId, InternalInfo> internalInfoByReferenceId = new HashMap<>();

        /**
         * Constuct a reference accessor helper for the specified builder/object combination.
         * @param builderClass the class of the builder (NOT the object)
         * @param builder the instance of the JsonLdObjectBuilder to operate on
         */
        public ReferenceAccessorHelper(Class<T> builderClass, T builder) {
            this.builderClass = builderClass;
            this.builder = builder;

            assert (builderClass != null);
            assert (builder != null);

            // getMethods returns public methods only, inherited ones included, so non-public
            // annotated methods are never found.
            for (Method method : builderClass.getMethods()) {
                ReferenceGetter ann = method.getAnnotation(ReferenceGetter.class);
                ReferenceSetter ans = method.getAnnotation(ReferenceSetter.class);
                ReferenceListGetter alg = method.getAnnotation(ReferenceListGetter.class);
                ReferenceListSetter als = method.getAnnotation(ReferenceListSetter.class);
                ReferenceListCallbackBasedAccessor ac = method.getAnnotation(ReferenceListCallbackBasedAccessor.class);

                // now check which one: only one should match
                int anCount = 0;

                Class referencedObjectClass = null;
                String referencedName = null;

                boolean builderReference = false;
                boolean isList = false;
                boolean isGetter = false, isSetter = false;
                boolean isAccessorCallback = false;

                // A reference getter is single-valued. The list variants below also set isList,
                // and the callback variant sets neither isGetter nor isSetter.
                if (ann != null) {
                    anCount++;
                    referencedObjectClass = ann.objectClass();
                    referencedName = ann.name();
                    builderReference = ann.builderReference();
                    isGetter = true;
                }
                if (ans != null) {
                    anCount++;
                    referencedObjectClass = ans.objectClass();
                    referencedName = ans.name();
                    builderReference = ans.builderReference();
                    isSetter = true;
                }
                if (alg != null) {
                    anCount++;
                    referencedObjectClass = alg.objectClass();
                    referencedName = alg.name();
                    builderReference = alg.builderReference();
                    isList = true;
                    isGetter = true;
                }
                if (als != null) {
                    anCount++;
                    referencedObjectClass = als.objectClass();
                    referencedName = als.name();
                    builderReference = als.builderReference();
                    isList = true;
                    isSetter = true;
                }
                if (ac != null) {
                    anCount++;
                    referencedObjectClass = ac.objectClass();
                    referencedName = ac.name();
                    builderReference = ac.builderReference();
                    isList = true;
                    isAccessorCallback = true;
                }

                // Methods without any reference annotation are skipped entirely.
                if (anCount != 0) {
                    if (anCount != 1)
                        throw new AssertionError("Invalid combination of annotations for " + builderClass.getSimpleName() + " method " + method.getName());

                    assert (referencedObjectClass != null);

                    // A raw ReferenceId, because the annotation's objectClass is only known to be
                    // some JsonLdObjectWithUri at run time.
                    ReferenceId currentReferenceId = new ReferenceId<>(referencedObjectClass, referencedName);

                    // The getter, setter and callback for one reference share an entry because
                    // ReferenceId equality ignores which annotation produced it.
                    InternalInfo internalInfo = internalInfoByReferenceId.get(currentReferenceId);
                    if (internalInfo == null) {
                        internalInfo = new InternalInfo(currentReferenceId, isList);
                        internalInfoByReferenceId.put(currentReferenceId, internalInfo);
                    } else {
                        // The list flag comes from whichever method is seen first. Later
                        // annotations for the same reference are compared against it only by this
                        // assert.
                        assert (internalInfo.list == isList);
                    }

                    // now update internal info with the new getter/setter
                    if (builderReference) {
                        if (isGetter)
                            internalInfo.builderGetter = method;
                        if (isSetter)
                            internalInfo.builderSetter = method;
                        if (isAccessorCallback)
                            internalInfo.builderAccessorCallback = method;
                    } else {
                        if (isGetter)
                            internalInfo.getter = method;
                        if (isSetter)
                            internalInfo.setter = method;
                        if (isAccessorCallback)
                            internalInfo.accessorCallback = method;
                    }

                    // Records the reference once it becomes complete during the scan. The final
                    // check below still rejects any entry that a later method made incomplete
                    // again.
                    if (internalInfo.complete())
                        referencedObjectClasses.add(currentReferenceId);
                }
            } // end for loop over methods

            // finally, check whether all getters and setters are present
            for (InternalInfo internalInfo : internalInfoByReferenceId.values()) {
                if (!internalInfo.complete())
                    throw new RuntimeException(builderClass.getSimpleName() + " has incomplete annotations for " + internalInfo.referenceId.toString()
                            + " getter=" + internalInfo.getter + " setter=" + internalInfo.setter
                            + " all=" + internalInfoByReferenceId.values());
            }

        }// end of constructor

        /**
         * Returns the helper's own set rather than a copy. It holds only references that were
         * complete when a method was added.
         */
        public Collection<ReferenceId> getReferenceIds() {
            return referencedObjectClasses;
        }

        /**
         * Given a reference ID from another builder, return the corresponding reference ID for this builder.
         *
         * The name and object class must match.
         * @param otherBuildersReferenceId reference for another builder
         * @return reference ID for this builder. Can return null when there is no similar one.
         */
        public ReferenceId getReferenceIdByReferenceId(ReferenceId otherBuildersReferenceId) {
            // Because equality is by class and name, a match equals the argument. What this
            // returns is this helper's own instance, or null when this builder has no complete
            // reference with that class and name.
            for (ReferenceId rid : referencedObjectClasses) {
                if (rid.equals(otherBuildersReferenceId)) {
                    return rid;
                }
            }
            return null; // no match
        }

        /**
         * Fails the assert for a ReferenceId this builder never declared, so callers should take
         * ids from getReferenceIds or getReferenceIdByReferenceId.
         */
        public boolean isList(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            return internalInfo.list;
        }

        /**
         * Only for single-valued references with a plain setter. Lists go through setCollection.
         * An exception thrown inside the setter reaches the caller wrapped first by reflection and
         * then in a RuntimeException.
         */
        public <R extends JsonLdObjectWithUri> void set(ReferenceId<R> referenceId, R object) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (!internalInfo.list);
            try {
                internalInfo.setter.invoke(builder, object);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.setter.getName(), e);
            }
        }

        public <R extends JsonLdObjectWithUri> R get(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (!internalInfo.list);
            try {
                // The result is cast unchecked to R. A getter returning another type fails only
                // where the caller uses the value.
                Object res = internalInfo.getter.invoke(builder);
                return (R)res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.getter.getName(), e);
            }
        }

        public <R extends JsonLdObjectWithUri, B extends JsonLdObjectWithUriBuilder> B getBuilder(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (internalInfo.builderGetter != null);
            assert (!internalInfo.list);
            try {
                // Returns the referenced object's builder rather than the object, through the
                // method marked builderReference = true.
                Object res = internalInfo.builderGetter.invoke(builder);
                return (B)res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderGetter.getName(), e);
            }
        }

        public <R extends JsonLdObjectWithUri> void setCollection(ReferenceId<R> referenceId, List<R> objectList) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (internalInfo.list);
            try {
                // Passes the list object straight to the setter, and what the builder does with it
                // is up to that setter.
                internalInfo.setter.invoke(builder, objectList);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.setter.getName(), e);
            }
        }

        public <R extends JsonLdObjectWithUri> Collection<R> getCollection(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (builder != null);
            assert (internalInfo != null);
            assert (internalInfo.getter != null) : "No getter in internalInfo " + internalInfo.toString() + " for class " + builder.getClass().getName();
            assert (internalInfo.list);
            try {
                // Uses the plain getter. The descriptive assert message reports the whole
                // InternalInfo, because a list reference registered only through a callback has no
                // getter.
                Object res = internalInfo.getter.invoke(builder);
                return (Collection<R>)res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.getter.getName(), e);
            }
        }

        public <R extends JsonLdObjectWithUri, B extends JsonLdObjectWithUriBuilder> Collection<B> getCollectionBuilder(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (internalInfo.builderGetter != null);
            assert (internalInfo.list);
            try {
                // Reads through the builder-level list getter. The element type B is cast
                // unchecked.
                Object res = internalInfo.builderGetter.invoke(builder);
                return (Collection<B>)res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderGetter.getName(), e);
            }
        }

        public <R extends JsonLdObjectWithUri> void modifyUsingAccessorCallback(ReferenceId<R> referenceId, UnaryOperator<R> modifier) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (internalInfo.accessorCallback != null);
            assert (internalInfo.list);
            try {
                // Hands the UnaryOperator to the annotated callback method, which decides how to
                // apply it to the referenced objects. Only references registered with an accessor
                // callback can use this.
                internalInfo.accessorCallback.invoke(builder, modifier);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.accessorCallback.getName(), e);
            }
        }


        public <R extends JsonLdObjectWithUri, B extends JsonLdObjectWithUriBuilder> void modifyUsingBuilderAccessorCallback(ReferenceId<R> referenceId, UnaryOperator<B> modifier) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            assert (internalInfo.builderAccessorCallback != null);
            assert (internalInfo.list);
            try {
                // Same as the direct callback, but the operator receives builders of the
                // referenced objects.
                internalInfo.builderAccessorCallback.invoke(builder, modifier);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderAccessorCallback.getName(), e);
            }
        }

        public boolean hasDirectAccessors(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            // True only with a plain getter and no callback of either kind, so the presence of any
            // callback takes priority over direct access.
            return internalInfo.getter != null
                    && internalInfo.accessorCallback == null
                    && internalInfo.builderAccessorCallback == null;
        }

        public boolean hasBuilderAccessors(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            // Same rule as hasDirectAccessors, applied to the builder-level getter.
            return internalInfo.builderGetter != null
                    && internalInfo.accessorCallback == null
                    && internalInfo.builderAccessorCallback == null;
        }

        public boolean hasAnyAccessorCallback(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            // Matches the first shortcut in complete(): a reference with either callback needs no
            // getter or setter.
            return internalInfo.accessorCallback != null || internalInfo.builderAccessorCallback != null;
        }

        public boolean hasDirectAccessorCallback(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            return internalInfo.accessorCallback != null;
        }

        public boolean hasBuilderAccessorCallback(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert (internalInfo != null);
            return internalInfo.builderAccessorCallback != null;
        }
    }

    /**
     * Each overload passes this metadata instance along with the base URL, so URI work done by
     * UriTool draws on the classes scanned here.
     */
    public UriTool makeUriTool(String baseUrl) {
        return new UriTool(baseUrl, this, null);
    }
    /**
     * Wraps one generator in a singleton list, and a null generator becomes a null list. A call
     * with exactly one generator binds here rather than to the varargs overload.
     */
    public UriTool makeUriTool(String baseUrl, UriTool.DerivedUriGenerator derivedUriGenerator) {
        return new UriTool(baseUrl, this, derivedUriGenerator == null ? null : Collections.singletonList(derivedUriGenerator));
    }
    /**
     * With no generators this passes an empty list, not null, unlike the single-generator overload
     * given null.
     */
    public UriTool makeUriTool(String baseUrl, UriTool.DerivedUriGenerator... derivedUriGenerators) {
        return new UriTool(baseUrl, this, Arrays.asList(derivedUriGenerators));
    }
    /**
     * Passes the list itself through, null included.
     */
    public UriTool makeUriTool(String baseUrl, List<UriTool.DerivedUriGenerator> derivedUriGenerators) {
        return new UriTool(baseUrl, this, derivedUriGenerators == null ? null : derivedUriGenerators);
    }




    /**
     * RUNTIME retention is needed because ReferenceAccessorHelper reads these method annotations
     * reflectively. Unlike the other reference annotations, name has no default here and must be
     * given.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Inherited
    public @interface ReferenceListCallbackBasedAccessor {
        String name();

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Marks a builder method returning a reference list. Its name and objectClass must match the
     * matching ReferenceListSetter so that both land in one InternalInfo.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Inherited
    public @interface ReferenceListGetter {
        String name() default "";

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Pairs with ReferenceListGetter through equal name and objectClass. The default blank name is
     * stored as null.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Inherited
    public @interface ReferenceListSetter {
        String name() default "";

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Marks a single-valued reference getter. With builderReference = true, it is stored as the
     * builder getter and must then have a builder setter as well.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Inherited
    public @interface ReferenceGetter {
        String name() default "";

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }


    /**
     * Pairs with ReferenceGetter through equal name and objectClass. Both are needed unless a
     * callback covers the reference.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Inherited
    public @interface ReferenceSetter {
        String name() default "";

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }



    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @Inherited
    public @interface JsonLdObjectInfo {
        String pathName();

        Class<? extends JsonLdObjectBuilder> builderClass();

        UriType uriType();

        IdType idType();
    }

    /**
     * Must name exactly the object class whose JsonLdObjectInfo points to this builder.
     * checkAnnotations compares with equals, so naming a superclass or interface fails.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @Inherited
    public @interface JsonLdObjectBuilderInfo {
        Class<? extends JsonLdObject> objectClass();
    }
}
