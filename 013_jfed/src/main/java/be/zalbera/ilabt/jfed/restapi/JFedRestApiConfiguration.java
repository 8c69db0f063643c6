/*
 * Holds the service's YAML settings and builds two things from them: a lazily created jFed
 * experimenter client, and the per-request authorization checks. Jackson calls the constructor
 * with the parsed properties, and the database section falls back to defaults when it is absent. A
 * request is authorized by taking the first user URN from the TLS client certificate's subject
 * alternative names. That URN is matched against configured lists of trusted authorities, trusted
 * users, admins and speak-for users, and each Access level is granted by its own subset of those
 * lists. The client and its user are created on first use under the object's lock and then cached;
 * failures are logged and returned as null.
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
    private static final Logger LOG =
            LoggerFactory.getLogger(JFedRestApiConfiguration.class);

    // DROPWIZARD BUILT-IN CONFIG ENTRIES:
    // ===================================
    // logging: {@link AppenderFactory}, {@link LoggerConfiguration}

    // FIELDS AND CLASSES FOR JFED SPECIFIC CONFIG:
    // ===========================================

    @Valid
    @NotNull
    private final DataSourceFactory database;

    private final String baseUrl;
    /**
     * The user lists hold URN strings that GeniUrn.parse reads again at every check, while
     * trustedTlds holds authority names compared as plain strings. Entries are trimmed before use.
     * A null or empty list simply matches nobody.
     */
    private final List<String> trustedUsers;
    private final List<String> trustedTlds;
    private final List<String> adminUsers;
    private final List<String> speakForOtherUsers;
    private final String sfaUserLoginPemFilename;

    private final Map<String, String> testuserMapping;

    /**
     * Lazily built caches guarded by this object's lock through the synchronized getters; each
     * stays null until its first successful creation.
     */
    private JFedExperimenterApi jFedExperimenterApi;
    private GeniUser user;

    /**
     * REST_API is the broadest level: it is granted through trusted authorities and trusted users,
     * and also to anyone in the admin or speak-for lists. ADMIN and SPEAK_FOR_OTHERS are each
     * granted through a single list.
     */
    public enum Access {
        REST_API,
        SPEAK_FOR_OTHERS,
        ADMIN
    }

    @JsonCreator
    public JFedRestApiConfiguration(
            @NotNull @JsonProperty("database") DataSourceFactory database,
            @NotNull @JsonProperty("baseUrl") String baseUrl,
            @JsonProperty("trustedUsers") List<String> trustedUsers,
            @JsonProperty("trustedTlds") List<String> trustedTlds,
            @JsonProperty("adminUsers") List<String> adminUsers,
            @JsonProperty("speakForOtherUsers") List<String> speakForOtherUsers,
            @NotNull @JsonProperty("sfaUserLoginPemFilename") String sfaUserLoginPemFilename,
            @JsonProperty("testuserMapping") Map<String, String> testuserMapping) {
        // A missing database section yields a DataSourceFactory with Dropwizard's defaults, so
        // getDataSourceFactory never returns null.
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
    public String getSfaUserLoginPemFilename() {
        return sfaUserLoginPemFilename;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty(value = "database")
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

    @JsonIgnore
    public synchronized JFedExperimenterApi getJFedExperimenterApi() {
        // A failed attempt leaves the field null, so every later call retries the login with the
        // PEM file. Once a login succeeds, the client is kept for the lifetime of this object.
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
    public synchronized GeniUser getUser() {
        if (user == null) {
            if (sfaUserLoginPemFilename == null) {
                LOG.error("Option sfaUserLoginPemFilename is not set");
                return null;
            }
            // Java monitors are reentrant, so calling the synchronized client getter while holding
            // this lock does not deadlock.
            JFedExperimenterApi experimenterApi = getJFedExperimenterApi();
            if (experimenterApi == null) {
                return null;
            }
            // The user is cached only once a client exists; while the client cannot be built, each
            // call tries again.
            user = experimenterApi.getUser();
        }
        return user;
    }

    /**
     * Check if the given access is allowed for the given HTML request, and if not: throw exception
     *
     * @param access  the type of access to check
     * @param request the http request to get the credentials from
     * @throws WebApplicationException if no access
     */
    public void assureAccessAllowed(Access access, HttpServletRequest request) throws WebApplicationException {
        // Turns a false result into an HTTP 403 response that Jersey returns to the client, so
        // resources can call this as a guard before doing any work.
        if (!hasAccess(access, request)) {
            throw new WebApplicationException("Permission denied", Response.Status.FORBIDDEN);
        }
    }

    /**
     * The checks run in a fixed order and return true on the first match; a null user or no match
     * gives false. Example: with trustedTlds [" abc "] and a user whose top-level authority is
     * "abc", REST_API is granted at the first check. ADMIN for the same user is still false unless
     * the user's URN is also in adminUsers.
     */
    public boolean hasAccess(Access access, GeniUrn user) {
        if (user == null) {
            return false;
        }

        // ALLOW WHOLE TLDs:
        if (access == Access.REST_API) {
            String userTld = user.getTopLevelAuthority();
            LOG.debug("Checking if " + user + " tld (" + userTld + ") is in trustedTlds list " + trustedTlds);
            if (trustedTlds != null && !trustedTlds.isEmpty()) {
                for (String trustedTld : trustedTlds) {
                    // Only the configured entry is trimmed. The user's authority is compared
                    // exactly, including case.
                    if (userTld.equals(trustedTld.trim())) {
                        return true;
                    }
                }
            }
        }

        // AUTHORIZE TRUSTED USERS:
        if (access == Access.REST_API) {
            LOG.debug("Checking if " + user + " is in trusted list " + trustedUsers);
            if (trustedUsers != null && !trustedUsers.isEmpty()) {
                for (String trustedUser : trustedUsers) {
                    // An entry that GeniUrn.parse cannot read gives null and is skipped, so one
                    // malformed line does not block the entries after it.
                    GeniUrn trustedUserUrn = GeniUrn.parse(trustedUser.trim());
                    if (trustedUserUrn != null && user.equals(trustedUserUrn)) {
                        return true;
                    }
                }
            }
        }

        // AUTHORIZE ADMIN USERS:
        if (access == Access.ADMIN || access == Access.REST_API) {
            LOG.debug("Checking if " + user + " is in admin list " + adminUsers);
            if (adminUsers != null && !adminUsers.isEmpty()) {
                for (String adminUser : adminUsers) {
                    GeniUrn adminUserUrn = GeniUrn.parse(adminUser.trim());
                    if (adminUserUrn != null && user.equals(adminUserUrn)) {
                        return true;
                    }
                }
            }
        }

        // AUTHORIZE "SPEAK FOR OTHERS" USERS:
        if (access == Access.SPEAK_FOR_OTHERS || access == Access.REST_API) {
            // Because REST_API also reaches this block, a speak-for user passes REST_API checks as
            // well.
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

        return false;
    }

    /**
     * Get the authenticated user from the TLS client certificate of the request.
     *
     * @param request the HttpServletRequest to get the authenticated user from
     * @return the authenticated user, or null if not authenticated
     */
    public static GeniUrn getAuthenticatedUser(HttpServletRequest request) {
        // Servlet containers expose the TLS client certificate chain under this standard
        // attribute. It is null when the connection carries no client certificate.
        final X509Certificate[] clientCerts = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (clientCerts != null) {
            if (clientCerts.length == 0) {
                LOG.debug("request client cert = empty");
                return null;
            }
            // Only the first certificate, which is the client's own, is inspected; the rest of the
            // chain is ignored.
            final X509Certificate firstCert = clientCerts[0];

            final List<GeniUrn> userUrns = KeyUtil.findUrnsInCertAltNames(firstCert, KeyUtil.AltNamesSource.SUBJECT_ALT_NAMES, true);
            if (!userUrns.isEmpty()) {
                // When several user URNs are present, the first one in the list wins and the
                // others are only logged.
                final GeniUrn authenticatedUser = userUrns.get(0);
                LOG.debug("request client cert processed -> Successfully Authenticated as " + authenticatedUser);
                if (userUrns.size() > 1) {
                    LOG.debug("request client cert note: there were additional user URNs in subject alt names. All user urns: " + userUrns);
                }
                return authenticatedUser;
            } else {
                LOG.debug("request client cert contains no user URNs in the subject al names. (principal name=" + firstCert.getSubjectX500Principal().getName() + ")");
                return null;
            }
        } else {
            LOG.debug("request client cert = null");
            return null;
        }
    }

    /**
     * Check if the given access is allowed for the given HTML request.
     * The credentials will be obtained from the given http request.
     *
     * @param access  the type of access to check
     * @param request the http request to get the credentials from
     * @return true when the given access is allowed for the given HTML request
     */
    public boolean hasAccess(Access access, HttpServletRequest request) {
        // A null request, as when a resource runs outside a container, denies access instead of
        // throwing.
        if (request != null) {
            final String remoteAddress = request.getRemoteAddr();
            final boolean isLocalhost = (remoteAddress != null) && (
                    remoteAddress.equals("0:0:0:0:0:0:0:1")
                            || remoteAddress.equals("::1")
                            || remoteAddress.startsWith("127.0.0.1")
                            || remoteAddress.equals("localhost"));

            LOG.debug("Got request from \"" + remoteAddress + "\". isLocalhost=" + isLocalhost);

            // The decision rests entirely on the client certificate. A request with no
            // certificate, or no user URN in it, gets false for every Access level.
            final GeniUrn authenticatedUser = getAuthenticatedUser(request);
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

    /**
     * Lets a caller listed in speakForOtherUsers act as another user. The check reads the
     * certificate of the request, not originalAuthenticatedUser. Example: if the request
     * certificate carries URN A, A is in speakForOtherUsers and the required user is B, then B is
     * returned. If A is not listed, originalAuthenticatedUser is returned unchanged, whatever it
     * holds.
     */
    public GeniUrn modifyAuthenticatedUser(final HttpServletRequest request, final GeniUrn originalAuthenticatedUser, final GeniUrn requiredAuthorizedUser) {
        if (hasAccess(Access.SPEAK_FOR_OTHERS, request)) {
            LOG.debug("modifyAuthenticatedUser causes authenticated user " + originalAuthenticatedUser + " to now appear to be authenticated as " + requiredAuthorizedUser);
            return requiredAuthorizedUser;
        } else {
            return originalAuthenticatedUser;
        }
    }


}
