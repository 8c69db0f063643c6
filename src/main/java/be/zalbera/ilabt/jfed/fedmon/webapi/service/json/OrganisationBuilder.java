/*
 * Assembles Organisation objects, whose testbeds come either as finished Testbed objects or as
 * TestbedBuilders; create refuses a builder holding both. create chooses between two Organisation
 * constructors depending on which list is present. createMinimized delegates FULL to create, and
 * otherwise requires plain testbeds, which it minimizes through TestbedBuilder.minimize. The
 * static minimize helpers run an Organisation through the copy constructor and createMinimized,
 * singly or over a collection.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Organisation.class)
public class OrganisationBuilder extends PrimaryIdObjectBuilder<String, Organisation, OrganisationBuilder> {


  private String name;
  private String logoUrl;
  private String siteUrl;
  private Location location;
  private List<Testbed> testbeds;
  private List<String> technicalContactEmails;

  private List<TestbedBuilder> testbedBuilders;

  public OrganisationBuilder() {
  }

  /**
   * testbedBuilders is not copied, so a copy always creates through the plain testbeds path. The
   * testbed and email lists are shared with the original, not duplicated.
   */
  public OrganisationBuilder(Organisation organisation) {
    this.id = organisation.getId();
    this.name = organisation.getName();
    this.logoUrl = organisation.getLogoUrl();
    this.siteUrl = organisation.getSiteUrl();
    this.location = organisation.getLocation();
    this.testbeds = organisation.getTestbeds();
    this.technicalContactEmails = organisation.getTechnicalContactEmails();

    this.uri = organisation.getUri();
  }

  @Override
  public OrganisationBuilder setId(String id) {
    this.id = id;
    return this;
  }

  public OrganisationBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public OrganisationBuilder setLogoUrl(String logoUrl) {
    this.logoUrl = logoUrl;
    return this;
  }

  public OrganisationBuilder setSiteUrl(String siteUrl) {
    this.siteUrl = siteUrl;
    return this;
  }

  public OrganisationBuilder setLocation(Location location) {
    this.location = location;
    return this;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show up in objects created
   * afterwards. setTestbeds behaves the same way.
   */
  public OrganisationBuilder setTechnicalContactEmails(List<String> technicalContactEmails) {
    this.technicalContactEmails = technicalContactEmails;
    return this;
  }

  @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
  public OrganisationBuilder setTestbeds(List<Testbed> testbeds) {
    this.testbeds = testbeds;
    return this;
  }

  /**
   * if both testbeds and testbedBuilders are set, then create fails!
   */
  @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class, builderReference = true)
  public OrganisationBuilder setTestbedBuilders(List<TestbedBuilder> testbedBuilders) {
    // Copies into a new ArrayList so addTestbedBuilder never modifies the caller's list. A null
    // argument throws NullPointerException from the ArrayList constructor.
    this.testbedBuilders = new ArrayList<>(testbedBuilders);
    return this;
  }

  /**
   * Creates the list on first use, so builders can be added one by one or on top of an earlier
   * setTestbedBuilders.
   */
  public OrganisationBuilder addTestbedBuilder(TestbedBuilder curTestbedBuilder) {
    if (this.testbedBuilders == null)
      this.testbedBuilders = new ArrayList<>();
    this.testbedBuilders.add(curTestbedBuilder);
    return this;
  }

  @Override
  public OrganisationBuilder setUri(URI uri) {
    this.uri = uri;
    return this;
  }

  @Override
  public Organisation create() {
    // Having both lists is rejected, while having neither falls through to the testbeds
    // constructor with null testbeds.
    if (testbedBuilders != null && testbeds != null)
      throw new IllegalStateException("Either none, only testbeds or only testbedBuilders must be set, not both.");

    // The builder-based constructor takes the builders first and has no technicalContactEmails
    // argument.
    if (testbedBuilders != null)
      return new Organisation(testbedBuilders, id, name, logoUrl, siteUrl, location, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());

    return new Organisation(id, name, logoUrl, siteUrl, location, testbeds, technicalContactEmails, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
  }

  @Override
  public Organisation createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
    // FULL goes through create, so only that level accepts testbedBuilders, still subject to the
    // both-set check.
    if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
      return create();
    if (testbedBuilders != null) {
      // TODO: allow that by adding the minimization to each builder here?
      throw new IllegalStateException("It makes no sense to use createMinimized when testbedBuilders is set");
    }
    // Testbeds are kept only when present and includeChildren holds, each minimized with the child
    // minimization. The other fields follow includeId and includeOtherProperties as in LogBuilder.
    return new Organisation(
            minimization.includeId() ? id : null,
            minimization.includeOtherProperties() ? name : null,
            minimization.includeOtherProperties() ? logoUrl : null,
            minimization.includeOtherProperties() ? siteUrl : null,
            minimization.includeOtherProperties() ? location : null,
            testbeds == null || !minimization.includeChildren() ? null : TestbedBuilder.minimize(minimization.getChildrenMinimization(), testbeds),
            minimization.includeOtherProperties() ? technicalContactEmails : null,
            (minimization.includeId() ? uri : null),
            minimization.serializeAsEmbeddedObject()
    );
  }

  /**
   * Null yields null and an empty collection an empty list. Otherwise results keep the
   * collection's iteration order, each built via a fresh copy builder.
   */
  public static List<Organisation> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Organisation> in) {
    if (in==null)
      return null;
    List<Organisation> res = new ArrayList<>();
    for (Organisation s: in)
      res.add(new OrganisationBuilder(s).createMinimized(minimization));
    return res;
  }

   /**
    * Null passes through unchanged, and a non-null organisation gets the same copy-and-minimize
    * step as in the collection overload.
    */
   public static Organisation minimize(JsonLdObjectsMetaData.Minimization minimization, Organisation in) {
    if (in==null)
      return null;
    return new OrganisationBuilder(in).createMinimized(minimization);
  }



  @Override
  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public String getSiteUrl() {
    return siteUrl;
  }

  public Location getLocation() {
    return location;
  }

  @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
  public List<Testbed> getTestbeds() {
    return testbeds;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  /**
   * Returns the internal list itself, so callers can add builders without going through
   * addTestbedBuilder.
   */
  @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class, builderReference = true)
  public  List<TestbedBuilder> getTestbedBuilders() {
    return testbedBuilders;
  }
}
