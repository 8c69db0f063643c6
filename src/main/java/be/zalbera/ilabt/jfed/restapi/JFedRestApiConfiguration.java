/*
 * Holds the server settings read from the config file and answers authorization questions for the
 * resources. A client is identified by the first GENI URN in the subject alternative names of its
 * TLS client certificate. hasAccess checks that URN against the trusted-authority, trusted-user,
 * admin and speak-for-others lists. REST_API is granted by a match in any of these lists; ADMIN
 * and SPEAK_FOR_OTHERS each need their own list. The class also lazily builds and caches a jFed
 * experimenter client and its user from the configured login PEM file, plus the URI tool for
 * JSON-LD links rooted at baseUrl.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApi;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiImpl;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFedRestApiConfiguration extends Configuration {
    private static final Logger LOG = LoggerFactory.getLogger(JFedRestApiConfiguration.class);
    
    /** if this server is a test instance. Used by resources to change their behavior */
    private final boolean test;

    /**
     * Replaced by an empty DataSourceFactory when the config omits it, so it is never null after
     * construction.
     */
    @Valid
    @NotNull
    private final DataSourceFactory database;

    // for generating links
    private final String baseUrl;

    /**
     * Each list may be null when absent from the config, and every check in hasAccess treats null
     * and empty alike as matching nobody. Entries are trimmed before use. User entries are parsed
     * as GENI URNs, while trustedTlds entries are compared as plain strings with the user's
     * top-level authority.
     */
    private final List<String> trustedUsers;
    private final List<String> trustedTlds;
    private final List<String> adminUsers;
    private final List<String> speakForOtherUsers;
    
    private final String sfaUserLoginPemFilename;
    /**
     * Only stored and returned by getTestuserMapping in this class.
     */
    private final Map<String, String> testuserMapping;

    /**
     * Built on first use by getUriTool and left out of the JSON form of the configuration.
     */
    @JsonIgnore
    private UriTool uriTool;
    
    /**
     * Both are created lazily by the synchronized getters below and then kept. A failed attempt
     * leaves the field null, so the next call tries again.
     */
    private JFedExperimenterApi jFedExperimenterApi;
    private GeniUser user;
    
    /**
     * The levels are not nested: ADMIN and SPEAK_FOR_OTHERS each require their own list, while
     * REST_API accepts a user found in any list.
     */
    public enum Access {
        /** a client of the rest api */
        REST_API,
        /** a client that can create/modify speak for credentials that other users can use */
        SPEAK_FOR_OTHERS,
        /** admin. can view and manage a lot of stuff. */
        ADMIN;
    }

    @JsonCreator
    public JFedRestApiConfiguration(@JsonProperty("test") Boolean test,
                                    @JsonProperty("database") @NotNull DataSourceFactory database,
                                    @JsonProperty("baseUrl") @NotNull String baseUrl,
                                    @JsonProperty("trustedUsers") List<String> trustedUsers,
                                    @JsonProperty("trustedTlds") List<String> trustedTlds,
                                    @JsonProperty("adminUsers") List<String> adminUsers,
                                    @JsonProperty("speakForOtherUsers") List<String> speakForOtherUsers,
                                    @JsonProperty("sfaUserLoginPemFilename") @NotNull String sfaUserLoginPemFilename,
                                    @JsonProperty("testuserMapping") Map<String, String> testuserMapping) {
        // The boxed Boolean lets Jackson pass null when the key is missing, which is read as
        // false.
        this.test = (test == null) ? false : test;
        this.database = database == null ? new DataSourceFactory() : database;
        this.baseUrl = baseUrl;
        this.trustedUsers = trustedUsers;
        this.trustedTlds = trustedTlds;
        this.adminUsers = adminUsers;
        this.speakForOtherUsers = speakForOtherUsers;
        this.sfaUserLoginPemFilename = sfaUserLoginPemFilename;
        this.testuserMapping = testuserMapping;
    }

    @JsonProperty
    public boolean isTest() {
        return test;
    }

    @JsonProperty
    @Nonnull
    public String getSfaUserLoginPemFilename() {
        return sfaUserLoginPemFilename;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty("database")
    public DataSourceFactory getDataSourceFactory() {
        return database;
    }

    @JsonProperty
    public List<String> getTrustedUsers() {
        return trustedUsers;
    }

    @JsonProperty
    public List<String> getTrustedTlds() {
        return trustedTlds;
    }

    @JsonProperty
    public List<String> getAdminUsers() {
        return adminUsers;
    }

    @JsonProperty
    public List<String> getSpeakForOtherUsers() {
        return speakForOtherUsers;
    }

    @JsonProperty
    public Map<String, String> getTestuserMapping() {
        return testuserMapping;
    }

    /**
     * Returns null after logging when no PEM file is set or the login with it fails, so callers
     * must handle null. Synchronization makes concurrent first calls share one login.
     */
    @JsonIgnore
    public synchronized JFedExperimenterApi getJFedExperimenterApi() {
        if (jFedExperimenterApi == null) {
            if (sfaUserLoginPemFilename == null) {
                LOG.error("Option sfaUserLoginPemFilename is not set");
                return null;
            }
            
            try {
                jFedExperimenterApi = new JFedExperimenterApiImpl(new File(sfaUserLoginPemFilename), null, null, null);
            } catch (IOException e) {
                LOG.error("Failed to use user login PEM file \"" + sfaUserLoginPemFilename + "\"", e);
                return null;
            } catch (SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException e) {
                LOG.error("Invalid speaksFor credential", e);
                return null;
            } catch (InvalidLoginException e) {
                LOG.error("Login failed. (login PEM file might be wrong or expired)", e);
                return null;
            }
        }
        return jFedExperimenterApi;
    }

    /**
     * The first call may trigger the client login through getJFedExperimenterApi; returns null
     * whenever that client cannot be made, and otherwise caches the client's user.
     */
    @JsonIgnore
    public synchronized GeniUser getUser() {
        if (user == null) {
            if (sfaUserLoginPemFilename == null) {
                LOG.error("Option sfaUserLoginPemFilename is not set");
                return null;
            }
                
            JFedExperimenterApi experimenterApi = getJFedExperimenterApi();
            if (experimenterApi == null) {
                return null;
            }
            user = experimenterApi.getUser();
        }
        return user;
    }


    /**
     * JSON-LD metadata for the classes in Experiment's package, held statically for all instances
     * and created on first request.
     */
    private static JsonLdObjectsMetaData instance = null;

    @JsonIgnore
    public static JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        if (instance == null) {
            instance = JsonLdObjectsMetaData.getInstance(Experiment.class.getPackage().getName());
        }
        return instance;
    }

    /**
     * Links are built against baseUrl, with JFedRestDerivedUriGenerator adding URIs for speaks-for
     * credentials.
     */
    @JsonIgnore
    public UriTool getUriTool() {
        assert baseUrl != null;
        if (uriTool == null) {
            uriTool = getJsonLdObjectsMetaData().makeUriTool(baseUrl, new JFedRestDerivedUriGenerator());
        }
        return uriTool;
    }

    /**
     * Assure that the given user of the given access type is allowed to access.
     * If not allowed, throws a WebApplicationException
     */
    public void assureAccessAllowed(Access access, HttpServletRequest request) throws WebApplicationException {
        if (!hasAccess(access, request)) {
            throw new WebApplicationException("Permission denied", Response.Status.FORBIDDEN);
        }
    }

    /** return true if this user is allowed such access */
    public boolean hasAccess(Access access, GeniUrn user) {
        // A request without an identified user is never granted any access level.
        if (user == null) return false;
        
        if (access == Access.REST_API) {
            // check if user of trusted tlds
            String userTld = user.getTopLevelAuthority();
            LOG.debug("Checking if "+user+" tld ("+userTld+") is in trustedTlds list " + trustedTlds);
            if (trustedTlds != null && !trustedTlds.isEmpty()) {
                for (String trustedTld : trustedTlds) {
                    // Exact, case-sensitive match against the trimmed list entry.
                    if (userTld.equals(trustedTld.trim())) {
                        return true;
                    }
                }
            }

            // check if user is trusted
            LOG.debug("Checking if "+user+" is in trusted list " + trustedUsers);
            if (trustedUsers != null && !trustedUsers.isEmpty()) {
                for (String trustedUser : trustedUsers) {
                    // Entries for which parse yields null are skipped instead of failing the whole
                    // check.
                    GeniUrn trustedUserUrn = GeniUrn.parse(trustedUser.trim());
                    if (trustedUserUrn != null && user.equals(trustedUserUrn)) {
                        return true;
                    }
                }
            }
        }

        // check if admin
        if (access == Access.ADMIN || access == Access.REST_API) {
            // Admins also pass REST_API checks.
            LOG.debug("Checking if "+user+" is in admin list " + adminUsers);
            if (adminUsers != null && !adminUsers.isEmpty()) {
                for (String adminUser : adminUsers) {
                    GeniUrn adminUserUrn = GeniUrn.parse(adminUser.trim());
                    if (adminUserUrn != null && user.equals(adminUserUrn)) {
                        return true;
                    }
                }
            }
        }

        // check if can speak for others
        if (access == Access.SPEAK_FOR_OTHERS || access == Access.REST_API) {
            // Speak-for-others users also pass REST_API checks. ADMIN does not imply
            // SPEAK_FOR_OTHERS, nor the reverse.
            LOG.debug("Checking if " + user + " is in speakForOthers list " + speakForOtherUsers);
            if (speakForOtherUsers != null && !speakForOtherUsers.isEmpty()) {
                for (String speakForOtherUser : speakForOtherUsers) {
                    GeniUrn speakForOtherUserUrn = GeniUrn.parse(speakForOtherUser.trim());
                    if (speakForOtherUserUrn != null && user.equals(speakForOtherUserUrn)) {
                        return true;
                    }
                }
            }
        }

        //not allowed
        return false;
    }

    /**
     * Reads the certificate chain the servlet container stores in the standard request attribute.
     * Only the first certificate, the client's own, and only its subject alternative names are
     * inspected. Returns null for no chain, an empty chain or no URN; with several URNs the first
     * one wins.
     */
    public static GeniUrn getAuthenticatedUser(HttpServletRequest request) {
        GeniUrn authenticatedUser;
        X509Certificate[] certificates = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");
        if (certificates != null) {
            if (certificates.length == 0) {
                LOG.debug("request client cert = empty");
                authenticatedUser = null;
            } else {
                X509Certificate firstCert = certificates[0];
                List<GeniUrn> userUrns = KeyUtil.findUrnsInCertAltNames(firstCert, KeyUtil.AltNamesSource.SUBJECT_ALT_NAMES, true);
                if (!userUrns.isEmpty()) {
                    authenticatedUser = userUrns.get(0);
                    LOG.debug("request client cert processed -> Successfully Authenticated as " + authenticatedUser);
                    if (userUrns.size() > 1) {
                        LOG.debug("request client cert note: there were additional user URNs in subject alt names. All user urns: " + userUrns);
                    }
                } else {
                    authenticatedUser = null;
                    LOG.debug("request client cert contains no user URNs in the subject al names. (principal name="+firstCert.getSubjectX500Principal().getName()+")");
                }

            }
        } else {
            authenticatedUser = null;
            LOG.debug("request client cert = null");
        }
        return authenticatedUser;
    }

    public boolean hasAccess(Access access, HttpServletRequest request) {
        // A null request means no servlet context was injected, and access is then denied.
        if (request != null) {
            // localhost detection is only logged, authentication is still required
            String remoteAddress = request.getRemoteAddr();
            // Matches IPv6 loopback in both notations, the name localhost, and any address
            // starting with 127.0.0.1.
            boolean isLocalhost = (remoteAddress != null &&
                    (remoteAddress.equals("0:0:0:0:0:0:0:1")
                        || remoteAddress.equals("::1")
                        || remoteAddress.startsWith("127.0.0.1")
                        || remoteAddress.equals("localhost")));
            LOG.debug("Got request from \"" + remoteAddress + "\". isLocalhost=" + isLocalhost);

            GeniUrn authenticatedUser = getAuthenticatedUser(request);

            if (authenticatedUser != null) {
                LOG.debug("request client cert processed -> Successfully Authenticated as " + authenticatedUser);
                // this method makes logs etc
                return hasAccess(access, authenticatedUser);
            } else {
                LOG.debug("request has no authenticatedUser");
                return false;
            }
        } else {
            LOG.warn("@Context HttpServletRequest request == null. (Are you testing?)");
            return false;
        }
    }

    /**
     * use a clients'-requested-want-to-speak-for-identity when a (query,post,put,..) parameter is given ...
     * This parameter must of course only be used as a filtering parameter from a list of resources that one can access,
     * and not for granting any extra access. (if they later try to access, the real client will make the call, not the intermediary)
     */
    public GeniUrn modifyAuthenticatedUser(HttpServletRequest request, GeniUrn originalAuthenticatedUser, GeniUrn requiredAuthorizedUser) {
        // Only callers holding SPEAK_FOR_OTHERS rights get the requested identity. For example, a
        // caller in speakForOtherUsers asking for alice gets alice back, while anyone else gets
        // their own URN unchanged. The requested URN is returned as given, even when null.
        if (hasAccess(JFedRestApiConfiguration.Access.SPEAK_FOR_OTHERS, request)) {
            LOG.debug("modifyAuthenticatedUser causes authenticated user " + originalAuthenticatedUser
                    + " to now appear to be authenticated as " + requiredAuthorizedUser);
            return requiredAuthorizedUser;
        } else {
            return originalAuthenticatedUser;
        }
    }
}
