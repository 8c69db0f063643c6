/*
 * Tests BasicStringRspec by giving it three fixed rspec XML strings and checking what it extracts:
 * node identity fields, a unique id built from them, login services found by that id, and an
 * optional ssh proxy attached to a login. Each test builds a fresh parser from one string, reads
 * the node list, and checks the first node's fields. The two manifest tests then look up logins by
 * the node's unique id, so that lookup depends on getUniqueId returning the asserted value. The
 * request test checks that nodes without component attributes give null fields and no component
 * manager URNs.
 */
package be.zalbera.ilabt.jfed.rspec.basic_model;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;

import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Checks that BasicStringRspec pulls node identity and login services out of raw rspec XML
 * strings.
 */
public class BasicStringRspecTest {

	/**
	 * Manifest with one node and one login service, and no proxy element.
	 */
	private static final String wall2Manifest="<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:client=\"http://www.protogeni.net/resources/rspec/ext/client/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" type=\"manifest\" xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3 http://www.geni.net/resources/rspec/3/manifest.xsd \" expires=\"2014-09-01T06:15:12Z\">\n" +
			"     <node client_id=\"PC\" component_manager_id=\"urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm\" exclusive=\"true\" component_id=\"urn:publicid:IDN+wall2.ilabt.zalbera.be+node+n091-25\" sliver_id=\"urn:publicid:IDN+wall2.ilabt.zalbera.be+sliver+28109\">\n" +
			"      <sliver_type name=\"raw-pc\"/>\n" +
			"      <rs:vnode xmlns:rs=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" name=\"n091-25\"/><host name=\"PC.sTKe1409551752.ch-geni-net.wall2.ilabt.zalbera.be\"/>" +
			"      <services><login authentication=\"ssh-keys\" hostname=\"n091-25.wall2.ilabt.zalbera.be\" port=\"22\" username=\"testuser\"/></services>" +
			"   </node>\n" +
			"</rspec>";

	/**
	 * The same manifest plus the sshproxy namespace and a proxy element in services. Its "for"
	 * value matches the login element's user, host and port.
	 */
	private static final String wall2ManifestWithProxy="<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" xmlns:client=\"http://www.protogeni.net/resources/rspec/ext/client/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" type=\"manifest\" " +
			"        xmlns:sshproxy=\"http://jfed.zalbera.be/proxy/1.0\" " +
			"        xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3 http://www.geni.net/resources/rspec/3/manifest.xsd \" expires=\"2014-09-01T06:15:12Z\">\n" +
			"     <node client_id=\"PC\" component_manager_id=\"urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm\" exclusive=\"true\" component_id=\"urn:publicid:IDN+wall2.ilabt.zalbera.be+node+n091-25\" sliver_id=\"urn:publicid:IDN+wall2.ilabt.zalbera.be+sliver+28109\">\n" +
			"      <sliver_type name=\"raw-pc\"/>\n" +
			"      <rs:vnode xmlns:rs=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" name=\"n091-25\"/><host name=\"PC.sTKe1409551752.ch-geni-net.wall2.ilabt.zalbera.be\"/>" +
			"      <services>\n" +
			"         <sshproxy:proxy proxy=\"proxyuser@bastion.test.example:22\" for=\"testuser@n091-25.wall2.ilabt.zalbera.be:22\"/>\n" +
			"         <login authentication=\"ssh-keys\" hostname=\"n091-25.wall2.ilabt.zalbera.be\" port=\"22\" username=\"testuser\"/>\n" +
			"      </services>" +
			"   </node>\n" +
			"</rspec>";

	/**
	 * Baseline case: a manifest whose services hold only a login element, so the parsed login is
	 * expected to have no proxy.
	 */
	@Test
	public void testWall2Manifest(){
		// The parser takes the raw XML string, so the result depends only on the constant above
		// and not on any file or network input.
		BasicStringRspec basicStringRspec=new BasicStringRspec(wall2Manifest);

		List<BasicStringRspec.BasicNodeInfo> basicNodeInfos = basicStringRspec.getBasicNodeInfo();

		// The count is checked before get(0), so an empty list fails on a plain assertion rather
		// than an index exception.
		Assert.assertEquals(basicNodeInfos.size(), 1);

		BasicStringRspec.BasicNodeInfo node0 = basicNodeInfos.get(0);

		// A null here would also fail the equality checks below, but checking for it first gives a
		// clearer failure message.
		Assert.assertNotNull(node0.getClientId());
		Assert.assertNotNull(node0.getComponentId());

		// Each of the three node attributes maps to its own getter: client_id gives the client id,
		// component_id the component id and component_manager_id the component manager id.
		Assert.assertEquals(node0.getClientId(), "PC");
		Assert.assertEquals(node0.getComponentId(), "urn:publicid:IDN+wall2.ilabt.zalbera.be+node+n091-25");
		// This value is also the second half of the unique id checked next, so a wrong value would
		// fail both assertions.
		Assert.assertEquals(node0.getComponentManagerId(), "urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm");

		// The unique id is client_id and component_manager_id joined by '@': "PC" + "@" +
		// "urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm".
		Assert.assertEquals(node0.getUniqueId(), "PC@urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm");

		// Login services are looked up by that unique id, so it must match the value asserted
		// above.
		List<BasicStringRspec.LoginService> loginServiceList = basicStringRspec.findNodeLoginInfoByUniqueId(node0.getUniqueId());
		// The node's services hold exactly one login element, so a second entry would mean some
		// other element was read as a login.
		Assert.assertEquals(loginServiceList.size(), 1);
		BasicStringRspec.LoginService login=loginServiceList.get(0);
		// Authentication, hostname and username are compared as the attribute text. Only the port
		// is turned into a number.
		Assert.assertEquals(login.getAuthentication(), "ssh-keys");
		Assert.assertEquals(login.getHostname(), "n091-25.wall2.ilabt.zalbera.be");
		// The port attribute text "22" must come back as the number 22.
		Assert.assertEquals(login.getPort(), 22);
		Assert.assertEquals(login.getUsername(), "testuser");
		// With no proxy element, the login has no proxy.
		Assert.assertNull(login.getSshProxy());
	}

