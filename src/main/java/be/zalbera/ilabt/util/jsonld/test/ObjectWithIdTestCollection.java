/*
 * Adds id-based lookups and id, URI and search-link assertions to the base test collection, for
 * objects that have both an id and a URI. Fixture names and expected URI paths use the URL object
 * name from JsonLdObjectsMetaData instead of the class name. assertSame first runs the base
 * comparison of details and references, then the id and extra-id checks. It then checks the URI
 * path and search links as the precision asks. Objects that the metadata marks as singletons skip
 * the id checks and are expected to have a URI ending in the resource name alone.
 */
package be.zalbera.ilabt.util.jsonld.test;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;
import be.zalbera.ilabt.util.jsonld.test.CommonTest.ComparePrecision;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.hamcrest.MatcherAssert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public abstract class ObjectWithIdTestCollection
		<I, T extends JsonLdObjectWithId<I> & JsonLdObjectWithUri, B extends JsonLdObjectWithIdBuilder<I, T> & JsonLdObjectWithUriBuilder<T>
				> extends BasicObjectTestCollection<T, B> {
	private static final Logger LOG = LoggerFactory.getLogger(ObjectWithIdTestCollection.class);

	private Class<I> idClass;
	/**
	 * Metadata for the package of objectClass, used here only to find out whether an expected
	 * object is a singleton.
	 */
	private JsonLdObjectsMetaData jsonLdObjectsMetaData;

	public ObjectWithIdTestCollection(@Nonnull Class<I> idClass, @Nonnull Class<T> objectClass, @Nonnull Class<B> builderClass) {
		super(objectClass, builderClass);
		all = new ArrayList<>();
		this.idClass = idClass;

		jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(objectClass.getPackage().getName());
	}

	/**
	 * Hook called before every id lookup so that subclasses can prepare their builders; it does
	 * nothing by default.
	 */
	protected void link() {
	}

	public Class<I> getIdClass() {
		return idClass;
	}

	@Override
	public void setUri(int index, UriTool uriTool)
			throws URISyntaxException {
		assert uriTool != null;
		// The URL object name for the class must be non-empty; the builder is then replaced
		// exactly as in the base class.
		String objectPath = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
		assert objectPath != null;
		assert !objectPath.trim().isEmpty();

		B origBuilder = all.get(index);
		B updated = uriTool.setUriRecursive(origBuilder, false);
		all.set(index, updated);
	}

	@Override
	public String getFixtureByIndex(int index) {
		// With a URL object name of "images" and index 3 this returns "fixtures/images-3.json".
		String objectPath = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
		assert objectPath != null;
		assert !objectPath.trim().isEmpty();
		return "fixtures/" + objectPath + "-" + index + ".json";
	}

	/**
	 * Returns a new object from the first builder whose non-null id equals the argument, or null
	 * when none matches, so a null id never finds anything.
	 */
	public T getById(I id) {
		link();

		for (B t : all) {
			if ((t.getId() != null) && (t.getId().equals(id))) {
				return t.create();
			}
		}

		return null;
	}

	public B getBuilderById(I id) {
		link();

		for (B t : all) {
			if ((t.getId() != null) && (t.getId().equals(id))) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Walks a caller-supplied list and returns the first element whose id equals the argument, or
	 * null when there is none.
	 */
	public T searchListById(List<T> list, I id) {
		link();

		for (T t : list) {
			if (t.getId().equals(id))
				return t;
		}
		return null;
	}

	public B searchBuilderListById(List<B> list, I id) {
		link();

		for (B b : list) {
			if (b.getId().equals(id))
				return b;
		}
		return null;
	}

	/**
	 * The result has one entry per argument, in order, with null where an id is unknown.
	 */
	public List<T> getByIds(I... ids) {
		link();

		List<T> res = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			I id = ids[i];
			res.add(getById(id));
		}
		return res;
	}

	public List<B> getBuildersByIds(I... ids) {
		link();

		List<B> res = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			I id = ids[i];
			res.add(getBuilderById(id));
		}
		return res;
	}

	/**
	 * Subclasses compare any ids besides the primary one here; this runs only when the precision
	 * asks for extra ids.
	 */
	public abstract void assertSameExtraIds(T actual, T expected);

	@Override
	public abstract void assertSameDetails(T actual, T expected);

	/**
	 * Subclasses check here that actual carries its search links; this runs only when the
	 * precision requests it.
	 */
	public abstract void assertSearchLinks(T actual);

	@SuppressWarnings("unchecked")
	@Override
	public void assertSame(T actual, T expected,
						   ComparePrecision base,
							   @Nullable ComparePrecision references) {
		assert base != null;
		// An ignoring precision returns before any check, like the base class does.
		if (base.mustIgnore()) return;

		MatcherAssert.assertThat(expected, is(notNullValue()));
		MatcherAssert.assertThat(actual, is(notNullValue()));

		// The base class runs the details and reference checks first, so a failure there is
		// reported before any id or URI mismatch.
		super.assertSame(actual, expected, base, references);

		assert expected != null;
		final T expectedT = expected;
		MatcherAssert.assertThat(actual, is(notNullValue()));
		final T actualT = actual;

		// Singleton status is taken from the expected object and decides both the id checks and
		// the expected URI form.
		boolean isSingleton = jsonLdObjectsMetaData.isSingleton(expectedT);

		if (!isSingleton) {
			// An expected object without an id accepts any actual id.
			if (expectedT.getId() != null) {
				MatcherAssert.assertThat(actualT.getId(), is(equalTo(expectedT.getId())));
			}

			if (base.mustCompareExtraIds())
				assertSameExtraIds(actualT, expectedT);
		}

		if (base.mustExpectActualHasUri()) {
			String objectPath = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
			assert objectPath != null;
			assert !objectPath.trim().isEmpty();

			// With the URL object name "images" and id 7 the path must end in "/images/7". A
			// singleton's path must end in "/images".
			if (!isSingleton)
				CommonTest.assertUriPathEndsWith(actualT.getUri(), objectPath, actualT.getId());
			else
				CommonTest.assertUriPathEndsWith(actualT.getUri(), objectPath, null);
		}

		if (base.mustExpectActualHasSearchLinks())
			assertSearchLinks(actualT);
	}

	/**
	 * This form always requires search links as well.
	 */
	public void assertSameAndExpectActualHasUri(T actualT, T expectedT) {
		assertSameAndExpectActualHasUri(actualT, expectedT, true);
	}


	public void assertSameAndExpectActualHasUri(T actualT, T expectedT, boolean actualMustHaveSearchLinks) {
		// Ids, extra ids, the URI and details are compared, while referenced objects are compared
		// with ID_ONLY.
		assertSame(actualT, expectedT, new ComparePrecision(true, true, true, actualMustHaveSearchLinks, true), ComparePrecision.ID_ONLY);
	}

	public void assertSameButIgnoreUri(T actualT, T expectedT) {
		// The same as above, except that no URI or search links are expected on actual.
		assertSame(actualT, expectedT, new ComparePrecision(true, true, false, false, true), ComparePrecision.ID_ONLY);
	}

	/**
	 * Give a human representation for this object.
	 */
	@Override
	public String toString() {
		return "" + objectClass.getSimpleName() + " test objects";
	}
}
