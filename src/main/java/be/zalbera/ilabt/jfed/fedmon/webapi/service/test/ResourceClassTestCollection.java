/*
 * Builds three expected resource classes: "raw-pc", "xen-vm" and "any-pc". Three flags control the
 * links: resources taken from a ResourceTestCollection as members, those resources as defaults,
 * and parent and instantiate-as links between the classes themselves. After wiring the builders,
 * it creates the first two classes and, when the JVM runs with assertions enabled, checks that
 * create() resolved the builder links into objects. Each created resource must point back to the
 * very class object that holds it. Each default resource must be the same object as the matching
 * member resource. The detail check compares only scalar fields, not links.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.Objects;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class ResourceClassTestCollection extends ObjectWithIdTestCollection<String, ResourceClass, ResourceClassBuilder> {

    public ResourceClassTestCollection() {
        // All three kinds of link are on by default.
        this(true, true, true);
    }

    public ResourceClassTestCollection(boolean linkResources, boolean linkDefaultResources, boolean linkResourceClasses) {
        super(String.class, ResourceClass.class, ResourceClassBuilder.class);

        // One resource collection serves both member and default links; it is built when either
        // flag is set, so both branches below can use it.
        final ResourceTestCollection resourceTestCollection = linkResources || linkDefaultResources ? new ResourceTestCollection(false, false, true) : null;

        final ResourceClassBuilder resourceClassBuilder1 = new ResourceClassBuilder()
                .setId("raw-pc")
                .setDraggableFromToolbox(true)
                .setVisibleInToolbox(true)
                .setHrn("Bare Metal PC")
                .setImageId("raw-pc")
                .setImageUrl("http://tools.org.example/raw-pc.png")
                .setWeight(5);
        if (linkResources) {
            // Resources 0, 1 and 2 go to "raw-pc" and resource 3 goes to "xen-vm"; defaults reuse
            // 0 and 1 and then 3, so with both flags on each default is also a member.
            resourceClassBuilder1.addResourceBuilder(resourceTestCollection.getBuilderByIndex(0));
            resourceClassBuilder1.addResourceBuilder(resourceTestCollection.getBuilderByIndex(1));
            resourceClassBuilder1.addResourceBuilder(resourceTestCollection.getBuilderByIndex(2));
        }
        if (linkDefaultResources) {
            resourceClassBuilder1.addDefaultResourceBuilder(resourceTestCollection.getBuilderByIndex(0));
            resourceClassBuilder1.addDefaultResourceBuilder(resourceTestCollection.getBuilderByIndex(1));
        }
        // Fixes the index order: "raw-pc" is 0, "xen-vm" is 1, "any-pc" is 2.
        all.add(resourceClassBuilder1);

        final ResourceClassBuilder resourceClassBuilder2 = new ResourceClassBuilder()
                .setId("xen-vm")
                .setDraggableFromToolbox(true)
                .setVisibleInToolbox(true)
                .setHrn("Xen VM")
                .setImageId(null)
                .setImageUrl(null)
                .setWeight(10);
        if (linkResources) {
            resourceClassBuilder2.addResourceBuilder(resourceTestCollection.getBuilderByIndex(3));
        }
        if (linkDefaultResources)
            resourceClassBuilder2.addDefaultResourceBuilder(resourceTestCollection.getBuilderByIndex(3));
        all.add(resourceClassBuilder2);

        // Image fields, defaults, resources and weight are set to null, so its detail comparison
        // expects null for each.
        final ResourceClassBuilder resourceClassBuilder3 = new ResourceClassBuilder()
                .setId("any-pc")
                .setDraggableFromToolbox(false)
                .setVisibleInToolbox(false)
                .setHrn("PC")
                .setImageId(null)
                .setImageUrl(null)
                .setDefaultResource(null)
                .setResources(null)
                .setWeight(null);
        all.add(resourceClassBuilder3);

        // Done after all three builders exist, because "any-pc" is built last but is the parent of
        // the other two; it in turn instantiates as "raw-pc".
        if (linkResourceClasses) {
            resourceClassBuilder1.setParentBuilder(resourceClassBuilder3);
            resourceClassBuilder2.setParentBuilder(resourceClassBuilder3);

            resourceClassBuilder3.setInstantiateAsBuilder(resourceClassBuilder1);
        }

        // Before create(), the links live only as builders: three resource builders and two
        // default builders, while the plain resource and default lists are still null.
        if (linkResources) {
            assert (resourceClassBuilder1.getResourceBuilders() != null);
            assert (resourceClassBuilder1.getResourceBuilders().size() == 3);
            assert (resourceClassBuilder1.getResources() == null);
        }
        if (linkDefaultResources) {
            assert (resourceClassBuilder1.getDefaultResourceBuilders() != null);
            assert (resourceClassBuilder1.getDefaultResourceBuilders().size() == 2);
            assert (resourceClassBuilder1.getDefaultResource() == null);
        }

        // create() turns the linked builders into objects; the checks below show how they are tied
        // together.
        final ResourceClass test1 = resourceClassBuilder1.create();
        if (linkResources) {
            assert (test1.getResources() != null);
            assert (test1.getResources().size() == 3);
            assert (test1.getResources().get(0).getResourceClass().getId() == test1.getId());
            // Identity, not equality: the resource made during create() points back at this very
            // object.
            assert (test1.getResources().get(0).getResourceClass() == test1);
        }
        if (linkDefaultResources) {
            assert (test1.getDefaultResource() != null);
            assert (test1.getDefaultResource().size() == 2);
            assert (test1.getDefaultResource().get(0).getId() == resourceTestCollection.getBuilderByIndex(0).getId()) : "test1.getDefaultResource().get(0).getId() != resourceTestCollection.getBuilderByIndex(0).getId() -> "+test1.getDefaultResource().get(0).getId()+" != "+resourceTestCollection.getBuilderByIndex(0).getId();
            if (linkResources) {
                // With both flags on, a resource builder used as both member and default yields
                // one shared object. For example, defaults 0 and 1 are the same objects as
                // resources 0 and 1.
                assert (test1.getDefaultResource().get(0) == test1.getResources().get(0));
                assert (test1.getDefaultResource().get(1) == test1.getResources().get(1));
            }
        }

        // Same checks for "xen-vm": one resource, index 3, which is also its single default.
        final ResourceClass test2 = resourceClassBuilder2.create();
        if (linkResources) {
            assert (test2.getResources() != null);
            assert (test2.getResources().size() == 1);
            assert (Objects.equals(test2.getResources().get(0).getResourceClass().getId(), test2.getId()));
            assert (test2.getResources().get(0).getResourceClass() == test2);
        }
        if (linkDefaultResources) {
            assert (test2.getDefaultResource() != null);
            assert (test2.getDefaultResource().size() == 1);
            assert (test2.getDefaultResource().get(0).getId() == resourceTestCollection.getBuilderByIndex(3).getId()) :" test2.getDefaultResource().get(0).getId() != resourceTestCollection.getBuilderByIndex(3).getId() -> "+ test2.getDefaultResource().get(0).getId()+" != "+resourceTestCollection.getBuilderByIndex(3).getId();
            if (linkResources)
                assert (test2.getDefaultResource().get(0) == test2.getResources().get(0)) : "test2.getDefaultResource().get(0) != test2.getResources().get(0) -> "+test2.getDefaultResource().get(0).getId() +" != "+test2.getResources().get(0).getId();
        }
    }


    @Override
    public void assertSameExtraIds(ResourceClass actual, ResourceClass expected) {
    }

    /**
     * The assertion messages name the field that differs; an expected null, such as the weight of
     * "any-pc", matches only a null actual.
     */
    @Override
    public void assertSameDetails(ResourceClass actual, ResourceClass expected) {
        assertThat("draggableFromToolbox differs", actual.getDraggableFromToolbox(), is(equalTo(expected.getDraggableFromToolbox())));
        assertThat("hrn differs", actual.getHrn(), is(equalTo(expected.getHrn())));
        assertThat("imageId differs", actual.getImageId(), is(equalTo(expected.getImageId())));
        assertThat("imageUrl differs", actual.getImageUrl(), is(equalTo(expected.getImageUrl())));
        assertThat("visibleInToolbox differs", actual.getVisibleInToolbox(), is(equalTo(expected.getVisibleInToolbox())));
        assertThat("weight differs", actual.getWeight(), is(equalTo(expected.getWeight())));
    }

    @Override
    public void assertSearchLinks(ResourceClass actual) {
    }
}
