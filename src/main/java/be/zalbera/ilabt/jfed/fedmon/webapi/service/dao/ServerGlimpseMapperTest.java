/*
 * Parses one fixed resource-advertisement JSON document with
 * ServerGlimpseMapper.advertisementInfoFromJson and checks the size of every section the parse
 * yields. It then serializes the result with a plain Jackson ObjectMapper and parses the same
 * string a second time. Last, it wraps the first parse in a ServerGlimpse through both builder
 * paths, plain create and createMinimized with FULL_WITH_LINK_IDS, and checks that each section
 * keeps its size. The expected sizes all come from the literal below, so editing it means updating
 * every assert.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

public class ServerGlimpseMapperTest {

	@Test
	public void testAdvertisementInfoFromJson() throws JsonProcessingException {
		// Fixture with a known count in each section: 8 keys under counts, 8 diskImages entries, 4
		// sliverTypeInfo entries, 17 componentDetails entries (nodes 11–14, 21–24, 31–34, 41–44
		// and vmhost1) and 1 componentManagerIds entry. The rspec, result and timestamp fields are
		// not asserted on.
		String advJsonString = "{\n" +
				"\t\"rspec\": \"https://log-host.example/log/25407429/content\",\n" +
				"\t\"counts\": {\n" +
				"\t\t\"VMsTotal\": 15,\n" +
				"\t\t\"anyTotal\": 16,\n" +
				"\t\t\"rawPCsTotal\": 16,\n" +
				"\t\t\"VMsAvailable\": 0,\n" +
				"\t\t\"anyAvailable\": 1,\n" +
				"\t\t\"OpenflowsTotal\": 0,\n" +
				"\t\t\"rawPCsAvailable\": 1,\n" +
				"\t\t\"OpenflowsAvailable\": 0\n" +
				"\t},\n" +
				"\t\"result\": \"http://result-host.example/result/14168035\",\n" +
				"\t\"timestamp\": \"2017-06-27T15:20:02Z\",\n" +
				"\t\"diskImages\": [{\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+wishful\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+plain\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"vm-2cpu-m4g\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+fosphor\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+srslte\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+iris-radar\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+gnuradio\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+iris\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"name\": \"urn:publicid:IDN+sdr-lab.example+image+plain-14-04\",\n" +
				"\t\t\"sliverTypes\": [\"n210beam\", \"usrp-vm\", \"x310\"]\n" +
				"\t}],\n" +
				"\t\"sliverTypeInfo\": [{\n" +
				"\t\t\"sliverType\": \"usrp-vm\",\n" +
				"\t\t\"hardwareTypes\": [\"n210\"]\n" +
				"\t}, {\n" +
				"\t\t\"sliverType\": \"n210beam\",\n" +
				"\t\t\"hardwareTypes\": [\"n210beam\"]\n" +
				"\t}, {\n" +
				"\t\t\"sliverType\": \"x310\",\n" +
				"\t\t\"hardwareTypes\": [\"x310\"]\n" +
				"\t}, {\n" +
				"\t\t\"sliverType\": \"vm-2cpu-m4g\",\n" +
				"\t\t\"hardwareTypes\": [\"vmhost-type1-vm\"]\n" +
				"\t}],\n" +
				"\t\"componentDetails\": [{\n" +
				"\t\t\"hw\": [\"x310\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+11\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210beam\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+12\",\n" +
				"\t\t\"available\": true\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+13\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+14\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+21\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+22\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+23\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+24\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+31\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+32\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+33\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+34\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+41\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+42\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"n210beam\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+43\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"x310\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+44\",\n" +
				"\t\t\"available\": false\n" +
				"\t}, {\n" +
				"\t\t\"hw\": [\"vmhost-type1-vm\"],\n" +
				"\t\t\"id\": \"urn:publicid:IDN+sdr-lab.example+node+vmhost1\",\n" +
				"\t\t\"available\": false\n" +
				"\t}],\n" +
				"\t\"componentManagerIds\": [\"urn:publicid:IDN+sdr-lab.example+authority+am\"]\n" +
				"}";

		// Throws JsonProcessingException on malformed input, and the test method passes that on as
		// a failure.
		ServerGlimpse.AdvertisementInfo advertisementInfo = ServerGlimpseMapper.advertisementInfoFromJson(advJsonString) ;

		// Counts is a JSON object, not an array, so its entries are counted with size() and
		// equalTo rather than with hasSize.
		assertThat(advertisementInfo.getCounts().size(), is(equalTo(8)));
		assertThat(advertisementInfo.getSliverTypeInfo(), hasSize(4));
		assertThat(advertisementInfo.getComponentDetails(), hasSize(17));
		assertThat(advertisementInfo.getComponentManagerIds(), hasSize(1));
		assertThat(advertisementInfo.getDiskImages(), hasSize(8));


		// test if object can be serialized back to JSON
		ObjectMapper MAPPER = new ObjectMapper() ;
		// The string is discarded; this step only shows that Jackson can write the parsed object,
		// because an exception here fails the test.
		MAPPER.writeValueAsString(advertisementInfo);

		// The original string is read again, not the serialized output, so these asserts show that
		// a second, separate parse gives the same sizes.
		ServerGlimpse.AdvertisementInfo advertisementInfo2 = ServerGlimpseMapper.advertisementInfoFromJson(advJsonString) ;

		assertThat(advertisementInfo2.getCounts().size(), is(equalTo(8)));
		assertThat(advertisementInfo2.getSliverTypeInfo(), hasSize(4));
		assertThat(advertisementInfo2.getComponentDetails(), hasSize(17));
		assertThat(advertisementInfo2.getComponentManagerIds(), hasSize(1));
		assertThat(advertisementInfo2.getDiskImages(), hasSize(8));


		// now check ServerGlimpse functions
		ServerGlimpse serverGlimpse1 = new ServerGlimpseBuilder()
				.setAdvertisementInfo(advertisementInfo)
				.create() ;
		// After plain create, the glimpse must return advertisement info with all five sections
		// still complete.
		assertThat(serverGlimpse1.getAdvertisementInfo().getCounts().size(), is(equalTo(8)));
		assertThat(serverGlimpse1.getAdvertisementInfo().getSliverTypeInfo(), hasSize(4));
		assertThat(serverGlimpse1.getAdvertisementInfo().getComponentDetails(), hasSize(17));
		assertThat(serverGlimpse1.getAdvertisementInfo().getComponentManagerIds(), hasSize(1));
		assertThat(serverGlimpse1.getAdvertisementInfo().getDiskImages(), hasSize(8));


		// This builder also gets the first parse, advertisementInfo, not advertisementInfo2.
		ServerGlimpse serverGlimpse2 = new ServerGlimpseBuilder()
				.setAdvertisementInfo(advertisementInfo)
				.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS) ;
		// The sizes are the same as in the unminimized glimpse, so FULL_WITH_LINK_IDS must not
		// drop any entry from these sections.
		assertThat(serverGlimpse2.getAdvertisementInfo().getCounts().size(), is(equalTo(8)));
		assertThat(serverGlimpse2.getAdvertisementInfo().getSliverTypeInfo(), hasSize(4));
		assertThat(serverGlimpse2.getAdvertisementInfo().getComponentDetails(), hasSize(17));
		assertThat(serverGlimpse2.getAdvertisementInfo().getComponentManagerIds(), hasSize(1));
		assertThat(serverGlimpse2.getAdvertisementInfo().getDiskImages(), hasSize(8));
	}

}
