/*
 * Builds the two expected organisations that the integration tests compare against, and fills in
 * the detail checks that the inherited assertSame calls for each pair. The no-argument constructor
 * links each organisation to minimized testbeds taken from a TestbedTestCollection. Passing false
 * leaves the testbeds unset. Builders go into the inherited list "all", and the collection's
 * lookup helpers resolve index and id against it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.Arrays;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

/**
 * Fixture organisations. Insertion order fixes getByIndex: index 0 is "zalbera" and index 1 is
 * "testorg", as used by lookup0 and lookup1.
 */
public class OrganisationTestCollection extends ObjectWithIdTestCollection<String, Organisation, OrganisationBuilder> {

    /**
     * Links testbeds; this is the form OrganisationIntegrationTest uses.
     */
    public OrganisationTestCollection() {
        this(true);
    }

    public OrganisationTestCollection(boolean linkWithTestbeds) {
        super(String.class, Organisation.class, OrganisationBuilder.class);

        // Built with false as its own argument, and only when links are wanted; it stays null
        // otherwise and is read only inside the same flag check.
        final TestbedTestCollection testbedTestCollection = linkWithTestbeds ? new TestbedTestCollection(false) : null;

        // The technical contact emails set here are never compared by assertSameDetails, so a
        // change to them on the service side does not fail a test.
        final OrganisationBuilder organisation1 = new OrganisationBuilder()
                .setId("zalbera")
                .setName("Example Labs")
                .setSiteUrl("http://lab.org.example")
                .setLogoUrl("http://www.org.example/~/media/org/images/general/logo_org.ashx")
                .setLocation(new Location("BE", 51.05, 3.733333, "Sample University - Example Labs, Sample Street 1 (Box 1), B-1000 Sampletown, Belgium"))
                .setTechnicalContactEmails(Arrays.asList("one@example.com", "two@example.com"));

        // Only id and name are set, so the site URL, logo URL and location checks expect whatever
        // an unset builder gives.
        final OrganisationBuilder organisation2 = new OrganisationBuilder()
                .setId("testorg")
                .setName("Test Organisation");

        // Testbeds are attached as ID_ONLY minimized objects: "zalbera" gets A and C, and "testorg"
        // gets B.
        if (linkWithTestbeds) {
            organisation1.setTestbeds(Arrays.asList(
                testbedTestCollection.getBuilderById("A").createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY),
                testbedTestCollection.getBuilderById("C").createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY)
            ));

            organisation2.setTestbeds(Arrays.asList(
                testbedTestCollection.getBuilderById("B").createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY)
            ));
        }

        // Insertion order here is what getByIndex returns later.
        all.add(organisation1);
        all.add(organisation2);
    }


    @Override
    public void assertSameExtraIds(Organisation actual, Organisation expected) {

    }

    @Override
    public void assertSameDetails(Organisation actual, Organisation expected) {
        // Compares the four scalar fields; location relies on Location.equals. Ids, testbeds and
        // contact emails are left to the other hooks or go unchecked.
        assertThat(actual.getName(), is(equalTo(expected.getName())));
        assertThat(actual.getSiteUrl(), is(equalTo(expected.getSiteUrl())));
        assertThat(actual.getLogoUrl(), is(equalTo(expected.getLogoUrl())));
        assertThat(actual.getLocation(), is(equalTo(expected.getLocation())));
    }

    @Override
    public void assertSearchLinks(Organisation actual) {

    }

    /**
     * Always returns FULL_WITH_MINIMAL_LINK_IDS, whatever the linking flag was.
     */
    public Minimization getFixtureMinimization() {
        return Minimization.FULL_WITH_MINIMAL_LINK_IDS;
    }
}
