/*
 * Supplies, through a Guice provider method, a TestbedInfoSource made of four testbeds with one
 * server each. Two are authorities with a slice authority service, one has a stitching computation
 * service, and a fake one has no services. Three AMConfig objects, fixed at construction, decide
 * which aggregate manager API versions and stitching flags the first three servers get. The
 * provider fills testbed, server and service builders in order, turns them into the source, then
 * registers the servers' certificates with the injected trust store. The URN getters return the
 * three component manager URNs so tests can look these servers up.
 */
package be.zalbera.ilabt.jfed.lib;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.lib.TestCertHelper;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.BasicTestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ServerTrustInfo;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a TestbedInfoSource with a few test authorities, and adds their certificates to the trust store.
 */
@SuppressWarnings("unused")
public class TestAuthoritiesModule extends AbstractModule {

    /**
     * Name and endpoint URLs of the first authority; the am2 and am3 URLs are used only when its
     * AMConfig enables that version.
     */
    static public final String hrnA = "Example auth with user for testing";
    static public final String urlA_am2 = "https://am.authority.example.com/2.0";
    static public final String urlA_am3 = "https://am.authority.example.com/3.0";
    static public final String urlA_pgSa1 = "https://sa.authority.example.com/";

    static public final String hrnB = "Example 2nd auth for testing";
    static public final String urlB_am2 = "https://am.authority2.example.com/2.0";
    static public final String urlB_am3 = "https://am.authority2.example.com/3.0";
    static public final String urlB_pgSa1 = "https://sa.authority2.example.com/";


    /**
     * The third authority always has the SCS endpoint; its am2 and am3 endpoints depend on its
     * AMConfig.
     */
    static public final String hrnC = "Example SCS for testing";
    static public final String urlC_scs = "https://scs.authority3.example.com/scs";

    static public final String hrnFake = "Fake Authority for testing ... fake authorities";

    static public final String urlC_am2 = "https://am.authority3.example.com/am/2.0";
    static public final String urlC_am3 = "https://am.authority3.example.com/am/3.0";

    /**
     * Each authority's default component manager URN, also used as the URN of its AM services; the
     * sa URNs are set only on the SA services.
     */
    static private final String AUTHORITY_URN_A = "urn:publicid:IDN+authority.example.com+authority+cm";
    static private final String AUTHORITY_URN_A_SA = "urn:publicid:IDN+authority.example.com+authority+sa";
    static private final String AUTHORITY_URN_B = "urn:publicid:IDN+authority2.example.com+authority+cm";
    static private final String AUTHORITY_URN_B_SA = "urn:publicid:IDN+authority2.example.com+authority+sa";
    static private final String AUTHORITY_URN_C = "urn:publicid:IDN+authority3.example.com+authority+cm";
    static private final String AUTHORITY_URN_FAKE = "urn:publicid:IDN+fake.example.com+authority+cm";


    /**
     * Always true, so the first and third servers always get the workaround flag; the second
     * server's block never checks it.
     */
    static private final boolean workaroundAddExpiresAttributeToRequestRspec = true;


    /**
     * Per-server switches: hasV2 and hasV3 each add a GENI AM service of that version, and
     * hasUpToDateAdv and hasAny add the matching stitching flags. The no-argument form enables AM
     * v3 and the stitching-any flag only.
     */
    static public class AMConfig {
        private final boolean hasV2;
        private final boolean hasV3;
        private final boolean hasUpToDateAdv;
        private final boolean hasAny;

        public AMConfig() {
            this(false, true, false, true);
        }

        public AMConfig(boolean hasV2, boolean hasV3, boolean hasUpToDateAdv, boolean hasAny) {
            this.hasV2 = hasV2;
            this.hasV3 = hasV3;
            this.hasUpToDateAdv = hasUpToDateAdv;
            this.hasAny = hasAny;
        }
    }

    /**
     * One AMConfig each for the first, second and third server, in that order.
     */
    private final AMConfig am1conf;
    private final AMConfig am2conf;
    private final AMConfig am3conf;

    /**
     * Default setup: the first and third servers get AM v3 with the stitching-any flag; the second
     * gets AM v2 only and no stitching flags.
     */
    public TestAuthoritiesModule() {
        this(new AMConfig(), new AMConfig(true, false, false, false), new AMConfig());
    }

