/*
 * Checks which JSON-LD object class `JsonLdObjectsMetaData.getObjectClassFromUri` resolves for a
 * range of URI paths, using one metadata instance shared by all tests. The expected behaviour is
 * that a `testinstance` path segment maps to `TestInstance`, whatever segments come before or
 * after it and with or without a trailing slash. A path with no known segment, or an empty path,
 * must throw `IllegalArgumentException`.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.net.URI;
import java.net.URISyntaxException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.BeforeClass;
import org.junit.Test;

public class FedmonApiCommonTest {

    /**
     * Static so that `beforeClass` fills it once and every test method reads the same instance.
     */
    private static JsonLdObjectsMetaData jsonLdObjectsMetaData;

    @BeforeClass
    public static void beforeClass() {
        // The metadata is requested for the package that holds `Testbed`, which is also where
        // `TestInstance` lives.
        jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
    }

    @Test
    public void testGetObjectClassFromUri0() throws URISyntaxException {
        // Base case: the type segment is followed by an id segment.
        URI uri = new URI("https://127.0.0.1/testinstance/id");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri1() throws URISyntaxException {
        // Same as the previous case, but with a trailing slash and no id.
        URI uri = new URI("https://127.0.0.1/testinstance/");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri2() throws URISyntaxException {
        // No trailing slash and no id, so `testinstance` is the last segment.
        URI uri = new URI("https://127.0.0.1/testinstance");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri3() throws URISyntaxException {
        // Segments before the type segment must not affect which class is found.
        URI uri = new URI("https://127.0.0.1/blabla/testinstance/id");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri4() throws URISyntaxException {
        URI uri = new URI("https://127.0.0.1/blabla/testinstance/");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri5() throws URISyntaxException {
        URI uri = new URI("https://127.0.0.1/blabla/testinstance");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri6() throws URISyntaxException {
        URI uri = new URI("https://127.0.0.1/blabla/blibli/testinstance/id");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri7() throws URISyntaxException {
        // A numeric id resolves the same way as a text id.
        URI uri = new URI("https://127.0.0.1/testinstance/5");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test
    public void testGetObjectClassFromUri8() throws URISyntaxException {
        // The trailing `result` segment does not override the earlier `testinstance` segment: the
        // expected class is still `TestInstance`.
        URI uri = new URI("https://127.0.0.1/bla/testinstance/result");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testGetObjectClassFromUri9() throws URISyntaxException {
        // `unknown` matches no class, so the call must throw; the assertion below is never
        // reached.
        URI uri = new URI("https://127.0.0.1/bla/unknown/"
                                  + "id");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testGetObjectClassFromUri10() throws URISyntaxException {
        // A root path with no segments at all must also throw `IllegalArgumentException`.
        URI uri = new URI("https://127.0.0.1/");
        Class res = jsonLdObjectsMetaData.getObjectClassFromUri(uri);
        MatcherAssert.assertThat(res, Matchers.is(Matchers.equalTo(TestInstance.class)));
    }

}
