/*
 * Exercises GeniUrn parsing, building and comparison: splitting the authority into a top level and
 * colon-separated sub-authorities, reading the resource type and the percent-encoded name,
 * rejecting malformed strings, and the case rules of equals.
 */
package be.zalbera.ilabt.jfed.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class GeniUrnTest {
    @Test
    public void parseWithSubAuthoritiesAndEncodedName() throws Exception {
        // "proj:sub" after the top level gives two sub-authorities; the name keeps its '+' because
        // it is everything after the third '+'.
        GeniUrn urn = new GeniUrn("urn:publicid:IDN+wall2.example.org:proj:sub+slice+my+sl%2Fice");
        assertEquals("wall2.example.org:proj:sub", urn.getEncodedTopLevelAuthority());
        assertEquals("wall2.example.org", urn.getTopLevelAuthority_withoutSubAuth());
        assertEquals(2, urn.getSubAuthCount());
        assertEquals("proj:sub", urn.getSubAuthName());
        assertEquals("sub", urn.getSubAuthName(1));
        // Index 2 lies past the two sub-authorities, so the result is null.
        assertNull(urn.getSubAuthName(2));
        assertEquals("slice", urn.getResourceType());
        assertEquals("my+sl%2Fice", urn.getEncodedResourceName());
        // Decoding turns '+' into a space and %2F into '/'.
        assertEquals("my sl/ice", urn.getResourceName());
        assertEquals("urn:publicid:IDN+wall2.example.org+slice+my+sl%2Fice", GeniUrn.removeSubAuth(urn).getValue());
    }

    @Test
    public void buildFromDecodedPartsRoundTrips() {
        // Trace: the space in the authority becomes %20. " a/b  c+d " is trimmed, the double space
        // becomes one '+', '/' becomes %2F and '+' becomes %2B, giving a%2Fb+c%2Bd.
        GeniUrn urn = GeniUrn.createGeniUrnFromDecodedParts("auth.example.org:my proj", "node", " a/b  c+d ");
        assertEquals("urn:publicid:IDN+auth.example.org:my%20proj+node+a%2Fb+c%2Bd", urn.getValue());
        assertEquals("a/b c+d", urn.getResourceName());
        assertEquals("my proj", urn.getSubAuthName());
        assertEquals(urn, GeniUrn.parse(urn.getValue()));
        // authority and type compare case-insensitively, the name does not
        assertEquals(urn, GeniUrn.parse("URN:PUBLICID:IDN+Auth.Example.org:my%20proj+NODE+a%2Fb+c%2Bd"));
        assertNotEquals(urn, GeniUrn.parse("urn:publicid:IDN+auth.example.org:my%20proj+node+A%2Fb+c%2Bd"));
    }

    @Test
    public void invalidUrnsAreRejected() {
        // Rejected in turn: only three parts, not publicid, an empty sub-authority after ':', a
        // raw space in the name, and a truncated percent escape.
        assertNull(GeniUrn.parse("urn:publicid:IDN+auth+slice"));
        assertNull(GeniUrn.parse("urn:uuid:1234"));
        assertNull(GeniUrn.parse("urn:publicid:IDN+auth:+slice+x"));
        assertNull(GeniUrn.parse("urn:publicid:IDN+auth+slice+a b"));
        assertNull(GeniUrn.parse("urn:publicid:IDN+auth+slice+a%2"));
        try {
            // Where parse returns null, the constructor throws GeniUrnParseException.
            new GeniUrn("urn:publicid:IDN++slice+x");
            fail("empty authority accepted");
        } catch (GeniUrn.GeniUrnParseException expected) {
        }
    }

    @Test
    public void compatibleAuthorities() {
        GeniUrn top = GeniUrn.parse("urn:publicid:IDN+exogeni.net+authority+am");
        GeniUrn sub = GeniUrn.parse("urn:publicid:IDN+exogeni.net:bbn+sliver+1");
        GeniUrn other = GeniUrn.parse("urn:publicid:IDN+exogeni.net:uva+sliver+1");
        // Authorities are compatible when one is the top level of the other; two different
        // sub-authorities under the same top level are not.
        assertTrue(sub.hasCompatibleAuthority(top));
        assertTrue(top.hasCompatibleAuthority(sub));
        assertFalse(sub.hasCompatibleAuthority(other));
        assertTrue(sub.equalsIgnoringSubAuth(GeniUrn.parse("urn:publicid:IDN+exogeni.net+sliver+1")));
        // Comparing with null gives false instead of throwing.
        assertFalse(sub.equalsIgnoringSubAuth(null));
    }
}
