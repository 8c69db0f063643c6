/*
 * Defines two test-definition fixtures, "ping" and "anyGetVersion", and checks test definitions
 * against them. Each fixture has an id equal to its type, a maximum duration in milliseconds and a
 * parameter list. Both lists start with the shared server and user parameters, and only the second
 * fixture also sets the GENI datastore metric, description and units. assertSameDetails compares
 * the parameters as sets and then checks sizes to catch duplicates. assertSearchLinks checks that
 * a definition links to its test instances filtered by its own id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestEmailConfigBuilder;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TestDefinitionsTestCollection extends ObjectWithIdTestCollection<String, TestDefinition, TestDefinitionBuilder> {
    public TestDefinitionsTestCollection() {
        super(String.class, TestDefinition.class, TestDefinitionBuilder.class);

        {
            // Ping fixture with a limit of 120 seconds, stored as 120000 ms.
            String name = "ping";
            String type = "ping";
            Long maxTestDurationMs = 120 * 1000L;

            List<TestDefinitionParameter> specialParams = new ArrayList<>();

            // Both definitions begin with these two shared parameters from TestDefinition before
            // their own ones.
            specialParams.add(TestDefinition.getServerTestDefinitionParameter());
            specialParams.add(TestDefinition.getUserTestDefinitionParameter());

            // Defaults are given in different Java types: a number here, the string "false" for
            // use_proxy, and null where there is no default.
            specialParams.add(new TestDefinitionParameter("warning_threshold_ms", "long", "Ping RTT (in ms) after which the ping test status is set to warning instead of success.", 1000, true));
            specialParams.add(new TestDefinitionParameter("timeout_ms", "long", "Timeout (in ms) of the ping command. This is used to generate the ping command, and is not used when the command is overwritten.", 5000, true));
            specialParams.add(new TestDefinitionParameter("override_command", "string", "If specified, this command will be used instead of an automatically constructed ping command. This command should only return one thing: a double representing the number of milliseconds RTT.", null, false));
            specialParams.add(new TestDefinitionParameter("use_proxy", "boolean", "If set, the ping command will be changed so that it is run from the proxy at proxy-host.example " +
                    "(if override_command is used, this option is ignored, as the command created by this option is overwritten)", "false", true));

            // A list-typed parameter with no default.
            specialParams.add(new TestDefinitionParameter("list_test", "list of string", "a list of strings", null, false));

            TestDefinitionBuilder testDefinitionPing = new TestDefinitionBuilder()
                    .setId(name)
                    .setType(type)
                    .setMaxTestDurationMs(maxTestDurationMs)
                    .setParameters(specialParams);

            // The same locals are reused for the second definition, with a five-minute limit of
            // 300000 ms.
            name = "anyGetVersion";
            type = "anyGetVersion";
            maxTestDurationMs = 300 * 1000L;

            // A new list is made instead of clearing the old one, so the list already handed to
            // the ping builder stays untouched.
            specialParams = new ArrayList<>();

            specialParams.add(TestDefinition.getServerTestDefinitionParameter());
            specialParams.add(TestDefinition.getUserTestDefinitionParameter());

            // The default is a multi-line template whose angle-bracket placeholders are kept
            // literally in the fixture.
            specialParams.add(new TestDefinitionParameter("context-file", "file-content", "Content of the context-file to use for this test. (Leave empty to use default)",
                    "username = <user.username>\n" +
                            "passwordFilename = <user.passwordfilename>\n" +
                            "pemKeyAndCertFilename = <user.pemkeyandcertfilename>\n" +
                            "userAuthorityUrn = <user.userauthorityurn>\n" +
                            "testedAggregateManagerUrn = <testbed.urn>\n" +
                            "be_less_strict = false\n" +
                            "disable_compliance_tests = false\n" +
                            "\n" +
                            "am_version = <am_version>",
                    true));
            specialParams.add(new TestDefinitionParameter("am_version", "string", "The aggregate manager version to use. Options: \"2\", \"3\" or \"auto\"", "auto", true));
            specialParams.add(new TestDefinitionParameter("alternative_test_class", "string", "Alternative Automated Tester Test Class to use. (When not specified, TestAnyGetVersion is used)", null, false));
            // The default is a structured TestEmailConfig object, not a string, so parameter
            // equality must also cover that type.
            specialParams.add(new TestDefinitionParameter("email", "TestEmailConfig", "Configuration of \"if\", \"which\" and \"to who\" emails should be sent on test completion",
                    new TestEmailConfigBuilder().addAddress("test@example.com").create(),
                    false));

            // Only this definition sets the GENI datastore fields. Ping leaves them unset, so
            // assertSameDetails compares unset values for ping.
            TestDefinitionBuilder testDefinitionGetVersion = new TestDefinitionBuilder()
                    .setId(name)
                    .setType(type)
                    .setMaxTestDurationMs(maxTestDurationMs)
                    .setGeniDatastoreMetric("is_available")
                    .setGeniDatastoreDescription("Is aggregate manager responsive")
                    .setGeniDatastoreUnits("boolean")
                    .setParameters(specialParams);

            all.addAll(Arrays.asList(
                    testDefinitionPing,
                    testDefinitionGetVersion
            ));
        }

    }

    /**
     * TestDefinition has only its string id, so there is nothing extra to compare.
     */
    @Override
    public void assertSameExtraIds(TestDefinition actual, TestDefinition expected) {
        // there are no extra ids for TestDefinition
    }

    @Override
    public void assertSameDetails(TestDefinition actual, TestDefinition expected) {
        // assert that two objects refer to/have same data (not checking Unique IDs!)

        MatcherAssert.assertThat("type differs", actual.getType(), Matchers.is(expected.getType()));
        MatcherAssert.assertThat("max test duration differs", actual.getMaxTestDurationMs(), Matchers.is(expected.getMaxTestDurationMs()));

        MatcherAssert.assertThat("geni datastore metric differs", actual.getGeniDatastoreMetric(), Matchers.is(expected.getGeniDatastoreMetric()));
        MatcherAssert.assertThat("geni datastore description differs", actual.getGeniDatastoreDescription(), Matchers.is(expected.getGeniDatastoreDescription()));
        MatcherAssert.assertThat("geni datastore units differs", actual.getGeniDatastoreUnits(), Matchers.is(expected.getGeniDatastoreUnits()));

        // Both parameter lists must exist before they are turned into sets.
        MatcherAssert.assertThat(actual.getParameters(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(expected.getParameters(), Matchers.is(Matchers.notNullValue()));

        // Sets make the comparison ignore order, so [a, b] and [b, a] count as equal.
        Set<TestDefinitionParameter> expectedParams = expected.getParameters() == null ?
                Collections.emptySet() : new HashSet<>(expected.getParameters());
        Set<TestDefinitionParameter> actualParams = actual.getParameters() == null ?
                Collections.emptySet() : new HashSet<>(actual.getParameters());
        MatcherAssert.assertThat(actualParams, Matchers.is(Matchers.equalTo(expectedParams)));

        // A set smaller than its list shows duplicates. For example, the list [a, a] becomes a set
        // of size 1 and fails against size 2.
        MatcherAssert.assertThat(expectedParams, Matchers.hasSize(expected.getParameters().size()));//assure no duplicates in expected
        MatcherAssert.assertThat("actual parameters has duplicates", actualParams, Matchers.hasSize(actual.getParameters().size()));

        // The set sizes and the raw list lengths must also match, so extra copies in one side
        // cannot pass.
        MatcherAssert.assertThat(actualParams, Matchers.hasSize(expectedParams.size()));
        MatcherAssert.assertThat(actual.getParameters(), Matchers.hasSize(expected.getParameters().size()));

        MatcherAssert.assertThat(actual.getClassName(), Matchers.is(Matchers.equalTo(expected.getClassName())));
    }

    /**
     * For "ping", the link must contain "/testinstance" and "testdefinitionname=ping".
     */
    @Override
    public void assertSearchLinks(TestDefinition actual) {
        MatcherAssert.assertThat(actual.getTestInstancesUri(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(actual.getTestInstancesUri().toASCIIString(), Matchers.containsString("/testinstance"));
        MatcherAssert.assertThat(actual.getTestInstancesUri().toASCIIString(), Matchers.containsString("testdefinitionname="+actual.getId()));
    }
}
