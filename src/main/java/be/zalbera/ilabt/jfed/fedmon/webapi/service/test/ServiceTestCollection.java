/*
 * Builds the six expected Service records that the service integration tests compare against, and
 * tells the shared base class how to compare two services field by field. Ids 101 to 104 sit under
 * server 99 and ids 200 and 201 under server 100. The order in which the builders are added fixes
 * what getByIndex returns.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

/**
 * Services are keyed by Integer ids; the base class provides all, getByIndex and
 * assertSameAndExpectActualHasUri.
 */
public class ServiceTestCollection extends ObjectWithIdTestCollection<Integer, Service, ServiceBuilder> {
    public ServiceTestCollection() {
        super(Integer.class, Service.class, ServiceBuilder.class);

        // A local switch: only when it is true does each builder get its parent server id.
        boolean addParentLinks = true;

        ServiceBuilder service1 = new ServiceBuilder()
                .setId(101)
                .setApi("SCS")
                .setApiVersion("1")
                .setUrn("urn:publicid:IDN+a.example.com+authority+scs")
                .setUrl("http://www.example.com/scs/1/");

        // Same api, version and URN as service1; only the id and URL differ, so a lookup returning
        // the wrong one of the pair fails on the URL.
        ServiceBuilder service2 = new ServiceBuilder()
                .setId(102)
                .setApi("SCS")
                .setApiVersion("1")
                .setUrn("urn:publicid:IDN+a.example.com+authority+scs")
                .setUrl("http://www.example.com/scs/2/");

        ServiceBuilder service3 = new ServiceBuilder()
                .setId(103)
                .setApi("ProtoGeni.SA")
                .setApiVersion("2")
                .setUrn("urn:publicid:IDN+a.example.com+authority+sa")
                .setUrl("http://www.example.com/sa/2/");

        ServiceBuilder service4 = new ServiceBuilder()
                .setId(104)
                .setApi("Geni.AM")
                .setApiVersion("3")
                .setUrn("urn:publicid:IDN+a.example.com+authority+cm")
                .setUrl("http://www.example.com/am/3/");

        ServiceBuilder service5 = new ServiceBuilder()
                .setId(200)
                .setApi("Geni.AM")
                .setApiVersion("2")
                .setUrn("urn:publicid:IDN+b.example.com+authority+cm")
                .setUrl("https://www.example.com/b/am2/");

        ServiceBuilder service6 = new ServiceBuilder()
                .setId(201)
                .setApi("Geni.AM")
                .setApiVersion("3")
                .setUrn("urn:publicid:IDN+b.example.com+authority+cm")
                .setUrl("https://www.example.com/b/am3/");


        if (addParentLinks) {
            service1.setServerId(99);
            service2.setServerId(99);
            service3.setServerId(99);
            service4.setServerId(99);
            service5.setServerId(100);
            service6.setServerId(100);
        }

        // Index order: 0 is id 101, 1 is 102, 2 is 103, 3 is 104, 4 is 200 and 5 is 201.
        all.add(service1);
        all.add(service2);
        all.add(service3);
        all.add(service4);
        all.add(service5);
        all.add(service6);
    }

    /**
     * Services have no ids beyond the primary one, so there is nothing extra to compare.
     */
    @Override
    public void assertSameExtraIds(Service actual, Service expected) {
    }

    /**
     * Compares api, apiVersion, url and urn only; the server link is not checked here, which is
     * why testInsert asserts the server id on its own.
     */
    @Override
    public void assertSameDetails(Service actual, Service expected) {
        MatcherAssert.assertThat(actual.getApi(), Matchers.is(Matchers.equalTo(expected.getApi())));
        MatcherAssert.assertThat(actual.getApiVersion(), Matchers.is(Matchers.equalTo(expected.getApiVersion())));
        MatcherAssert.assertThat(actual.getUrl(), Matchers.is(Matchers.equalTo(expected.getUrl())));
        MatcherAssert.assertThat(actual.getUrn(), Matchers.is(Matchers.equalTo(expected.getUrn())));
    }
    @Override
    public void assertSearchLinks(Service actual) {
    }

    /**
     * The base class uses this level to shape fixtures: full objects whose links carry only ids.
     */
    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
        return JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS;
    }
}
