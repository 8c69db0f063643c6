/*
 * Static assertion helpers for tests: checks that a URI path ends with a given suffix, with or
 * without a trailing slash. ComparePrecision is a set of flags that controls how far the test
 * collections compare two objects. The static assertSame looks up the collection for a class
 * through TestCollectionIndex and hands the comparison to it.
 */
package be.zalbera.ilabt.util.jsonld.test;

import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.net.URI;

import javax.annotation.Nullable;

import org.hamcrest.MatcherAssert;

import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class CommonTest {

    /**
     * The expected end must not carry its own trailing slash. A path that ends with one is checked
     * against end plus "/": the path "/api/images/" with end "/images" passes.
     */
    public static void assertUriPathEndsWith(URI uri, String end) {
	    assert !end.endsWith("/");

        String path = uri.getPath();
        MatcherAssert.assertThat("actual has no URI", path, is(notNullValue()));
	    if (path.endsWith("/")) {
		    MatcherAssert.assertThat("actual URI does not end as expected",
			    path, endsWith(end + "/"));
	    } else {
		    MatcherAssert.assertThat("actual URI does not end as expected",
			    path, endsWith(end));
	    }
    }

	/**
	 * Assure that an URI's path ends with /resourceName/id (/resourceName if id was null)
	 * @param uri           the URI object
	 * @param resourceName  the name of the REST resource, eg "images"
	 * @param id            the id of the object
	 */
	public static void assertUriPathEndsWith(URI uri, String resourceName, Object id) {
		MatcherAssert.assertThat("URI was null", uri, is(notNullValue()));

		assert !resourceName.contains("/");

		String path = uri.getPath();
		MatcherAssert.assertThat("actual has no URI", path, is(notNullValue()));
		String end;
		// With resourceName "images" and id 5 the expected end is "/images/5"; with a null id it
		// is just "/images". The id is turned into text by string concatenation.
		if (id == null) {
			end = "/" + resourceName;
		} else {
			end = "/" + resourceName + "/" + id;
		}
		// A trailing slash in the path is accepted: "/v1/images/5/" passes for the end
		// "/images/5".
		if (path.endsWith("/")) {
			MatcherAssert.assertThat("actual URI does not end as expected",
					path, endsWith(end + "/"));
		} else {
			MatcherAssert.assertThat("actual URI does not end as expected",
					path, endsWith(end));
		}
	}

	/**
	 * compareId false means the whole object is skipped. compareExtraIds, expectActualHasUri and
	 * expectActualHasSearchLinks are read by the id-aware collection, and compareDetails by the
	 * base comparison.
	 */
	public static class ComparePrecision {
		/**
		 * The constructor order is id, extra ids, URI, search links, details, which differs from
		 * the field order; IGNORE_URI therefore compares details but does not expect a URI or
		 * search links.
		 */
		public static final ComparePrecision FULL = new ComparePrecision(true, true, true, true, true);
		public static final ComparePrecision IGNORE_URI = new ComparePrecision(true, true, false, false, true);
		public static final ComparePrecision IGNORE_SEARCH = new ComparePrecision(true, true, true, false, true);

		/**
		 * The ID_ variants turn details off. The MINIMAL_ variants also skip the extra-id
		 * comparison.
		 */
		public static final ComparePrecision ID_ONLY = new ComparePrecision(true, true, false, false, false);
		public static final ComparePrecision ID_AND_URI_ONLY = new ComparePrecision(true, true, true, false, false);
		public static final ComparePrecision ID_AND_REFS_ONLY = new ComparePrecision(true, true, true, true, false);

		public static final ComparePrecision MINIMAL_ID_ONLY = new ComparePrecision(true, false, false, false, false);
		public static final ComparePrecision MINIMAL_ID_AND_URI_ONLY = new ComparePrecision(true, false, true, false, false);
		public static final ComparePrecision MINIMAL_ID_AND_REFS_ONLY = new ComparePrecision(true, false, true, true, false);

		/**
		 * This is the only preset with compareId false, so it is the only one for which mustIgnore
		 * returns true.
		 */
		public static final ComparePrecision IGNORE_COMPLETELY = new ComparePrecision(false, false, false, false, false);

		private final boolean compareId;
		private final boolean compareExtraIds;
		private final boolean compareDetails;
		private final boolean expectActualHasUri;
		private final boolean expectActualHasSearchLinks;

		/**
		 * The constructor is package-private, so precisions are built only in this package, either
		 * from the presets or by the collections themselves.
		 */
		ComparePrecision(
				boolean compareId,
				boolean compareExtraIds,
				boolean expectActualHasUri,
				boolean expectActualHasSearchLinks,
				boolean compareDetails) {
			this.compareId = compareId;
			this.compareExtraIds = compareExtraIds;
			this.compareDetails = compareDetails;
			this.expectActualHasUri = expectActualHasUri;
			this.expectActualHasSearchLinks = expectActualHasSearchLinks;

			// Without an id comparison, details, URI and search-link checks cannot be requested;
			// compareExtraIds is not checked by these asserts.
			if (! compareId) {
				assert ! compareDetails;
				assert ! expectActualHasUri;
				assert ! expectActualHasSearchLinks;
			}
		}

		public boolean mustIgnore() {
			return ! compareId;
		}

		public boolean mustCompareExtraIds() {
			return compareExtraIds;
		}

		public boolean mustCompareDetails() {
			return compareDetails;
		}

		public boolean mustExpectActualHasUri() {
			return expectActualHasUri;
		}

		public boolean mustExpectActualHasSearchLinks() {
			return expectActualHasSearchLinks;
		}
	}

	/**
	 * The collection comes back untyped, so the call is not checked against clazz at compile time.
	 */
	public static <T extends PrimaryIdObject>  void assertSame(Class<T> clazz, T actual, T expected,
			ComparePrecision base,
			@Nullable ComparePrecision references) {
		BasicObjectTestCollection toc = TestCollectionIndex.get().getCollectionByObjectClass(clazz);
		toc.assertSame(actual, expected, base, references);
	}

}
