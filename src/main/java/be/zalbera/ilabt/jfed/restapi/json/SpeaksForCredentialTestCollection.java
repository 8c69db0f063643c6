/*
 * Supplies two SpeaksForCredential fixtures and compares credentials property by property for the
 * shared test base class. The constructor adds the builders to the inherited all list, and their
 * order sets the index used by JsonTest. In the second builder, the speaker is the first builder's
 * speaking-for URN. assertSameDetails runs the comparison after deserialization.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import java.sql.Timestamp;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class SpeaksForCredentialTestCollection extends BasicObjectTestCollection<SpeaksForCredential, SpeaksForCredentialBuilder> {

    public SpeaksForCredentialTestCollection() throws Exception {
        super(SpeaksForCredential.class, SpeaksForCredentialBuilder.class);
        
        {
            SpeaksForCredentialBuilder cred1 = new SpeaksForCredentialBuilder();
            cred1.setCredentialXml("<SPEAKSFOR CREDENTIAL XML HERE>");
            // The expiry is parsed from RFC 3339 and stored as a Timestamp with millisecond
            // precision.
            cred1.setExpire(new Timestamp(RFC3339Util.rfc3339StringToDate("2016-11-30T10:00:00Z").getTime()));
            cred1.setSpeaker(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be:test+user+user2"));
            cred1.setSpeakingFor(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be+user+user1"));
            all.add(cred1);
        }
        
        {
            SpeaksForCredentialBuilder cred2 = new SpeaksForCredentialBuilder();
            cred2.setCredentialXml("<SPEAKSFOR CREDENTIAL XML 2 HERE>");
            cred2.setExpire(new Timestamp(RFC3339Util.rfc3339StringToDate("2017-11-30T10:00:00Z").getTime()));
            cred2.setSpeaker(new GeniUrn("urn:publicid:IDN+wall2.ilabt.zalbera.be+user+user1"));
            cred2.setSpeakingFor(new GeniUrn("urn:publicid:IDN+example.com+user+user2"));
            all.add(cred2);
        }
    }

    
    /**
     * Compares all four properties by equals. Timestamp equality includes nanoseconds, so the
     * parsed expiry must match to the millisecond.
     */
    @Override
    public void assertSameDetails(SpeaksForCredential actual, SpeaksForCredential expected) {
        //TODO: ignorecomplete and ignoreURI
        
        MatcherAssert.assertThat(actual.getCredentialXml(), Matchers.is(Matchers.equalTo(expected.getCredentialXml())));
        MatcherAssert.assertThat(actual.getExpire(), Matchers.is(Matchers.equalTo(expected.getExpire())));
        MatcherAssert.assertThat(actual.getSpeaker(), Matchers.is(Matchers.equalTo(expected.getSpeaker())));
        MatcherAssert.assertThat(actual.getSpeakingFor(), Matchers.is(Matchers.equalTo(expected.getSpeakingFor())));
    }
}
