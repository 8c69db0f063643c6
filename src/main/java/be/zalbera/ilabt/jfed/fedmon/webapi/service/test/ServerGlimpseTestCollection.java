/*
 * Builds the expected ServerGlimpse fixtures for tests, two fixed glimpses for servers 99 and 100,
 * and compares glimpses field by field. The constructor takes Server objects from a
 * ServerTestCollection and Result objects from ResultTestCollection instances, fills one
 * ServerGlimpseBuilder per server and adds each to the inherited all list in order, so index 0 is
 * server 99 and index 1 is server 100. getByServerId turns a stored builder back into a glimpse.
 * createExtra builds a third glimpse for server 100 that is not stored, with each section switched
 * on by a flag. assertSameDetails checks null-ness of each section before comparing its fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Test collection for ServerGlimpse objects.
 */
public class ServerGlimpseTestCollection extends BasicObjectTestCollection<ServerGlimpse, ServerGlimpseBuilder>  {

    /**
     * Fresh instance owned by this collection; both the constructor and createExtra read servers
     * 99 and 100 from it.
     */
    final ServerTestCollection serverTestCollection;
    /**
     * Read only by createExtra, at indexes 4 and 5; the constructor uses its own local instance
     * for indexes 0 to 3.
     */
    final ResultTestCollection resultTestCollection;

