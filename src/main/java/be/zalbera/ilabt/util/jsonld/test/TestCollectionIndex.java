/*
 * Builds an index from JSON-LD object classes to the test collection classes that cover them,
 * created lazily on the first call to get() by scanning the classpath with Reflections. The
 * private constructor reads each concrete BasicObjectTestCollection subclass's generic superclass
 * to find the tested object class, then registers it in one map, or in both when the collection is
 * also an ObjectWithIdTestCollection. The query methods either return lists of these classes or
 * create fresh instances through each class's no-argument constructor, so callers never share
 * collection objects.
 */
package be.zalbera.ilabt.util.jsonld.test;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.reflections.Reflections;

public class TestCollectionIndex {
	private static TestCollectionIndex instance;
	
	/**
	 * The scan runs on the first call only; later calls return the same index held in the static
	 * field.
	 */
	public static TestCollectionIndex get() {
		if (instance == null) instance = new TestCollectionIndex();
		return instance;
	}
	
	/**
	 * Keyed by exact object class; a second collection for the same object class replaces the
	 * first, and the scan order from the set is unspecified, so which one remains is not fixed.
	 */
	private final Map<Class, Class<? extends BasicObjectTestCollection>> basicTestCollections = new HashMap<>();
	/**
	 * Every entry here is also in basicTestCollections under the same key, because the constructor
	 * registers with-id collections in both maps.
	 */
	private final Map<Class, Class<? extends ObjectWithIdTestCollection>> objectWithIdTestCollections = new HashMap<>();
	
	
	private TestCollectionIndex() {
		// scans the project's packages (reflections 0.9.11 scans nothing when given no package)
		final Reflections reflections = new Reflections("be.zalbera.ilabt");
		
		// find the BasicObjectTestCollection
		final Set<Class<? extends BasicObjectTestCollection>> scannedBasicObjectTestCollection = reflections.getSubTypesOf(BasicObjectTestCollection.class);
		
		// filter out interfaces and abstract classes
		Set<Class<? extends BasicObjectTestCollection>> nonAbstractBasicObjectTestCollections = scannedBasicObjectTestCollection.stream()
				.filter(c -> !c.isInterface())
				.filter(c -> !Modifier.isAbstract(c.getModifiers()))
				.collect(Collectors.toSet());
		
		// iterate over non-abstract BasicObjectTestCollection classes
		for (Class<? extends BasicObjectTestCollection> clazz : nonAbstractBasicObjectTestCollections){
			
			// Requires the direct superclass to be parameterized; a collection extending a
			// non-generic intermediate class makes this cast throw ClassCastException.
			ParameterizedType parameterizedType = (ParameterizedType)(clazz.getGenericSuperclass());
			Type[] typeArguments = parameterizedType.getActualTypeArguments();
			
			// With-id collections carry the tested object class as their second type argument,
			// basic ones as their first, so a with-id collection reads index 1.
			final int genericTypeIndex = ObjectWithIdTestCollection.class.isAssignableFrom(clazz) ? 1 : 0;
			
			// type parameter holding the tested object class
			Class typeArgument = (Class)(typeArguments[genericTypeIndex]);
			// Checked only when assertions are enabled; otherwise an unrelated type argument is
			// registered as is.
			assert JsonLdObject.class.isAssignableFrom(typeArgument) : "Class \"" + typeArgument.getName() + "\" is does not extend JsonLdObject";
			
			// Runs for every concrete collection, including with-id ones, so
			// getCollectionByObjectClass finds those in the basic map first.
			registerBasicObjectTestCollection(typeArgument, clazz);
			
			if (ObjectWithIdTestCollection.class.isAssignableFrom(clazz)) {
				assert JsonLdObjectWithId.class.isAssignableFrom(typeArgument) : "Class \"" + typeArgument.getName() + "\" is does not extend JsonLdObjectWithId";
				registerObjectWithIdTestCollection(typeArgument, (Class<? extends ObjectWithIdTestCollection>)clazz);
			}
		}
	}
	