	/**
	 * Same node and login as the first test, plus a proxy element whose proxy attribute has the
	 * form user@host:port. The test checks that this string is split into three parts and attached
	 * to the login it names.
	 */
	@Test
	public void testWall2ManifestWithProxy(){
		// The sshproxy prefix used inside services is bound on the root element, not on the proxy
		// element itself.
		BasicStringRspec basicStringRspec=new BasicStringRspec(wall2ManifestWithProxy);

		List<BasicStringRspec.BasicNodeInfo> basicNodeInfos = basicStringRspec.getBasicNodeInfo();

		// The proxy element sits inside services rather than being a node of its own, so the node
		// count stays one.
		Assert.assertEquals(basicNodeInfos.size(), 1);

		BasicStringRspec.BasicNodeInfo node0 = basicNodeInfos.get(0);

		Assert.assertNotNull(node0.getClientId());
		Assert.assertNotNull(node0.getComponentId());

		Assert.assertEquals(node0.getClientId(), "PC");
		Assert.assertEquals(node0.getComponentId(), "urn:publicid:IDN+wall2.ilabt.zalbera.be+node+n091-25");
		Assert.assertEquals(node0.getComponentManagerId(), "urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm");

		// The unique id is the same as in the first test, so the added proxy does not change how
		// nodes are identified.
		Assert.assertEquals(node0.getUniqueId(), "PC@urn:publicid:IDN+wall2.ilabt.zalbera.be+authority+cm");

		List<BasicStringRspec.LoginService> loginServiceList = basicStringRspec.findNodeLoginInfoByUniqueId(node0.getUniqueId());
		// The proxy element must not count as a second login service.
		Assert.assertEquals(loginServiceList.size(), 1);
		BasicStringRspec.LoginService login=loginServiceList.get(0);
		Assert.assertEquals(login.getAuthentication(), "ssh-keys");
		Assert.assertEquals(login.getHostname(), "n091-25.wall2.ilabt.zalbera.be");
		Assert.assertEquals(login.getPort(), 22);
		Assert.assertEquals(login.getUsername(), "testuser");
		// Checked for null first, so the chained getters below fail as assertions instead of
		// throwing NullPointerException.
		Assert.assertNotNull(login.getSshProxy());
		// The proxy value splits at '@' and ':': the text before '@' gives username proxyuser, the
		// text between '@' and ':' gives the hostname, and the text after ':' gives port 22.
		Assert.assertEquals(login.getSshProxy().getUsername(), "proxyuser");
		Assert.assertEquals(login.getSshProxy().getHostname(), "bastion.test.example");
		// The port comes back as the number 22, not the string "22", just as it does for the login
		// port.
		Assert.assertEquals(login.getSshProxy().getPort(), 22);
		// The proxy element carries no host key or key info, so both stay null.
		Assert.assertNull(login.getSshProxy().getHostKey());
		Assert.assertNull(login.getSshProxy().getSshKeyInfo());
	}

