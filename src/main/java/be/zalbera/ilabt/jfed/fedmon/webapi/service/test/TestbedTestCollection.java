/*
 * Builds three sample testbed records, A, B and C, as TestbedBuilder entries in the inherited all
 * list. It also supplies the field-by-field assertions the base test collection uses to compare a
 * Testbed returned by the service with one of these samples. The constructor pulls servers,
 * categories, proxies, federations and, optionally, organisations from sibling test collections,
 * so the IDs looked up here must exist in those collections. A sets nearly every field, B leaves
 * several out and sets a null description, and C has an empty category list and a null info URL,
 * so comparisons meet both filled and missing values.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.F4FFederationStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfoBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class TestbedTestCollection extends ObjectWithIdTestCollection<String, Testbed, TestbedBuilder> {
    /**
     * The no-argument form links each sample testbed to an organisation.
     */
    public TestbedTestCollection() {
        this(true);
    }
    /**
     * When linkWithOrganisations is false, no OrganisationTestCollection is created and no sample
     * gets an organisation; the collection reference is then null, and it is only read under the
     * same flag.
     */
    public TestbedTestCollection(boolean linkWithOrganisations) {
        super(String.class, Testbed.class, TestbedBuilder.class);
        
        TestbedCategoriesTestCollection testbedCategoriesTestCollection = new TestbedCategoriesTestCollection();
        ProxyTestCollection proxyTestCollection = new ProxyTestCollection();
        ServerTestCollection serverTestCollection = new ServerTestCollection();
        OrganisationTestCollection organisationTestCollection = linkWithOrganisations ? new OrganisationTestCollection(false) : null;
        FederationTestCollection federationTestCollection = new FederationTestCollection(false);
        
        
        try {
            final Long TIMOUT_TESTS_DEFAULT = 2L * 60L * 1000L;// default test timeout
            String name = "ping";
            String type = "ping";
            List<TestbedCategory> categories;

            // Each sample testbed gets its own server, reduced to an ID-only form by ServerBuilder
            // before it is attached: server 99 goes to A, 100 to B and 101 to C. The same object
            // serves as both the one-element server list and the default server.
            Server server99 = new ServerBuilder(serverTestCollection.getById(99)).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            Server server100 = new ServerBuilder(serverTestCollection.getById(100)).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            Server server101 = new ServerBuilder(serverTestCollection.getById(101)).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);

            // Testbed A sets the contact lists, admin URNs, software, notes, F4F status and GDPR
            // info that B and C leave unset, so it exercises the full set of comparisons in
            // assertSameDetails; it belongs to two federations.
            TestbedBuilder testbedABuilder = new TestbedBuilder()
                    .setId("A")
                    .setLongName("Fake Testbed 1: A")
                    .setInterfaceUrl("http://www.example.com/a")
                    .setPingHost("www.a.example.com")
                    .setInfoUrl("http://www.example.com/doc/")
                    .setHelpUrl("http://www.example.com/help.html")
                    .setOtrsName("OTRS A")
                    .setDescription("Description of A")
                    .setGeniId("ex-a")
                    .setGeniHref(new URI("https://example.com/info/aggregate/ex-a"))
                    .setColor("red")
                    .setLogo("logoA")
                    .setAllowLinks(true)
                    .setNodesLocationVisualisationCoordinatesUrl("yy")
                    .setNodesLocationVisualisationImageUrl("xx")
                    .setCategories(testbedCategoriesTestCollection.getByNames("oneAndTwo", "one"))
                    .setProxies(proxyTestCollection.getAll())
                    .setDefaultComponentManagerUrn("urn:publicid:IDN+a.example.com+authority+cm")
                    .setServers(Arrays.asList(server99))
                    .setDefaultServer(server99)
                    .setPrimaryContactEmails(Arrays.asList("prim1@example.com","prim2@example.com"))
                    .setTechnicalContactEmails(Arrays.asList("tech1@example.com","tech2@example.com"))
                    .setGdprContactEmails(Arrays.asList("gdpr1@example.com","gdpr2@example.com"))
                    .setTestbedAdminUrns(Arrays.asList(
                            GeniUrn.parse("urn:publicid:IDN+a.example.com+user+tbadmin"),
                            GeniUrn.parse("urn:publicid:IDN+a.example.com+user+admin")
                    ))
                    .setSoftware(Arrays.asList("emulab","gcf","openstack"))
                    .setNotes("This is the primary fake test Testbed")
                    .setF4fFederationStatus(createDummyF4fFederationStatus())
                    .setGdprInfo(createDummyGdprInfo())
                    .setFederations(Arrays.asList(
                            federationTestCollection.getById("fed1"),
                            federationTestCollection.getById("subfed1a")));
            // Organisations are attached as ID-only minimized copies built from the organisation
            // collection's entries, not as the full objects.
            if (linkWithOrganisations)
                testbedABuilder = testbedABuilder.setOrganisation(new OrganisationBuilder(organisationTestCollection.getById("zalbera"))
                        .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
                    
            // categories is reused as a scratch variable: here it holds only the oneAndTwo
            // category for B, and it is reassigned to a fresh empty list for C below.
            categories = testbedCategoriesTestCollection.getByNames("oneAndTwo");
            
            // B sets a null description explicitly and gives only technical contacts, so equalTo
            // in assertSameDetails sees null on both sides for the description, primary and GDPR
            // contacts, software and notes.
            TestbedBuilder testbedBBuilder = new TestbedBuilder()
                    .setId("B")
                    .setLongName("Fake Testbed 2: B")
                    .setInterfaceUrl("https://www.example.com/b")
                    .setPingHost("www.b.example.com")
                    .setInfoUrl("http://www.example.com/doc/")
                    .setHelpUrl("http://www.example.com/gelp.html")
                    .setOtrsName("OTRS B")
                    .setDescription(null)
                    .setGeniId("ex-b")
                    .setColor("blue")
                    .setLogo("logoB")
                    .setAllowLinks(false)
                    .setDefaultComponentManagerUrn("urn:publicid:IDN+b.example.com+authority+cm")
                    .setGeniHref(new URI("https://example.com/info/aggregate/ex-b"))
                    .setServers(Arrays.asList(server100))
                    .setDefaultServer(server100)
                    .setCategories(categories)
                    .setTechnicalContactEmails(Arrays.asList("three@example.com","four@example.com"))
                    .setFederations(Arrays.asList(federationTestCollection.getById("fed1")));
            if (linkWithOrganisations)
                testbedBBuilder = testbedBBuilder.setOrganisation(new OrganisationBuilder(organisationTestCollection.getById("testorg"))
                    .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
            
            // C gets an empty category list, not a null one.
            categories = new ArrayList<>();
            
            // C uses a port in its interface URL, an IP address as ping host, a null info URL and
            // a component manager URN whose authority part contains a colon; most descriptive
            // fields stay unset.
            TestbedBuilder testbedCBuilder = new TestbedBuilder()
                    .setId("C")
                    .setLongName("Fake Testbed 3: C")
                    .setInterfaceUrl("http://www.example.com:8080/c")
                    .setPingHost("10.216.69.137")
                    .setInfoUrl(null)
                    .setHelpUrl("http://www.example.com/helpc.html")
                    .setDefaultComponentManagerUrn("urn:publicid:IDN+c.example.com:cc+authority+cm")
                    .setAllowLinks(false)
                    .setCategories(categories)
                    .setServers(Arrays.asList(server101))
                    .setDefaultServer(server101)
                    .setFederations(Arrays.asList(federationTestCollection.getById("fed2")));
            if (linkWithOrganisations)
                testbedCBuilder = testbedCBuilder.setOrganisation(new OrganisationBuilder(organisationTestCollection.getById("zalbera"))
                        .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
            
            //assert in case ID_ONLY minimization does not work anymore
            assert testbedCBuilder.getServers().size() == 1;
            // These checks run only when the JVM has assertions enabled.
            assert testbedCBuilder.getServers().get(0) != null;

            // Builders, not created Testbed objects, are stored, in the order A, B, C.
            all.addAll(Arrays.asList(testbedABuilder, testbedBBuilder, testbedCBuilder));
        } catch (URISyntaxException ex) {
            // The URI constructors throw the checked URISyntaxException; it is rethrown unchecked,
            // so callers of the constructors need no throws clause.
            throw new RuntimeException("creating Test Testbeds failed", ex);
        }
    }
    
    /**
     * Returns a status with all thirteen boolean flags true, a status text, notes and a timestamp
     * parsed from an RFC 3339 UTC string; the parsed Date's epoch milliseconds are passed to
     * Timestamp.
     */
    private static F4FFederationStatus createDummyF4fFederationStatus() {
        try {
            return new F4FFederationStatus(true, true, true, true, true, true, true, true, true, true, true, true, true, "Fully federated", new Timestamp(
                    RFC3339Util.rfc3339StringToDate("2018-01-01T17:00:00Z").getTime()), "Notes on Federation details");
        } catch (ParseException ex) {
            // The date literal is a constant, so ParseException is wrapped as unchecked instead of
            // being declared.
            throw new RuntimeException("Should not happen", ex);
        }
    }
    
    /**
     * GDPR info used only by testbed A: a 300-day accept period, slice as the accept subject and
     * version "2".
     */
    private static GDPRInfo createDummyGdprInfo() {
        return new GDPRInfoBuilder().setAcceptPeriodInDays(300).setGrpdUrl("http://example.com/gdpr").setAcceptSubject(GDPRInfo.AcceptSubject.SLICE).setVersion("2").create();
    }

    /**
     * Compares the secondary identifiers, geniId and default component manager URN, apart from the
     * main ID.
     */
    @Override
    public void assertSameExtraIds(Testbed actual, Testbed expected) {
        assertThat("geniId differs", actual.getGeniId(), is(equalTo(expected.getGeniId())));
        assertThat("defaultComponentManagerUrn differs", actual.getDefaultComponentManagerUrn(), is(equalTo(expected.getDefaultComponentManagerUrn())));
    }

    /**
     * Compares the scalar fields, contact lists, admin URNs, software, notes, F4F status and GDPR
     * info with equalTo, and categories by their IDs only. Servers, default server, proxies,
     * federations, organisation and logo are not compared here. Because equalTo matches null with
     * null, B and C pass with their unset fields.
     */
    @Override
    public void assertSameDetails(Testbed actual, Testbed expected) {
        assertThat(actual.getId(), is(equalTo(expected.getId())));
        assertThat(actual.getLongName(), is(equalTo(expected.getLongName())));
        assertThat("category IDs differ", actual.getCategoryIds(), is(equalTo(expected.getCategoryIds())));
        assertThat(actual.getDescription(), is(equalTo(expected.getDescription())));
        assertThat("geni href differs", actual.getGeniHref(), is(equalTo(expected.getGeniHref())));
        assertThat(actual.getHelpUrl(), is(equalTo(expected.getHelpUrl())));
        assertThat(actual.getInterfaceUrl(), is(equalTo(expected.getInterfaceUrl())));
        assertThat(actual.getInfoUrl(), is(equalTo(expected.getInfoUrl())));
        assertThat(actual.getLongName(), is(equalTo(expected.getLongName())));
        assertThat(actual.getOtrsName(), is(equalTo(expected.getOtrsName())));
        assertThat(actual.getPingHost(), is(equalTo(expected.getPingHost())));
        assertThat(actual.getAllowLinks(), is(equalTo(expected.getAllowLinks())));
        assertThat(actual.getNodesLocationVisualisationCoordinatesUrl(), is(equalTo(expected.getNodesLocationVisualisationCoordinatesUrl())));
        assertThat(actual.getNodesLocationVisualisationImageUrl(), is(equalTo(expected.getNodesLocationVisualisationImageUrl())));
        assertThat(actual.getColor(), is(equalTo(expected.getColor())));
        assertThat("technical contact emails differ", actual.getTechnicalContactEmails(), is(equalTo(expected.getTechnicalContactEmails())));
        assertThat("Primary contact emails differ", actual.getPrimaryContactEmails(), is(equalTo(expected.getPrimaryContactEmails())));
        assertThat("GDPR contact emails differ", actual.getGdprContactEmails(), is(equalTo(expected.getGdprContactEmails())));
        assertThat(actual.getTestbedAdminUrns(), is(equalTo(expected.getTestbedAdminUrns())));
        assertThat(actual.getSoftware(), is(equalTo(expected.getSoftware())));
        assertThat(actual.getNotes(), is(equalTo(expected.getNotes())));
        assertThat("F4fFederationStatus differs", actual.getF4fFederationStatus(), is(equalTo(expected.getF4fFederationStatus())));
        assertThat("gdprInfo differs", actual.getGdprInfo(), is(equalTo(expected.getGdprInfo())));
    }
    
    /**
     * Checks that the service added links to results and test instances filtered on this testbed;
     * for testbed A, the results URI must contain /result and testbed=A.
     */
    @Override
    public void assertSearchLinks(Testbed actual){
        assertThat(actual.getResultsUri(), is(notNullValue()));
        assertThat(actual.getResultsUri().toASCIIString(), containsString("/result"));
        assertThat(actual.getResultsUri().toASCIIString(), containsString("testbed="+actual.getId()));
        
        assertThat(actual.getTestInstancesUri(), is(notNullValue()));
        assertThat(actual.getTestInstancesUri().toASCIIString(), containsString("/testinstance"));
        assertThat(actual.getTestInstancesUri().toASCIIString(), containsString("testbed="+actual.getId()));
    }

    /**
     * Delegates straight to the base implementation.
     */
    @Override
    public void assertSameButIgnoreUri(Testbed actualT, Testbed expectedT) {
        super.assertSameButIgnoreUri(actualT, expectedT);
    }

    /**
     * Overload for callers holding a builder: it fails on a null builder before calling create(),
     * then compares the created Testbed like the other overload.
     */
    public void assertSameButIgnoreUri(TestbedBuilder actualBuilder, Testbed expectedT) {
        assertThat(actualBuilder, is(notNullValue()));
        Testbed actualT = actualBuilder.create();
        super.assertSameButIgnoreUri(actualT, expectedT);
    }
    
}
