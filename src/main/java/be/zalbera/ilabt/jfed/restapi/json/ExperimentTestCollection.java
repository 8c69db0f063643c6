/*
 * Builds three Experiment fixtures and compares Experiment objects field by field for the shared
 * JSON-LD test base class. The constructor fills the inherited all list with ExperimentBuilder
 * instances. Their order sets each one's index, which JsonTest passes to getByIndex and
 * getFixtureByIndex. The first builder fills every property, including two sharedWith entries. The
 * third sets am, both rspecs and the credential to null and adds no sharedWith entry, so it also
 * covers absent values. The lookup methods search the same builders, and assertSameDetails is the
 * comparison the base class runs after a JSON round trip.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.net.URL;
import java.sql.Timestamp;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class ExperimentTestCollection  extends ObjectWithIdTestCollection<Long, Experiment, ExperimentBuilder> {
    public ExperimentTestCollection() throws Exception {
        super(Long.class, Experiment.class, ExperimentBuilder.class);
        
        {
            // Index 0 fixture; JsonTest checks index 0 at full precision, so this builder sets
            // every property and two sharedWith URNs.
            ExperimentBuilder exp1 = new ExperimentBuilder();
            exp1.setId(1548L);
            exp1.setStatus(Experiment.Status.STARTING);
            exp1.setGlobalSliverStatus("CHANGING");
            exp1.setAllocationStatus("geni_provisioned");
            exp1.setOperationalStatus("geni_configuring");
            exp1.setJFedExperimentState("PROVISIONING");
            exp1.setAm(new URL("http://fls.fed4fire.eu/api2/server/320"));
            // Each RFC 3339 string is parsed to a Date, and its epoch milliseconds become a
            // Timestamp. Here created and expire are 10:00Z and 16:00Z on the same day, six hours
            // apart.
            exp1.setCreated(new Timestamp(RFC3339Util.rfc3339StringToDate("2015-11-30T10:00:00Z").getTime()));
            exp1.setExpire(new Timestamp(RFC3339Util.rfc3339StringToDate("2015-11-30T16:00:00Z").getTime()));
            exp1.setManifestRspec("<rspec type=\"manifest\"...>");
            exp1.setRequestRspec("<rspec type=\"request\"...>");
            exp1.setOwner(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+user+user1"));
            exp1.addSharedWith(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+user+user2"));
            exp1.addSharedWith(new GeniUrn("urn:publicid:IDN+testing.jfed.zalbera.be+user+tester1"));
            exp1.setProject("test");
            exp1.setSliceName("slice1");
            exp1.setSliceUrn(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+slice+slice1"));
            exp1.setSpeakingFor("urn:publicid:IDN+example.com+user+spokenForUsers");
            exp1.setSpeaksForCredential("<SPEAKSFOR CREDENTIAL XML HERE>");
            all.add(exp1);
        }
        
        {
            // Index 1 fixture, with one sharedWith entry. It has the same slice name and slice URN
            // as exp3, so lookups by slice hit this builder first.
            ExperimentBuilder exp2 = new ExperimentBuilder();
            exp2.setId(1444L);
            exp2.setStatus(Experiment.Status.READY);
            exp2.setAllocationStatus("geni_provisioned");
            exp2.setOperationalStatus("geni_ready");
            exp2.setJFedExperimentState("READY");
            exp2.setGlobalSliverStatus("TEST");
            exp2.setAm(new URL("http://fls.fed4fire.eu/api2/server/321"));
            exp2.setCreated(new Timestamp(RFC3339Util.rfc3339StringToDate("2016-11-30T10:00:00Z").getTime()));
            exp2.setExpire(new Timestamp(RFC3339Util.rfc3339StringToDate("2016-11-30T16:00:00Z").getTime()));
            exp2.setManifestRspec("<rspec type=\"manifest\" 2 ...>");
            exp2.setRequestRspec("<rspec type=\"request\" 2 ...>");
            exp2.setOwner(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+user+user2"));
            exp2.addSharedWith(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+user+user1"));
            exp2.setProject("testB");
            exp2.setSliceName("slice2");
            exp2.setSliceUrn(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+slice+slice2"));
            exp2.setSpeakingFor("urn:publicid:IDN+example.com+user+spokenForUser2");
            exp2.setSpeaksForCredential("<SPEAKSFOR CREDENTIAL XML HERE 2>");
            all.add(exp2);
        }
        
        {
            // Index 2 fixture, with the same slice and owner as exp2. It leaves am, both rspecs
            // and the credential null and never calls addSharedWith, so a fixture must round-trip
            // absent fields.
            ExperimentBuilder exp3 = new ExperimentBuilder();
            exp3.setId(1555L);
            exp3.setStatus(Experiment.Status.READY);
            exp3.setAllocationStatus("geni_provisioned");
            exp3.setOperationalStatus("geni_ready");
            exp3.setJFedExperimentState("READY");
            exp3.setGlobalSliverStatus("TEST");
            exp3.setAm(null);
            exp3.setCreated(new Timestamp(RFC3339Util.rfc3339StringToDate("2016-11-30T10:00:00Z").getTime()));
            exp3.setExpire(new Timestamp(RFC3339Util.rfc3339StringToDate("2016-11-30T16:00:00Z").getTime()));
            exp3.setManifestRspec(null);
            exp3.setRequestRspec(null);
            exp3.setOwner(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+user+user2"));
            exp3.setProject("testB");
            exp3.setSliceName("slice2");
            exp3.setSliceUrn(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+slice+slice2"));
            exp3.setSpeakingFor("urn:publicid:IDN+example.com+user+spokenForUser2");
            exp3.setSpeaksForCredential(null);
            all.add(exp3);
        }
    }
    
    /**
     * Scans the builders in insertion order and returns create() of the first one whose slice URN
     * is set and equals the argument, or null if none matches. For example, the URN ending
     * "slice+slice2" matches both exp2 and exp3, but the result is built from exp2 (id 1444), and
     * exp3 is never reachable by this lookup.
     */
    public Experiment getBySliceUrn(final GeniUrn sliceUrn) {
        for (ExperimentBuilder builder : all) {
            // The null check skips builders without a slice URN, so equals is never called on a
            // null receiver.
            if (builder.getSliceUrn() != null && builder.getSliceUrn().equals(sliceUrn)) {
                return builder.create();
            }
        }
        return null;
    }
    
    /**
     * Works the same way as getBySliceUrn, keyed on the plain slice name. "slice2" returns the
     * experiment built from exp2, because it is added before exp3.
     */
    public Experiment getBySliceName(final String sliceName) {
        for (ExperimentBuilder builder : all) {
            if (builder.getSliceName() != null && builder.getSliceName().equals(sliceName)) {
                return builder.create();
            }
        }
        return null;
    }
    
    @Override
    public void assertSameExtraIds(Experiment experiment, Experiment t1) {
        // TODO: also check IDs using: e.g.: MatcherAssert.assertThat(a, is(equalTo(b)));
    }

    @Override
    public void assertSameDetails(Experiment actual, Experiment expected) {
        // Each property is compared with equals, and a null expected value only matches a null
        // actual value. This check accepts exp3's null am only if deserialization also leaves am
        // null.
        MatcherAssert.assertThat("am differs", actual.getAm(), Matchers.is(Matchers.equalTo(expected.getAm())));
        MatcherAssert.assertThat("created differs", actual.getCreated(), Matchers.is(Matchers.equalTo(expected.getCreated())));
        // Timestamp equality includes the nanosecond part, so a round trip must keep the exact
        // milliseconds the fixture was built from.
        MatcherAssert.assertThat("expires differs", actual.getExpire(), Matchers.is(Matchers.equalTo(expected.getExpire())));
        MatcherAssert.assertThat("id differs", actual.getId(), Matchers.is(Matchers.equalTo(expected.getId())));
        MatcherAssert.assertThat("manifest differs", actual.getManifestRspec(), Matchers.is(Matchers.equalTo(expected.getManifestRspec())));
        MatcherAssert.assertThat(actual.getOwner(), Matchers.is(Matchers.equalTo(expected.getOwner())));
        MatcherAssert.assertThat(actual.getProject(), Matchers.is(Matchers.equalTo(expected.getProject())));
        MatcherAssert.assertThat("requestRspec differs", actual.getRequestRspec(), Matchers.is(Matchers.equalTo(expected.getRequestRspec())));
        // sharedWith is compared as a whole collection by its equals, so the kind of collection
        // and, if it is ordered, the entry order must match.
        MatcherAssert.assertThat("sharedWith differs", actual.getSharedWith(), Matchers.is(Matchers.equalTo(expected.getSharedWith())));
        MatcherAssert.assertThat(actual.getSliceName(), Matchers.is(Matchers.equalTo(expected.getSliceName())));
        MatcherAssert.assertThat(actual.getSliceUrn(), Matchers.is(Matchers.equalTo(expected.getSliceUrn())));
        MatcherAssert.assertThat(actual.getSpeakingFor(), Matchers.is(Matchers.equalTo(expected.getSpeakingFor())));
        MatcherAssert.assertThat(actual.getSpeaksForCredential(), Matchers.is(Matchers.equalTo(expected.getSpeaksForCredential())));
        MatcherAssert.assertThat(actual.getStatus(), Matchers.is(Matchers.equalTo(expected.getStatus())));
        MatcherAssert.assertThat(actual.getStatusDetails(), Matchers.is(Matchers.equalTo(expected.getStatusDetails())));
    }

    @Override
    public void assertSearchLinks(Experiment experiment) {
        // TODO: also check links using: e.g.: MatcherAssert.assertThat(a, is(equalTo(b)));
    }
}
