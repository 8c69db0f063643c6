/*
 * Holds the configuration a web API service reads at startup and answers per-request access
 * questions from it. Parsed admin URNs, resolved admin addresses, the JSON-LD metadata and the URI
 * tools per base URL are all built lazily on first use and then cached. getAccess first makes sure
 * the admin lists are parsed, then checks the bypass flags, and otherwise joins READ with the
 * user-based and host-based access. isAccessAllowed, assureAccessAllowed and hasAnyAccess all go
 * through getAccess. Lazy initialisers and the base URL setter are synchronized on the instance,
 * so concurrent requests build each cache once.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base;

import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base configuration of the web API services: database, base URL, admin mail settings and access control.
 * <p>
 * Every caller has READ access. Further access comes from the URN in the caller's TLS client certificate
 * ({@code adminUsers}) or from the caller's address ({@code adminHosts}); subclasses add their own access kinds by
 * overriding {@link #getUserBasedAccess(GeniUrn)} and {@link #getHostBasedAccess(String)}.
 * {@code disableAuthentication} gives everyone all access, {@code disableLocalhostAuthentication} gives callers on
 * this machine all access, {@code disableLocalhostAdminAuthentication} gives them ADMIN, and
 * {@code disableAdminAuthentication} gives everyone ADMIN.
 */
