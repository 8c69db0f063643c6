/*
 * Fixture set of graphs for the graph web API tests. Index 0 is fully filled in, index 1 leaves
 * most fields null, and graphToInsert is kept outside the list for create tests.
 * getImageDataByIndex gives the image bytes matching each index. setUri adds an imageUri that is
 * the graph's URI plus "/image". assertSame checks that suffix whenever the precision demands a
 * URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class GraphTestCollection extends ObjectWithIdTestCollection<String, Graph, GraphBuilder> {
    /**
     * Not added to all, so indexed lookups never return it.
     */
    private final GraphBuilder graphToInsert;
    public GraphTestCollection() {
        super(String.class, Graph.class, GraphBuilder.class);
        new ResultTestCollection(true);
        new TaskTestCollection();

        final GraphBuilder graph0 = new GraphBuilder();
        graph0.setId("test-t-1day");
        graph0.setGraphDefinitionId("test");
        graph0.setSubType("t");
        graph0.setPeriodString("1day");
        // 60*60*24 = 86400 seconds, one day, in line with "1day".
        graph0.setPeriodInSeconds(60L*60L*24L);
        graph0.setDescription("Test Day Graph");
        graph0.setTestInstanceId(9);
        graph0.setTestDefinitionId("ping");
        graph0.setGraphStartTime(TestClock.get().getBase());
        // The end is 1440 minutes, one day, after the base time, and expire is a further 60
        // minutes on, at 1500.
        graph0.setGraphEndTime(TestClock.get().getOffsetMinutes(1440L));
        graph0.setExpire(TestClock.get().getOffsetMinutes(1440L + 60L));

        all.add(graph0);

        final GraphBuilder graph1 = new GraphBuilder();
        graph1.setId("test2-1hour");
        graph1.setGraphDefinitionId("test2");
        // Index 1 leaves every optional field null, so lookups test that null values come back as
        // null.
        graph1.setSubType(null);
        graph1.setPeriodString("1hour");
        graph1.setPeriodInSeconds(null);
        graph1.setDescription(null);
        graph1.setTestInstanceId(null);
        graph1.setTestDefinitionId(null);
        graph1.setGraphStartTime(null);
        graph1.setGraphEndTime(null);
        graph1.setExpire(null);

        all.add(graph1);

        final GraphBuilder graphToInsert = new GraphBuilder();
        graphToInsert.setId("test3-S-1week");
        graphToInsert.setGraphDefinitionId("test3");
        graphToInsert.setSubType("S");
        graphToInsert.setPeriodString("1week");
        graphToInsert.setPeriodInSeconds(60L * 60L * 24L * 7L);
        graphToInsert.setDescription("Test Week Graph");
        graphToInsert.setTestInstanceId(10);
        graphToInsert.setTestDefinitionId("anyGetVersion");
        graphToInsert.setGraphStartTime(TestClock.get().getOffsetMinutes(60L * 24L));
        // The start is 1440 minutes after the base time. The end adds 10080 minutes (seven days),
        // giving 11520, and expire adds 60 more, giving 11580.
        graphToInsert.setGraphEndTime(TestClock.get().getOffsetMinutes(60L * 24L * 1L + 60L * 24L * 7L));
        graphToInsert.setExpire(TestClock.get().getOffsetMinutes(60L * 24L * 1L + 60L * 24L * 7L + 60L));

        this.graphToInsert = graphToInsert;
    }

    public GraphBuilder getGraphToInsert() {
        return graphToInsert;
    }

    /**
     * Must stay in step with the fixture indexes: 0 has three bytes, 1 has no image, and any other
     * index throws.
     */
    public byte[] getImageDataByIndex(final int index) {
        switch (index) {
        case 0:
            return new byte[]{0, 1, 2};
        case 1:
            return null; //No data, but also supported
        default:
            throw new IndexOutOfBoundsException("No Graph in test collection for index " + index);
        }
    }

    @Override
    public void setUri(final int index, final UriTool uriTool) throws URISyntaxException {
        // super.setUri must run first, because the image URI is built from the URI it sets. A
        // graph URI of ".../graph/test-t-1day" gives ".../graph/test-t-1day/image".
        super.setUri(index, uriTool);

        final GraphBuilder orig = all.get(index);
        final GraphBuilder updated = orig.setImageUri(new URI(orig.getUri().toASCIIString() + "/image"));
        // The result of setImageUri is stored back into all, so the fixture at this index keeps
        // the image URI even if the setter returns a different builder.
        all.set(index, updated);
    }

    @Override
    public void assertSameExtraIds(final Graph actual, final Graph expected) {
    }

    @Override
    public void assertSameDetails(final Graph actual, final Graph expected) {
        // Each assertion has its own message, so a failure names the field that differs.
        MatcherAssert.assertThat("graphDefinitionId differs", actual.getGraphDefinitionId(), Matchers.is(Matchers.equalTo(expected.getGraphDefinitionId())));
        MatcherAssert.assertThat("subType differs", actual.getSubType(), Matchers.is(Matchers.equalTo(expected.getSubType())));
        MatcherAssert.assertThat("periodString differs", actual.getPeriodString(), Matchers.is(Matchers.equalTo(expected.getPeriodString())));
        MatcherAssert.assertThat("description differs", actual.getDescription(), Matchers.is(Matchers.equalTo(expected.getDescription())));
        MatcherAssert.assertThat("periodIsS differs", actual.getPeriodInSeconds(), Matchers.is(Matchers.equalTo(expected.getPeriodInSeconds())));
        MatcherAssert.assertThat("start differs", actual.getGraphStartTime(), Matchers.is(Matchers.equalTo(expected.getGraphStartTime())));
        MatcherAssert.assertThat("end differs", actual.getGraphEndTime(), Matchers.is(Matchers.equalTo(expected.getGraphEndTime())));
        MatcherAssert.assertThat("expire differs", actual.getExpire(), Matchers.is(Matchers.equalTo(expected.getExpire())));
    }

    @Override
    public void assertSearchLinks(final Graph actual) {
    }

    @Override
    public void assertSame(final Graph actual, final Graph expected, final CommonTest.ComparePrecision base, @Nullable final CommonTest.ComparePrecision references) {
        // The base comparison runs first. The imageUri check applies only when base is non-null
        // and mustExpectActualHasUri() is true, for example in the lookups that pass true.
        super.assertSame(actual, expected, base, references);

        //make sure we have uri, that has /image at end of path
        if (base!=null && base.mustExpectActualHasUri()) {
            MatcherAssert.assertThat(actual.getImageUri(), Matchers.is(Matchers.notNullValue()));
            // getPath() ignores any query or fragment, so only the path has to end with "/image".
            MatcherAssert.assertThat(actual.getImageUri().getPath(), Matchers.endsWith("/image"));
        }
    }

    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
        return JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS;
    }
}
