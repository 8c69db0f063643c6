package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMappingBuilder;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

/**
 * The resource mappings of the test data: which resource (ResourceTestCollection) belongs to which resource class
 * (ResourceClassTestCollection) in which GUI config set (GuiConfigSetTestCollection). "raw-pc" holds the resources
 * 0, 1 and 2 and "xen-vm" resource 3, as in ResourceClassTestCollection. Config set "testB" holds only "xen-vm"
 * (the GUI config of its user in JFedExperimenterGuiConfigTestCollection).
 */
public class ResourceMappingTestCollection extends BasicObjectTestCollection<ResourceMapping, ResourceMappingBuilder> {

    public ResourceMappingTestCollection() {
        super(ResourceMapping.class, ResourceMappingBuilder.class);
        all.add(new ResourceMappingBuilder().setResourceId(0).setResourceClassId("raw-pc").setConfigSetId("testA"));
        all.add(new ResourceMappingBuilder().setResourceId(1).setResourceClassId("raw-pc").setConfigSetId("testA"));
        all.add(new ResourceMappingBuilder().setResourceId(2).setResourceClassId("raw-pc").setConfigSetId("testA"));
        all.add(new ResourceMappingBuilder().setResourceId(3).setResourceClassId("xen-vm").setConfigSetId("testA"));
        all.add(new ResourceMappingBuilder().setResourceId(3).setResourceClassId("xen-vm").setConfigSetId("testB"));
    }

    @Override
    public void assertSameDetails(ResourceMapping actual, ResourceMapping expected) {
        assertThat(actual.getResourceId(), is(equalTo(expected.getResourceId())));
        assertThat(actual.getResourceClassId(), is(equalTo(expected.getResourceClassId())));
        assertThat(actual.getConfigSetId(), is(equalTo(expected.getConfigSetId())));
    }
}