public abstract class AbstractWebApiConfiguration<A extends Enum<A> & AbstractWebApiConfiguration.AccessEnum>
        extends Configuration implements AbstractWebApiConfigurationIface<A> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWebApiConfiguration.class);

    /** An access right. */
    public interface AccessEnum {
        /**
         * Used to name the missing right in the message of an access-denied error.
         */
        String getName();
    }

    /** Tells the base class which values of the access enum mean "read" and "admin". */
    public interface BaseAccessEnumFactory<A> {
        A getRead();

        A getAdmin();
    }

    /**
     * Needed to build the full set with EnumSet.allOf when authentication is bypassed.
     */
    @JsonIgnore
    private final Class<A> accessClass;
    /**
     * Supplies the READ value that every caller gets and the ADMIN value that the admin lists and
     * admin flags grant.
     */
    @JsonIgnore
    private final BaseAccessEnumFactory<A> accessEnumFactory;

    /**
     * Starts as a default factory, so the field is never null unless the setter is given null.
     */
    @Valid
    @NotNull
    private DataSourceFactory database = new DataSourceFactory();
    private String baseUrl;
    private EmailSender.EmailSenderConfig adminEmail;
    /**
     * These flags are null when the key is absent; each check uses Boolean.TRUE.equals, so null
     * counts as false.
     */
    private Boolean disableAuthentication;
    private Boolean disableLocalhostAuthentication;
    private Boolean disableLocalhostAdminAuthentication;
    private Boolean disableAdminAuthentication;
    /**
     * Raw strings from the configuration; they are only read when adminUserUrns is first built, so
     * later changes to this list are not seen.
     */
    private List<String> adminUsers;
    private List<String> adminHosts;

    /**
     * Null until initAccessUrns runs; after that it holds only the entries that parsed, and is
     * never rebuilt.
     */
    @JsonIgnore
    private List<GeniUrn> adminUserUrns;
    @JsonIgnore
    private List<InetAddress> adminHostAddresses;
    @JsonIgnore
    private JsonLdObjectsMetaData jsonLdObjectsMetaData;
    /**
     * One UriTool per base URL string; only touched inside synchronized methods, and emptied
     * whenever the base URL changes.
     */
    @JsonIgnore
    private final Map<String, UriTool> uriToolByBaseUrl = new HashMap<>();

    protected AbstractWebApiConfiguration(Class<A> accessClass, BaseAccessEnumFactory<A> accessEnumFactory) {
        this.accessClass = accessClass;
        this.accessEnumFactory = accessEnumFactory;
    }

    /** The metadata of the JSON-LD classes this service renders. */
    protected abstract JsonLdObjectsMetaData createJsonLdObjectsMetaData();

    /**
     * Called by getUriTool on a cache miss; overriding it changes how every cached tool is built.
     */
    @Nonnull
    protected UriTool createUriTool(String baseUrl) {
        return getJsonLdObjectsMetaData().makeUriTool(baseUrl);
    }

    @Override
    @JsonIgnore
    public synchronized JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        if (jsonLdObjectsMetaData == null)
            jsonLdObjectsMetaData = createJsonLdObjectsMetaData();
        return jsonLdObjectsMetaData;
    }

    @Override
    @JsonProperty("database")
    public DataSourceFactory getDataSourceFactory() { return database; }

    @JsonProperty("database")
    public void setDataSourceFactory(DataSourceFactory database) { this.database = database; }

    @Override
    @JsonProperty
    public String getBaseUrl() { return baseUrl; }

    @JsonProperty
    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        uriToolByBaseUrl.clear();
    }

    @Override
    @JsonIgnore
    @Nonnull
    public String getBaseUrl(UriType uriType) {
        // uriType is not used; an unset base URL throws IllegalStateException, which getUriTool
        // passes on to its caller.
        if (baseUrl == null)
            throw new IllegalStateException("baseUrl is not configured");
        // one base URL is configured: the URIs of every kind of call use it as it is
        return baseUrl;
    }

    @Override
    @Nonnull
    public UriType getCalledUriType(@Nonnull HttpServletRequest request) {
        // Plain HTTP gives HTTP; TLS without a client certificate gives HTTPS; TLS with a
        // non-empty certificate array gives AUTHENTICATED_HTTPS.
        if (!request.isSecure())
            return UriType.HTTP;
        return getClientCertificates(request) == null ? UriType.HTTPS : UriType.AUTHENTICATED_HTTPS;
    }

    @Override
    @JsonIgnore
    @Nonnull
    public synchronized UriTool getUriTool(UriType uriType) {
        // For a base URL B, the first call creates the tool through createUriTool and stores it
        // under B; later calls return that same tool until setBaseUrl clears the map.
        return uriToolByBaseUrl.computeIfAbsent(getBaseUrl(uriType), this::createUriTool);
    }

    @Override
    @JsonProperty
    public EmailSender.EmailSenderConfig getAdminEmail() { return adminEmail; }

    @JsonProperty
    public void setAdminEmail(EmailSender.EmailSenderConfig adminEmail) { this.adminEmail = adminEmail; }

    @Override @JsonProperty public Boolean getDisableAuthentication() { return disableAuthentication; }
    @JsonProperty public void setDisableAuthentication(Boolean b) { disableAuthentication = b; }
    @Override @JsonProperty public Boolean getDisableLocalhostAuthentication() { return disableLocalhostAuthentication; }
    @JsonProperty public void setDisableLocalhostAuthentication(Boolean b) { disableLocalhostAuthentication = b; }
    @Override @JsonProperty public Boolean getDisableLocalhostAdminAuthentication() { return disableLocalhostAdminAuthentication; }
    @JsonProperty public void setDisableLocalhostAdminAuthentication(Boolean b) { disableLocalhostAdminAuthentication = b; }
    @Override @JsonProperty public Boolean getDisableAdminAuthentication() { return disableAdminAuthentication; }
    @JsonProperty public void setDisableAdminAuthentication(Boolean b) { disableAdminAuthentication = b; }
    @Override @JsonProperty public List<String> getAdminUsers() { return adminUsers; }
    @JsonProperty public void setAdminUsers(List<String> adminUsers) { this.adminUsers = adminUsers; }
    @Override @JsonProperty public List<String> getAdminHosts() { return adminHosts; }
    @JsonProperty public void setAdminHosts(List<String> adminHosts) { this.adminHosts = adminHosts; }

    @Nullable
    private static X509Certificate[] getClientCertificates(HttpServletRequest request) {
        // The standard servlet request attribute in which the container places the client
        // certificate chain.
        final Object certs = request.getAttribute("javax.servlet.request.X509Certificate");
        // An absent attribute, a value of another type and an empty array all give null, so
        // callers may read element 0 after a null check.
        return certs instanceof X509Certificate[] && ((X509Certificate[]) certs).length > 0 ? (X509Certificate[]) certs : null;
    }

    /** The GENI URN in the subject alternative names of the caller's TLS client certificate, or null. */
    @Override
    @Nullable
    @JsonIgnore
    public GeniUrn getAuthenticatedUserUrn(@Nonnull HttpServletRequest request) {
        // Only the first certificate of the chain is inspected.
        final X509Certificate[] certs = getClientCertificates(request);
        if (certs == null)
            return null;
        try {
            final Collection<List<?>> altNames = certs[0].getSubjectAlternativeNames();
            if (altNames == null)
                return null;
            // The first URI alternative name that parses to a URN of resource type user wins;
            // unparsable and other entries are skipped.
            for (List<?> altName : altNames) {
                // type 6 = uniformResourceIdentifier
                if (altName.size() > 1 && Integer.valueOf(6).equals(altName.get(0)) && altName.get(1) instanceof String) {
                    final GeniUrn urn = GeniUrn.parse((String) altName.get(1));
                    if (urn != null && "user".equals(urn.getResourceType()))
                        return urn;
                }
            }
        } catch (CertificateParsingException e) {
            // A certificate whose alternative names cannot be read is treated as having no user
            // URN.
            LOG.warn("Could not read alternative names of client certificate", e);
        }
        return null;
    }

    protected synchronized void initAccessUrns() {
        // Builds the list once. Entries are trimmed before parsing, and a null result from parse
        // is logged and dropped; a missing adminUsers list gives an empty list.
        if (adminUserUrns == null) {
            final List<GeniUrn> res = new ArrayList<>();
            if (adminUsers != null)
                for (String u : adminUsers) {
                    final GeniUrn urn = GeniUrn.parse(u.trim());
                    if (urn == null)
                        LOG.error("Config error: Invalid user URN in adminUsers: " + u);
                    else
                        res.add(urn);
                }
            adminUserUrns = res;
        }
    }

    protected synchronized void initAccessAddresses() {
        // Host names are resolved once, on first use, and the results are kept. Unresolvable
        // entries are logged and left out, so they never match.
        if (adminHostAddresses == null) {
            final List<InetAddress> res = new ArrayList<>();
            if (adminHosts != null)
                for (String h : adminHosts) {
                    try {
                        res.add(InetAddress.getByName(h));
                    } catch (UnknownHostException e) {
                        LOG.error("Config error: unknown host in adminHosts: " + h, e);
                    }
                }
            adminHostAddresses = res;
        }
    }

    /** Access given to a caller identified by its certificate URN (the returned set may be changed). */
    @Nonnull
    @JsonIgnore
    protected Set<A> getUserBasedAccess(@Nonnull GeniUrn user) {
        // Requires initAccessUrns to have run first, since adminUserUrns is null before that;
        // getAccess makes this call itself. Subclasses can extend the returned set.
        final Set<A> res = EnumSet.of(accessEnumFactory.getRead());
        if (adminUserUrns.contains(user))
            res.add(accessEnumFactory.getAdmin());
        return res;
    }

    /** Access given to a caller by its address (the returned set may be changed). */
    @Nonnull
    @JsonIgnore
    protected Set<A> getHostBasedAccess(@Nonnull String remoteAddress) {
        // The caller's address is resolved and compared by InetAddress equality with the resolved
        // admin hosts; an address that cannot be resolved gives READ only.
        final Set<A> res = EnumSet.of(accessEnumFactory.getRead());
        try {
            if (adminHostAddresses.contains(InetAddress.getByName(remoteAddress)))
                res.add(accessEnumFactory.getAdmin());
        } catch (UnknownHostException e) {
            LOG.warn("Unknown remote address \"" + remoteAddress + "\"");
        }
        return res;
    }

    private static boolean isLocalhost(String remoteAddress) {
        try {
            return remoteAddress != null && InetAddress.getByName(remoteAddress).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    @Nonnull
    @JsonIgnore
    public Set<A> getAccess(HttpServletRequest request) {
        // These must run before the helper methods below, which read the lists without null
        // checks.
        initAccessUrns();
        initAccessAddresses();
        if (Boolean.TRUE.equals(disableAuthentication))
            return EnumSet.allOf(accessClass);
        // A null request has no address and no certificate, so it only gets READ, plus ADMIN when
        // disableAdminAuthentication is set.
        final String remote = request == null ? null : request.getRemoteAddr();
        final boolean local = isLocalhost(remote);
        if (local && Boolean.TRUE.equals(disableLocalhostAuthentication))
            return EnumSet.allOf(accessClass);
        final Set<A> res = EnumSet.of(accessEnumFactory.getRead());
        final GeniUrn user = request == null ? null : getAuthenticatedUserUrn(request);
        if (user != null)
            res.addAll(getUserBasedAccess(user));
        if (remote != null)
            res.addAll(getHostBasedAccess(remote));
        if (Boolean.TRUE.equals(disableAdminAuthentication) || (local && Boolean.TRUE.equals(disableLocalhostAdminAuthentication)))
            res.add(accessEnumFactory.getAdmin());
        return res;
    }

    @Override
    @JsonIgnore
    public boolean isAccessAllowed(A access, HttpServletRequest request) {
        // The whole access set is computed again on every call; nothing is cached per request.
        return getAccess(request).contains(access);
    }

    /**
     * @throws WebApplicationException 401 if the caller has no client certificate, 403 if it has one but lacks the access
     */
    @Override
    @JsonIgnore
    public void assureAccessAllowed(A access, HttpServletRequest request) throws WebApplicationException {
        if (isAccessAllowed(access, request))
            return;
        final GeniUrn user = request == null ? null : getAuthenticatedUserUrn(request);
        final String msg = "Access denied: " + access.getName() + " access required (user=" + user
                + " host=" + (request == null ? null : request.getRemoteAddr()) + ")";
        // With no user URN the error is 401, because a certificate might grant the right; with a
        // URN that lacks the right it is 403.
        throw new WebApplicationException(msg, user == null ? Response.Status.UNAUTHORIZED : Response.Status.FORBIDDEN);
    }

    @Override
    @JsonIgnore
    public boolean hasAnyAccess(HttpServletRequest request, A... accesses) throws WebApplicationException {
        // The set is computed once for all candidates; an empty argument list returns false.
        final Set<A> access = getAccess(request);
        for (A a : accesses)
            if (access.contains(a))
                return true;
        return false;
    }
}
