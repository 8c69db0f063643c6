/*
 * Builds the three expected federations fed1, fed2 and subfed1a and defines how a federation
 * returned by the API is compared with them. The constructor adds one builder for each to the
 * inherited list, in that order, optionally linking them to the first three testbeds of a new
 * TestbedTestCollection. The overridden hooks compare only long name, description, notes, URLs and
 * class name, and add no checks for extra ids or search links.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class FederationTestCollection extends ObjectWithIdTestCollection<String, Federation, FederationBuilder> {
    private static final ObjectMapper MAPPER;
    static {
        MAPPER = Jackson.newObjectMapper();
    }

    // has same testbeds
    public FederationTestCollection() {
        // With no argument the collection links testbeds, the same as passing true.
        this(true);
    }

    public FederationTestCollection(boolean linkWithTestbeds) {
        super(String.class, Federation.class, FederationBuilder.class);
        // Only built when linking; otherwise the testbed variables below stay null and no builder
        // gets testbeds.
        TestbedTestCollection testbedTestCollection = linkWithTestbeds?(new TestbedTestCollection()):null;

        final String id1 = "fed1";
        final String id2 = "fed2";
        final String id1a = "subfed1a";

        URI url1;
        URI url1a;
        try {
            url1 = new URI("http://example.com/fed1");
            url1a = new URI("http://example.com/fed1a");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        Testbed testbedA = null, testbedB=null, testbedC = null;
        if (linkWithTestbeds) {
            // Testbeds at indexes 0, 1 and 2 become A, B and C; the asserts require each to exist
            // and carry an id before it is linked.
            testbedA = testbedTestCollection.getByIndex(0);
            testbedB = testbedTestCollection.getByIndex(1);
            testbedC = testbedTestCollection.getByIndex(2);

            assert testbedA != null;
            assert testbedA.getId() != null;
            assert testbedB != null;
            assert testbedB.getId() != null;
            assert testbedC != null;
            assert testbedC.getId() != null;
        }

        // fed1 has one URL, no parent federation and, when linked, testbeds A and B.
        FederationBuilder federation1 = new FederationBuilder()
                .setId(id1)
                .setLongName("Federation 1")
                .setDescription("This is Federation 1")
                .setNotes("Notes for fed1")
                .addUrl(url1)
                .setFederatedWith((Federation) null);

        if (linkWithTestbeds) federation1 = federation1.setTestbeds(Arrays.asList(testbedA,testbedB));
        all.add(federation1);

        // fed2 sets description, notes and URLs to null, so the comparisons below must also accept
        // null values on both sides.
        FederationBuilder federation2 = new FederationBuilder()
                .setId(id2)
                .setLongName("Federation 2")
                .setDescription(null)
                .setNotes(null)
                .setUrls(null)
                .setFederatedWith((Federation) null);
        if (linkWithTestbeds) federation2 = federation2.setTestbeds(Arrays.asList(testbedC));
        all.add(federation2);


        // subfed1a reuses fed1's URL, adds its own, and names fed1 as its parent by id; when
        // linked it has testbed A only.
        FederationBuilder federation1a = new FederationBuilder()
                .setId(id1a)
                .setLongName("Federation 1a")
                .setDescription("This is Federation 1a")
                .setNotes("Notes for fed1a")
                .addUrl(url1)
                .addUrl(url1a)
                .setFederatedWith(id1);
        if (linkWithTestbeds) federation1a = federation1a.setTestbeds(Arrays.asList(testbedA));
        all.add(federation1a);
    }

    @Override
    public void assertSameExtraIds(Federation actual, Federation expected) {}

    /**
     * Testbeds and federatedWith are not compared here, so a test that changes only those passes
     * these checks.
     */
    @Override
    public void assertSameDetails(Federation actual, Federation expected) {
        assertThat("long name differs", actual.getLongName(), is(equalTo(expected.getLongName())));
        assertThat("description differs", actual.getDescription(), is(equalTo(expected.getDescription())));
        assertThat("notes differ", actual.getNotes(), is(equalTo(expected.getNotes())));
        assertThat("urls differ", actual.getUrls(), is(equalTo(expected.getUrls())));
        // No message is given, so a class name mismatch is reported only through the default
        // Hamcrest text.
        assertThat(actual.getClassName(), is(equalTo(expected.getClassName())));
    }

    @Override
    public void assertSearchLinks(Federation actual) {
    }

}
