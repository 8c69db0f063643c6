/*
 * Holds the web service's settings read from the configuration file and adds two grants,
 * CREATE_TASK_AND_RESULT and RESTART, on top of the base class's access rules. Users and hosts for
 * these grants arrive as plain strings through the JSON setters; initAccessUrns and
 * initAccessAddresses turn them once into parsed URNs and resolved addresses, logging and skipping
 * entries that fail. getUserBasedAccess and getHostBasedAccess start from the base class's access
 * set and add a grant on a match, so the matching init method must have run first while its lists
 * are still null. It also supplies the RRD database directory and the JSON-LD metadata and URI
 * tool.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown keys in the configuration file are ignored rather than failing startup.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FedmonWebApiServiceConfiguration extends AbstractWebApiConfiguration<FedmonAccess> implements RrdConfig {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonWebApiServiceConfiguration.class);

    /**
     * Raw user URN strings from the configuration, read only by initAccessUrns.
     */
    private List<String> createTaskAndResultUsers;
    private List<String> restartUsers;

    /**
     * Parsed forms, excluded from JSON; null until initAccessUrns runs, and its null check makes
     * the parsing happen once.
     */
    @JsonIgnore
    private List<GeniUrn> createTaskAndResultUsersUrns;

    @JsonIgnore
    private List<GeniUrn> restartUsersUrns;

    /**
     * Host names or literal addresses from the configuration, resolved by initAccessAddresses.
     */
    private List<String> createTaskAndResultHosts;
    private List<String> restartHosts;

    /**
     * Resolved forms, excluded from JSON; null until initAccessAddresses runs.
     */
    @JsonIgnore
    private List<InetAddress> createTaskAndResultHostsAddresses;

    @JsonIgnore
    private List<InetAddress> restartHostsAddresses;

    /**
     * Empty constructor for Jackson.
     */
    public FedmonWebApiServiceConfiguration() {
        // The factory tells the base class which constants stand for read and admin access;
        // CREATE_TASK_AND_RESULT and RESTART are added by the overrides below.
        super(FedmonAccess.class, new AbstractWebApiConfiguration.BaseAccessEnumFactory<FedmonAccess>() {
            @Override
            public FedmonAccess getRead() {
                return FedmonAccess.READ;
            }
            @Override
            public FedmonAccess getAdmin() {
                return FedmonAccess.ADMIN;
            }
        });
    }


    //~ Creating JsonLdObjectsMetaData ------------------------------------------------------------

    /**
     * Create the JsonLdObjectsMetaData used for rendering the Objects in JSON-LD.
     *
     * @return The JsonLdObjectsMetaData object
     * @see #getJsonLdObjectsMetaData()
     */
    @Override
    protected JsonLdObjectsMetaData createJsonLdObjectsMetaData() {
        // Built from the package of the Testbed JSON class, so the metadata covers the JSON
        // classes in that package.
        return JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
    }

    private String rrdDbDir;

    @JsonProperty
    public String getRrdDbDir() {
        return rrdDbDir;
    }

    @JsonProperty
    public void setRrdDbDir(String rrdDbDir) {
        this.rrdDbDir = rrdDbDir;
    }

    @JsonProperty
    public List<String> getCreateTaskAndResultUsers(){
        return createTaskAndResultUsers;
    }

    @JsonProperty
    public void setCreateTaskAndResultUsers(List<String> createTaskAndResultUsers){
        this.createTaskAndResultUsers = createTaskAndResultUsers;
    }

    @JsonProperty
    public List<String> getRestartUsers(){
        return restartUsers;
    }

    @JsonProperty
    public void setRestartUsers(List<String> restartUsers){
        this.restartUsers = restartUsers;
    }

    @JsonProperty
    public List<String> getCreateTaskAndResultHosts(){
        return createTaskAndResultHosts;
    }

    @JsonProperty
    public void setCreateTaskAndResultHosts(List<String> createTaskAndResultHosts){
        this.createTaskAndResultHosts = createTaskAndResultHosts;
    }

    @JsonProperty
    public List<String> getRestartHosts(){
        return restartHosts;
    }

    @JsonProperty
    public void setRestartHosts(List<String> restartHosts){
        this.restartHosts = restartHosts;
    }


    /**
     * Create a UriTool to be used for this configuration.
     * Sub-configuration classes should override this to create a tool
     * that can also handle the extra classes of the subclass JSON-serialization set.
     *
     * @param baseUrl The baseUrl that is set in the UriTool. This is taken from the HttpServletRequest of a website call in most cases.
     * @return UriTool for this configuration.
     */
    @Nonnull
    @Override
    protected UriTool createUriTool(String baseUrl) {
        // The URI tool gets a SearchUriGenerator in addition to the metadata and the base URL.
        return getJsonLdObjectsMetaData().makeUriTool(baseUrl, new SearchUriGenerator());
    }

    @Nonnull
    @Override
    @JsonIgnore
    protected Set<FedmonAccess> getUserBasedAccess(@Nonnull GeniUrn user) {
        // The base set is added to in place and returned, so the base class must return a
        // modifiable set.
        final Set<FedmonAccess> res = super.getUserBasedAccess(user);

        //special case for user based
        if (createTaskAndResultUsersUrns.contains(user)) {
            res.add(FedmonAccess.CREATE_TASK_AND_RESULT);
        }

        if(restartUsersUrns.contains(user)){
            res.add(FedmonAccess.RESTART);
        }

        LOG.debug("   access=" + res + " for user=\"" + user + "\"");
        return res;
    }

    @Nonnull
    @Override
    @JsonIgnore
    protected Set<FedmonAccess> getHostBasedAccess(@Nonnull String remoteAddress) {
        final Set<FedmonAccess> res = super.getHostBasedAccess(remoteAddress);

        InetAddress remote;

        try {
            // getByName only parses a literal IP address but resolves a host name through DNS.
            remote = InetAddress.getByName(remoteAddress);
            if (remote == null) {
                LOG.warn("remote address is null");
            }
        } catch (UnknownHostException e) {
            LOG.error("Unknown host: \"" + remoteAddress + "\"", e);
            // When resolution fails, only the base class's grants are returned.
            return res;
        }

        //special case for host based
        if (createTaskAndResultHostsAddresses.contains(remote)) {
            res.add(FedmonAccess.CREATE_TASK_AND_RESULT);
        }

        if(restartHostsAddresses.contains(remote)) {
            res.add(FedmonAccess.RESTART);
        }

        LOG.debug("   access=" + res + " for remoteAddress=\"" + remoteAddress + "\"");
        return res;
    }

    @JsonIgnore
    @Override
    protected synchronized void initAccessAddresses() {
        super.initAccessAddresses();

        // Both lists are created together, so testing only the first one stands for both.
        if (createTaskAndResultHostsAddresses == null) {
            createTaskAndResultHostsAddresses = new ArrayList<>();
            restartHostsAddresses = new ArrayList<>();

            // A missing configuration key leaves its list empty, so no host gets that grant.
            if (createTaskAndResultHosts != null) {
                for (String addressStr : createTaskAndResultHosts) {
                    try {
                        // Each entry is resolved once here; a lookup failure drops only that entry
                        // and the rest still load.
                        InetAddress address = InetAddress.getByName(addressStr);

                        if (address != null) {
                            createTaskAndResultHostsAddresses.add(address);
                        } else {
                            LOG.error("Config error: Invalid Internet address in createTaskAndResultHosts: " + addressStr);
                        }
                    } catch (UnknownHostException e) {
                        LOG.error("UnknownHostException calling InetAddress.getByName(\"" + addressStr + "\")", e);
                    }
                }
            }

            if (restartHosts != null) {
                for (String addressStr : restartHosts) {
                    try {
                        InetAddress address = InetAddress.getByName(addressStr);

                        if (address != null) {
                            restartHostsAddresses.add(address);
                        } else {
                            LOG.error("Config error: Invalid Internet address in restartHosts: " + addressStr);
                        }
                    } catch (UnknownHostException e) {
                        LOG.error("UnknownHostException calling InetAddress.getByName(\"" + addressStr + "\")", e);
                    }
                }
            }
        }

        // These asserts are checked only when the JVM runs with assertions enabled.
        assert (createTaskAndResultHostsAddresses != null);
        assert (restartHostsAddresses != null);
    }

    @JsonIgnore
    @Override
    protected synchronized void initAccessUrns() {
        super.initAccessUrns();

        // Both URN lists are created together, so testing only the first one stands for both; a
        // missing key leaves its list empty.
        if (createTaskAndResultUsersUrns == null) {
            createTaskAndResultUsersUrns = new ArrayList<>();
            restartUsersUrns = new ArrayList<>();

            if (createTaskAndResultUsers != null) {
                for (String uStr : createTaskAndResultUsers) {
                    // Entries are trimmed before parsing, so stray whitespace in the configuration
                    // is tolerated; a null result is logged as an invalid URN and skipped.
                    GeniUrn urn = GeniUrn.parse(uStr.trim());
                    if (urn != null) {
                        createTaskAndResultUsersUrns.add(urn);
                    } else {
                        LOG.error("Config error: Invalid user URN in createTaskAndResultUsers: " + uStr);
                    }
                }
            }

            if (restartUsers != null) {
                for (String uStr : restartUsers) {
                    GeniUrn urn = GeniUrn.parse(uStr.trim());
                    if (urn != null) {
                        restartUsersUrns.add(urn);
                    } else {
                        LOG.error("Config error: Invalid user URN in restartUsers: " + uStr);
                    }
                }
            }
        }

        assert (createTaskAndResultUsersUrns != null);
        assert (restartUsersUrns != null);
    }

}
