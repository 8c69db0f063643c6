/*
 * Builds a fixed set of test-instance fixtures and the assertions used to compare them with
 * objects returned by the web API. The constructor draws frequencies, servers, users, test
 * definitions and email configs from the sibling collections and wires them into builders. It adds
 * six instances plus a seventh copy of the first whose embedded objects are reduced to ids.
 * getAllNormal and getAllNormalBuilders leave that copy out. createTestInstanceWithUris makes an
 * expected form carrying URIs, and the assert methods compare instances by their fields and by the
 * ids of linked objects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestEmailConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

/**
 * A collection of TestInstances to use in tests.
 */
public class TestInstancesTestCollection extends ObjectWithIdTestCollection<Integer, TestInstance, TestInstanceBuilder> {
    /**
     * The six instances without the minimized duplicate, in id order 9 to 14; the list is
     * unmodifiable, but the builders in it are the same objects held in all.
     */
    private final List<TestInstanceBuilder> allNormal;
    /**
     * Field initializers run after super(...) and before the rest of the constructor body, so this
     * collection is ready when the constructor looks up "ping" and "anyGetVersion".
     */
    private TestDefinitionsTestCollection testDefinitionsTestCollection = new TestDefinitionsTestCollection();
    private TestEmailConfigTestCollection testEmailConfigTestCollection = new TestEmailConfigTestCollection();
    
    public TestInstancesTestCollection() {
        super(Integer.class, TestInstance.class, TestInstanceBuilder.class);
        
        final FrequencyTestCollection frequencyTestCollection = new FrequencyTestCollection();
        final ServerTestCollection serverTestCollection = new ServerTestCollection();
        final UserTestCollection userTestCollection = new UserTestCollection();
              
        // Later checks require frequencies at indices 0 and 1 to report isNever() false and the
        // one at index 2 to report true.
        final Frequency frequency1 = frequencyTestCollection.getByIndex(0);
        final Frequency frequency2 = frequencyTestCollection.getByIndex(1);
        final Frequency frequency3 = frequencyTestCollection.getByIndex(2);
        
        // Both definitions are reduced to their ids (ID_ONLY), so each instance embeds only a
        // reference to its test definition.
        final TestDefinition pingTestDefinition = new TestDefinitionBuilder(testDefinitionsTestCollection.getById("ping")).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        final TestDefinition getVersionTestDefinition = new TestDefinitionBuilder(testDefinitionsTestCollection.getById("anyGetVersion")).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);

        User testerUser = userTestCollection.getById("tester-a");
        
        // Ids are handed out by post-increment, so the six instances get 9 through 14; the asserts
        // after each builder check the counter and only run when Java assertions are enabled.
        Integer id = 9; Map<String, Object> parameters = new HashMap<>();
        
        parameters = new HashMap<>();
        // Each instance gets a new map, so no two builders share one parameters object.
        parameters.put("server", serverTestCollection.getById(99));
        parameters.put("user", testerUser);
        parameters.put("use_proxy", "true");
        TestInstanceBuilder testInstance1 = new TestInstanceBuilder()
            .setId(id++).setName("pingA").setTestDefinition(pingTestDefinition).setTestVersion("prod").setEnabled(true).setFrequency(frequency1).setParameters(parameters).setSelfTestImmune(false);
        assert id == 10;
        
        parameters = new HashMap<>();
        parameters.put("server", serverTestCollection.getById(100));
        parameters.put("am_version", "2");
        // A list value shows that parameters are not limited to strings and linked objects.
        parameters.put("list_test", Arrays.asList("blah", "blih", "bloh"));
        TestInstanceBuilder testInstance2 = new TestInstanceBuilder()
            .setId(id++).setName("getVersionB").setTestDefinition(getVersionTestDefinition).setTestVersion("test").setEnabled(true).setFrequency(frequency2).setParameters(parameters).setEmailParameter(testEmailConfigTestCollection.getByIndex(0)).setSelfTestImmune(false);
        assert id == 11;
        
