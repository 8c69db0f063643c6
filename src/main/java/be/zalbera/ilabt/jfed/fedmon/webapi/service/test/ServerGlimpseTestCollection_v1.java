/*
 * Provides the v1 form of the glimpse fixtures by converting the first two glimpses of a fresh
 * ServerGlimpseTestCollection with create_v1, so both collections describe the same servers in the
 * same order. Fixtures are read from numbered JSON files, and assertSameDetails compares only the
 * fields the v1 types expose. getByServerId works as in the newer collection, looking up a stored
 * builder or a caller's list by server id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder_v1;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse_v1;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import java.util.Collection;
import java.util.Objects;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Test collection for ServerGlimpse_v1 objects.
 */
public class ServerGlimpseTestCollection_v1 extends BasicObjectTestCollection<ServerGlimpse_v1, ServerGlimpseBuilder_v1>  {

    /**
     * Source collection for the conversion; a fresh instance, so its two builders are the ones its
     * constructor adds.
     */
    final ServerGlimpseTestCollection v2;

    public ServerGlimpseTestCollection_v1() {
        super(ServerGlimpse_v1.class, ServerGlimpseBuilder_v1.class);

        this.v2 = new ServerGlimpseTestCollection(); // get a fresh one!

        // Index 0 is the server 99 glimpse and index 1 the server 100 glimpse, so the v1 indexes
        // match those of the newer collection.
        all.add(new ServerGlimpseBuilder_v1(v2.getBuilderByIndex(0).create_v1()));
        all.add(new ServerGlimpseBuilder_v1(v2.getBuilderByIndex(1).create_v1()));
    }

    @Override
    public String getFixtureByIndex(int index) {
        // The fixture path is derived from the index, so index 1 gives
        // fixtures/serverglimpse-v1-1.json.
        return "fixtures/serverglimpse-v1-"+index+".json";
    }

    @Override
    public void assertSameDetails(ServerGlimpse_v1 actual, ServerGlimpse_v1 expected) {
        // Unlike the newer collection, there is no maintenance null check, and reputation, counts,
        // hardware counts and component details are not compared.
        assertThat("advertisementInfo == null differs", actual.getAdvertisementInfo() == null, is(equalTo(expected.getAdvertisementInfo() == null)));
        assertThat("healthInfo == null differs", actual.getHealthInfo() == null, is(equalTo(expected.getHealthInfo() == null)));
        if (actual.getAdvertisementInfo() != null) {
            ServerGlimpse_v1.AdvertisementInfo actualAdvertisementInfo = actual.getAdvertisementInfo();
            ServerGlimpse_v1.AdvertisementInfo expectedAdvertisementInfo = expected.getAdvertisementInfo();
            assertThat(actualAdvertisementInfo.getAvailableComponentIds(), is(equalTo(expectedAdvertisementInfo.getAvailableComponentIds())));
            assertThat(actualAdvertisementInfo.getComponentManagerIds(), is(equalTo(expectedAdvertisementInfo.getComponentManagerIds())));
            assertThat(actualAdvertisementInfo.getUnavailableComponentIds(), is(equalTo(expectedAdvertisementInfo.getUnavailableComponentIds())));
            assertThat("diskImages differ", actualAdvertisementInfo.getDiskImages(), is(equalTo(expectedAdvertisementInfo.getDiskImages())));
            // The size check gives a clearer failure message first; a null expected value still
            // requires a null actual value on the equality line below.
            if (expectedAdvertisementInfo.getSliverTypeInfo() != null) {
                assertThat("sliverTypeInfo should not be null", actualAdvertisementInfo.getSliverTypeInfo(), is(notNullValue()));
                assertThat("sliverTypeInfo count differs", actualAdvertisementInfo.getSliverTypeInfo(), hasSize(equalTo(expectedAdvertisementInfo.getSliverTypeInfo().size())));
            }
            assertThat("sliverTypeInfo differs", actualAdvertisementInfo.getSliverTypeInfo(), is(equalTo(expectedAdvertisementInfo.getSliverTypeInfo())));
            assertThat(actualAdvertisementInfo.getTimestamp(), is(equalTo(expectedAdvertisementInfo.getTimestamp())));
            assertThat(actualAdvertisementInfo.getRspec(), is(equalTo(expectedAdvertisementInfo.getRspec())));
        }
        if (actual.getHealthInfo() != null) {
            ServerGlimpse_v1.HealthInfo actualHealthInfo = actual.getHealthInfo();
            ServerGlimpse_v1.HealthInfo expectedHealthInfo = expected.getHealthInfo();
            assertThat(actualHealthInfo.getHealth(), is(equalTo(expectedHealthInfo.getHealth())));
            assertThat(actualHealthInfo.getHealthExplanation(), is(equalTo(expectedHealthInfo.getHealthExplanation())));
            assertThat(actualHealthInfo.getHealthExplanationFull(), is(equalTo(expectedHealthInfo.getHealthExplanationFull())));
            assertThat(actualHealthInfo.getTimestamp(), is(equalTo(expectedHealthInfo.getTimestamp())));
            assertThat(actualHealthInfo.getStatus(), is(equalTo(expectedHealthInfo.getStatus())));
        }

    }
    
    /**
     * Builds a glimpse with create from the first stored builder whose server id equals serverId;
     * a null id or no match returns null.
     */
    public ServerGlimpse_v1 getByServerId(Integer serverId) {
        for(ServerGlimpseBuilder_v1 b: all) {
            if(b.getServerId() != null && Objects.equals(b.getServerId(), serverId))
                return b.create();
        }
        return null;
    }

    /**
     * Returns the matching instance from the caller's collection, not a new one; a null id never
     * matches.
     */
    public static ServerGlimpse_v1 getByServerId(Collection<ServerGlimpse_v1> list, Integer serverId) {
        for(ServerGlimpse_v1 b: list) {
            if(b.getServerId() != null && Objects.equals(b.getServerId(), serverId))
                return b;
        }
        return null;
    }
}
