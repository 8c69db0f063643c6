/*
 * Round-trip JSON tests for organisations and testbeds taken from a
 * LinkedTestbedDataTestCollection, checked against fixture files. Each private helper builds a
 * fresh collection, resolves an index to an id, fetches the object by that id and minimizes it
 * with the NOBACKLINK embedding mode. The serialization helpers compare pretty-printed JSON
 * strings, and the deserialization helpers compare the parsed fixture object with the minimized
 * object through equals. The public test methods only choose the index, and the static mapper is
 * the only state the tests share.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.LinkedTestbedDataTestCollection;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.FixtureHelpers;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Objects;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks organisations and testbeds that link to each other. Minimization must drop the back links
 * and federations from embedded testbeds before they are serialized.
 */
public class LinkedTestbedDataJsonTest {

    /**
     * One mapper built by Dropwizard both reads fixtures and writes output, so both sides of every
     * comparison go through the same Jackson configuration.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Left empty on purpose: every helper builds its own collection, so nothing carries over from
     * one test to the next.
     */
    @Before
    public void before() throws ParseException, URISyntaxException {
    }

    /**
     * Fails on a mismatch of the indented JSON text, so any property the minimized organisation
     * writes that the fixture lacks, or the reverse, breaks the test.
     */
    private void serializesOrganisationToJSON(int index) throws Exception {


        // The first argument is true only for index 0.
        LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(
                index == 0,
                0,
                "http://localhost:9000");

        // Resolving the index to an id and then looking up by id means both getOrganisationByIndex
        // and getOrganisationById are exercised.
        final String id = linkedTestbedDataTestCollection.getOrganisationByIndex(index).getId();

        final String organisationFixture = FixtureHelpers.fixture(linkedTestbedDataTestCollection.getOrganisationFixture(index));

        // The fixture is read into Organisation and written again, so only content is compared,
        // not fixture formatting.
        final String expected = MAPPER.
                writer().
                with(SerializationFeature.INDENT_OUTPUT).
                writeValueAsString(MAPPER.readValue(organisationFixture, Organisation.class));


        // These are Java assert statements; they run only when the JVM is started with -ea.
        assert linkedTestbedDataTestCollection.getOrganisationById(id).getId().equals(id);

        // Non-null and non-empty are both needed, because the checks below index get(0).
        assert linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds() != null;
        assert !linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().isEmpty();

        // Before minimization the first testbed links back to this organisation and has
        // federations.
        assert linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().get(0).getOrganisation() != null;
        // Confirms the back link points to this same organisation, so minimization really has a
        // link to drop.
        assert Objects.equals(linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().get(0).getOrganisation().getId(), linkedTestbedDataTestCollection.getOrganisationById(id).getId());

        assert !linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().get(0).getFederations().isEmpty();

        // After NOBACKLINK minimization, the embedded testbeds must carry neither organisation nor
        // federations. This is checked just below.
        final Organisation organisation = OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
                linkedTestbedDataTestCollection.getOrganisationById(id));

        // Guards the get(0) calls below on the minimized result.
        assert organisation.getTestbeds() != null;
        assert !organisation.getTestbeds().isEmpty();

        assert organisation.getTestbeds().get(0).getOrganisation() == null;
        assert organisation.getTestbeds().get(0).getFederations() == null;

        // Uses the same writer settings as expected, so any indentation difference cannot cause a
        // mismatch.
        final String actual = MAPPER.
                writer().
                with(SerializationFeature.INDENT_OUTPUT).
                writeValueAsString(organisation);
        // Both strings are printed before the assertion, so they are visible in the output even
        // when it fails.
        System.out.println("actual: " +actual);
        System.out.println("expected : " +expected);
        MatcherAssert.assertThat(actual, Matchers.is(Matchers.equalTo(expected)));
    }

    /**
     * The reverse direction: the fixture parsed into Organisation must equal the minimized object
     * in memory, not the full linked one.
     */
    private void deserializesOrganisationFromJSON(int index) throws Exception {

        LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(
                index == 0,
                0,
                "http://localhost:9000");

        final String id = linkedTestbedDataTestCollection.getOrganisationByIndex(index).getId();
        // Minimized the same way as in the serialization helper, so both helpers hold the same
        // fixture to the same form.
        final Organisation organisation = OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
                linkedTestbedDataTestCollection.getOrganisationById(id));

        // Relies on Organisation.equals matching the fixture object against the minimized one.
        MatcherAssert.assertThat(MAPPER.readValue(FixtureHelpers.fixture(linkedTestbedDataTestCollection.getOrganisationFixture(index)), Organisation.class),
                Matchers.is(Matchers.equalTo(organisation)));
    }


    /**
     * Testbed counterpart of serializesOrganisationToJSON, with no assert checks before or after
     * minimization.
     */
    private void serializesTestbedToJSON(int index) throws Exception {

        LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(
                index == 0,
                0,
                "http://localhost:9000");

        final String id = linkedTestbedDataTestCollection.getTestbedByIndex(index).getId();

        final String expected = MAPPER.
                writer().
                with(SerializationFeature.INDENT_OUTPUT).
                writeValueAsString(MAPPER.readValue(FixtureHelpers.fixture(linkedTestbedDataTestCollection.getTestbedFixture(index)), Testbed.class));

        // Same minimization as for organisations, applied to a testbed.
        final Testbed testbed = TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
                linkedTestbedDataTestCollection.getTestbedById(id));

        // Expected is the fixture re-serialized through Testbed, so fixture formatting does not
        // matter, only content.
        MatcherAssert.assertThat(MAPPER.
                        writer().
                        with(SerializationFeature.INDENT_OUTPUT).
                        writeValueAsString(testbed),
                Matchers.is(Matchers.equalTo(expected)));
        // Reached only when the assertion passes, because a failing assertThat throws first.
        System.out.println("Serialized testbed: " + expected);
    }

    /**
     * Testbed counterpart of deserializesOrganisationFromJSON, relying on Testbed.equals.
     */
    private void deserializesTestbedFromJSON(int index) throws Exception {

        LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(
                index == 0,
                0,
                "http://localhost:9000");

        final String id = linkedTestbedDataTestCollection.getTestbedByIndex(index).getId();

        final Testbed testbed = TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
                linkedTestbedDataTestCollection.getTestbedById(id));

        MatcherAssert.assertThat(MAPPER.readValue(FixtureHelpers.fixture(linkedTestbedDataTestCollection.getTestbedFixture(index)), Testbed.class),
                Matchers.is(Matchers.equalTo(testbed)));
    }

    /**
     * Each test delegates to a helper with a fixed index, and index 0 is the only case where the
     * collection is built with true as its first argument.
     */
    @Test
    public void serializesOrganisationToJSON0() throws Exception {
        serializesOrganisationToJSON(0);
    }

    @Test
    public void deserializesOrganisationFromJSON0() throws Exception {
        deserializesOrganisationFromJSON(0);
    }

    @Test
    public void serializesOrganisationToJSON1() throws Exception {
        // Index 1 builds the collection with false, so this covers the other construction case.
        serializesOrganisationToJSON(1);
    }

    @Test
    public void deserializesOrganisationFromJSON1() throws Exception {
        deserializesOrganisationFromJSON(1);
    }

    @Test
    public void serializesTestbedToJSON0() throws Exception {
        // Runs index 1, so the collection is built with false as its first argument.
        serializesTestbedToJSON(1);
    }

    @Test
    public void deserializesTestbedFromJSON0() throws Exception {
        // Also runs index 1, the same index as serializesTestbedToJSON0.
        deserializesTestbedFromJSON(1);
    }
}
