/*
 * Builds one linked set of test data: two organisations, three testbeds, three servers and six
 * services, taken from the separate test collections. Their builders are wired to each other in
 * place of embedded objects. Only the two organisation builders are then created, and the
 * testbeds, servers and services are read back out of the created trees. The four lists are filled
 * once in the constructor, and every lookup and size method after that only reads them.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinkedTestbedDataTestCollection {

  private final List<Organisation> organisations;
  private final List<Testbed> testbeds;
  private final List<Server> servers;
  private final List<Service> services;
  /**
   * Metadata for the package that holds Testbed; it is used only to make the UriTool when setUri
   * is true.
   */
  private final JsonLdObjectsMetaData jsonLdObjectsMetaData = JsonLdObjectsMetaData
      .getInstance(Testbed.class.getPackage()
          .getName());

  /**
   * Wiring: organisation 0 owns testbeds 0 and 2 and organisation 1 owns testbed 1. Testbed i has
   * server i as its only server and its default server. Server 0 holds services 0 to 3 with
   * service 3 as default AM, and server 1 holds services 4 and 5 with service 5 as default. Server
   * 2 gets no service builders here.
   */
  public LinkedTestbedDataTestCollection(boolean setUri, int setUriIndex, String uriBase) {
    OrganisationTestCollection organisationTestCollection = new OrganisationTestCollection();
    TestbedTestCollection testbedTestCollection = new TestbedTestCollection();
    ServerTestCollection serverTestCollection = new ServerTestCollection();
    ServiceTestCollection serviceTestCollection = new ServiceTestCollection();

    OrganisationBuilder orgBuilder0 = organisationTestCollection
        .getBuilderByIndex(0);
    OrganisationBuilder orgBuilder1 = organisationTestCollection
        .getBuilderByIndex(1);
    TestbedBuilder testbedBuilder0 = testbedTestCollection.getBuilderByIndex(0);
    TestbedBuilder testbedBuilder1 = testbedTestCollection.getBuilderByIndex(1);
    TestbedBuilder testbedBuilder2 = testbedTestCollection.getBuilderByIndex(2);

    ServerBuilder serverBuilder0 = new ServerBuilder(
        serverTestCollection.getByIndex(0));
    ServerBuilder serverBuilder1 = new ServerBuilder(
        serverTestCollection.getByIndex(1));
    ServerBuilder serverBuilder2 = new ServerBuilder(
        serverTestCollection.getByIndex(2));

    ServiceBuilder serviceBuilder0 = new ServiceBuilder(
        serviceTestCollection.getByIndex(0));
    ServiceBuilder serviceBuilder1 = new ServiceBuilder(
        serviceTestCollection.getByIndex(1));
    ServiceBuilder serviceBuilder2 = new ServiceBuilder(
        serviceTestCollection.getByIndex(2));
    ServiceBuilder serviceBuilder3 = new ServiceBuilder(
        serviceTestCollection.getByIndex(3));
    ServiceBuilder serviceBuilder4 = new ServiceBuilder(
        serviceTestCollection.getByIndex(4));
    ServiceBuilder serviceBuilder5 = new ServiceBuilder(
        serviceTestCollection.getByIndex(5));

    //make all embedded objects null first
    orgBuilder0.setTestbeds(null);
    orgBuilder1.setTestbeds(null);

    //put the objects correctly
    orgBuilder0.setTestbedBuilders(
        Arrays.asList(testbedBuilder0, testbedBuilder2));
    orgBuilder1.setTestbedBuilders(Arrays.asList(testbedBuilder1));

    //make all embedded objects null
    testbedBuilder0.setServers(null);
    testbedBuilder1.setServers(null);
    testbedBuilder2.setServers(null);
    testbedBuilder0.setOrganisation(null);
    testbedBuilder1.setOrganisation(null);
    testbedBuilder2.setOrganisation(null);
    testbedBuilder0.setDefaultServer(null);
    testbedBuilder1.setDefaultServer(null);
    testbedBuilder2.setDefaultServer(null);

    //put the objects correctly
    testbedBuilder0.setServerBuilders(Arrays.asList(serverBuilder0));
    testbedBuilder1.setServerBuilders(Arrays.asList(serverBuilder1));
    testbedBuilder2.setServerBuilders(Arrays.asList(serverBuilder2));
    testbedBuilder0.setDefaultServerBuilder(serverBuilder0);
    testbedBuilder1.setDefaultServerBuilder(serverBuilder1);
    testbedBuilder2.setDefaultServerBuilder(serverBuilder2);

    //replace the embedded proxy by a proxy builder
    testbedBuilder0.addProxyBuilder(new ProxyBuilder(testbedBuilder0.getProxies().get(0)));
    testbedBuilder0.setProxies(null);

    //make the embedded default AM service null
    serverBuilder0.setDefaultAMService(null);
    serverBuilder1.setDefaultAMService(null);

    //put the objects correctly
    serverBuilder0.setServiceBuilders(
        Arrays.asList(serviceBuilder0, serviceBuilder1, serviceBuilder2, serviceBuilder3));
    serverBuilder1.setServiceBuilders(Arrays.asList(serviceBuilder4, serviceBuilder5));
    serverBuilder0.setDefaultAMServiceBuilder(serviceBuilder3);
    // The default component manager URN is copied from the default AM service, so the two always
    // name the same service.
    serverBuilder0.setDefaultComponentManagerUrn(serviceBuilder3.getUrn());
    serverBuilder1.setDefaultAMServiceBuilder(serviceBuilder5);
    serverBuilder1.setDefaultComponentManagerUrn(serviceBuilder5.getUrn());

    // The URN is taken from the default server after it was set just above, so testbed 0 ends up
    // with service 3's URN and testbed 1 with service 5's. Testbed 2 is not given one here.
    testbedBuilder0.setDefaultComponentManagerUrn(
        testbedBuilder0.getDefaultServerBuilder().getDefaultComponentManagerUrn());
    testbedBuilder1.setDefaultComponentManagerUrn(
        testbedBuilder1.getDefaultServerBuilder().getDefaultComponentManagerUrn());

    if (setUri) {
      try {
        // A bad uriBase surfaces as an unchecked RuntimeException, not as a checked exception.
        UriTool uriTool = jsonLdObjectsMetaData.makeUriTool(uriBase, new SearchUriGenerator());
        organisationTestCollection.setUri(setUriIndex, uriTool);
      } catch (URISyntaxException e) {
        // Should not happen
        throw new RuntimeException("Should not happen", e);
      }
    }

    //make objects
    Organisation newOrg0 = orgBuilder0.create();
    Organisation newOrg1 = orgBuilder1.create();

    Testbed newTestbed0 = newOrg0.getTestbeds().get(0);
    Testbed newTestbed1 = newOrg1.getTestbeds().get(0);
    // Testbed 2 is organisation 0's second testbed because of the builder order set earlier, which
    // is why it comes from newOrg0 at index 1.
    Testbed newTestbed2 = newOrg0.getTestbeds().get(1);

    Server newServer0 = newTestbed0.getServers().get(0);
    Server newServer1 = newTestbed1.getServers().get(0);
    Server newServer2 = newTestbed2.getServers().get(0);

    // Service positions follow the order of the service builder lists, so index 3 on server 0 is
    // service 3.
    Service newService0 = newServer0.getServices().get(0);
    Service newService1 = newServer0.getServices().get(1);
    Service newService2 = newServer0.getServices().get(2);
    Service newService3 = newServer0.getServices().get(3);
    Service newService4 = newServer1.getServices().get(0);
    Service newService5 = newServer1.getServices().get(1);

    // These checks run only when assertions are enabled with -ea.
    assert (newOrg0.getTestbeds().size() == 2);
    assert (newOrg1.getTestbeds().size() == 1);

    organisations = new ArrayList<>();
    testbeds = new ArrayList<>();
    servers = new ArrayList<>();
    services = new ArrayList<>();

    // The order is chosen so that list index i holds the object built from builder i, which keeps
    // getXByIndex in line with the source collections.
    organisations.addAll(Arrays.asList(newOrg0, newOrg1));
    testbeds.addAll(Arrays.asList(newTestbed0, newTestbed1, newTestbed2));
    servers.addAll(Arrays.asList(newServer0, newServer1, newServer2));
    services.addAll(Arrays.asList(newService0, newService1, newService2, newService3, newService4,
        newService5));
  }

  public Organisation getOrganisationByIndex(int index) {
    return organisations.get(index);
  }

  /**
   * Linear scan that returns the first match. It returns null if nothing matches, and a null id
   * argument never matches.
   */
  public Organisation getOrganisationById(String id) {
    for (Organisation t : organisations) {
      if (t.getId() != null && t.getId().equals(id)) {
        return t;
      }
    }
    return null;
  }

  public Testbed getTestbedByIndex(int index) {
    return testbeds.get(index);
  }

  /**
   * Same scan as for organisations: first match wins, null when no testbed has this id.
   */
  public Testbed getTestbedById(String id) {
    for (Testbed t : testbeds) {
      if (t.getId() != null && t.getId().equals(id)) {
        return t;
      }
    }
    return null;
  }

  public Server getServerByIndex(int index) {
    return servers.get(index);
  }

  /**
   * The id parameter is text while server ids are compared by their toString form, so "5" matches
   * a server whose id prints as 5.
   */
  public Server getServerById(String id) {
    for (Server t : servers) {
      // numeric id, compared by its text form
      if (t.getId() != null && t.getId().toString().equals(id)) {
        return t;
      }
    }
    return null;
  }

  public Service getServiceByIndex(int index) {
    return services.get(index);
  }

  /**
   * Works like getServerById, over the six services.
   */
  public Service getServiceById(String id) {
    for (Service t : services) {
      // numeric id, compared by its text form
      if (t.getId() != null && t.getId().toString().equals(id)) {
        return t;
      }
    }
    return null;
  }

  /**
   * Counts are fixed by the constructor: 2 organisations, 3 testbeds, 3 servers and 6 services.
   */
  public int getAllOrganisationsSize() {
    return organisations.size();
  }

  public int getAllTestbedsSize() {
    return testbeds.size();
  }

  public int getAllServersSize() {
    return servers.size();
  }

  public int getAllServicesSize() {
    return services.size();
  }

  /**
   * Returns the internal list itself, so any change a caller makes to it also changes later index
   * and id lookups.
   */
  public List<Organisation> getOrganisations() {
    return organisations;
  }

  public List<Testbed> getTestbeds() {
    return testbeds;
  }

  public List<Server> getServers() {
    return servers;
  }

  public List<Service> getServices() {
    return services;
  }

  /**
   * Builds only the resource path, for example index 1 gives
   * fixtures/embedded-organisation-1.json; the file is not read here.
   */
  public String getOrganisationFixture(int index) {
    return "fixtures/embedded-organisation-" + index + ".json";
  }

  /**
   * Same pattern for testbeds, for example index 2 gives fixtures/embedded-testbed-2.json.
   */
  public String getTestbedFixture(int index) {
    return "fixtures/embedded-testbed-" + index + ".json";
  }
}