    public ServerGlimpseTestCollection() {
        super(ServerGlimpse.class, ServerGlimpseBuilder.class);

        // Fresh collections keep this one's fixtures independent of any instances other tests may
        // have changed.
        this.serverTestCollection = new ServerTestCollection(); // get a fresh one!
        this.resultTestCollection = new ResultTestCollection(true); // get a fresh one!

        // This local variable shadows the field, so resultA to resultB2 come from a second fresh
        // instance rather than from the one createExtra reads.
        ResultTestCollection resultTestCollection = new ResultTestCollection(true);
        // but test with existing Server object:
        // (do it like this, so you can get extra details!)
        Server serverA = serverTestCollection.getById(99);
        // Each glimpse uses two results: the first one set as its advertisement result, the second
        // as its health result.
        Result resultA = resultTestCollection.getByIndex(0);
        Result resultA2 = resultTestCollection.getByIndex(1);
        Result resultB = resultTestCollection.getByIndex(2);
        Result resultB2 = resultTestCollection.getByIndex(3);

        ServerGlimpseBuilder builder;
        builder = new ServerGlimpseBuilder();
        builder.setServer(serverA);

        builder.setAdvertisementResult(resultA);
        // Only the server's default component manager URN is listed, so the list holds exactly one
        // id.
        builder.addComponentManagerId(serverA.getDefaultComponentManagerUrn());
        builder.addAvailableComponentId("urn:publicid:IDN+a.example.com+node+available1");
        builder.addAvailableComponentId("urn:publicid:IDN+a.example.com+node+available2");
        builder.addUnavailableComponentId("urn:publicid:IDN+a.example.com+node+used");
        // Hardware types are given per component: one list with an entry, one empty list, and one
        // with two entries, so all three list shapes reach the fixture.
        builder.setHardwareTypesForComponent("urn:publicid:IDN+a.example.com+node+available1", Arrays.asList("hw1"));
        builder.setHardwareTypesForComponent("urn:publicid:IDN+a.example.com+node+available2", Collections.emptyList());
        builder.setHardwareTypesForComponent("urn:publicid:IDN+a.example.com+node+used", Arrays.asList("hw1", "hw2"));
        // A hardware type registered without any sliver type.
        builder.addNoSliverHardwareType("ipv4");
        // Each sliver type names the disk image URN that is merged for it below, img2 and img5.
        builder.mergeSliverTypeInfo("raw-pc", Arrays.asList("pcA", "pcB"), "urn:publicid:IDN+a.example.com+image+img2");
        builder.mergeSliverTypeInfo("shared-vm", Arrays.asList("vmB"), "urn:publicid:IDN+a.example.com+image+img5");
        builder.mergeDiskImage("urn:publicid:IDN+a.example.com+image+img2", "http://a.example.com/image/2", "desc2", "ver2", "os2", "raw-pc");
        // img2 is merged a second time with the same metadata, through the list overload and with
        // other sliver type names, so both overloads act on one entry.
        builder.mergeDiskImage("urn:publicid:IDN+a.example.com+image+img2", "http://a.example.com/image/2", "desc2", "ver2", "os2", Arrays.asList("raw-pc2", "raw-pc3"));
        builder.mergeDiskImage("urn:publicid:IDN+a.example.com+image+img5", "http://a.example.com/image/5", "desc5", "ver5", "os5", Arrays.asList("shared-vm"));

        // OPENFLOW is set to 0 and 0 so a zero count is present; the ANY values set next, 20 and
        // 2, equal the RAW_PC pair given here.
        builder.setCount(AdvertisementCounts.CountedObject.RAW_PC, 20, 2);
        builder.setCount(AdvertisementCounts.CountedObject.IPV4, 510, 509);
        builder.setCount(AdvertisementCounts.CountedObject.VM, 100, 1);
        builder.setCount(AdvertisementCounts.CountedObject.OPENFLOW, 0, 0);
        // ANY is set through the scope overload, one scope per call, unlike the two-number form
        // used above.
        builder.setCount(AdvertisementCounts.CountedObject.ANY, AdvertisementCounts.CountScope.ALL, 20);
        builder.setCount(AdvertisementCounts.CountedObject.ANY, AdvertisementCounts.CountScope.AVAILABLE, 2);

        // Per-hardware-type counts take one scope per call, so pcgen1 needs two calls to get both
        // its available and its total value.
        builder.setHwCount("pcgen1", AdvertisementCounts.CountScope.AVAILABLE, 2);
        builder.setHwCount("pcgen1", AdvertisementCounts.CountScope.ALL, 4);

        builder.setHealth(100);
        builder.setHealthExplanation("test1");
        builder.setHealthExplanationFull("Just a 1st test.");
        builder.setHealthResult(resultA2);
        builder.setHealthStatus("SUCCESS");
        builder.setHealthTimestamp(TestClock.get().getOffsetSeconds(1));
        // Reputation and maintenance are null here and set on the second glimpse, so the two
        // fixtures cover both the null and the non-null case.
        builder.setReputation(null);
        builder.setMaintenance(null);
        try {
            builder.setRspec(new URI("http://example.com/rspecs/99/advertisement.rspec"));
        } catch (URISyntaxException e) {
            // The URI literal is fixed and well formed, so the checked exception is wrapped
            // instead of being declared by the constructor.
            throw new RuntimeException("should not occur", e);
        }
        builder.setAdvertisementTimestamp(TestClock.get().getBase());


        // Adding order sets the indexes used by getByIndex and by the v1 collection: this glimpse
        // is index 0.
        all.add(builder);


        // Second glimpse, index 1, with the opposite health outcome: health 0 and status FAILURE.
        Server serverB = serverTestCollection.getById(100);
        builder = new ServerGlimpseBuilder();
        builder.setServer(serverB);

        builder.setAdvertisementResult(resultB);
        builder.addComponentManagerId(serverB.getDefaultComponentManagerUrn());
        builder.addAvailableComponentId("urn:publicid:IDN+b.example.com+node+available");
        builder.addUnavailableComponentId("urn:publicid:IDN+b.example.com+node+used1");
        builder.addUnavailableComponentId("urn:publicid:IDN+b.example.com+node+used2");
        builder.setHardwareTypesForComponent("urn:publicid:IDN+b.example.com+node+available", Arrays.asList("hw1b", "hw2b"));
        builder.setHardwareTypesForComponent("urn:publicid:IDN+b.example.com+node+used1", Arrays.asList("hw3b"));
        builder.mergeSliverTypeInfo("raw-pc", Arrays.asList("pc"), "urn:publicid:IDN+b.example.com+image+img1");
        // The sliver type given to this disk image, raw-pcEXTRA, differs from the raw-pc sliver
        // type set just above.
        builder.mergeDiskImage("urn:publicid:IDN+b.example.com+image+img1", "http://b.example.com/image/1", "desc1", "ver1", "os1", "raw-pcEXTRA");
        try {
            builder.setRspec(new URI("http://example.com/rspecs/100/advertisement.rspec"));
        } catch (URISyntaxException e) {
            throw new RuntimeException("should not occur", e);
        }
        builder.setAdvertisementTimestamp(TestClock.get().getOffsetSeconds(10));

        builder.setHealth(0);
        builder.setHealthExplanation("test2");
        builder.setHealthExplanationFull("Just a 2nd test.");
        builder.setHealthResult(resultB2);
        builder.setHealthStatus("FAILURE");
        builder.setHealthTimestamp(TestClock.get().getOffsetSeconds(11));
        builder.setReputation(10);
        try {
            // The first maintenance entry has all three timestamps and a true flag; the second
            // leaves the first timestamp and the flag null, so both null and set values reach the
            // fixture.
            builder.addMaintenance(new MaintenanceInfo(new Timestamp(RFC3339Util.rfc3339StringToDate("2030-02-18T11:00:00Z").getTime()), new Timestamp(RFC3339Util.rfc3339StringToDate("2030-02-20T12:00:11Z").getTime()), new Timestamp(RFC3339Util.rfc3339StringToDate("2030-02-20T13:15:30Z").getTime()), "Test Maintenance message", true));
            builder.addMaintenance(new MaintenanceInfo(null, new Timestamp(RFC3339Util.rfc3339StringToDate("2030-02-21T12:00:11Z").getTime()), new Timestamp(RFC3339Util.rfc3339StringToDate("2030-02-21T13:15:30Z").getTime()), "Second test Maintenance message", null));
        } catch (ParseException e) {
            // The date strings are constant RFC 3339 literals, so a ParseException is wrapped
            // unchecked.
            throw new RuntimeException("Implementation error", e);
        }

        all.add(builder);
    }

