/*
 * Holds the expected state of the three seeded log rows (ids 0, 1 and 2) as builders in the
 * inherited all list, plus the content expected at their content URIs. It also implements the
 * comparison hooks used by the base collection's assertSame. Log 0 is a complete, live text log
 * linked to result 1 and task 1. Log 1 is an empty, incomplete JSON log. Log 2 is an incomplete
 * binary log holding 5 bytes. setUri derives each content URI by adding "/content" to the log's
 * URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class LogTestCollection extends ObjectWithIdTestCollection<Long, Log, LogBuilder> {
    /**
     * Although named content1, this is the text of log 0 and is returned by getContent0. Its
     * length sets log 0's size.
     */
    private final String content1;

    public LogTestCollection() {
        super(Long.class, Log.class, LogBuilder.class);
        final ResultTestCollection resultTestCollection = new ResultTestCollection(true);
        final TaskTestCollection taskTestCollection = new TaskTestCollection();


        content1 = "This is the test content of log 1\nOne more line.\n";
        {
            final LogBuilder log0 = new LogBuilder();
            log0.setId(0L);
            log0.setName("example.txt");
            log0.setComplete(true);
            log0.setLive(true);
            // The size is the character count, 49 here (34 + 15). It equals the byte count because
            // the text is ASCII.
            log0.setSize(0L + content1.length());
            // Times are minute offsets from TestClock, so log 0 runs from minute 1 to minute 10.
            // The stop times of logs 1 and 2 stay null.
            log0.setStartTime(TestClock.get().getOffsetMinutes(1L));
            log0.setStopTime(TestClock.get().getOffsetMinutes(10L));
            log0.setResult(resultTestCollection.getById(1L));
            log0.setTask(taskTestCollection.getById(1L));
            log0.setMediaType(Log.LogMediaType.TEXT);
            all.add(log0);
        }

        {
            final LogBuilder log1 = new LogBuilder();
            log1.setId(1L);
            log1.setName("data.json");
            log1.setComplete(false);
            log1.setLive(false);
            log1.setSize(0L);
            log1.setStartTime(TestClock.get().getOffsetMinutes(11L));
            log1.setStopTime(null);
            log1.setResult(null);
            log1.setTask(null);
            log1.setMediaType(Log.LogMediaType.JSON);
            all.add(log1);
        }

        {
            final LogBuilder log2 = new LogBuilder();
            log2.setId(2L);
            log2.setName("log.bin");
            log2.setComplete(false);
            log2.setLive(false);
            // The 5 bytes match the length of getContent2.
            log2.setSize(0L + 5L);
            log2.setStartTime(TestClock.get().getOffsetMinutes(18L));
            log2.setStopTime(null);
            log2.setResult(null);
            log2.setTask(null);
            log2.setMediaType(Log.LogMediaType.BINARY);
            all.add(log2);
        }
    }

    public String getContent0() {
        return content1;
    }

    /**
     * Builds a new array on each call, so a caller can change it without affecting later calls.
     */
    public byte[] getContent2() {
        return new byte[]{
                0,
                2,
                4,
                6,
                8};
    }

    @Override
    public void setUri(int index, UriTool uriTool) throws URISyntaxException {
        super.setUri(index, uriTool);
        final LogBuilder orig = all.get(index);
        final LogBuilder updated = orig.setContent(new URI(
                orig.getUri().toASCIIString() + "/content"
        ));
        all.set(index, updated);
    }

    @Override
    public void assertSameExtraIds(Log actual, Log expected) {
        // no extra ids besides main ID
    }

    @Override
    public void assertSameDetails(Log actual, Log expected) {
        // Only these seven fields are compared here. The content URI is not compared for equality;
        // assertSame checks only its path.
        assertThat("complete differs", actual.getComplete(), is(equalTo(expected.getComplete())));
        assertThat("name differs", actual.getName(), is(equalTo(expected.getName())));
        assertThat("live differs", actual.getLive(), is(equalTo(expected.getLive())));
        assertThat("size differs", actual.getSize(), is(equalTo(expected.getSize())));
        assertThat("start differs", actual.getStartTime(), is(equalTo(expected.getStartTime())));
        assertThat("stop differs", actual.getStopTime(), is(equalTo(expected.getStopTime())));
        assertThat("media type differs", actual.getMediaType(), is(equalTo(expected.getMediaType())));
    }

    @Override
    public void assertSearchLinks(Log actual) {
        // no search links
    }

    /**
     * Extends the base comparison. When the base precision expects a URI on actual, the actual
     * content URI must also exist and end in "/content".
     */
    @Override
    public void assertSame(Log actual, Log expected, CommonTest.ComparePrecision base, @Nullable CommonTest.ComparePrecision references) {
        super.assertSame(actual, expected, base, references);
        // base may be null, and a null value skips the content URI check.
        if (base != null) {
            if (base.mustExpectActualHasUri()) {
                assertThat(actual.getContent(), is(notNullValue()));
                assertThat(actual.getContent().getPath(), endsWith("/content"));
            }
        }
    }
}