        parameters = new HashMap<>();
        parameters.put("server", serverTestCollection.getById(100));
        TestInstanceBuilder testInstance3 = new TestInstanceBuilder()
            .setId(id++).setName("pingB").setTestDefinition(pingTestDefinition).setTestVersion("test").setEnabled(false).setFrequency(frequency1).setParameters(parameters).setSelfTestImmune(true);
        assert id == 12;
        
        parameters = new HashMap<>();
        parameters.put("server", serverTestCollection.getById(99));
        TestInstanceBuilder testInstance4 = new TestInstanceBuilder()
            .setId(id++).setName("getVersionA").setTestDefinition(getVersionTestDefinition).setTestVersion("prod").setEnabled(true).setFrequency(frequency3).setParameters(parameters);
        assert id == 13;

        parameters = new HashMap<>();
        parameters.put("server", serverTestCollection.getById(101));
        parameters.put("am_version", "3");
        parameters.put("alternative_test_class", "Test");
        parameters.put("context-file", "test context file content");
        // The same tester user is reused here as in pingA, so two instances share one user id.
        assert testerUser != null;
        parameters.put("user", testerUser);
        TestInstanceBuilder testInstance5 = new TestInstanceBuilder()
            .setId(id++).setName("getVersionC").setTestDefinition(getVersionTestDefinition).setTestVersion("prod").setEnabled(true).setFrequency(frequency3).setParameters(parameters);
        assert id == 14;
        
        parameters = new HashMap<>();
        parameters.put("server", serverTestCollection.getById(101));
        TestInstanceBuilder testInstance6 = new TestInstanceBuilder()
            .setId(id++).setName("pingC").setTestDefinition(pingTestDefinition).setTestVersion("prod").setEnabled(true).setFrequency(frequency3).setParameters(parameters);
        
