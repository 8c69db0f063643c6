/*
 * Supplies one expected SSH proxy fixture with integer id 42, and compares proxies field by field
 * for the inherited test-collection checks. The extra-id and search-link hooks do nothing.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.util.Date;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class ProxyTestCollection extends ObjectWithIdTestCollection<Integer, Proxy, ProxyBuilder> {

    private Date base;

    public ProxyTestCollection() {
        super(Integer.class, Proxy.class, ProxyBuilder.class);

        // The port range is held as one string, and assertSameDetails compares it with string
        // equality, so "22,443,8022-8024" must come back in exactly this text form.
        final ProxyBuilder proxy1 = new ProxyBuilder()
                .setId(42)
                .setHostname("example.com")
                .setPortRange("22,443,8022-8024")
                .setHostKey("ssh-rsa blablabla=")
                .setName("Test Proxy")
                .setType("SSH");

        all.add(proxy1);
    }


    @Override
    public void assertSameExtraIds(Proxy actual, Proxy expected) {

    }

    @Override
    public void assertSameDetails(Proxy actual, Proxy expected) {
        // Covers every field the fixture sets except the id.
        assertThat(actual.getHostKey(), is(equalTo(expected.getHostKey())));
        assertThat(actual.getHostname(), is(equalTo(expected.getHostname())));
        assertThat(actual.getPortRange(), is(equalTo(expected.getPortRange())));
        assertThat(actual.getType(), is(equalTo(expected.getType())));
        assertThat(actual.getName(), is(equalTo(expected.getName())));
    }

    @Override
    public void assertSearchLinks(Proxy actual) {
    }
}
