/*
 * Fixture set of four speaks-for credentials built from two speakers, two speaking-for URNs, and
 * two expiry times taken from the clock when the collection is constructed. Indexes 0 and 2 share
 * the pair speakerA and speakingForC but differ in expire (10 minutes versus 1 hour) and in XML.
 * Indexes 1 and 3 each have a pair of their own. getByIndex builds a new credential from the
 * stored builder on each call, and assertSame compares the four fields with Hamcrest, naming the
 * one that differs.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredentialBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class SpeaksForCredentialTestCollection {
    private final List<SpeaksForCredentialBuilder> all;
    private final Clock clock;

    public SpeaksForCredentialTestCollection(Clock clock) {
        this.clock = clock;

        all = new ArrayList<>();

        final GeniUrn speakerA = GeniUrn.createGeniUrnFromEncodedParts("example.org", "user", "speakA");
        final GeniUrn speakerB = GeniUrn.createGeniUrnFromEncodedParts("example.org", "user", "speakB");
        final GeniUrn speakingForC = GeniUrn.createGeniUrnFromEncodedParts("example.org", "user", "speakingForC");
        final GeniUrn speakingForD = GeniUrn.createGeniUrnFromEncodedParts("example.org", "user", "speakingForD");

        // The two timestamps come from separate clock.instant() calls, so they are about 50
        // minutes apart plus the tiny gap between the calls.
        final Timestamp expire10min = Timestamp.from(clock.instant().plus(10, ChronoUnit.MINUTES));
        final Timestamp expire1hour = Timestamp.from(clock.instant().plus(60, ChronoUnit.MINUTES));

        all.add(new SpeaksForCredentialBuilder()
                .setSpeaker(speakerA).setSpeakingFor(speakingForC).setExpire(expire10min).setCredentialXml("fake credential for testing 0")
        );
        all.add(new SpeaksForCredentialBuilder()
                .setSpeaker(speakerB).setSpeakingFor(speakingForD).setExpire(expire10min).setCredentialXml("fake credential for testing 1")
        );
        all.add(new SpeaksForCredentialBuilder()
                .setSpeaker(speakerA).setSpeakingFor(speakingForC).setExpire(expire1hour).setCredentialXml("fake credential for testing 2")
        );
        all.add(new SpeaksForCredentialBuilder()
                .setSpeaker(speakerA).setSpeakingFor(speakingForD).setExpire(expire1hour).setCredentialXml("fake credential for testing 3")
        );
    }

    public SpeaksForCredential getByIndex(int index) {
        // Valid indexes are 0 to 3; anything else throws IndexOutOfBoundsException from the list.
        return all.get(index).create();
    }

    public SpeaksForCredentialBuilder getBuilderByIndex(int index) {
        // Returns the stored builder object itself, not a copy.
        return all.get(index);
    }

    public void assertSame(SpeaksForCredential actual, SpeaksForCredential expected) {
        assertThat("speaker differs", actual.getSpeaker(), is(equalTo(expected.getSpeaker())));
        assertThat("speaking_for differs", actual.getSpeakingFor(), is(equalTo(expected.getSpeakingFor())));
        // equalTo uses Timestamp equality, which includes the fractional seconds, so the expire
        // read back must match the stored value exactly.
        assertThat("expire differs", actual.getExpire(), is(equalTo(expected.getExpire())));
        assertThat("credential differs", actual.getCredentialXml(), is(equalTo(expected.getCredentialXml())));
    }
}