        //add a dup of testInstance1 that has minimized objects in it:
        TestInstanceBuilder testInstance1b = new TestInstanceBuilder(testInstance1.create())
                .setTestDefinition(new TestDefinitionBuilder(pingTestDefinition).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setServerParameter(new ServerBuilder(testInstance1.getServerParameter()).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setUserParameter(new UserBuilder(testInstance1.getUserParameter()).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        
        // all comes from the superclass; the duplicate is last, so indices 0 to 5 match allNormal.
        all.addAll(Arrays.asList(testInstance1, testInstance2, testInstance3, testInstance4, testInstance5, testInstance6, testInstance1b));
        allNormal = Collections.unmodifiableList(Arrays.asList(testInstance1, testInstance2, testInstance3, testInstance4, testInstance5, testInstance6));
        
        // These checks fail the constructor at once if the frequency fixtures change their never
        // setting, with expected values false, false, false, true, true, true.
        MatcherAssert.assertThat(testInstance1.getFrequency().isNever(), Matchers.is(false));
        MatcherAssert.assertThat(testInstance2.getFrequency().isNever(), Matchers.is(false)); 
        MatcherAssert.assertThat(testInstance3.getFrequency().isNever(), Matchers.is(false));
        MatcherAssert.assertThat(testInstance4.getFrequency().isNever(), Matchers.is(true));
        MatcherAssert.assertThat(testInstance5.getFrequency().isNever(), Matchers.is(true));
        MatcherAssert.assertThat(testInstance6.getFrequency().isNever(), Matchers.is(true));
    }
    
    public List<TestInstanceBuilder> getAllNormalBuilders() {
        return allNormal;
    }
    
    /**
     * Calls create() on each builder on every call, so callers get new TestInstance objects and
     * the list they get back can be changed.
     */
    public List<TestInstance> getAllNormal() {
        return allNormal.stream().map(TestInstanceBuilder::create).collect(Collectors.toList());
    }
    
    /**
     * Returns a builder for the form the API is expected to return under uriStart: for uriStart
     * "base" and id 9 the instance URI is "base/testinstance/9". uriStart must not end in "/",
     * since that would double the slash.
     */
    public static TestInstanceBuilder createTestInstanceWithUris(TestInstance orig, String uriStart) throws URISyntaxException {
        assert !uriStart.endsWith("/");
        TestInstanceBuilder updated = new TestInstanceBuilder(orig);
        updated.setUri(new URI(uriStart + "/testinstance/" + orig.getId()));
        // The test definition is rebuilt from its id alone plus its URI, so any other fields of
        // the original definition are dropped.
        if (orig.getTestDefinitionId()!= null) {
            updated.setTestDefinition(new TestDefinitionBuilder()
                .setId(orig.getTestDefinitionId())
                .setUri(new URI(uriStart + "/testdefinition/" + orig.getTestDefinitionId()))
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY)
            );
        }
        // Unlike the other links, the frequency is built with create() and not minimized, and it
        // keeps only its id and URI.
        if (orig.getFrequencyId() != null) {
            updated.setFrequency(new FrequencyBuilder()
                .setId(orig.getFrequencyId())
                .setUri(new URI(uriStart + "/frequency/" + orig.getFrequencyId()))
                .create()
            );
        }
        if (orig.getServerParameter() != null) {
            // Server and user start from full copies of the originals, receive their URIs, and are
            // then reduced to ID_ONLY; the URIs use getServerIdParameter and getUserIdParameter.
            ServerBuilder serverBuilder = new ServerBuilder(orig.getServerParameter());
            serverBuilder.setUri(new URI(uriStart + "/server/" + orig.getServerIdParameter()));
            updated.setServerParameter(serverBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        }
        if (orig.getUserParameter() != null) {
            UserBuilder userBuilder = new UserBuilder(orig.getUserParameter());
            userBuilder.setUri(new URI(uriStart + "/user/" + orig.getUserIdParameter()));
            updated.setUserParameter(userBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        }
        return updated;
    }

    /**
     * Test instances have no extra ids to compare, so this check always passes.
     */
    @Override
    public void assertSameExtraIds(TestInstance actual, TestInstance expected) {
    }

    /**
     * Linked objects are compared only by id and server and user are left out of the parameter
     * check, so a full instance and its id-only copy pass as the same.
     */
    @Override
    public void assertSameDetails(TestInstance actual, TestInstance expected) {
        MatcherAssert.assertThat(actual.getName(), Matchers.is(Matchers.equalTo(expected.getName())));
        MatcherAssert.assertThat(actual.getTestVersion(), Matchers.is(Matchers.equalTo(expected.getTestVersion())));
        MatcherAssert.assertThat(actual.getEnabled(), Matchers.is(Matchers.equalTo(expected.getEnabled())));
        // Both parameter maps must be non-null before the comparison, so a null map fails here and
        // not inside the equality check.
        MatcherAssert.assertThat(actual.getParameters(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(expected.getParameters(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat("parameters differ", actual.getParametersExceptServerAndUser(), Matchers.is(Matchers.equalTo(expected.getParametersExceptServerAndUser())));
        MatcherAssert.assertThat(actual.getClassName(), Matchers.is(Matchers.equalTo(expected.getClassName())));
        MatcherAssert.assertThat(actual.getTestDefinitionId(), Matchers.is(Matchers.equalTo(expected.getTestDefinitionId())));
        
        MatcherAssert.assertThat("frequency id differs", actual.getFrequencyId(), Matchers.is(Matchers.equalTo(expected.getFrequencyId())));
        MatcherAssert.assertThat("user id parameter differs", actual.getUserIdParameter(), Matchers.is(Matchers.equalTo(expected.getUserIdParameter())));
        MatcherAssert.assertThat("server id parameter differs", actual.getServerIdParameter(), Matchers.is(Matchers.equalTo(expected.getServerIdParameter())));
    }

    @Override
    public void assertSearchLinks(TestInstance actual) {
        // The results link must contain "/result" and "testinstanceid=" followed by the id, for
        // example "testinstanceid=9" for pingA; containsString also accepts "testinstanceid=90".
        MatcherAssert.assertThat(actual.getResultsUri(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(actual.getResultsUri().toASCIIString(), Matchers.containsString("/result"));
        MatcherAssert.assertThat(actual.getResultsUri().toASCIIString(), Matchers.containsString("testinstanceid="+actual.getId()));
    }

    /**
     * Names the minimization level the fixtures are meant to match: full objects whose links carry
     * minimal ids.
     */
    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
        return JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS;
    }
}
