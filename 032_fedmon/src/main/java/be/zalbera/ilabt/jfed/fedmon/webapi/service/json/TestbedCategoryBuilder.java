/*
 * Assembles TestbedCategory values from an id, a name and a collection of testbeds. The values can
 * be set one at a time, copied from an existing category, or filled from plain testbed ids that
 * become id-only testbed stubs. create builds the full object, while createMinimized keeps only
 * what the given Minimization allows and minimizes the testbed children through TestbedBuilder.
 * The static minimize helpers wrap each category in a fresh builder, call createMinimized, and
 * pass null through unchanged.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for {@link TestbedCategory} instances.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestbedCategory.class)
public class TestbedCategoryBuilder extends PrimaryIdObjectBuilder<Integer, TestbedCategory, TestbedCategoryBuilder> {

  private String name;
  private Collection<Testbed> testbeds;

  public TestbedCategoryBuilder() {
  }

  public TestbedCategoryBuilder(final TestbedCategory orig) {
    super(orig);
    this.name = orig.getName();
    // Keeps the collection the original's getter returns; no copy is made here, so both may refer
    // to the same collection.
    this.testbeds = orig.getTestbeds();
  }


  public TestbedCategoryBuilder setName(final String name) {
    this.name = name;
    return this;
  }


  @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
  public TestbedCategoryBuilder setTestbeds(final Collection<Testbed> testbeds) {
    this.testbeds = testbeds;
    return this;
  }

  /**
   * Replaces any earlier testbeds with one id-only stub per id, so ids "a" and "b" give two
   * Testbed objects carrying just those ids; a null collection throws NullPointerException in the
   * loop.
   */
  public TestbedCategoryBuilder setTestbedIds(final Collection<String> testbedIds) {
    List<Testbed> newTestbeds = new ArrayList<>();
    for (String id : testbedIds) {
      Testbed testbed = new TestbedBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
      newTestbeds.add(testbed);
    }
    this.testbeds = newTestbeds;
    return this;
  }

  @Override
  public TestbedCategory create() {
    // The embedded-object flag comes from the superclass's rule for non-minimized creation rather
    // than from a Minimization.
    return new TestbedCategory(
      this.id,
      this.name,
      this.testbeds,
      super.uri,
      super.mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
    );
  }


  @Override
  public TestbedCategory createMinimized(JsonLdObjectsMetaData.Minimization minim) {
    // includeId governs both the id and the uri, includeExtraIds governs the name, and testbeds
    // are kept only when they are non-null and children are included, each minimized with the
    // child minimization.
    return new TestbedCategory(
      minim.includeId() ? this.id : null,
      minim.includeExtraIds() ? this.name : null,
      ((this.testbeds!= null) && minim.includeChildren()) ? TestbedBuilder.minimize(minim.getChildrenMinimization(), this.testbeds) : null,
      minim.includeId() ? super.uri : null,
      minim.serializeAsEmbeddedObject()
    );
  }

  //---------------------------------------------------------------------------
  //--- static minimization tool methods --------------------------------------
  //---------------------------------------------------------------------------

  @Nullable
  public static List<TestbedCategory> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minim, @Nullable Collection<TestbedCategory> in) {
    // Null input gives null, not an empty list; an empty collection gives an empty list, and
    // results keep the input's iteration order.
    if (in == null) {
      return null;
    } else {
      List<TestbedCategory> res = new ArrayList<>();
      for (TestbedCategory tb : in) {
        res.add(new TestbedCategoryBuilder(tb).createMinimized(minim));
      }
      return res;
    }
  }

  @Nullable
  public static TestbedCategory minimize(@Nonnull JsonLdObjectsMetaData.Minimization minim, @Nullable TestbedCategory in) {
    if (in == null) {
      return null;
    } else {
      return new TestbedCategoryBuilder(in).createMinimized(minim);
    }
  }


  //---------------------------------------------------------------------------
  //--- getter methods --------------------------------------------------------
  //---------------------------------------------------------------------------


  public String getName()
  {
    return this.name;
  }

  @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
  public Collection<Testbed> getTestbeds()
  {
    return this.testbeds;
  }
}