    public TestAuthoritiesModule(AMConfig am1conf, AMConfig am2conf, AMConfig am3conf) {
        this.am1conf = am1conf;
        this.am2conf = am2conf;
        this.am3conf = am3conf;
    }

    @Override
    protected void configure() {

    }


    /**
     * Has no scope annotation, so Guice runs it for each injection of TestbedInfoSource, building
     * a new source and repeating the trust store registration each time. A JFedException or
     * MalformedURLException thrown here reaches the caller as a Guice provisioning failure.
     */
    @Provides
    private TestbedInfoSource provideTestbedInfoSource(JFedTrustStore trustStore, TestCertHelper testCertHelper) throws MalformedURLException, JFedException {
        List<TestbedBuilder> testbedBuilders = new ArrayList<TestbedBuilder>();

        // One counter shared by all servers, so service ids do not repeat; with the default
        // AMConfigs they run 100 to 105: first server v3 100 and SA 101, second v2 102 and SA 103,
        // third v3 104 and SCS 105.
        int serviceId=100;

        TestbedBuilder testbedBuilder = new TestbedBuilder();
        ServerBuilder serverBuilder = new ServerBuilder();
        // Reused for every service; each block creates a fresh builder before adding it.
        ServiceBuilder serviceBuilder;

        //with user
        testbedBuilder.setId("test1");
        serverBuilder.setId(1);
        testbedBuilder.addServerBuilder(serverBuilder);
        testbedBuilder.setLongName(hrnA);
        serverBuilder.setName(hrnA);
        // The testbed and its server carry the same component manager URN.
        testbedBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_A);
        serverBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_A);
        serverBuilder.setServerType("test");
        // PEM form of the first authority certificate from TestCertHelper.
        serverBuilder.setCertificateChain(KeyUtil.x509certificateToPem(testCertHelper.authority1Cert));
        if (am1conf.hasAny)
            serverBuilder.addFlag(Server.Flag.featureStitchingAny);
        if (am1conf.hasUpToDateAdv)
            serverBuilder.addFlag(Server.Flag.featureStitchingAdvertisementRspecUptodate);

        if (workaroundAddExpiresAttributeToRequestRspec)
            serverBuilder.addFlag(Server.Flag.workaroundAddExpiresAttributeToRequestRspec);

        // Services are added in the order v2, v3, then SA; that order decides which URL becomes
        // the base URL below.
        if (am1conf.hasV2) {
            serviceBuilder = new ServiceBuilder();
            serverBuilder.addServiceBuilder(serviceBuilder);
            serviceBuilder.setUrn(AUTHORITY_URN_A);
            serviceBuilder.setUrl(urlA_am2);
            serviceBuilder.setApi(ApiInfo.ApiName.GENI_AM.getId());
            serviceBuilder.setApiVersion("2");
            serviceBuilder.setId(serviceId++);
        }
        if (am1conf.hasV3) {
            serviceBuilder = new ServiceBuilder();
            serverBuilder.addServiceBuilder(serviceBuilder);
            serviceBuilder.setUrn(AUTHORITY_URN_A);
            serviceBuilder.setUrl(urlA_am3);
            serviceBuilder.setApi(ApiInfo.ApiName.GENI_AM.getId());
            serviceBuilder.setApiVersion("3");
            serviceBuilder.setId(serviceId++);
        }
        // The SA service is added whatever the AMConfig says, so this server always has at least
        // one service.
        serviceBuilder = new ServiceBuilder();
        serverBuilder.addServiceBuilder(serviceBuilder);
        serviceBuilder.setUrn(AUTHORITY_URN_A_SA);
        serviceBuilder.setUrl(urlA_pgSa1);
        serviceBuilder.setApi(ApiInfo.ApiName.PROTOGENI_SA.getId());
        serviceBuilder.setApiVersion("1");
        serviceBuilder.setId(serviceId++);

        // Takes the encoded top-level authority from the component manager URN, here
        // authority.example.com from urn:publicid:IDN+authority.example.com+authority+cm.
        serverBuilder.setUrnTld(GeniUrn.parse(serverBuilder.getDefaultComponentManagerUrn()).getEncodedTopLevelAuthority());
        // Base URL is the first service added: with the default AMConfig that is the am3 URL, and
        // with neither AM version enabled it would be the SA URL. get(0) cannot fail because the
        // SA service is always present.
        serverBuilder.setBaseUrl(serverBuilder.getServiceBuilders().get(0).getUrl());
        testbedBuilders.add(testbedBuilder);

        //without user
        testbedBuilder = new TestbedBuilder();
        serverBuilder = new ServerBuilder();

        testbedBuilder.setId("test2");
        serverBuilder.setId(2);
        testbedBuilder.addServerBuilder(serverBuilder);
        testbedBuilder.setLongName(hrnB);
        serverBuilder.setName(hrnB);
        testbedBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_B);
        serverBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_B);
        serverBuilder.setServerType("test");
        // This block has no workaroundAddExpiresAttributeToRequestRspec check, so the second
        // server never gets that flag.
        serverBuilder.setCertificateChain(KeyUtil.x509certificateToPem(testCertHelper.authority2Cert));
        if (am2conf.hasAny)
            serverBuilder.addFlag(Server.Flag.featureStitchingAny);
        if (am2conf.hasUpToDateAdv)
            serverBuilder.addFlag(Server.Flag.featureStitchingAdvertisementRspecUptodate);

        // The default second AMConfig enables only this v2 block, so this server's base URL
        // becomes the am2 URL.
        if (am2conf.hasV2) {
            serviceBuilder = new ServiceBuilder();
            serverBuilder.addServiceBuilder(serviceBuilder);
            serviceBuilder.setUrn(AUTHORITY_URN_B);
            serviceBuilder.setUrl(urlB_am2);
            serviceBuilder.setApi(ApiInfo.ApiName.GENI_AM.getId());
            serviceBuilder.setApiVersion("2");
            serviceBuilder.setId(serviceId++);
        }
        if (am2conf.hasV3) {
            serviceBuilder = new ServiceBuilder();
            serverBuilder.addServiceBuilder(serviceBuilder);
            serviceBuilder.setUrn(AUTHORITY_URN_B);
            serviceBuilder.setUrl(urlB_am3);
            serviceBuilder.setApi(ApiInfo.ApiName.GENI_AM.getId());
            serviceBuilder.setApiVersion("3");
            serviceBuilder.setId(serviceId++);
        }
        serviceBuilder = new ServiceBuilder();
        serverBuilder.addServiceBuilder(serviceBuilder);
        serviceBuilder.setUrn(AUTHORITY_URN_B_SA);
        serviceBuilder.setUrl(urlB_pgSa1);
        serviceBuilder.setApi(ApiInfo.ApiName.PROTOGENI_SA.getId());
        serviceBuilder.setApiVersion("1");
        serviceBuilder.setId(serviceId++);

        serverBuilder.setUrnTld(GeniUrn.parse(serverBuilder.getDefaultComponentManagerUrn()).getEncodedTopLevelAuthority());
        serverBuilder.setBaseUrl(serverBuilder.getServiceBuilders().get(0).getUrl());
        testbedBuilders.add(testbedBuilder);


        //SCS

        testbedBuilder = new TestbedBuilder();
        serverBuilder = new ServerBuilder();

        testbedBuilder.setId("test3");
        serverBuilder.setId(3);
        testbedBuilder.addServerBuilder(serverBuilder);
        testbedBuilder.setLongName(hrnC);
        serverBuilder.setName(hrnC);
        testbedBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_C);
        serverBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_C);
        serverBuilder.setServerType("test");
        serverBuilder.setCertificateChain(KeyUtil.x509certificateToPem(testCertHelper.authority3Cert));
        if (am3conf.hasAny)
            serverBuilder.addFlag(Server.Flag.featureStitchingAny);
        if (am3conf.hasUpToDateAdv)
            serverBuilder.addFlag(Server.Flag.featureStitchingAdvertisementRspecUptodate);

        if (workaroundAddExpiresAttributeToRequestRspec)
            serverBuilder.addFlag(Server.Flag.workaroundAddExpiresAttributeToRequestRspec);

        if (am3conf.hasV2) {
            serviceBuilder = new ServiceBuilder();
            serverBuilder.addServiceBuilder(serviceBuilder);
            serviceBuilder.setUrn(AUTHORITY_URN_C);
            serviceBuilder.setUrl(urlC_am2);
            serviceBuilder.setApi(ApiInfo.ApiName.GENI_AM.getId());
            serviceBuilder.setApiVersion("2");
            serviceBuilder.setId(serviceId++);
        }
        if (am3conf.hasV3) {
            serviceBuilder = new ServiceBuilder();
            serverBuilder.addServiceBuilder(serviceBuilder);
            serviceBuilder.setUrn(AUTHORITY_URN_C);
            serviceBuilder.setUrl(urlC_am3);
            serviceBuilder.setApi(ApiInfo.ApiName.GENI_AM.getId());
            serviceBuilder.setApiVersion("3");
            serviceBuilder.setId(serviceId++);
        }
        // The SCS service reuses the component manager URN, unlike the first two servers, whose
        // extra service has its own sa URN.
        serviceBuilder = new ServiceBuilder();
        serverBuilder.addServiceBuilder(serviceBuilder);
        serviceBuilder.setUrn(AUTHORITY_URN_C);
        serviceBuilder.setUrl(urlC_scs);
        serviceBuilder.setApi(ApiInfo.ApiName.GENI_SCS.getId());
        serviceBuilder.setApiVersion("1");
        serviceBuilder.setId(serviceId++);

        serverBuilder.setUrnTld(GeniUrn.parse(serverBuilder.getDefaultComponentManagerUrn()).getEncodedTopLevelAuthority());
        serverBuilder.setBaseUrl(serverBuilder.getServiceBuilders().get(0).getUrl());
        testbedBuilders.add(testbedBuilder);


        //Fake

        testbedBuilder = new TestbedBuilder();
        serverBuilder = new ServerBuilder();

        testbedBuilder.setId("test4");
        serverBuilder.setId(4);
        testbedBuilder.addServerBuilder(serverBuilder);
        testbedBuilder.setLongName(hrnFake);
        serverBuilder.setName(hrnFake);
        testbedBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_FAKE);
        serverBuilder.setDefaultComponentManagerUrn(AUTHORITY_URN_FAKE);
        // The fake server gets no certificate, no flags and no services.
        serverBuilder.setServerType("fake");

        serverBuilder.setUrnTld(GeniUrn.parse(serverBuilder.getDefaultComponentManagerUrn()).getEncodedTopLevelAuthority());
        // Set to null explicitly because there is no service URL to take it from.
        serverBuilder.setBaseUrl(null);
        testbedBuilders.add(testbedBuilder);


        // Java assert statements run only when assertions are enabled, for example with -ea.
        assert testbedBuilders.size() == 4;



        TestbedInfoSource testbedInfoSource = BasicTestbedInfoSource.createFromTestbedBuilders(testbedBuilders);
        // Each builder holds one testbed with one server, so both counts must be four.
        assert testbedInfoSource.getTestbeds().size() == 4 : "testbedInfoSource.getTestbeds().size()=" + testbedInfoSource.getTestbeds().size();
        assert testbedInfoSource.getServers().size() == 4 : "testbedInfoSource.getServers().size()=" + testbedInfoSource.getServers().size();
        // Three services are added regardless of config (two SA and one SCS), so this passes only
        // if at least one AM service is enabled across the three AMConfigs.
        assert testbedInfoSource.getServiceCount() > 3 : "testbedInfoSource.getServiceCount()=" + testbedInfoSource.getServiceCount();

        // add local authority certs to truststore
        trustStore.addAuthorityCerts(ServerTrustInfo.convert(testbedInfoSource));

        return testbedInfoSource;
    }

    /**
     * Return the fixed component manager URNs of the first three servers, not their sa URNs.
     */
    public String getTestAuthorityUrnString() {
        return AUTHORITY_URN_A;
    }

    public String getTestAuthority2UrnString() {
        return AUTHORITY_URN_B;
    }

    public String getTestAuthority3UrnString() {
        return AUTHORITY_URN_C;
    }


    /**
     * Parse the same constant on each call, giving a new GeniUrn every time.
     */
    public GeniUrn getTestAuthorityUrn() {
        return GeniUrn.parse(getTestAuthorityUrnString());
    }

    public GeniUrn getTestAuthority2Urn() {
        return GeniUrn.parse(getTestAuthority2UrnString());
    }

    public GeniUrn getTestAuthority3Urn() {
        return GeniUrn.parse(getTestAuthority3UrnString());
    }

}
