/*
 * Builds a Guice injector from the test authority, core preference, mock HTTP reply and test user
 * modules. It then checks the TestbedInfoSource that the injector yields against the default
 * TestAuthoritiesModule setup. Each authority's server is looked up by URN, and its default
 * component manager URN, its name and one API URL are compared with the values the module builds
 * from its default AMConfig objects.
 */
package be.zalbera.ilabt.jfed.lib;

import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.lib.TestCertHelper;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.MalformedURLException;
import java.net.URL;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Checks the authorities provided by TestAuthoritiesModule.
 */
@SuppressWarnings("unused")
public class TestAuthoritiesModuleTest {

    @Test
    public void testExampleAuth() throws GeniUrn.GeniUrnParseException, MalformedURLException {
        TestAuthoritiesModule testAuthoritiesModule = new TestAuthoritiesModule();
        // TestAuthoritiesModule's provider takes a JFedTrustStore and a TestCertHelper from the
        // injector, and TestUserModule's provider takes the TestbedInfoSource, so these modules go
        // into one injector.
        Injector injector = Guice.createInjector(testAuthoritiesModule,new CorePreferencesModule(), new MockHttpRepliesTestCoreModule(),new TestUserModule());
        TestbedInfoSource testbedInfoSource = injector.getInstance(TestbedInfoSource.class);
        TestCertHelper testCertHelper = injector.getInstance(TestCertHelper.class);


        GeniUrn exampleUrn  = testAuthoritiesModule.getTestAuthorityUrn();
        GeniUrn exampleUrn2 = testAuthoritiesModule.getTestAuthority2Urn();
        GeniUrn exampleUrn3 = testAuthoritiesModule.getTestAuthority3Urn();
        Assert.assertNotNull(exampleUrn);
        Assert.assertNotNull(exampleUrn2);
        Assert.assertNotNull(exampleUrn3);


        // Four servers: the three authorities plus the fake one, which has no services.
        MatcherAssert.assertThat(testbedInfoSource.getServers(),Matchers.hasSize(4));

        Server exampleAuth = testbedInfoSource.getByUrnExact(exampleUrn);
        Assert.assertNotNull(exampleAuth);
        Assert.assertNotNull(exampleAuth.getDefaultComponentManagerUrn());
        MatcherAssert.assertThat(exampleAuth.getDefaultComponentManagerUrn(), Matchers.equalTo(exampleUrn.toString()));
        MatcherAssert.assertThat(exampleAuth.getName(),Matchers.equalTo("Example auth with user for testing"));
        // The default first AMConfig enables only AM v3, so asking for version 3 gives the am3
        // URL.
        MatcherAssert.assertThat(ApiInfo.findUrl(exampleAuth, ApiInfo.ApiName.GENI_AM, 3),Matchers.equalTo(new URL("https://am.authority.example.com/3.0")));

        // This sa URN belongs to the first authority's SA service, not to its default component
        // manager, yet the exact lookup is still expected to return a server.
        Server exampleAuth1b = testbedInfoSource.getByUrnExact("urn:publicid:IDN+authority.example.com+authority+sa");
        Assert.assertNotNull(exampleAuth1b);
        Assert.assertNotNull(exampleAuth1b.getDefaultComponentManagerUrn());

        Server exampleAuth1c = testbedInfoSource.getByUrnExact("urn:publicid:IDN+authority2.example.com+authority+sa");
        Assert.assertNotNull(exampleAuth1c);
        Assert.assertNotNull(exampleAuth1c.getDefaultComponentManagerUrn());

        // The second authority is registered with its own component manager URN, separate from the
        // first.
        Server exampleAuth2 = testbedInfoSource.getByUrnExact(exampleUrn2);
        Assert.assertNotNull(exampleAuth2);
        Assert.assertNotNull(exampleAuth2.getDefaultComponentManagerUrn());
        MatcherAssert.assertThat(exampleAuth2.getDefaultComponentManagerUrn(),Matchers.equalTo(exampleUrn2.toString()));
        MatcherAssert.assertThat(exampleAuth2.getName(),Matchers.equalTo("Example 2nd auth for testing"));
        // The second AMConfig in the default constructor enables only AM v2, so version 2 is the
        // one queried here.
        MatcherAssert.assertThat(ApiInfo.findUrl(exampleAuth2, ApiInfo.ApiName.GENI_AM, 2),Matchers.equalTo(new URL("https://am.authority2.example.com/2.0")));

        Server exampleAuth3 = testbedInfoSource.getByUrnExact(exampleUrn3);
        Assert.assertNotNull(exampleAuth3);
        Assert.assertNotNull(exampleAuth3.getDefaultComponentManagerUrn());
        MatcherAssert.assertThat(exampleAuth3.getDefaultComponentManagerUrn(),Matchers.equalTo(exampleUrn3.toString()));
        MatcherAssert.assertThat(exampleAuth3.getName(),Matchers.equalTo("Example SCS for testing"));
        // The third authority's SCS service is registered with API version 1 and the scs URL,
        // which is what this lookup expects back.
        MatcherAssert.assertThat(ApiInfo.findUrl(exampleAuth3, ApiInfo.ApiName.GENI_SCS, 1),Matchers.equalTo(new URL("https://scs.authority3.example.com/scs")));
    }
}
