/*
 * Compares JSON fixture files with Organisation and Testbed objects from
 * LinkedTestbedDataTestCollection, in both directions. The collection's objects link parents and
 * children both ways, but the fixtures hold no back-references. So every check first passes the
 * object through the builder's minimize with FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK.
 * Serialization checks compare indented JSON strings, while deserialization checks parse the
 * fixture and compare objects with equals. Each helper builds its own collection and passes true
 * as the first constructor argument only for index 0.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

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

public class LinkedTestbedDataJsonTest
{
	/**
	 * A single mapper from Dropwizard's Jackson factory is shared by all checks. Calling
	 * writer().with(INDENT_OUTPUT) creates a new writer and leaves the mapper's own configuration
	 * unchanged.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

	@Before
	public void before() throws ParseException, URISyntaxException
	{
	}


	private void serializesOrganisationToJSON(int index) throws Exception
	{
		// The organisation is fetched by index only to learn its id; every later lookup uses
		// getOrganisationById.
		final LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(index==0, 0, "http://localhost:9000");
		String id = linkedTestbedDataTestCollection.getOrganisationByIndex(index).getId();

		final String organisationFixture = FixtureHelpers.fixture(linkedTestbedDataTestCollection.getOrganisationFixture(index));
		// The fixture is parsed into an Organisation and written out again with the same mapper
		// and indentation. The expected string therefore depends on the fixture's content as
		// Organisation reads it, not on the file's whitespace or key order.
		final String expected = MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(MAPPER.readValue(organisationFixture, Organisation.class));

		// These asserts run only with -ea. They confirm that the full object still has a first
		// testbed that points back to the same organisation id and lists federations. That way the
		// nulls checked after minimize are shown to come from minimize itself.
		assert linkedTestbedDataTestCollection.getOrganisationById(id).getId().equals(id);
		assert linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds() != null;
		assert ! linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().isEmpty();
		assert linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().get(0).getOrganisation() != null;
		assert Objects.equals(linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().get(0).getOrganisation().getId(), linkedTestbedDataTestCollection.getOrganisationById(id).getId());
		assert ! linkedTestbedDataTestCollection.getOrganisationById(id).getTestbeds().get(0).getFederations().isEmpty();

		// NOTE: using minimize
		//       Has to be used, because expected object has no backreferences!
		//       See OrganisationBuilder for details
		Organisation organisation = OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
				linkedTestbedDataTestCollection.getOrganisationById(id));

		// After minimize the testbeds stay embedded, but the first one loses both its organisation
		// back-link and its federations.
		assert organisation.getTestbeds() != null;
		assert ! organisation.getTestbeds().isEmpty();
		assert organisation.getTestbeds().get(0).getOrganisation() == null; //no backreference: this is done by the minimizer
		assert organisation.getTestbeds().get(0).getFederations() == null;

		// Both strings are printed before the assertion, so they appear in the log even when it
		// fails.
		String actual = MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(organisation);
		System.out.println("actual: " + actual);
		System.out.println("expected : " + expected);
		MatcherAssert.assertThat(actual,
				Matchers.is(Matchers.equalTo(expected)));
	}

	private void deserializesOrganisationFromJSON(int index) throws Exception
	{
		final LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(index==0, 0, "http://localhost:9000");
		String id = linkedTestbedDataTestCollection.getOrganisationByIndex(index).getId();

		// NOTE: using minimize
		//       Has to be used, because expected object has no backreferences!
		//       See OrganisationBuilder for details
		Organisation organisation = OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
				linkedTestbedDataTestCollection.getOrganisationById(id));

		// This compares objects rather than strings, so the result rests on Organisation.equals
		// covering the fields present in the fixture.
		MatcherAssert.assertThat(MAPPER.readValue(FixtureHelpers.fixture(linkedTestbedDataTestCollection.getOrganisationFixture(index)), Organisation.class),
				Matchers.is(Matchers.equalTo(organisation)));
	}

	private void serializesTestbedToJSON(int index) throws Exception
	{
		final LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(index==0, 0, "http://localhost:9000");
		String id = linkedTestbedDataTestCollection.getTestbedByIndex(index).getId();

		// Same normalisation as for organisations: the testbed fixture is parsed and re-serialized
		// with indentation before the comparison.
		final String expected = MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(
				MAPPER.readValue(FixtureHelpers.fixture(linkedTestbedDataTestCollection.getTestbedFixture(index)), Testbed.class));

		// NOTE: using minimize
		//       Has to be used, because expected object has no backreferences!
		Testbed testbed = TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
				linkedTestbedDataTestCollection.getTestbedById(id));
		// Unlike the organisation helper, this one checks the back-links neither before nor after
		// minimize.
		MatcherAssert.assertThat(MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(testbed),
				Matchers.is(Matchers.equalTo(expected)));

		System.out.println("Serialized testbed: " + expected);
	}

	private void deserializesTestbedFromJSON(int index) throws Exception
	{
		final LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(index==0, 0, "http://localhost:9000");
		String id = linkedTestbedDataTestCollection.getTestbedByIndex(index).getId();

		// NOTE: using minimize
		//       Has to be used, because expected object has no backreferences!
		Testbed testbed = TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK,
				linkedTestbedDataTestCollection.getTestbedById(id));

		// The index selects both the lookup id and the fixture file, so the test passes only if
		// both describe the same testbed.
		MatcherAssert.assertThat(MAPPER.readValue(FixtureHelpers.fixture(linkedTestbedDataTestCollection.getTestbedFixture(index)), Testbed.class),
				Matchers.is(Matchers.equalTo(testbed)));
	}


	/**
	 * The organisation tests run for index 0 and index 1, which also switches the collection's
	 * first constructor argument between true and false.
	 */
	@Test
	public void serializesOrganisationToJSON0() throws Exception { serializesOrganisationToJSON(0); }

	@Test
	public void deserializesOrganisationFromJSON0() throws Exception { deserializesOrganisationFromJSON(0); }

	@Test
	public void serializesOrganisationToJSON1() throws Exception { serializesOrganisationToJSON(1); }

	@Test
	public void deserializesOrganisationFromJSON1() throws Exception { deserializesOrganisationFromJSON(1); }


	/**
	 * Both testbed tests pass index 1, so their collection is built with false as its first
	 * argument.
	 */
	@Test
	public void serializesTestbedToJSON0() throws Exception { serializesTestbedToJSON(1); }

	@Test
	public void deserializesTestbedFromJSON0() throws Exception { deserializesTestbedFromJSON(1); }
}