    @Override
    public void assertSameDetails(ServerGlimpse actual, ServerGlimpse expected) {
        // Null-ness is compared first; once it matches, a non-null actual section means the
        // expected one is non-null too, so the blocks below need only test actual.
        assertThat("advertisementInfo == null differs", actual.getAdvertisementInfo() == null, is(equalTo(expected.getAdvertisementInfo() == null)));
        assertThat("healthInfo == null differs", actual.getHealthInfo() == null, is(equalTo(expected.getHealthInfo() == null)));
        assertThat("maintenance == null differs", actual.getMaintenance() == null, is(equalTo(expected.getMaintenance() == null)));
        if (actual.getAdvertisementInfo() != null) {
            ServerGlimpse.AdvertisementInfo actualAdvertisementInfo = actual.getAdvertisementInfo();
            ServerGlimpse.AdvertisementInfo expectedAdvertisementInfo = expected.getAdvertisementInfo();
            assertThat(actualAdvertisementInfo.getComponentManagerIds(), is(equalTo(expectedAdvertisementInfo.getComponentManagerIds())));
            assertThat(actualAdvertisementInfo.getComponentDetails(), is(equalTo(expectedAdvertisementInfo.getComponentDetails())));
            assertThat(actualAdvertisementInfo.getAvailableComponentIds(), is(equalTo(expectedAdvertisementInfo.getAvailableComponentIds())));
            assertThat(actualAdvertisementInfo.getUnavailableComponentIds(), is(equalTo(expectedAdvertisementInfo.getUnavailableComponentIds())));
            assertThat("diskImages differ", actualAdvertisementInfo.getDiskImages(), is(equalTo(expectedAdvertisementInfo.getDiskImages())));
            if (expectedAdvertisementInfo.getSliverTypeInfo() != null) {
                assertThat("sliverTypeInfo should not be null", actualAdvertisementInfo.getSliverTypeInfo(), is(notNullValue()));
                assertThat("sliverTypeInfo count differs", actualAdvertisementInfo.getSliverTypeInfo(), hasSize(equalTo(expectedAdvertisementInfo.getSliverTypeInfo().size())));
            }
            assertThat("sliverTypeInfo differs", actualAdvertisementInfo.getSliverTypeInfo(), is(equalTo(expectedAdvertisementInfo.getSliverTypeInfo())));
            assertThat(actualAdvertisementInfo.getTimestamp(), is(equalTo(expectedAdvertisementInfo.getTimestamp())));
            assertThat(actualAdvertisementInfo.getRspec(), is(equalTo(expectedAdvertisementInfo.getRspec())));
            assertThat(actualAdvertisementInfo.getCounts(), is(equalTo(expectedAdvertisementInfo.getCounts())));
            assertThat(actualAdvertisementInfo.getHwCounts(), is(equalTo(expectedAdvertisementInfo.getHwCounts())));
        }
        if (actual.getHealthInfo() != null) {
            ServerGlimpse.HealthInfo actualHealthInfo = actual.getHealthInfo();
            ServerGlimpse.HealthInfo expectedHealthInfo = expected.getHealthInfo();
            assertThat(actualHealthInfo.getHealth(), is(equalTo(expectedHealthInfo.getHealth())));
            assertThat(actualHealthInfo.getHealthExplanation(), is(equalTo(expectedHealthInfo.getHealthExplanation())));
            assertThat(actualHealthInfo.getHealthExplanationFull(), is(equalTo(expectedHealthInfo.getHealthExplanationFull())));
            assertThat(actualHealthInfo.getTimestamp(), is(equalTo(expectedHealthInfo.getTimestamp())));
            assertThat(actualHealthInfo.getStatus(), is(equalTo(expectedHealthInfo.getStatus())));
        }
        // Reputation and maintenance are compared outside the blocks, so null on both sides
        // passes.
        assertThat(actual.getReputation(), is(equalTo(expected.getReputation())));
        assertThat(actual.getMaintenance(), is(equalTo(expected.getMaintenance())));

    }
    
