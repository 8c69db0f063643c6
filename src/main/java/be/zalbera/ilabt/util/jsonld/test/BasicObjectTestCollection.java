/*
 * Keeps an ordered list of builders for test objects of one type and compares an actual object
 * with an expected one at a chosen precision. Each lookup builds a fresh object with create(), and
 * setUri can swap a stored builder for an updated one. assertSame checks that actual is non-null
 * and hands field checks to the subclass's assertSameDetails. It then reads the references of both
 * objects through ReferenceAccessorHelper instances built from builder copies. Reference lists are
 * matched element by element by id or URI and compared again through the collection that
 * TestCollectionIndex returns for the referenced class, while single references are compared by id
 * or URI only.
 */
package be.zalbera.ilabt.util.jsonld.test;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceAccessorHelper;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceAccessorHelper.ReferenceId;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.test.CommonTest.ComparePrecision;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.hamcrest.MatcherAssert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * T is the object type under test and B the builder that creates it; subclasses fill all with one
 * builder per test object.
 */
public abstract class BasicObjectTestCollection
		<T extends JsonLdObject,
				B extends JsonLdObjectBuilder<T>> {
	private static final Logger LOG = LoggerFactory.getLogger(BasicObjectTestCollection.class);

	/**
	 * The position in this list is the index used by every by-index method and by the fixture file
	 * name.
	 */
	protected List<B> all;
	protected Class<T> objectClass;
	protected Class<B> builderClass;

	/**
	 * The asserts only run when the JVM has assertions enabled, so a null class is not otherwise
	 * rejected here.
	 */
	public BasicObjectTestCollection(@NotNull Class<T> objectClass, @NotNull Class<B> builderClass) {
		assert objectClass  != null;
		assert builderClass != null;
		all = new ArrayList<>();
		this.objectClass = objectClass;
		this.builderClass = builderClass;
	}

	/**
	 * The stored builder is replaced by whatever setUriRecursive returns, so later lookups at this
	 * index build objects from the updated builder.
	 */
	public void setUri(int index, UriTool uriTool)
			throws URISyntaxException {
		assert uriTool != null;
		B orig = all.get(index);
		B updated = uriTool.setUriRecursive(orig, false);
		all.set(index, updated);
	}

	public Class<B> getBuilderClass() {
		return builderClass;
	}

	public Class<T> getObjectClass() {
		return objectClass;
	}

	/**
	 * Each call builds a new object from the stored builder, so two calls never return the same
	 * instance.
	 */
	public T getByIndex(int index) {
		return all.get(index).create();
	}

	/**
	 * Results follow the order of the arguments, a repeated index yields two separate objects, and
	 * an index outside the list throws IndexOutOfBoundsException.
	 */
	public List<T> getByIndexes(int... indexes) {
		List<T> res = new ArrayList<>();
		for (int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			res.add(all.get(index).create());
		}
		return res;
	}

	public B getBuilderByIndex(int index) {
		return all.get(index);
	}

	/**
	 * The name comes from the lower-cased simple class name: for a class named Image and index 2
	 * this returns "fixtures/image-2.json".
	 */
	public String getFixtureByIndex(int index) {
		String objectPath = objectClass.getSimpleName().toLowerCase();
		assert objectPath != null;
		assert !objectPath.trim().isEmpty();
		return "fixtures/" +  objectPath + "-" + index + ".json";
	}

	public List<T> getAll() {
		List<T> res = new ArrayList<>();
		for (B t : all) {
			res.add(t.create());
		}
		return res;
	}
	/**
	 * The unmodifiable view still reflects builders later swapped in by setUri, but callers cannot
	 * add or remove entries through it.
	 */
	public List<B> getAllBuilders() {
		return Collections.unmodifiableList(all);
	}

	public int getSize() {
		return all.size();
	}

	public abstract void assertSameDetails(T actual, T expected);

	/**
	 * The helper always gets this collection's builderClass, so it is only meant for objects of
	 * this collection's type.
	 */
	protected ReferenceAccessorHelper objectToReferenceAccessorHelper(JsonLdObject object) {
		// the accessors are read from a builder copy of the object
		JsonLdObjectBuilder builder = JsonLdObjectsMetaData.createBuilderCopy(object);
		return new ReferenceAccessorHelper(builderClass, builder);
	}

	/**
	 * base controls how the object itself is compared. A null references precision means that
	 * actual must carry no references at all, while a non-null one sets how far referenced objects
	 * are compared.
	 */
	public void assertSame(T actual, T expected,
						   ComparePrecision base,
						   @Nullable ComparePrecision references) {
		assert base != null;
		// This return comes before any null check, so with an ignoring precision even a null
		// actual passes.
		if (base.mustIgnore()) return;

		assert expected != null;

		MatcherAssert.assertThat(actual, is(notNullValue()));

		if (base.mustCompareDetails())
			assertSameDetails(actual, expected);

		// With no reference precision, every reference slot of actual, list or single, must be
		// null.
		if (references == null) {
			ReferenceAccessorHelper actualReferenceAccessorHelper = objectToReferenceAccessorHelper(actual);

			Collection<ReferenceId> rids = actualReferenceAccessorHelper.getReferenceIds();
			for (final ReferenceId rid : rids) {
				if (actualReferenceAccessorHelper.isList(rid)) {
					Collection<? extends JsonLdObjectWithUri> referenceList = actualReferenceAccessorHelper.getCollection(rid);
					MatcherAssert.assertThat(referenceList, is(nullValue()));
				} else {
					JsonLdObjectWithUri referenceObject = actualReferenceAccessorHelper.get(rid);
					MatcherAssert.assertThat(referenceObject, is(nullValue()));
				}
			}
		} else if (! references.mustIgnore()) {
			// start again for child references
			ReferenceAccessorHelper actualReferenceAccessorHelper = objectToReferenceAccessorHelper(actual);
			ReferenceAccessorHelper expectedReferenceAccessorHelper = objectToReferenceAccessorHelper(expected);

			// Both objects must expose the same number of reference ids before they can be paired
			// by position below.
			int referenceIdCount = actualReferenceAccessorHelper.getReferenceIds().size();

			MatcherAssert.assertThat(referenceIdCount,
					is(equalTo(expectedReferenceAccessorHelper.getReferenceIds().size())));

			List<ReferenceId> actualReferenceIds = new ArrayList<ReferenceId>(actualReferenceAccessorHelper.getReferenceIds()); // clone needed

			for (int i = 0; i < referenceIdCount; i++) {
				ReferenceId actualRefId = actualReferenceIds.get(i);
				// The expected side is looked up by matching the actual reference id, not by
				// position, so ordering differences between the two helpers do not matter.
				ReferenceId expectedRefId = expectedReferenceAccessorHelper.getReferenceIdByReferenceId(actualRefId);

				MatcherAssert.assertThat("assumption error in test framework",
						expectedRefId, is(notNullValue()));

				// References whose accessors have callbacks are only logged and skipped, so they
				// never fail the comparison.
				if (actualReferenceAccessorHelper.hasAnyAccessorCallback(actualRefId)) {
					// we cannot compare this, since there is a getter callback in it, which by default
					// could do anything.
					LOG.warn("BEWARE: There is accessor based callback in " + actualRefId + " for class " + actual.getClass().getName() +
							". This cannot be compared automatically! So this assertSame call will ignore this!");
				} else if (actualReferenceAccessorHelper.isList(actualRefId)) {
					Class<? extends JsonLdObjectWithUri> referenceClass = actualRefId.getObjectClass();

					Collection<? extends JsonLdObjectWithUri> expectedReferenceList = expectedReferenceAccessorHelper.getCollection(expectedRefId);
					Collection<? extends JsonLdObjectWithUri> actualReferenceList = actualReferenceAccessorHelper.getCollection(actualRefId);

					// This is the collection used for the recursive comparison of each list
					// element below.
					BasicObjectTestCollection referenceTestObjectCollection = TestCollectionIndex.get().getCollectionByObjectClass(referenceClass);

					// A null expected list requires a null actual list, while a non-null one
					// requires an actual list of equal size.
					if (expectedReferenceList == null) {
						MatcherAssert.assertThat("reference list was not null for " + actual.getClassName() + "." + actualRefId,
								actualReferenceList, is(nullValue()));
					} else {
						MatcherAssert.assertThat("reference list was null for " + actual.getClassName() + "." + actualRefId,
								actualReferenceList, is(notNullValue()));
						MatcherAssert.assertThat("reference list size differs for " + actual.getClassName() + "." + actualRefId,
								actualReferenceList, hasSize(expectedReferenceList.size()));

						// For each expected element the whole actual list is scanned. The match is
						// compared with a base precision that always checks the id and takes its
						// other flags from references, and IGNORE_COMPLETELY stops recursion one
						// level down.
						for (JsonLdObjectWithUri expectedReference : expectedReferenceList) {
							// Whether matching is by id or by URI is decided from the expected
							// element, and every actual element is then cast the same way.
							boolean hasId = expectedReference instanceof JsonLdObjectWithId;
							JsonLdObjectWithId expectedReferenceWithId = hasId ? (JsonLdObjectWithId)expectedReference : null;
							// An expected element whose id is null cannot be matched, so it is
							// skipped with a warning instead of failing.
							if (hasId && expectedReferenceWithId.getId() == null) {
								LOG.warn("Not comparing reference list content, because expected reference list has no IDs");
								continue;
							}
							JsonLdObjectWithUri actualReference = null;
							// The scan does not stop at the first hit, so that a second actual
							// element with the same id or URI is detected.
							for (JsonLdObjectWithUri curActualReference  : actualReferenceList) {
								JsonLdObjectWithId curActualReferenceWithId = hasId ? (JsonLdObjectWithId)curActualReference : null;
								if (hasId)
									MatcherAssert.assertThat("reference list had null actual id for " + actual.getClassName() + "." + actualRefId,
										curActualReferenceWithId.getId(), is(notNullValue()));
								boolean foundIt = false;
								if (hasId) {
									foundIt = curActualReferenceWithId.getId().equals(expectedReferenceWithId.getId());
								} else {
									// Matching by URI requires both URIs to be non-null, so two
									// elements without a URI never match.
									if ((curActualReference.getUri() != null) &&
											(expectedReference.getUri() != null) &&
											curActualReference.getUri().equals(expectedReference.getUri())
									) {
										foundIt = true;
									}
								}

								// actualReference is still null on the first hit, so a second hit
								// for one expected element fails the assertion.
								if (foundIt) {
									MatcherAssert.assertThat("Duplicate object in reference List for " +
													actual.getClassName() + "." + actualRefId,
											actualReference, is(nullValue()));
									actualReference = curActualReference;
								}
							}

							MatcherAssert.assertThat("expected to find " + referenceClass.getSimpleName() + " " + (expectedReferenceWithId == null ? "" : expectedReferenceWithId.getId()) + " in list, but did not find it",
								actualReference, is(notNullValue()));

							// note the changed references ComparePrecision
							referenceTestObjectCollection.assertSame(actualReference, expectedReference,
									new ComparePrecision(true,
											references.mustCompareExtraIds(),
											references.mustExpectActualHasUri(),
											references.mustExpectActualHasSearchLinks(),
											references.mustCompareDetails()
										),
									ComparePrecision.IGNORE_COMPLETELY);
						}
					}
				} else {
					Class<? extends JsonLdObjectWithUri> referenceClass =  actualRefId.getObjectClass();

					JsonLdObjectWithUri  expectedReferenceObject = expectedReferenceAccessorHelper.get(expectedRefId);
					JsonLdObjectWithUri    actualReferenceObject = actualReferenceAccessorHelper.get(actualRefId);

					TestCollectionIndex.get().getCollectionByObjectClass(referenceClass);

					// A null expected reference requires a null actual one. Otherwise the actual
					// reference must exist and carry the same id, or the same URI when the
					// referenced class has no id.
					if (expectedReferenceObject == null) {
						MatcherAssert.assertThat("reference was NOT null as expected for " + actual.getClassName() + "." + actualRefId,
								actualReferenceObject, is(nullValue()));
					} else {
						MatcherAssert.assertThat("reference was null for " + actual.getClassName() + "." + actualRefId,
								actualReferenceObject, is(notNullValue()));

						// The choice is made from the declared class of the reference id, not from
						// the runtime class of the referenced objects.
						if (JsonLdObjectWithId.class.isAssignableFrom(referenceClass)) {
							// reference by ID

							JsonLdObjectWithId expectedReferenceObjectWithId = (JsonLdObjectWithId)expectedReferenceObject;
							JsonLdObjectWithId   actualReferenceObjectWithId = (JsonLdObjectWithId)actualReferenceObject;

							MatcherAssert.assertThat("reference id wrong for " + actual.getClassName() + "." + actualRefId,
									actualReferenceObjectWithId.getId(), is(equalTo(expectedReferenceObjectWithId.getId())));
						} else {
							// reference by URI

							MatcherAssert.assertThat("reference uri wrong for " + actual.getClassName() + "." + actualRefId,
									actualReferenceObject.getUri(), is(equalTo(expectedReferenceObject.getUri())));
						}
					}
				}
			}
		}
	}

	/**
	 * Give a human representation for this object.
	 */
	@Override
	public String toString() {
		// For a class named Image this gives "Image test objects".
		return "" + objectClass.getSimpleName() + " test objects";
	}

	/**
	 * Subclasses can override this to change how fixtures for this type are minimized; by default
	 * parents and children are fully embedded.
	 */
	public Minimization getFixtureMinimization() {
		return Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN;
	}
}
