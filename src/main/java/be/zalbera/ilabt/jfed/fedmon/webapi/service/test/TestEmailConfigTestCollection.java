/*
 * Defines two e-mail configuration fixtures and checks configurations against them. The first has
 * two addresses, one alternative address, five triggers and limits, and the second has a single
 * address and nothing else. assertSameDetails compares the address lists, then whether triggers
 * exist, then the trigger count and a lookup for each status under all four flag combinations.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestEmailConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestEmailConfigBuilder;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TestEmailConfigTestCollection extends BasicObjectTestCollection<TestEmailConfig, TestEmailConfigBuilder> {

    public TestEmailConfigTestCollection() {
        super(TestEmailConfig.class, TestEmailConfigBuilder.class);

        {
            TestEmailConfigBuilder testEmailConfigBuilder = new TestEmailConfigBuilder()
                    .addAddress("test@example.com")
                    .addAddress("test2@example.com")
                    .addAltAddress("alt@example.com")
                    .setTrigger(TestEmailConfig.TestResultStatus.FAILURE, false, false, null, "Another Failure", "bad")
                    .setTrigger(TestEmailConfig.TestResultStatus.FAILURE, true, false, "0 9 * * 1", "A First Failure", "first bad")
                    .setTrigger(TestEmailConfig.TestResultStatus.WARNING, true, false, null, "Possible Problem", "warning\nwarning\nwarning\n")
                    .setTrigger(TestEmailConfig.TestResultStatus.SUCCESS, true, false, null, "All OK again", "good")
                    .setTrigger(TestEmailConfig.TestResultStatus.FAILURE, true, true, null, "Not failing anymore", "first non bad")
                    .setLimits(1, 2);
            // The same local is reused, but each builder is added to the list before it is
            // replaced.
            all.add(testEmailConfigBuilder);

            testEmailConfigBuilder = new TestEmailConfigBuilder()
                    .addAddress("test@example.com");
            all.add(testEmailConfigBuilder);
        }
    }

    @Override
    public void assertSameDetails(TestEmailConfig actual, TestEmailConfig expected) {
        MatcherAssert.assertThat(actual.getAddresses(), Matchers.is(Matchers.equalTo(expected.getAddresses())));
        MatcherAssert.assertThat(actual.getAltAddresses(), Matchers.is(Matchers.equalTo(expected.getAltAddresses())));
        // Both trigger sets must be null or both present. The later checks run only when both are
        // present.
        MatcherAssert.assertThat(actual.getTriggers()==null, Matchers.is(expected.getTriggers()==null));
        if (actual.getTriggers()!=null && expected.getTriggers()!=null) {
            MatcherAssert.assertThat(actual.getTriggers(), Matchers.hasSize(expected.getTriggers().size()));
            // Every status is looked up under all four flag pairs, so a trigger stored under the
            // wrong flags fails even when the counts match.
            for (TestEmailConfig.TestResultStatus status : TestEmailConfig.TestResultStatus.values()) {
                MatcherAssert.assertThat(actual.getTrigger(status, true, false), Matchers.is(Matchers.equalTo(expected.getTrigger(status, true, false))));
                MatcherAssert.assertThat(actual.getTrigger(status, false, false), Matchers.is(Matchers.equalTo(expected.getTrigger(status, false, false))));
                MatcherAssert.assertThat(actual.getTrigger(status, true, true), Matchers.is(Matchers.equalTo(expected.getTrigger(status, true, true))));
                MatcherAssert.assertThat(actual.getTrigger(status, false, true), Matchers.is(Matchers.equalTo(expected.getTrigger(status, false, true))));
            }
        }
    }
}
