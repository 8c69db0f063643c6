/*
 * Holds the service configuration that Jackson binds from the YAML file: the database, Swagger,
 * the base URL, the access lists, the login PEM path and the test-user mapping. It also lazily
 * builds and caches a single JFedExperimenterApi from the PEM file, and caches the GeniUser it
 * yields. Access control flows from the HTTP request to the first user URN in the client
 * certificate's subject alternative names. That URN is then checked against trusted top-level
 * authorities, trusted users and admin users. When a lazy login fails, the getters return null and
 * leave their cache fields unset, so the next call tries again.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApi;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFedRestApiConfiguration extends Configuration {
    private static final Logger LOG = LoggerFactory.getLogger(JFedRestApiConfiguration.class);
    /**
     * When the key is absent, the constructor substitutes a default DataSourceFactory, so this
     * field is set after normal construction.
     */
    @Valid
    @NotNull
    private final DataSourceFactory database;

    private final SwaggerBundleConfiguration swaggerBundleConfiguration;

    private final String baseUrl;
    /**
     * The list and map fields stay null when their keys are missing from the YAML. hasAccess
     * treats null and empty lists alike, as "no entries".
     */
    private final List<String> trustedUsers;
    private final List<String> trustedTlds;
    private final List<String> adminUsers;
    private final String sfaUserLoginPemFilename;
    private final Map<String, String> testuserMapping;

    /**
     * Stays null until a call to getJFedExperimenterApi succeeds, and is reused after that.
     */
    private JFedExperimenterApi jFedExperimenterApi;
    private GeniUser user;


    /**
     * ADMIN passes only through the admin list. REST_API passes through a trusted top-level
     * authority, a trusted user or the admin list.
     */
    public static enum Access {
        /**
         * Allow access to REST API
         */
        REST_API,
        /**
         * something that should not be allowed in a public web service
         */
        ADMIN
    }

    /**
     * Values come straight from the YAML keys named in the annotations. Missing keys arrive as
     * null and are stored unchanged, except for database.
     */
    @JsonCreator
    public JFedRestApiConfiguration(@NotNull @JsonProperty("database") DataSourceFactory database,
                                    @NotNull @JsonProperty("swagger") SwaggerBundleConfiguration swaggerBundleConfiguration,
                                    @NotNull @JsonProperty("baseUrl") String baseUrl,
                                    @JsonProperty("trustedUsers") List<String> trustedUsers,
                                    @JsonProperty("trustedTlds") List<String> trustedTlds,
                                    @JsonProperty("adminUsers") List<String> adminUsers,
                                    @NotNull @JsonProperty("sfaUserLoginPemFilename") String sfaUserLoginPemFilename,
                                    @JsonProperty("testuserMapping") Map<String, String> testuserMapping) {
        this.database = (database == null) ? new DataSourceFactory() : database;
        this.swaggerBundleConfiguration = swaggerBundleConfiguration;
        this.baseUrl = baseUrl;
        this.trustedUsers = trustedUsers;
        this.trustedTlds = trustedTlds;
        this.adminUsers = adminUsers;
        this.sfaUserLoginPemFilename = sfaUserLoginPemFilename;
        this.testuserMapping = testuserMapping;
    }

    @JsonProperty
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
    public Map<String, String> getTestuserMapping() {
        return testuserMapping;
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. The other three constructor
     * arguments are passed as null. Every failure path logs and returns null without caching, so a
     * later call retries the login.
     */
    @JsonIgnore
    public synchronized JFedExperimenterApi getJFedExperimenterApi() {
        if (jFedExperimenterApi == null) {
            if (sfaUserLoginPemFilename == null) {
                LOG.error("Option sfaUserLoginPemFilename is not set");
                return null;
            }
            try {
                jFedExperimenterApi = new JFedExperimenterApi(new File(sfaUserLoginPemFilename), null, null, null);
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

    @JsonIgnore
    public GeniUser getUser() {
        // Not synchronized. It leaves user unset when the API cannot be built or yields null, so
        // the lookup repeats on the next call.
        if (user == null) {
            if (sfaUserLoginPemFilename == null) {
                LOG.error("Option sfaUserLoginPemFilename is not set");
                return null;
            }
            JFedExperimenterApi jFedExperimenterApi1 = getJFedExperimenterApi();
            if (jFedExperimenterApi1 == null)
                return null;
            user = jFedExperimenterApi1.getUser();
        }
        return user;
    }

    /**
     * Jersey turns the thrown WebApplicationException into a 403 response, so a resource can call
     * this first and stop on denial.
     */
    public void assureAccessAllowed(Access access, HttpServletRequest request) throws WebApplicationException {
        if (!hasAccess(access, request))
            throw new WebApplicationException("Permission denied", Response.Status.FORBIDDEN);
    }

    /**
     * For REST_API the user's top-level authority is compared with each trimmed trustedTlds entry.
     * For example, a URN whose top-level authority equals " x " after trimming passes at once.
     * ADMIN skips this whole block.
     */
    public boolean hasAccess(Access access, GeniUrn user) {
        if (user == null)
            return false;

        if (access == Access.REST_API) {
            String userTld = user.getTopLevelAuthority();

            LOG.debug("Checking if " + user + " tld (" + userTld + ") is in trustedTlds list " + trustedTlds);
            if (trustedTlds != null && !trustedTlds.isEmpty()) {
                for (String trustedTld : trustedTlds) {
                    if (userTld.equals(trustedTld.trim()))
                        return true;
                }
            }

            LOG.debug("Checking if " + user + " is in trusted list " + trustedUsers);
            if (trustedUsers != null && !trustedUsers.isEmpty()) {
                for (String trustedUser : trustedUsers) {
                    // Entries are trimmed and parsed again on every check. An entry that does not
                    // parse gives null and is skipped rather than denying everyone.
                    GeniUrn trustedUserUrn = GeniUrn.parse(trustedUser.trim());
                    if (trustedUserUrn == null)
                        continue;
                    // A match here requires the whole URN to be equal, which is stricter than the
                    // authority-only match above.
                    if (user.equals(trustedUserUrn))
                        return true;
                }
            }
        }

        // This holds for both enum values, so admins also pass REST_API checks even when they are
        // in neither trusted list.
        if ((access == Access.ADMIN) || (access == Access.REST_API)) {
            LOG.debug("Checking if " + user + " is in admin list " + adminUsers);
            if (adminUsers != null && !adminUsers.isEmpty()) {
                for (String adminUser : adminUsers) {
                    GeniUrn adminUserUrn = GeniUrn.parse(adminUser.trim());
                    if (adminUserUrn == null)
                        continue;
                    if (user.equals(adminUserUrn))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the servlet container's standard client-certificate attribute, which is present only
     * when the TLS client sent a certificate. Returns null when the attribute is missing, the
     * chain is empty or the first certificate has no URN. Otherwise it returns the first URN, and
     * any further URNs are only logged.
     */
    public static GeniUrn getAuthenticatedUser(HttpServletRequest request) {
        X509Certificate[] clientCerts = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (clientCerts != null) {
            if (clientCerts.length == 0) {
                LOG.debug("request client cert = empty");
                return null;
            }
            // The servlet specification puts the client's own certificate first in this chain, so
            // the issuers that follow it are never searched.
            X509Certificate firstCert = clientCerts[0];
            List<GeniUrn> userUrns = KeyUtil.findUrnsInCertAltNames(firstCert, KeyUtil.AltNamesSource.SUBJECT_ALT_NAMES, true);
            if (userUrns.isEmpty()) {
                LOG.debug("request client cert contains no user URNs in the subject al names. (principal name=" + firstCert.getSubjectX500Principal().getName() + ")");
                return null;
            }
            GeniUrn authenticatedUser = userUrns.get(0);
            LOG.debug("request client cert processed -> Successfully Authenticated as " + authenticatedUser);
            if (userUrns.size() > 1)
                LOG.debug("request client cert note: there were additional user URNs in subject alt names. All user urns: " + userUrns);
            return authenticatedUser;

        } else {
            LOG.debug("request client cert = null");
            return null;
        }
    }

    /**
     * @param access Access to check
     * @param request info given by dropwizard if you use @Context HttpServletRequest request in your resource
     * @return true if access allowed
     */
    public boolean hasAccess(Access access, HttpServletRequest request) {
        // A null request, which can happen when the resource was called outside a container, is
        // always denied.
        if (request != null) {
            String remoteAddress = request.getRemoteAddr();
            boolean isLocalhost = remoteAddress != null &&
                    (   remoteAddress.equals("0:0:0:0:0:0:0:1")
                            || remoteAddress.equals("::1")
                            || remoteAddress.startsWith("127.0.0.1")
                            || remoteAddress.equals("localhost")
                    );

            LOG.debug("Got request from \"" + remoteAddress + "\". isLocalhost=" + isLocalhost);

            // The decision rests only on the certificate URN. A request with no usable client
            // certificate is denied whatever address it came from.
            GeniUrn authenticatedUser = getAuthenticatedUser(request);
            if (authenticatedUser != null) {
                LOG.debug("request client cert processed -> Successfully Authenticated as " + authenticatedUser);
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

    @JsonProperty("swagger")
    public SwaggerBundleConfiguration getSwaggerBundleConfiguration() {
        return swaggerBundleConfiguration;
    }
}