    /**
     * Returns a glimpse built with create from the first stored builder whose server id equals
     * serverId; a null serverId never matches because of the null check, and no match gives null.
     */
    public ServerGlimpse getByServerId(Integer serverId) {
        for(ServerGlimpseBuilder b: all) {
            if(b.getServerId() != null && Objects.equals(b.getServerId(), serverId))
                return b.create();
        }
        return null;
    }

    /**
     * Static variant that searches a caller's collection and returns the matching instance itself
     * rather than a newly built one; a null id or no match returns null.
     */
    public static ServerGlimpse getByServerId(Collection<ServerGlimpse> list, Integer serverId) {
        for(ServerGlimpse b: list) {
            if(b.getServerId() != null && Objects.equals(b.getServerId(), serverId))
                return b;
        }
        return null;
    }


    /**
     * Builds a third glimpse for server 100 that is never added to all, with different values, and
     * lets each of the four sections be left out. With every flag false only the server is set, so
     * callers can test glimpses that lack advertisement, health, reputation or maintenance.
     */
    public ServerGlimpse createExtra(boolean includeAdvertisement, boolean includeHealth, boolean includeReputation, boolean includeMaintenance) {
        Server server = serverTestCollection.getById(100);
        // Component and image URNs are built from the server's URN TLD, so they match whatever
        // server 100 the server collection returns.
        String tld = server.getUrnTld();

        Result resultC = resultTestCollection.getByIndex(4);
        Result resultD = resultTestCollection.getByIndex(5);

        // These checks run only when assertions are enabled with -ea; otherwise a missing result
        // passes through as null.
        assert resultC != null;
        assert resultD != null;

        ServerGlimpseBuilder builder;
        builder = new ServerGlimpseBuilder();
        builder = new ServerGlimpseBuilder();
        builder.setServer(server);

        if (includeAdvertisement) {
            builder.setAdvertisementResult(resultC);
            builder.addComponentManagerId(server.getDefaultComponentManagerUrn());

            // Components are added as ComponentDetails objects instead of separate id lists. The
            // flag is true for the three available ids and false for the three used ones.
            builder.addComponentDetails(new ServerGlimpse.AdvertisementInfo.ComponentDetails("urn:publicid:IDN+" + tld + "+node+available1", Arrays.asList("ehw1"), true));
            builder.addComponentDetails(new ServerGlimpse.AdvertisementInfo.ComponentDetails("urn:publicid:IDN+" + tld + "+node+available2", Arrays.asList("ehw1", "ehw2"), true));
            builder.addComponentDetails(new ServerGlimpse.AdvertisementInfo.ComponentDetails("urn:publicid:IDN+" + tld + "+node+available3", Arrays.asList(), true));
            builder.addComponentDetails(new ServerGlimpse.AdvertisementInfo.ComponentDetails("urn:publicid:IDN+" + tld + "+node+used1", Arrays.asList("ehw1b"), false));
            builder.addComponentDetails(new ServerGlimpse.AdvertisementInfo.ComponentDetails("urn:publicid:IDN+" + tld + "+node+used2", Arrays.asList("ehw1b", "ehw2b", "ehw3b"), false));
            builder.addComponentDetails(new ServerGlimpse.AdvertisementInfo.ComponentDetails("urn:publicid:IDN+" + tld + "+node+used3", null, false));

            builder.addNoSliverHardwareType("specialEXTRA");

            builder.mergeSliverTypeInfo("raw-pcEXTRA", Arrays.asList("pcExtra"), "di1");
            builder.mergeDiskImage("urn:publicid:IDN+" + tld + "+image+img10", "http://" + tld + "/image/10", "desc10", "ver10", "os10", "raw-pcEXTRA");
            builder.mergeDiskImage("urn:publicid:IDN+" + tld + "+image+img20", "http://" + tld + "/image/20", "desc20", "ver20", "os20", Arrays.asList("raw-pcEXTRA"));

            // Only RAW_PC and ANY are counted, each with 10 and 5.
            builder.setCount(AdvertisementCounts.CountedObject.RAW_PC, 10, 5);
            builder.setCount(AdvertisementCounts.CountedObject.ANY, 10, 5);

            builder.setHwCount("pcgen2", AdvertisementCounts.CountScope.AVAILABLE, 5);
            builder.setHwCount("pcgen2", AdvertisementCounts.CountScope.ALL, 10);

            try {
                builder.setRspec(new URI("http://example.com/rspecs/" + server.getId() + "/advertisementEXTRA.rspec"));
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not occur", e);
            }
            // Offsets of 20 and 22 seconds keep these timestamps apart from the stored fixtures,
            // which use 0, 1, 10 and 11.
            builder.setAdvertisementTimestamp(TestClock.get().getOffsetSeconds(20));
        }

        if (includeHealth)
        {
            builder.setHealth(99);
            builder.setHealthExplanation("test");
            builder.setHealthExplanationFull("Just a test.");
            builder.setHealthResult(resultD);
            builder.setHealthStatus("WARNING");
            builder.setHealthTimestamp(TestClock.get().getOffsetSeconds(22));
        }
        if (includeReputation)
            builder.setReputation(5);

        if (includeMaintenance) {
            // The window is relative to TestClock: the first time is 60 minutes before the clock's
            // time, the other two are 30 and 40 minutes after it.
            builder.addMaintenance(new MaintenanceInfo(TestClock.get().getOffsetMinutes(-60), TestClock.get().getOffsetMinutes(30), TestClock.get().getOffsetMinutes(40), "Maintenance message of created Glimpse", false));
        }

        return builder.create();
    }

}
