/*
 * Holds three expected Server fixtures with ids 99, 100 and 101 and supplies the field comparison
 * used when tests check API responses against them. Each builder is added to the inherited all
 * collection. Service references are filled from a ServiceTestCollection and reduced to ID_ONLY
 * minimization, so the fixtures carry only service ids. Both comparison hooks besides
 * assertSameDetails are empty, so only the fields listed in assertSameDetails are checked here.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.Arrays;

import org.hamcrest.MatcherAssert;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

/**
 * The type arguments give an Integer id type, the Server JSON type and its ServerBuilder.
 */
public class ServerTestCollection extends ObjectWithIdTestCollection<Integer, Server, ServerBuilder> {
	private final ServiceTestCollection serviceTestCollection;
	
	public ServerTestCollection() {
		super(Integer.class, Server.class, ServerBuilder.class);

		// The flag is a constant true, so all three fixtures get a default component manager URN.
		boolean includeDefaultComponentManagerUrn = true;
		
		serviceTestCollection = new ServiceTestCollection();

		// Server A uses services 101 and 102 as scs with 101 as the default, 103 for user auth,
		// and 104 as the default AM service.
		ServerBuilder server1 = new ServerBuilder().setId(99)
				.setName("Server A")
				.setAllowedCertificateAlias("aliasA")
				.setCertificateChain("X509 CERTIFICATE PLACEHOLDER")
				.setBaseUrl("http://www.example.com/")
				.setLocation(new Location("US", 1.0, 1.0, "addressA"))
				.setScs(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, Arrays.asList(
						serviceTestCollection.getById(101),
						serviceTestCollection.getById(102)
				)))
				.setDefaultScs(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(101)))
				.setUserAuth(Arrays.asList(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(103))))
				.setDefaultUserAuth(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(103)))
				.setFlags(Arrays.asList("featureStitching",
						"fedmonHasNodeAvailabilityDetails",
						"workaroundForceAmv2Describe"))
				.setServerType("test")
				.setUrnTld("a.example.com")
				.setDefaultAMService(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(104)))
				;
		if (includeDefaultComponentManagerUrn)
			server1.setDefaultComponentManagerUrn("urn:publicid:IDN+a.example.com+authority+cm");
		all.add(server1);
				
		// Server B lists only service 101 as scs and uses 201 as the default AM service.
		ServerBuilder server2 = new ServerBuilder().setId(100)
				.setName("Server B")
				.setAllowedCertificateAlias("aliasB")
				.setCertificateChain("X509 CERTIFICATE PLACEHOLDER 2")
				.setBaseUrl("https://www.example.com/")
				.setLocation(new Location("BE", 2.0, 2.0, null))
				.setScs(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, Arrays.asList(
						serviceTestCollection.getById(101)
				)))
				.setDefaultScs(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(101)))
				.setUserAuth(Arrays.asList(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(103))))
				.setDefaultUserAuth(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(103)))
				.setFlags(Arrays.asList("featurePoaShareLan",
						"workaroundRemoveAbacCredential",
						"excludeInConnectivityTest"))
				.setServerType("test")
				.setUrnTld("b.example.com")
				.setDefaultAMService(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, serviceTestCollection.getById(201)))
				;
		if (includeDefaultComponentManagerUrn)
			server2.setDefaultComponentManagerUrn("urn:publicid:IDN+b.example.com+authority+cm");
		all.add(server2);

		// Server C sets its optional fields to null and sets no services or default AM service.
		ServerBuilder server3 = new ServerBuilder().setId(101)
				.setName("Server C")
				.setAllowedCertificateAlias("aliasC")
				.setCertificateChain("X509 CERTIFICATE PLACEHOLDER 3")
				.setBaseUrl(null)
				.setLocation(null)
				.setScs(null)
				.setDefaultScs(null)
				.setUserAuth(null)
				.setDefaultUserAuth(null)
				.setFlags(null)
				.setServerType(null)
				.setUrnTld(null)
				;
		if (includeDefaultComponentManagerUrn)
			server3.setDefaultComponentManagerUrn("urn:publicid:IDN+c.example.com:cc+authority+cm");
		all.add(server3);
		
	}

	@Override
	public void assertSameExtraIds(Server actual, Server expected) {

	}

	/**
	 * Each field is compared with equalTo, so values such as Location and the flag list must be
	 * equal under their own equals method. Services, testbed and default AM service are not
	 * compared in this method.
	 */
	@Override
	public void assertSameDetails(Server actual, Server expected) {
		MatcherAssert.assertThat("baseUrl differs", actual.getBaseUrl(), is(equalTo(expected.getBaseUrl())));
		MatcherAssert.assertThat("Server name differs", actual.getName(), is(equalTo(expected.getName())));

		MatcherAssert.assertThat(actual.getAllowedCertificateAlias(), is(equalTo(expected.getAllowedCertificateAlias())));
		MatcherAssert.assertThat(actual.getCertificateChain(), is(equalTo(expected.getCertificateChain())));
		MatcherAssert.assertThat(actual.getLocation(), is(equalTo(expected.getLocation())));
		MatcherAssert.assertThat(actual.getFlags(), is(equalTo(expected.getFlags())));
		MatcherAssert.assertThat(actual.getServerType(), is(equalTo(expected.getServerType())));
		MatcherAssert.assertThat(actual.getUrnTld(), is(equalTo(expected.getUrnTld())));
		MatcherAssert.assertThat(actual.getLocation(), is(equalTo(expected.getLocation())));

		// The URN is set for all three fixtures, so a service that drops it fails with this
		// message.
		MatcherAssert.assertThat("defaultComponentManagerUrn differs", actual.getDefaultComponentManagerUrn(), is(equalTo(expected.getDefaultComponentManagerUrn())));
	}

	@Override
	public void assertSearchLinks(Server actual) {
		
	}
}