	/**
	 * Request rspec, not a manifest. It opens with an XML comment before the root and has two
	 * unbound nodes joined by a link, which checks that the parser skips the comment and the
	 * non-node elements.
	 */
	public static final String helloGeniRspec = "<!--\n" +
			"Copyright (c) 2010-2015 Raytheon BBN Technologies\n" +
			"\n" +
			"Permission is hereby granted, free of charge, to any person obtaining\n" +
			"a copy of this software and/or hardware specification (the \"Work\") to\n" +
			"deal in the Work without restriction, including without limitation the\n" +
			"rights to use, copy, modify, merge, publish, distribute, sublicense,\n" +
			"and/or sell copies of the Work, and to permit persons to whom the Work\n" +
			"is furnished to do so, subject to the following conditions:\n" +
			"\n" +
			"The above copyright notice and this permission notice shall be\n" +
			"included in all copies or substantial portions of the Work.\n" +
			"\n" +
			"THE WORK IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS\n" +
			"OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF\n" +
			"MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\n" +
			"NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT\n" +
			"HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY,\n" +
			"WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,\n" +
			"OUT OF OR IN CONNECTION WITH THE WORK OR THE USE OR OTHER DEALINGS\n" +
			"IN THE WORK.\n" +
			"-->\n" +
			"\n" +
			"<rspec xmlns=\"http://www.geni.net/resources/rspec/3\"  \n" +
			"       xmlns:emulab=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" \n" +
			"       xmlns:tour=\"http://www.protogeni.net/resources/rspec/ext/apt-tour/1\" \n" +
			"       xmlns:jacks=\"http://www.protogeni.net/resources/rspec/ext/jacks/1\"\n" +
			"       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
			"       xsi:schemaLocation=\"http://www.geni.net/resources/rspec/3    http://www.geni.net/resources/rspec/3/request.xsd\" \n" +
			"       type=\"request\">\n" +
			"\n" +
			" <node xmlns:rs=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" client_id=\"server\" exclusive=\"false\">\n" +
			"    <sliver_type name=\"default-vm\"/>\n" +
			"    <emulab:routable_control_ip xmlns:emulab=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\"/>\n" +
			"    <services>\n" +
			"      <install install_path=\"/local\" url=\"http://www.gpolab.bbn.com/experiment-support/HelloGENI//hellogeni-install.tar.gz\"/>\n" +
			"      <execute command=\"sudo /local/install-script.sh\" shell=\"sh\"/>\n" +
			"    </services>\n" +
			"    <interface client_id=\"server:if0\">\n" +
			"       <ip xmlns=\"http://www.geni.net/resources/rspec/3\" address=\"10.10.10.1\" type=\"ipv4\" netmask=\"255.255.255.0\"/>\n" +
			"     </interface>\n" +
			"    <site xmlns=\"http://www.protogeni.net/resources/rspec/ext/jacks/1\" id=\"28\"/>\n" +
			"  </node>\n" +
			"  \n" +
			"  <node xmlns:rs=\"http://www.protogeni.net/resources/rspec/ext/emulab/1\" client_id=\"client\" exclusive=\"false\">\n" +
			"    <sliver_type name=\"default-vm\"/>\n" +
			"    <services>  \n" +
			"      <install install_path=\"/local\" url=\"http://www.gpolab.bbn.com/experiment-support/HelloGENI//hellogeni-install.tar.gz\"/>\n" +
			"      <execute command=\"sudo /local/install-script.sh\" shell=\"sh\"/>\n" +
			"    </services>\n" +
			"    <interface client_id=\"client:if0\">\n" +
			"      <ip xmlns=\"http://www.geni.net/resources/rspec/3\" address=\"10.10.10.2\" type=\"ipv4\" netmask=\"255.255.255.0\"/>\n" +
			"    </interface>\n" +
			"    <site xmlns=\"http://www.protogeni.net/resources/rspec/ext/jacks/1\" id=\"28\"/>\n" +
			"  </node>\n" +
			"\n" +
			"  <link client_id=\"lan0\">\n" +
			"    <interface_ref client_id=\"server:if0\"/>\n" +
			"    <interface_ref client_id=\"client:if0\"/>\n" +
			"    <property source_id=\"server:if0\" dest_id=\"client:if0\"/>\n" +
			"    <property source_id=\"client:if0\" dest_id=\"server:if0\"/>\n" +
			"    <link_type name=\"lan\"/>\n" +
			"  </link>\n" +
			"\n" +
			"</rspec>\n" +
			"";

	/**
	 * Request rspec case: the parser has to get past a leading XML comment, nodes that lack
	 * component attributes, and a link element, and still report both nodes.
	 */
	@Test
	public void testHelloGeni(){
		BasicStringRspec basicStringRspec=new BasicStringRspec(helloGeniRspec);

		// The same call used on the manifests above is expected to work on a request rspec as
		// well.
		List<BasicStringRspec.BasicNodeInfo> basicNodeInfos = basicStringRspec.getBasicNodeInfo();

		// Only the two node elements count; the link and its interface_refs add nothing.
		Assert.assertEquals(basicNodeInfos.size(), 2);

		// Only the first node's fields are checked. The second node has the same shape and lacks
		// the same attributes.
		BasicStringRspec.BasicNodeInfo node0 = basicNodeInfos.get(0);

		// Even an unbound request node has a client_id attribute, so the client id is present when
		// the component fields are not.
		Assert.assertNotNull(node0.getClientId());
		// Request nodes name no component and no component manager, so both getters return null
		// rather than an empty string.
		Assert.assertNull(node0.getComponentId());
		Assert.assertNull(node0.getComponentManagerId());

		// No component_manager_id appears anywhere, so the set of URNs is empty.
		Assert.assertEquals(basicStringRspec.getAllComponentManagerUrns().size(), 0);


	}
}
