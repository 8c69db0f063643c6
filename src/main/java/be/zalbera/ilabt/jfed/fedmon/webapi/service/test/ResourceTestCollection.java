/*
 * Defines four expected Resource test objects (ids 0 to 3) and the Resource-specific comparisons
 * that the ObjectWithIdTestCollection base uses. The constructor flags decide how each resource
 * refers to its resource class and server. A resource class can be attached as a
 * ResourceClassBuilder taken from a nested ResourceClassTestCollection, as an ID-only minimized
 * ResourceClass, or not at all. Servers are attached as ID-only minimized objects or left null.
 * Each configured builder is appended to the inherited `all` list. assertSameDetails then compares
 * the detail getters of an actual and an expected Resource.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.Arrays;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class ResourceTestCollection extends ObjectWithIdTestCollection<Integer, Resource, ResourceBuilder> {
	/**
	 * The defaults include resource classes as ID-only objects rather than builders, and attach
	 * server references.
	 */
	public ResourceTestCollection() {
		this(true, false, true);
	}
	public ResourceTestCollection(boolean includeResourceClasses, boolean linkResourceClasses, boolean linkServers) {
		super(Integer.class, Resource.class, ResourceBuilder.class);

		// The nested collections are created only when a flag needs them. Every later dereference
		// is guarded by the same flag, so the null branch is never dereferenced.
		ResourceClassTestCollection resourceClassTestCollection = (includeResourceClasses ? new ResourceClassTestCollection(false, false, true) : null);
		ServerTestCollection serverTestCollection = (linkServers ? new ServerTestCollection() : null);

		// When includeResourceClasses is true, linkResourceClasses picks which pair is filled:
		// true fills the builder pair, and false fills the ID-only object pair. The other pair
		// stays null. With the default (true, false, true), resourceClassRawPc and
		// resourceClassXenVm are set and both builders are null. If includeResourceClasses is
		// false, all four are null.
		final ResourceClassBuilder resourceClassBuilderRawPc = ((includeResourceClasses && linkResourceClasses) ? resourceClassTestCollection.getBuilderById("raw-pc") : null);
		final ResourceClassBuilder resourceClassBuilderXenVm = ((includeResourceClasses && linkResourceClasses) ? resourceClassTestCollection.getBuilderById("xen-vm") : null);
		final ResourceClass resourceClassRawPc = ((includeResourceClasses && !linkResourceClasses) ? resourceClassTestCollection.getBuilderById("raw-pc").createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY) : null);
		final ResourceClass resourceClassXenVm = ((includeResourceClasses && !linkResourceClasses) ? resourceClassTestCollection.getBuilderById("xen-vm").createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY) : null);
		
		ResourceBuilder resourceBuilder;
		
		// Resource 0 is the most fully populated. It is the only one that sets an overwrite server
		// name, link permissions, allowed and default link types, and two LinkInfo entries
		// (indices 0 and 1). It refers to server 99.
		resourceBuilder = new ResourceBuilder()
				.setId(0)
				.setResourceClassBuilder(resourceClassBuilderRawPc)
				.setResourceClass(resourceClassRawPc)
				.setComponentUrn("componentId")
				.setDiskImage("diskImage")
				.setDefaultExclusive(true)
				.setAllowModifyExclusive(false)
				.setHardwareType("hardwareType")
				.setLayer3(true)
				.setRequireFixedNodeAssignment(true)
				.setRequireHardwareType(true)
				.setRequireDiskImage(false)
				.setAllowFixedNodeAssignment(true)
				.setAllowHardwareType(true)
				.setAllowDiskImage(false)
				.setRspecElementName("node")
				.setSliverType("raw-pc")
				.setAllowedSliverTypes(Arrays.asList("raw-pc"))
				.setServer(linkServers ? serverTestCollection.getBuilderById(99).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY) : null)
				.setAllowLinks(true)
				.setAllowStitchedLinks(false)
				.addAllowedLinkType("gre")
				.addAllowedLinkType("lan")
				.setDefaultLinkType("gre")
				.setAutoFilterFixedNodesByHardwareType(true)
				.setAutoFilterFixedNodesBySliverType(true)
				.setFilterFixedNodesByHardwareType(Arrays.asList("pc1","pc2"))
				.setFilterFixedNodesBySliverType(Arrays.asList("raw-pc"))
				.setLinkInfo(Arrays.asList(getLinkInfo(0),getLinkInfo(1)))
				.setOverwriteServerName("Overwritten server name")
				.setAllowSiteSelection(false)
				;
		// Insertion order into `all` follows the ids 0, 1, 2, 3.
		all.add(resourceBuilder);
		
		// Resource 1 sets no overwrite server name and no link settings. It refers to server 100
		// and uses different filter lists, so that list comparisons see distinct values.
		resourceBuilder = new ResourceBuilder()
				.setId(1)
				.setResourceClassBuilder(resourceClassBuilderRawPc)
				.setResourceClass(resourceClassRawPc)
				.setComponentUrn("componentId2")
				.setDiskImage("diskImage2")
				.setDefaultExclusive(true)
				.setAllowModifyExclusive(false)
				.setHardwareType("hardwareType2")
				.setLayer3(true)
				.setRequireFixedNodeAssignment(false)
				.setRequireHardwareType(false)
				.setRequireDiskImage(false)
				.setAllowFixedNodeAssignment(true)
				.setAllowHardwareType(true)
				.setAllowDiskImage(true)
				.setRspecElementName("node")
				.setSliverType("raw-pc")
				.setAllowedSliverTypes(Arrays.asList("raw-pc"))
				.setServer(linkServers ? serverTestCollection.getBuilderById(100).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY): null)
				.setAutoFilterFixedNodesByHardwareType(false)
				.setAutoFilterFixedNodesBySliverType(false)
				.setFilterFixedNodesByHardwareType(Arrays.asList("pcX"))
				.setFilterFixedNodesBySliverType(Arrays.asList("cooked-pc","baked-pc"))
				.setLinkInfo(Arrays.asList(getLinkInfo(2)))
				.setAllowSiteSelection(true)
				;
		all.add(resourceBuilder);

		// Resource 2 explicitly sets the auto-filter flags and filter lists to null.
		// assertSameDetails must then pass when both sides are null, which Hamcrest equalTo(null)
		// does.
		resourceBuilder = new ResourceBuilder()
				.setId(2)
				.setResourceClassBuilder(resourceClassBuilderRawPc)
				.setResourceClass(resourceClassRawPc)
				.setComponentUrn("componentId3")
				.setDiskImage("diskImage3")
				.setDefaultExclusive(true)
				.setAllowModifyExclusive(false)
				.setHardwareType("hardwareType3")
				.setLayer3(false)
				.setRequireFixedNodeAssignment(false)
				.setRequireHardwareType(false)
				.setRequireDiskImage(false)
				.setAllowFixedNodeAssignment(true)
				.setAllowHardwareType(true)
				.setAllowDiskImage(true)
				.setRspecElementName("node")
				.setSliverType("raw-pc")
				.setAllowedSliverTypes(Arrays.asList("raw-pc"))
				.setServer(linkServers ? serverTestCollection.getBuilderById(100).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY): null)
				.setAutoFilterFixedNodesByHardwareType(null)
				.setAutoFilterFixedNodesBySliverType(null)
				.setFilterFixedNodesByHardwareType(null)
				.setFilterFixedNodesBySliverType(null)
				.setLinkInfo(Arrays.asList(getLinkInfo(3)))
				.setAllowSiteSelection(true)
				;
		all.add(resourceBuilder);
		
		// Resource 3 is the only xen-vm resource. It has null URN, disk image, hardware type and
		// link info, and two allowed sliver types whose order matters for list equality.
		resourceBuilder = new ResourceBuilder()
				.setId(3)
				.setResourceClassBuilder(resourceClassBuilderXenVm)
				.setResourceClass(resourceClassXenVm)
				.setComponentUrn(null)
				.setDiskImage(null)
				.setDefaultExclusive(false)
				.setAllowModifyExclusive(true)
				.setHardwareType(null)
				.setLayer3(false)
				.setRequireFixedNodeAssignment(false)
				.setRequireHardwareType(false)
				.setRequireDiskImage(true)
				.setAllowFixedNodeAssignment(false)
				.setAllowHardwareType(false)
				.setAllowDiskImage(true)
				.setRspecElementName("node")
				.setSliverType("xen-vm")
				.setAllowedSliverTypes(Arrays.asList("xen-vm", "default-vm"))
				.setServer(linkServers ? serverTestCollection.getBuilderById(99).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY): null)
				.setLinkInfo(null)
				.setAllowSiteSelection(true)
				;
		all.add(resourceBuilder);
	}

	/**
	 * Empty override, so the base class's extra-id check always passes for Resources.
	 */
	@Override
	public void assertSameExtraIds(Resource actual, Resource expected) {

		// no see-also links

	}

	/**
	 * Each assertion fails on the first differing getter, with a message naming it. The list
	 * getters compare with List.equals, so element order counts: ["pc1","pc2"] does not equal
	 * ["pc2","pc1"].
	 */
	@Override
	public void assertSameDetails(Resource actual, Resource expected) {
		assertThat("getComponentUrn() differs", actual.getComponentUrn(), is(equalTo(expected.getComponentUrn())));
		assertThat("getDiskImage() differs", actual.getDiskImage(), is(equalTo(expected.getDiskImage())));
		assertThat("getDefaultExclusive() differs", actual.getDefaultExclusive(), is(equalTo(expected.getDefaultExclusive())));
		assertThat("getAllowModifyExclusive differs", actual.getAllowModifyExclusive(), is(equalTo(expected.getAllowModifyExclusive())));
		assertThat("getAllowDiskImage differs", actual.getAllowDiskImage(), is(equalTo(expected.getAllowDiskImage())));
		assertThat("getAllowFixedNodeAssignment differs", actual.getAllowFixedNodeAssignment(), is(equalTo(expected.getAllowFixedNodeAssignment())));
		assertThat("getAllowHardwareType differs", actual.getAllowHardwareType(), is(equalTo(expected.getAllowHardwareType())));
		assertThat("getRequireDiskImage differs", actual.getRequireDiskImage(), is(equalTo(expected.getRequireDiskImage())));
		assertThat("getRequireFixedNodeAssignment differs", actual.getRequireFixedNodeAssignment(), is(equalTo(expected.getRequireFixedNodeAssignment())));
		assertThat("getRequireHardwareType differs", actual.getRequireHardwareType(), is(equalTo(expected.getRequireHardwareType())));
		assertThat("getHardwareType differs", actual.getHardwareType(), is(equalTo(expected.getHardwareType())));
		assertThat("getLayer3 differs", actual.getLayer3(), is(equalTo(expected.getLayer3())));
		assertThat("getRspecElementName differs", actual.getRspecElementName(), is(equalTo(expected.getRspecElementName())));
		assertThat("getSliverType differs", actual.getSliverType(), is(equalTo(expected.getSliverType())));
		assertThat("getAllowedSliverTypes differs", actual.getAllowedSliverTypes(), is(equalTo(expected.getAllowedSliverTypes())));
		assertThat("getAutoFilterFixedNodesByHardwareType differs", actual.getAutoFilterFixedNodesByHardwareType(), is(equalTo(expected.getAutoFilterFixedNodesByHardwareType())));
		assertThat("getAutoFilterFixedNodesBySliverType differs", actual.getAutoFilterFixedNodesBySliverType(), is(equalTo(expected.getAutoFilterFixedNodesBySliverType())));
		assertThat("getFilterFixedNodesByHardwareType differs", actual.getFilterFixedNodesByHardwareType(), is(equalTo(expected.getFilterFixedNodesByHardwareType())));
		assertThat("getFilterFixedNodesBySliverType differs", actual.getFilterFixedNodesBySliverType(), is(equalTo(expected.getFilterFixedNodesBySliverType())));
		assertThat("getLinkInfo differs", actual.getLinkInfo(), is(equalTo(expected.getLinkInfo())));
		assertThat("getOverwriteServerName differs", actual.getOverwriteServerName(), is(equalTo(expected.getOverwriteServerName())));
		// The presence flag is checked in addition to the value, so both the set and unset
		// overwrite-name cases are verified.
		assertThat("isOverwriteServerName differs", actual.hasOverwriteServerName(), is(equalTo(expected.hasOverwriteServerName())));
		assertThat("isAllowSiteSelection differs", actual.isSiteSelectionAllowed(), is(equalTo(expected.isSiteSelectionAllowed())));
	}

	/**
	 * Empty override: no search-link assertions are made for Resources.
	 */
	@Override
	public void assertSearchLinks(Resource actual) {

		// no search links
		
	}
	
	/**
	 * Each flag and list inside the filter and rules is switched on by comparing it with one
	 * index, so each index 0 to 3 yields a different value. Index 0 gives filter (true, false,
	 * false, [5,6], null, null, null, 2) and rules (true, false, null, "mylink"). Index 3 leaves
	 * every boolean false and sets only the list ["fed1","fed2"]. Any index outside 0 to 3 gives
	 * all false and null.
	 */
	private Resource.LinkInfo getLinkInfo(int index) {
		return new Resource.LinkInfo(
				new Resource.LinkInfoFilter(
						index == 0,
						index == 1,
						index == 2,
						(index == 0 ? Arrays.asList(5, 6) : null),
						(index == 1 ? Arrays.asList(7, 8) : null),
						(index == 2 ? Arrays.asList("cat1") : null),
						(index == 3 ? Arrays.asList("fed1","fed2") : null),
						(index == 0 ? 2 : null)
				),
				new Resource.LinkInfoRules(
						(index == 0),
						(index == 1),
						(index == 2 ? Arrays.asList("mylink1","mylink2") : null),
						(index == 0 ? "mylink" : null)
				)
		);
	}
}
