/*
 * Registers a fixed list of JSON-LD object classes and ties each one to its builder through two
 * annotations that must point at each other; the constructor checks these links before anything
 * else. Static helpers read those annotations to map between object class, builder class and URL
 * path name, and to create builders either empty or as a copy of an object. Minimization describes
 * how much of an object, and in turn of its parent and children, goes into serialized output.
 * ReferenceAccessorHelper scans a builder's annotated methods once, then reads or writes that
 * builder's single references, lists or callback-modified lists by reflection. Each instance also
 * builds, on first request, per-class maps of the bean serializers and deserializers that a
 * separate Jackson mapper creates while round-tripping an empty object of each ID-bearing class.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the class list and the isSingleton rules. Instance state is that list plus the
 * two codec maps, which are filled on first use.
 */
public abstract class JsonLdObjects {
    private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjects.class);

    /**
     * Stored as passed, not copied. getObjectClassFromUri searches it in this order and the codec
     * capture walks it. Every entry has passed checkAnnotations by the time the constructor
     * returns.
     */
    public final List<Class<? extends BasicLdObject>> allJsonLdObjectClasses;

    public JsonLdObjects(final List<Class<? extends BasicLdObject>> allJsonLdObjectClasses) {
        // Enforced only with assertions enabled. Otherwise a null list fails with a
        // NullPointerException as soon as checkAnnotations iterates it.
        assert allJsonLdObjectClasses != null;
        this.allJsonLdObjectClasses = allJsonLdObjectClasses;

        // Runs in the constructor so a misconfigured class list fails at startup. The true result
        // is ignored because errors arrive only as RuntimeExceptions. getObjectClassFromUri
        // depends on this check, since it reads the annotation without a null check.
        checkAnnotations();
    }

    /**
     * Checks if all annotations are present and consistent, and returns true.
     * Throws a runtime error on error even if this method is not assigned to the result boolean in the end.
     *
     * @return true
     */
    private boolean checkAnnotations() {
        // Each class goes through the checks below in order. The first failure aborts
        // construction, so classes later in the list are then not examined.
        for (final Class<? extends BasicLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
            // Only ID-bearing classes get the extra builder-type rule below; plain BasicLdObject
            // classes skip it.
            final boolean isObjectWithId = LdObjectWithId.class.isAssignableFrom(jsonLdObjectClass);
            final JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
            if (jsonLdObjectInfoAnnotation == null) {
                throw new RuntimeException("The JSON LD object is missing the JsonLdObjectInfo annotation for " + jsonLdObjectClass.getSimpleName());
            }

            final Class<? extends BasicLdObjectBuilder> builderClass = jsonLdObjectInfoAnnotation.builderClass();
            // Example: a class implementing LdObjectWithId whose builderClass implements only
            // BasicLdObjectBuilder fails here. createBuilder and the class-lookup helpers cast the
            // builders of such classes to LdObjectWithIdBuilder.
            if (isObjectWithId && (!LdObjectWithIdBuilder.class.isAssignableFrom(builderClass))) {
                throw new RuntimeException("The object is marked as having an ID, but the builder is not for " + jsonLdObjectClass.getSimpleName());
            }

            // The annotation is read from the builder class. Because of @Inherited, it may also
            // sit on a superclass of the builder.
            final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builderClass.getAnnotation(JsonLdObjectBuilderInfo.class);
            if (jsonLdObjectBuilderInfoAnnotation == null) {
                throw new RuntimeException("The builder is missing the JsonLdObjectBuilderInfo annotation for " + jsonLdObjectClass.getSimpleName());
            }
            // The link must run both ways: the object names the builder, and the builder names
            // exactly this object class. A builder named by two object classes fails for at least
            // one of them, because it can point back to only one.
            if (!jsonLdObjectBuilderInfoAnnotation.objectClass().equals(jsonLdObjectClass)) {
                throw new RuntimeException("Builder and JsonLdObject class annotations do not cross reference for " + jsonLdObjectClass.getSimpleName()
                        + " (builder=" + builderClass.getName() + ")");
            }
        }
        // Reaching this line means every class passed; failures never yield false.
        return true;
    }


    /**
     * If true, indicates that object should be serialized as embedded object for Jackson constructor call.
     *
     * @return true
     */
    public static final boolean mustSerializeAsEmbeddedObjectForJacksonConstructor() {
        // Constant, so callers that branch on it always take the embedded path.
        return true;
    }

    /**
     * Determines which parts of an object are included when it is serialized, and how its children and parent
     * are minimized in turn. A Boolean argument in place of a child or parent minimization means "use this same form".
     */
    public static enum Minimization {
        /**
         * Bare id, with no extra ids, no other properties, no parent and no children. It is the
         * only constant whose serializeAsEmbeddedObject is false, because every other constant
         * includes extra ids.
         */
        MINIMAL_ID_ONLY(true, false, false, (Minimization) null, (Minimization) null),
        /**
         * Id plus extra ids, without other properties or links. The extra ids alone make
         * serializeAsEmbeddedObject true.
         */
        ID_ONLY(true, true, false, (Minimization) null, (Minimization) null),
        /**
         * A constant used as an argument must be declared above the constant that uses it, because
         * enum constant arguments cannot name a later constant by simple name. Moving ID_ONLY
         * below this line would break compilation.
         */
        ID_AND_LINKS(true, true, false, ID_ONLY, ID_ONLY),
        FULL_WITH_MINIMAL_LINK_IDS(true,true,true,MINIMAL_ID_ONLY, MINIMAL_ID_ONLY),
        FULL_WITH_LINK_IDS(true,true,true,ID_ONLY, ID_ONLY),

        /**
         * A literal true selects a Boolean constructor overload and means "this same constant".
         * Here each child is written with FULL_FOR_EMBEDDING_IN_PARENT again at every depth, while
         * the parent shrinks to MINIMAL_ID_ONLY. A constant cannot pass itself directly, since
         * that would be a self-reference in its own initializer.
         */
        FULL_FOR_EMBEDDING_IN_PARENT(true, true, true, true, MINIMAL_ID_ONLY),
        FULL_FOR_EMBEDDING_IN_CHILD(true, true, true, MINIMAL_ID_ONLY, true),
        /**
         * Trace: the top level includes everything. Each child uses FULL_FOR_EMBEDDING_IN_PARENT:
         * full, with its children full recursively and its parent as a minimal id. The parent uses
         * FULL_FOR_EMBEDDING_IN_CHILD: full, with its parent full recursively and its children as
         * a minimal id.
         */
        FULL_EMBEDDING_PARENT_AND_CHILDREN(true, true, true, FULL_FOR_EMBEDDING_IN_PARENT, FULL_FOR_EMBEDDING_IN_CHILD),

        /**
         * The NOBACKLINK variants replace the minimal back-reference with null. An embedded child
         * therefore omits its parent entirely instead of naming it by id.
         */
        FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK(true, true, true, true, (Minimization) null),
        FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK(true, true, true, (Minimization) null, true),
        FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK(true, true, true, FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK, FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK),

        /**
         * Null children makes includeChildren() false, so children are left out while the parent
         * still appears as a minimal id.
         */
        FULL_NO_CHILDREN_PARENT_ID_ONLY(true, true, true, (Minimization) null, MINIMAL_ID_ONLY),
        FULL_EMBED_ONLY_CHILDREN(true, true, true, true, (Minimization) null),
        /**
         * FULL_EMBED_ONLY_CHILDREN is self-recursive for children and has no parent. The children
         * subtree is therefore fully embedded at any depth without parent references, while this
         * top-level object names its own parent by minimal id.
         */
        FULL_EMBED_CHILDREN_LINK_PARENT(true, true, true, FULL_EMBED_ONLY_CHILDREN, MINIMAL_ID_ONLY),
        FULL_LINK_CHILDREN_EMBED_PARENT(true, true, true, MINIMAL_ID_ONLY, FULL_EMBED_ONLY_CHILDREN),
        /**
         * Like FULL_EMBED_ONLY_CHILDREN but with includeId() false. The children use this same
         * constant, so they also omit their id.
         */
        FULL_WITHOUT_ID_EMBED_ONLY_CHILDREN(false, true, true, true, (Minimization) null),

        /**
         * Both links refer to FULL itself, so parent and children are expanded fully at every
         * level. With assertions enabled, getChildrenMinimization and getParentMinimization reject
         * this self value.
         */
        FULL(true, true, true, true, true),
        /**
         * Id and extra ids only, with no children. The parent is written in this same form, so
         * each ancestor in turn appears as ids only.
         */
        ID_ONLY_WITH_EMBEDDED_PARENT_ID(true, true, false, (Minimization) null, true);

        private final boolean mustIncludeId;
        private final boolean mustIncludeExtraIds;
        private final boolean mustIncludeOtherProperties;
        private final Minimization childrenMinimization;
        private final Minimization parentMinimization;

        /**
         * Used when both links are given as Minimization values, including explicit nulls. The
         * (Minimization) null casts in the constants pick this overload or a mixed one, because a
         * bare null would fit several overloads and fail to compile as ambiguous.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Minimization childrenMinimization, Minimization parentMinimization) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = childrenMinimization;
            this.parentMinimization = parentMinimization;
        }

        /**
         * Any non-null Boolean, false included, stores this constant itself; only null means the
         * link is left out. FULL is the only constant that uses this overload.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Boolean selfChildrenMinimizationForm, Boolean selfParentMinimizationForm) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = selfChildrenMinimizationForm == null ? null : this;
            this.parentMinimization = selfParentMinimizationForm == null ? null : this;
        }

        /**
         * Children are given in self form; the parent is given as another constant or as null.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Boolean selfChildrenMinimizationForm, Minimization parentMinimization) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = selfChildrenMinimizationForm == null ? null : this;
            this.parentMinimization = parentMinimization;
        }

        /**
         * Mirror of the previous overload: children given as a constant or null, parent in self
         * form.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Minimization childrenMinimization, Boolean selfParentMinimizationForm) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = childrenMinimization;
            this.parentMinimization = selfParentMinimizationForm == null ? null : this;
        }

        public boolean includeId() {
            return mustIncludeId;
        }

        public boolean includeExtraIds() {
            return mustIncludeExtraIds;
        }

        public boolean includeOtherProperties() {
            return mustIncludeOtherProperties;
        }

        /**
         * A null children form leaves children out. Every non-null value, including the constant
         * itself, includes them.
         */
        public boolean includeChildren() {
            return childrenMinimization != null;
        }

        /**
         * With assertions enabled this fails for FULL, whose children form is FULL itself. For the
         * other self-referencing constants it returns the same constant.
         */
        public Minimization getChildrenMinimization() {
            assert childrenMinimization != FULL;
            return childrenMinimization;
        }

        /**
         * Same assertion rule as getChildrenMinimization: with assertions enabled it fails only
         * for FULL.
         */
        public Minimization getParentMinimization() {
            assert parentMinimization != FULL;
            return parentMinimization;
        }

        public boolean includeParent() {
            return parentMinimization != null;
        }

        /**
         * An object must be embedded as soon as anything beyond the bare id is included. Example:
         * for ID_ONLY the extra ids alone make this true, while MINIMAL_ID_ONLY returns false
         * because every operand is off.
         */
        public boolean serializeAsEmbeddedObject() {
            return parentMinimization != null || childrenMinimization != null || mustIncludeOtherProperties || mustIncludeExtraIds;
        }

    }


    //======================================
    //==== basic object and builder
    //======================================

    public interface BasicLdObject {
        String getClassName();
    }

    public interface BasicLdObjectBuilder<ObjectType extends BasicLdObject> {
        ObjectType create();

        /**
         * The default ignores the minimization and returns a full create(). Only builders that
         * override it produce reduced objects.
         */
        default ObjectType createMinimized(final Minimization minimization) {
            return create();
        }
    }

    //======================================
    //==== HasId - object and builder
    //======================================

    /**
     * An object that has an ID and a URI.
     * Subclasses must be annotated with the JsonLdObjectInfo annotation.
     *
     * @param <IdType> The type of the ID
     */
    public interface LdObjectWithId<IdType> extends BasicLdObject {

        /**
         * The ID of this object.
         *
         * @return The ID.
         */
        IdType getId();

        /**
         * The URI of this object.
         * @return The URI.
         */
        URI getUri();

        /**
         * Returns true if the object should be serialized as an embedded object when it is referenced by another object.
         * If this returns false, the object is referenced by its URI only.
         *
         * @return true if this object should be serialized as embedded object when referenced by another object.
         */
        @JsonIgnore
        boolean getSerializeAsEmbeddedObject();
    }

    /**
     * Builder for objects that have an id (see LdObjectWithId).
     * The builder instances are mutable. They are used to actually instantiate the object.
     */
    public interface LdObjectWithIdBuilder<IdType, ObjectType extends LdObjectWithId<IdType>> extends BasicLdObjectBuilder<ObjectType> {
        IdType getId();

        LdObjectWithIdBuilder<IdType, ObjectType> setId(final IdType id);

        URI getUri();

        LdObjectWithIdBuilder<IdType, ObjectType> setUri(final URI uri);

        /**
         * Whether the object produced by a non-minimized create should be serialized as an embedded object.
         */
        default boolean mustSerializeAsEmbeddedObjectForNonMinimizedCreate() {return true;}

        /**
         * Creates an instance of the object and returns it.
         *
         * @return the created object
         */
        ObjectType create();

        /**
         * Creates an instance of the object, minimized as requested, and returns it.
         *
         * @return the created object
         */
        ObjectType createMinimized(Minimization minimization);
    }

    /**
     * Base for LdObjectWithId implementations. The embedding flag is fixed at construction from
     * the subclass's argument and cannot change afterwards.
     */
    public abstract static class AbstractLdObjectWithIdBuilder<IdType> implements LdObjectWithId<IdType> {
        private final boolean serializeInfo_SerializeAsEmbeddedObject;

        public AbstractLdObjectWithIdBuilder(final boolean serializeInfo_SerializeAsEmbeddedObject) {
            this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;
        }

        @Override
        public boolean getSerializeAsEmbeddedObject() {
            return serializeInfo_SerializeAsEmbeddedObject;
        }
    }


    /**
     * Subclasses decide what counts as a singleton. One overload takes an object and the other a
     * builder.
     */
    public abstract boolean isSingleton(LdObjectWithId object);
    public abstract boolean isSingleton(LdObjectWithIdBuilder builder);


    //======================================
    //==== Methods for all JsonLdObject objects and builders
    //======================================

    /**
     * Return the JsonLdObject class for the given URI.
     *
     * @param uri The URL to parse
     * @param <I> The Id of the objects to return
     * @param <T> The actual instance type of object to return
     * @return the object class
     */
    public <I, T extends LdObjectWithId<I>> Class<T> getObjectClassFromUri(final URI uri) {
        // Checked only with assertions enabled; otherwise a null URI fails at getPath().
        assert uri != null;
        final String[] pathParts;
        String usedPath = uri.getPath();
        if (usedPath.startsWith("/")) {
            // path of uri will start with a slash
            usedPath = usedPath.substring(1);
        }
        // Splits the full URI path. Segments are tried left to right and, for each segment, the
        // registered classes in list order, so the first segment that equals any class's pathName
        // decides. Example: with pathNames testbed and result registered, the path
        // /testbed/5/result yields the testbed class.
        pathParts = uri.getPath().split("/");
        for (String pathPart : pathParts) {
            for (final Class<? extends BasicLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
                // Plain BasicLdObject classes are skipped even if their pathName matches, because
                // the result must be an ID-bearing class.
                final boolean isObjectWithId = LdObjectWithId.class.isAssignableFrom(jsonLdObjectClass);
                if (!isObjectWithId) {
                    continue;
                }
                // No null check is needed here: checkAnnotations in the constructor guarantees
                // every listed class carries this annotation.
                final JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
                if (jsonLdObjectInfoAnnotation.pathName().equals(pathPart)) {
                    // Unchecked cast; the found class is not compared with the caller's T.
                    return (Class<T>) jsonLdObjectClass;
                }
            }
        }
        // Reached when no segment matches any ID-bearing class's pathName.
        throw new IllegalArgumentException("Unknown JSON LD Object Class for uri: \"" + uri.toASCIIString() + "\"");
    }

    /**
     * Reads the annotation from the builder's runtime class, so it works for any annotated
     * builder, not just builders of classes in this instance's list. For LdObjectWithIdBuilder
     * arguments the compiler picks this overload as the more specific one.
     */
    public static <IdType, ObjectType extends LdObjectWithId<IdType>> Class<ObjectType> getObjectClassFromBuilder(final LdObjectWithIdBuilder<IdType, ObjectType> builder) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null) {
            throw new RuntimeException("The builder (" + builder.getClass().getSimpleName() + ") is missing the JsonLdObjectBuilderInfo annotation");
        }
        return (Class<ObjectType>) jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Same lookup for builders not typed as LdObjectWithIdBuilder. The unchecked cast trusts
     * whatever class the annotation names.
     */
    public static <IdType, ObjectType extends BasicLdObject> Class<ObjectType> getObjectClassFromBuilder(final BasicLdObjectBuilder<ObjectType> builder) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null) {
            throw new RuntimeException("The builder (" + builder.getClass().getSimpleName() + ") is missing the JsonLdObjectBuilderInfo annotation");
        }
        return (Class<ObjectType>) jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Works from the builder class alone, so no builder instance is needed.
     */
    public static <IdType, ObjectType extends LdObjectWithId<IdType>> Class<ObjectType> getObjectClassFromBuilder(final Class<? extends LdObjectWithIdBuilder<IdType, ObjectType>> builderClass) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builderClass.getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null) {
            throw new RuntimeException("The builder is missing the JsonLdObjectBuilderInfo annotation");
        }
        return (Class<ObjectType>) jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Return the Builder class that is related to the given object class.
     *
     * @param objectClass The object class
     * @param <IdType> The id class
     * @param <ObjectType> The object type of the object class
     * @return The builder class
     */
    public static <IdType, ObjectType extends LdObjectWithId<IdType>> Class<LdObjectWithIdBuilder<IdType, ObjectType>> getLdObjectWithIdBuilderClassFromObject(final Class<ObjectType> objectClass) {
        // Through @Inherited, a subclass of an annotated object class resolves to its superclass's
        // builder. Annotations placed on interfaces are not inherited this way.
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null) {
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the JsonLdObjectInfo annotation");
        }
        // The cast assumes an LdObjectWithIdBuilder. checkAnnotations enforces this for ID classes
        // in the registered list, but this static method also accepts classes outside that list.
        return (Class<LdObjectWithIdBuilder<IdType, ObjectType>>) jsonLdObjectInfoAnnotation.builderClass();
    }

    public static <ObjectType extends BasicLdObject> Class<BasicLdObjectBuilder<ObjectType>> getBasicBuilderClassFromObject(final Class<ObjectType> objectClass) {
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null) {
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the JsonLdObjectInfo annotation");
        }
        return (Class<BasicLdObjectBuilder<ObjectType>>) jsonLdObjectInfoAnnotation.builderClass();
    }

    /**
     * Gives the path segment name that getObjectClassFromUri matches against.
     */
    public static String getUrlObjectName(final Class<? extends BasicLdObject> objectClass) {
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null) {
            throw new RuntimeException("The JSON LD object " + objectClass.getName() + " is missing the JsonLdObjectInfo annotation");
        }
        return jsonLdObjectInfoAnnotation.pathName();
    }

    /**
     * Needs an accessible no-argument constructor on the builder. Any failure, including an
     * exception thrown by that constructor, comes back wrapped in a RuntimeException that names
     * the object class.
     */
    public static <IdType, ObjectType extends LdObjectWithId<IdType>> LdObjectWithIdBuilder<IdType, ObjectType> createBuilder(final Class<ObjectType> objectClass) {
        final Class<LdObjectWithIdBuilder<IdType, ObjectType>> builder = getLdObjectWithIdBuilderClassFromObject(objectClass);
        try {
            return builder.newInstance();
        } catch (final Exception e) {
            throw new RuntimeException("Error creating Builder using default constructor (" + objectClass.getSimpleName() + ")", e);
        }
    }

    /**
     * The compiler picks this overload when the argument is statically an LdObjectWithId. A null
     * object is rejected up front instead of failing inside the reflection.
     */
    public static <IdType, ObjectType extends LdObjectWithId<IdType>> LdObjectWithIdBuilder<IdType, ObjectType> createBuilderCopy(final ObjectType object) {
        if (object == null) {
            throw new IllegalArgumentException("Can't create Builder copy from null");
        }
        // Uses the runtime class, so for a subclass instance the annotation is looked up through
        // that subclass.
        final Class<LdObjectWithIdBuilder<IdType, ObjectType>> builder = getLdObjectWithIdBuilderClassFromObject((Class<ObjectType>) object.getClass());
        try {
            // getConstructor matches parameter types exactly. Example: for an object of class A
            // with builder AB, AB must declare a public AB(A). A constructor taking a supertype of
            // A, or a non-public one, ends in a wrapped NoSuchMethodException.
            final Constructor<LdObjectWithIdBuilder<IdType, ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (final Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }

    /**
     * Same copy path for objects typed only as BasicLdObject. Failures are wrapped the same way
     * and the cause is kept.
     */
    public static <ObjectType extends BasicLdObject> BasicLdObjectBuilder<ObjectType> createBuilderCopy(final ObjectType object) {
        if (object == null) {
            throw new IllegalArgumentException("Can't create Builder copy from null");
        }
        final Class<BasicLdObjectBuilder<ObjectType>> builder = getBasicBuilderClassFromObject((Class<ObjectType>) object.getClass());
        try {
            final Constructor<BasicLdObjectBuilder<ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (final Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }

    /**
     * Finds the reference accessor methods of a builder class (through the Reference* annotations)
     * and invokes them on the given builder instance.
     */

    public static class ReferenceAccessorHelper<T extends BasicLdObjectBuilder> {
        /**
         * The method table is derived from builderClass, and every accessor below invokes those
         * methods on this one bound builder instance.
         */
        private final Class<T> builderClass;
        private final T builder;

        /**
         * Key for one reference slot of a builder: the referenced object class plus an optional
         * name. This lets one builder hold separate references to the same class.
         */
        public static class ReferenceId<T extends LdObjectWithId> {
            private final Class<T> objectClass;
            private final String name;
            public ReferenceId(final Class<T> objectClass) {
                this(objectClass, null);
            }
            public ReferenceId(final Class<T> objectClass, final String name) {
                assert objectClass != null;
                this.objectClass = objectClass;
                // Blank names (null, empty or whitespace-only) normalize to null. A name left at
                // the annotation default and an omitted name therefore produce equal keys.
                if (name == null || name.trim().isEmpty()) {
                    this.name = null;
                } else {
                    assert name != null;
                    assert !name.trim().isEmpty();
                    // A non-blank name is stored untrimmed, so a name with surrounding spaces and
                    // the same name without them are different keys.
                    this.name = name;
                }
            }

            public Class<T> getObjectClass() {
                return objectClass;
            }

            /**
             * Resolved from the object class's annotation on every call rather than stored.
             */
            public Class<? extends LdObjectWithIdBuilder> getBuilderClass() {
                return getLdObjectWithIdBuilderClassFromObject(objectClass);
            }

            public String getName() {
                return name;
            }

            public boolean hasName() {
                return name != null;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                final ReferenceId that = (ReferenceId) o;

                // Equality uses the normalized name and the class. This lets a getter and a setter
                // on different methods meet in the same internalInfoByReferenceId entry.
                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                if (!objectClass.equals(that.objectClass)) return false;

                return true;
            }

            @Override
            public int hashCode() {
                // Standard 31-based combination, consistent with equals; a null name contributes
                // 0.
                int result = objectClass.hashCode();
                result = 31 * result + (name != null ? name.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                if (hasName()) {
                    return  objectClass.getSimpleName() + " \"" + name + "\"";
                }
                return  objectClass.getSimpleName();
            }
        }
        /**
         * Holds only keys whose accessors were complete at some point during the scan.
         * getReferenceIds returns this set itself, not a copy.
         */
        private final Set<ReferenceId> referencedObjectClasses = new HashSet<>();

        /**
         * Secondary helper class: to collect the getters and setters for a reference
         */
        private class InternalInfo {
            /**
             * Per-reference slots filled as the constructor meets each annotated method. A later
             * method with the same role and key overwrites an earlier one.
             */
            ReferenceId referenceId;
            Method setter;
            Method getter;
            Method accessorCallback;
            Method builderSetter;
            Method builderGetter;
            Method builderAccessorCallback;
            /**
             * Set from the first method seen for the key; later methods must agree, which is
             * asserted.
             */
            boolean list;
            String name;
            public InternalInfo(final ReferenceId referenceId, final boolean list) {
                this.referenceId = referenceId;
                this.list = list;
            }

            /**
             * Example: a getter plus a setter with no builder accessors is complete. Adding only a
             * builder getter makes the entry incomplete until a builder setter also appears.
             */
            private boolean complete() {
                if (accessorCallback != null || builderAccessorCallback != null) {
                    // when using callback-based list accessor: that accessor has everything needed.
                    return true;
                }
                // when using regular accessors:
                // need both getter and setter; builder getter and setter are optional, but must come as a pair
                if ((builderSetter != null) != (builderGetter != null)) {
                    return false;
                }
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
                        ", name='" + name + '\'' +
                        '}';
            }
        }
        /**
         * One entry per ReferenceId seen on any annotated method, complete or not. Every lookup
         * method below reads it.
         */
        private final Map<ReferenceId,InternalInfo> internalInfoByReferenceId = new HashMap<>();

        public ReferenceAccessorHelper(Class<T> builderClass, T builder) {
            this.builderClass = builderClass;
            this.builder = builder;
            // getMethods returns only public methods, inherited ones included, so non-public
            // annotated methods are never registered.
            final Method[] methods = builderClass.getMethods();
            for (Method method : methods) {
                ReferenceGetter referenceGetterAnnotation = method.getAnnotation(ReferenceGetter.class);
                ReferenceSetter referenceSetterAnnotation = method.getAnnotation(ReferenceSetter.class);
                ReferenceListGetter referenceListGetterAnnotation = method.getAnnotation(ReferenceListGetter.class);
                ReferenceListSetter referenceListSetterAnnotation = method.getAnnotation(ReferenceListSetter.class);
                ReferenceListCallbackBasedAccessor referenceListCallbackBasedAccessorAnnotation = method.getAnnotation(ReferenceListCallbackBasedAccessor.class);

                // Counts how many of the five annotations this method carries. Each annotation
                // found overwrites the shared locals, which is harmless because more than one is
                // rejected below.
                int anCount = 0;
                Class referencedObjectClass = null;
                String referencedName = null;
                boolean builderReference = false;

                boolean isList = false;
                boolean isGetter = false;
                boolean isSetter = false;
                boolean isAccessorCallback = false;
                if (referenceGetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceGetterAnnotation.objectClass();
                    referencedName = referenceGetterAnnotation.name();
                    builderReference = referenceGetterAnnotation.builderReference();
                    isGetter = true;
                }
                if (referenceSetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceSetterAnnotation.objectClass();
                    referencedName = referenceSetterAnnotation.name();
                    builderReference = referenceSetterAnnotation.builderReference();
                    isSetter = true;
                }
                if (referenceListGetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceListGetterAnnotation.objectClass();
                    referencedName = referenceListGetterAnnotation.name();
                    builderReference = referenceListGetterAnnotation.builderReference();
                    isList = true;
                    isGetter = true;
                }
                if (referenceListSetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceListSetterAnnotation.objectClass();
                    referencedName = referenceListSetterAnnotation.name();
                    builderReference = referenceListSetterAnnotation.builderReference();
                    isList = true;
                    isSetter = true;
                }
                if (referenceListCallbackBasedAccessorAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceListCallbackBasedAccessorAnnotation.objectClass();
                    referencedName = referenceListCallbackBasedAccessorAnnotation.name();
                    builderReference = referenceListCallbackBasedAccessorAnnotation.builderReference();
                    isList = true;
                    isAccessorCallback = true;
                }
                if (anCount != 0) {
                    // A method carrying two annotations, such as both getter and setter, is
                    // rejected. The AssertionError is thrown explicitly, so this happens whether
                    // or not assertions are enabled.
                    if (anCount != 1) {
                        throw new AssertionError("Invalid combination of annotations for " + builderClass.getSimpleName() + " method " + method.getName());
                    }
                    assert referencedObjectClass != null;

                    // The key is built the same way for every method. Example: a
                    // ReferenceListGetter and a ReferenceListSetter with the same objectClass and
                    // name fill one InternalInfo.
                    final ReferenceId currentReferenceId = new ReferenceId(referencedObjectClass, referencedName);

                    InternalInfo internalInfo = internalInfoByReferenceId.get(currentReferenceId);
                    if (internalInfo == null) {
                        internalInfo = new InternalInfo(currentReferenceId, isList);
                        internalInfoByReferenceId.put(currentReferenceId, internalInfo);
                    } else {
                        // A key cannot mix single and list accessors. This is checked only with
                        // assertions enabled; otherwise the first method's kind stays.
                        assert internalInfo.list == isList;
                    }

                    // builderReference sends the method to the builder-level slots, which deal in
                    // builders of the referenced objects rather than in the objects.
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

                    // Added as soon as the entry is complete. An entry that later becomes
                    // incomplete again, for example through a lone builder getter, stays in the
                    // set, but the check after the loop then throws, so no constructed helper
                    // keeps such an entry.
                    if (internalInfo.complete()) {
                        referencedObjectClasses.add(currentReferenceId);
                    }
                }
            }

            // Final pass after all methods have been seen. Any reference with, for example, only a
            // getter fails construction, and the message lists all collected entries.
            for (InternalInfo internalInfo : internalInfoByReferenceId.values()) {
                if (!internalInfo.complete()) {
                    throw new RuntimeException(builderClass.getSimpleName() + " has incomplete annotations for " + internalInfo.referenceId.toString()
                            + " getter=" + internalInfo.getter
                            + " setter=" + internalInfo.setter
                            + " all=" + internalInfoByReferenceId.values()
                    );
                }
            }
        }

        /**
         * Returns the internal set itself; callers iterate it to visit each complete reference the
         * builder declares.
         */
        public Collection<ReferenceId> getReferenceIds() {
            return referencedObjectClasses;
        }

        public boolean isList(ReferenceId referenceId) {
            // Applies to every lookup below: an unknown key trips the assertion with assertions
            // enabled. Without them the lookup yields null and the next field access throws
            // NullPointerException.
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.list;
        }

        /**
         * Only for single references: the object goes to the annotated setter on the bound
         * builder. Reflection failures, including an exception thrown by the setter itself, become
         * a RuntimeException naming the setter.
         */
        public <R extends LdObjectWithId> void set(ReferenceId<R> referenceId, R object) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert !internalInfo.list;
            try {
                internalInfo.setter.invoke(builder, object);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.setter.getName(), e);
            }
        }

        /**
         * Returns whatever the annotated getter returns, possibly null; the cast to R is
         * unchecked.
         */
        public <R extends LdObjectWithId> R get(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert !internalInfo.list;
            try {
                final Object res = internalInfo.getter.invoke(builder);
                return (R) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.getter.getName(), e);
            }
        }

        /**
         * Requires builder-level accessors for this key. The builder getter's result is cast,
         * unchecked, to the caller's builder type.
         */
        public <R extends LdObjectWithId, B extends LdObjectWithIdBuilder> B getBuilder(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.builderGetter != null;
            assert !internalInfo.list;
            try {
                final Object res = internalInfo.builderGetter.invoke(builder);
                return (B) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderGetter.getName(), e);
            }
        }

        /**
         * Passes the whole list to the list setter in one call. Whether the builder replaces or
         * merges its contents is decided by that setter.
         */
        public <R extends LdObjectWithId> void setCollection(ReferenceId<R> referenceId, List<R> objectList) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.list;
            try {
                internalInfo.setter.invoke(builder, objectList);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.setter.getName(), e);
            }
        }


        /**
         * Returns the collection that the list getter returns; this method does not copy it.
         */
        public <R extends LdObjectWithId> Collection<R> getCollection(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.list;
            try {
                final Object res = internalInfo.getter.invoke(builder);
                return (Collection<R>) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.getter.getName(), e);
            }
        }

        /**
         * List counterpart of getBuilder, reading the builder-level list getter.
         */
        public <R extends LdObjectWithId, B extends LdObjectWithIdBuilder> Collection<B> getCollectionBuilder(ReferenceId<R> referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.builderGetter != null;
            assert internalInfo.list;
            try {
                final Object res = internalInfo.builderGetter.invoke(builder);
                return (Collection<B>) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderGetter.getName(), e);
            }
        }

        /**
         * For callback-based lists: passes the modifier to the annotated accessor as its single
         * argument. How it is applied to the stored children is decided by that method.
         */
        public <R extends LdObjectWithId> void modifyUsingAccessorCallback(ReferenceId<R> referenceId, final UnaryOperator<R> modifier) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.accessorCallback != null;
            assert internalInfo.list;
            try {
                internalInfo.accessorCallback.invoke(builder, modifier);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.accessorCallback.getName(), e);
            }
        }

        /**
         * Same as modifyUsingAccessorCallback, but the modifier receives builders of the children
         * instead of objects.
         */
        public <R extends LdObjectWithId, B extends LdObjectWithIdBuilder> void modifyUsingBuilderAccessorCallback(ReferenceId<R> referenceId, final UnaryOperator<B> modifier) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.builderAccessorCallback != null;
            assert internalInfo.list;
            try {
                internalInfo.builderAccessorCallback.invoke(builder, modifier);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderAccessorCallback.getName(), e);
            }
        }

        /**
         * True only for plain getter/setter references. A callback on either level rules out
         * direct access, even though complete() accepts a getter registered alongside a callback.
         */
        public boolean hasDirectAccessors(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.getter != null
                    && internalInfo.accessorCallback==null
                    && internalInfo.builderAccessorCallback==null;
        }

        /**
         * Same rule for the builder-level getter.
         */
        public boolean hasBuilderAccessors(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.builderGetter != null
                    && internalInfo.accessorCallback==null
                    && internalInfo.builderAccessorCallback==null;
        }

        /**
         * Lets callers choose between the callback methods and get/set; the callback variants
         * assert that the matching callback exists.
         */
        public boolean hasAnyAccessorCallback(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.accessorCallback != null || internalInfo.builderAccessorCallback != null;
        }

        public boolean hasDirectAccessorCallback(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.accessorCallback != null;
        }

        public boolean hasBuilderAccessorCallback(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.builderAccessorCallback != null;
        }
    }

    /**
     * Annotation for Builder methods/interfaces for single object references.
     */
    @Inherited
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ReferenceSetter {
        /**
         * name tells apart several references to one class. builderReference marks methods that
         * handle builders rather than objects.
         */
        String name() default "";
        boolean builderReference() default false;
        Class<? extends LdObjectWithId> objectClass();
    }

    /**
     * Annotation for Builder methods/interfaces for single object references.
     */
    @Inherited
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ReferenceGetter {
        String name() default "";
        boolean builderReference() default false;
        Class<? extends LdObjectWithId> objectClass();
    }

    /**
     * Annotation for Builder methods/interfaces for object lists.
     */
    @Inherited
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ReferenceListSetter {
        String name() default "";
        boolean builderReference() default false;
        Class<? extends LdObjectWithId> objectClass();
    }

    /**
     * Annotation for Builder methods/interfaces for object lists.
     */
    @Inherited
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ReferenceListGetter {
        String name() default "";
        boolean builderReference() default false;
        Class<? extends LdObjectWithId> objectClass();
    }

    /**
     * Annotation for Builder methods/interfaces for object lists.
     * These callback-based accessors take a single argument, a callback (UnaryOperator) used to modify the stored children.
     */
    @Inherited
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ReferenceListCallbackBasedAccessor {
        /**
         * Unlike the other reference annotations, name has no default, so every callback accessor
         * must name its reference explicitly.
         */
        String name();
        boolean builderReference() default false;
        Class<? extends LdObjectWithId> objectClass();
    }

    /**
     * Annotation for JsonLdObject Java object classes.
     * Every registered object class must have it; this is checked in the constructor.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JsonLdObjectInfo {
        /**
         * Path segment that getObjectClassFromUri matches and getUrlObjectName returns.
         */
        String pathName();
        /**
         * For an LdObjectWithId class this must be an LdObjectWithIdBuilder; checkAnnotations
         * enforces this for registered classes.
         */
        Class<? extends BasicLdObjectBuilder> builderClass();
    }

    /**
     * Annotation for JsonLdObject Builder classes.
     * It must point back to the object class whose JsonLdObjectInfo names this builder.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JsonLdObjectBuilderInfo {
        /**
         * checkAnnotations requires this to equal the object class exactly; naming a superclass
         * does not satisfy it.
         */
        Class<? extends BasicLdObject> objectClass();
    }


    //===========================
    // Serializer and Deserializer for objects and builders
    //===========================
    private Map<Class, JsonSerializer> defaultSerializers = null;
    /**
     * Both maps stay null until the first getDefault call fills them. Each maps a bean class to
     * the codec Jackson built for it.
     */
    private Map<Class, JsonDeserializer> defaultDeserializers = null;
    /**
     * Serializer modifier that records, without altering, each bean serializer Jackson builds.
     * Jackson calls it when it first builds a bean serializer for a type.
     */
    private static class DefaultSerializerCapturer extends BeanSerializerModifier {
        public Map<Class, JsonSerializer> defaultSerializers = new HashMap<>();

        public DefaultSerializerCapturer() {
        }

        @Override
        public JsonSerializer<?> modifySerializer(SerializationConfig config,
                                                  BeanDescription beanDesc,
                                                  JsonSerializer<?> serializer) {
            // putIfAbsent keeps the first serializer seen for a class. The serializer is returned
            // unchanged, so the output is unaffected.
            defaultSerializers.putIfAbsent(beanDesc.getBeanClass(), serializer);
            return serializer;
        }
    }
    private static class DefaultDeserializerCapturer extends BeanDeserializerModifier {
        public Map<Class, JsonDeserializer> defaultDeserializers = new HashMap<>();

        public DefaultDeserializerCapturer() {
        }

        @Override
        public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
                                                      BeanDescription beanDesc,
                                                      JsonDeserializer<?> deserializer) {
            // Records the first deserializer per class, then defers to the base implementation,
            // which leaves it unchanged.
            defaultDeserializers.putIfAbsent(beanDesc.getBeanClass(), deserializer);

            return super.modifyDeserializer(config, beanDesc, deserializer);
        }
    }
    /**
     * Makes Jackson build serializers by writing one freshly created, unpopulated object per
     * ID-bearing class. The resulting JSON text is discarded.
     */
    private static Map<Class, JsonSerializer> initDefaultSerializers(JsonLdObjects jsonLdObjects) {
        final DefaultSerializerCapturer defaultSerializerCapturer = new DefaultSerializerCapturer();

        // A separate mapper from Dropwizard's factory with only the capturing module added, so
        // capture leaves every other mapper's configuration and caches alone.
        final ObjectMapper MAPPER = Jackson.newObjectMapper().registerModule(new SimpleModule().setSerializerModifier(defaultSerializerCapturer));
        try {
            for (final Class<? extends BasicLdObject> c : jsonLdObjects.allJsonLdObjectClasses) {
                // This loop adds no entries for non-ID classes directly. They may still be
                // captured if they are reachable from an ID class's properties.
                if (LdObjectWithId.class.isAssignableFrom(c)) {
                    Class<LdObjectWithId> cc = (Class<LdObjectWithId>) c;
                    final LdObjectWithIdBuilder builder = createBuilder(cc);
                    // Writing the object also makes Jackson build serializers for its property
                    // types, and those are captured too.
                    MAPPER.writer().writeValueAsString(builder.create());
                }
            }
        } catch (JsonProcessingException e) {
            // A serialization failure is only logged. It ends the loop at the failing class, so
            // the map holds whatever was captured before it. Exceptions from createBuilder are not
            // caught here and propagate.
            LOG.error("unexpected error during initDefaultSerializers", e);
        }

        final List<String> defaultSerializerClassNames = defaultSerializerCapturer.defaultSerializers.keySet().stream().map(Class::getName).collect(Collectors.toList());
        LOG.debug("Got default serializers for " + defaultSerializerClassNames);
        // Checked only with assertions enabled; without them an empty map is returned and every
        // lookup yields null.
        assert !defaultSerializerCapturer.defaultSerializers.isEmpty();

        return defaultSerializerCapturer.defaultSerializers;
    }
    /**
     * Same scheme for deserializers. Each empty object is written and then read back as its class,
     * because reading is what makes Jackson build the deserializer.
     */
    private static Map<Class, JsonDeserializer> initDefaultDeserializers(JsonLdObjects jsonLdObjects) {
        final DefaultDeserializerCapturer defaultDeserializerCapturer = new DefaultDeserializerCapturer();
        final ObjectMapper MAPPER = Jackson.newObjectMapper().registerModule(new SimpleModule().setDeserializerModifier(defaultDeserializerCapturer));

        // JsonProcessingException is a subclass of IOException, so its catch must come first.
        // Either failure is only logged and ends the loop early.
        try {
            for (final Class<? extends BasicLdObject> c : jsonLdObjects.allJsonLdObjectClasses) {
                if (LdObjectWithId.class.isAssignableFrom(c)) {
                    Class<LdObjectWithId> cc = (Class<LdObjectWithId>) c;
                    final LdObjectWithIdBuilder builder = createBuilder(cc);
                    final String val = MAPPER.writer().writeValueAsString(builder.create());
                    // Reading into cc builds the bean deserializer for it, and the capturer
                    // records it.
                    final Object o = MAPPER.readValue(val, cc);
                    assert cc.isInstance(o);
                }
            }
        } catch (JsonProcessingException e) {
            LOG.error("unexpected error during initDefaultDeserializers", e);
        } catch (IOException e) {
            LOG.error("unexpected error during initDefaultDeserializers", e);
        }
        final List<String> defaultDeserializerClassNames = defaultDeserializerCapturer.defaultDeserializers.keySet().stream().map(Class::getName).collect(Collectors.toList());
        LOG.debug("Got default deserializers for " + defaultDeserializerClassNames);
        assert !defaultDeserializerCapturer.defaultDeserializers.isEmpty();

        return defaultDeserializerCapturer.defaultDeserializers;
    }

    /**
     * The first call builds the map for all registered classes at once; later calls only look it
     * up. Returns null for a class with no captured serializer.
     */
    public JsonSerializer getDefaultSerializer(Class<? extends BasicLdObject> c) {
        if (defaultSerializers == null) {
            defaultSerializers = initDefaultSerializers(this);
        }
        return defaultSerializers.get(c);
    }

    /**
     * Same lazy build for deserializers; returns null for a class that was never deserialized
     * during capture.
     */
    public JsonDeserializer getDefaultDeserializer(Class<? extends BasicLdObject> c) {
        if (defaultDeserializers == null) {
            defaultDeserializers = initDefaultDeserializers(this);
        }
        return defaultDeserializers.get(c);
    }
}