	private void registerBasicObjectTestCollection(final Class<? extends JsonLdObject> objectClass,
													 final Class<? extends BasicObjectTestCollection> testCollectionClass) {
		basicTestCollections.put(objectClass, testCollectionClass);
	}
	private void registerObjectWithIdTestCollection(final Class<? extends JsonLdObjectWithId> objectClass,
												 final Class<? extends ObjectWithIdTestCollection> testCollectionClass) {
		objectWithIdTestCollections.put(objectClass, testCollectionClass);
	}
	
	/**
	 * A class stored in both maps appears once in this list.
	 */
	public List<Class<? extends BasicObjectTestCollection>> getAllTestCollectionClasses() {
		// Capacity covers the worst case; since with-id classes are already in the basic map, the
		// contains check drops them. For example, 3 basic entries of which 1 has id give capacity
		// 4 and a result of 3.
		final List<Class<? extends BasicObjectTestCollection>> res = new ArrayList<>(basicTestCollections.size() + objectWithIdTestCollections.size());
		res.addAll(basicTestCollections.values());
		for (Class<? extends ObjectWithIdTestCollection> c : objectWithIdTestCollections.values()) {
			if (!res.contains(c)) res.add(c);
		}
		return res;
	}
	
	public List<Class<? extends ObjectWithIdTestCollection>> getObjectWithIdTestCollectionClasses() {
		final List<Class<? extends ObjectWithIdTestCollection>> res = new ArrayList<>(objectWithIdTestCollections.size());
		res.addAll(objectWithIdTestCollections.values());
		return res;
	}
	
	/**
	 * Builds one new instance per class; the first class without an accessible no-argument
	 * constructor aborts the whole call with a RuntimeException.
	 */
	public List<BasicObjectTestCollection> getAllTestCollections() {
		final List<Class<? extends BasicObjectTestCollection>> classes = getAllTestCollectionClasses();
		List<BasicObjectTestCollection> res = new ArrayList<>(classes.size());
		for (Class<? extends BasicObjectTestCollection> clazz : classes) {
			try {
				// Class.newInstance also propagates any exception thrown inside the constructor
				// itself.
				res.add(clazz.newInstance());
			} catch (InstantiationException e) {
				throw new RuntimeException("TestCollection must have constructor without parameters.", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("TestCollection must have public constructor without parameters.", e);
			}
		}
		
		return res;
	}
	
	public List<ObjectWithIdTestCollection> getObjectWithIdTestCollections() {
		final List<Class<? extends ObjectWithIdTestCollection>> classes = getObjectWithIdTestCollectionClasses();
		List<ObjectWithIdTestCollection> res = new ArrayList<>(classes.size());
		for (Class<? extends ObjectWithIdTestCollection> clazz : classes) {
			try {
				res.add(clazz.newInstance());
			} catch (InstantiationException e) {
				throw new RuntimeException("TestCollection must have constructor without parameters.", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("TestCollection must have public constructor without parameters.", e);
			}
		}
		
		return res;
	}
	
	/**
	 * Looks up the exact class, not its superclasses, returning a new instance from whichever map
	 * has it.
	 */
	public BasicObjectTestCollection getCollectionByObjectClass(@Nonnull Class<? extends JsonLdObject> objectClass) {
		try {
			Class<? extends BasicObjectTestCollection> res;
			
			res = basicTestCollections.get(objectClass);
			if (res != null) return res.newInstance();
			
			res = objectWithIdTestCollections.get(objectClass);
			if (res != null) return res.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("TestCollection must have constructor without parameters.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("TestCollection must have public constructor without parameters.", e);
		}
		
		// Reached only when neither map has an entry for the given class.
		throw new RuntimeException("No BasicObjectTestCollection or ObjectWithIdTestCollection registered for " + objectClass.getName());
	}
	
	/**
	 * Consults only the with-id map, so an object class registered only with a basic collection
	 * ends in the exception below.
	 */
	public ObjectWithIdTestCollection getCollectionByObjectWithIdTestCollectionClass(@Nonnull Class<? extends JsonLdObjectWithId> objectClass) {
		try {
			Class<? extends ObjectWithIdTestCollection> res;
			
			res = objectWithIdTestCollections.get(objectClass);
			if (res != null) return res.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("TestCollection must have constructor without parameters.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("TestCollection must have public constructor without parameters.", e);
		}
		
		throw new RuntimeException("No ObjectWithIdTestCollection registered for " + objectClass.getName());
	}
}
