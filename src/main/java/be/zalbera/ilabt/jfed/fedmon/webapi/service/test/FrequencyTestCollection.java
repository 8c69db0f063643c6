/*
 * Fixture set of three Frequency objects, with ids 1 to 3, each holding a cron string and a
 * description, for use by the generic ObjectWithIdTestCollection. Equality is decided by cron and
 * description alone; the extra-id and search-link checks do nothing.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class FrequencyTestCollection extends ObjectWithIdTestCollection<Integer, Frequency, FrequencyBuilder> {
    public FrequencyTestCollection() {
        super(Integer.class, Frequency.class, FrequencyBuilder.class);

        final FrequencyBuilder frequency1 = new FrequencyBuilder()
                .setId(1)
                .setDescription("Each saturday night at 04:17")
                .setCron("17 4 * * 0");

        final FrequencyBuilder frequency2 = new FrequencyBuilder()
                .setId(2)
                .setDescription("Each 5 minutes")
                .setCron("*/5 * * * *");

        final FrequencyBuilder frequency3 = new FrequencyBuilder()
                .setId(3)
                .setDescription("Never (sun 31 feb at 3:03)")
                .setCron("3 3 31 2 0");

        // The order of these adds fixes the index of each frequency in the collection.
        all.add(frequency1);
        all.add(frequency2);
        all.add(frequency3);
    }

    @Override
    public void assertSameExtraIds(Frequency actual, Frequency expected) {
    }

    @Override
    public void assertSameDetails(Frequency actual, Frequency expected) {
        // The cron string is compared as plain text, so a cron of the same meaning written another
        // way would fail.
        MatcherAssert.assertThat(actual.getCron(), Matchers.is(Matchers.equalTo(expected.getCron())));
        MatcherAssert.assertThat(actual.getDescription(), Matchers.is(Matchers.equalTo(expected.getDescription())));
    }

    @Override
    public void assertSearchLinks(Frequency actual) {
    }
}
