/*
 * Defines the settings a web API reads, and the per-request helpers built on them. Plain getters
 * expose settings such as admin users and hosts, authentication switches, the base URL and
 * Dropwizard's server, logging, metrics and database factories. Methods marked @JsonIgnore are
 * skipped by Jackson, so they are not read from or written to the JSON configuration. They derive
 * values from an HttpServletRequest: the URI type that was called, the authenticated user's URN
 * and the caller's access rights.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base;

import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.logging.LoggingFactory;
import io.dropwizard.metrics.MetricsFactory;
import io.dropwizard.server.ServerFactory;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;

/**
 * Configuration contract for a web API. Access is an enum that also implements
 * AbstractWebApiConfiguration.AccessEnum, so the access rights for a request can be returned as a
 * Set.
 */
public interface AbstractWebApiConfigurationIface<Access extends Enum<Access> & AbstractWebApiConfiguration.AccessEnum> {

    /**
     * Chooses which base URL and UriTool variant to use; getCalledUriType maps an incoming request
     * onto one of these values.
     */
    public enum UriType {
        DEFAULT,
        HTTP,
        HTTPS,
        AUTHENTICATED_HTTPS
    }

    @Nullable
    public EmailSender.EmailSenderConfig getAdminEmail();

    @Nonnull
    public UriType getCalledUriType(@Nonnull HttpServletRequest request);

    public String getBaseUrl();

    @JsonIgnore
    @Nonnull
    public String getBaseUrl(final UriType uriType);

    /**
     * These four switches are Boolean objects, so an unset value can be null and unboxing it would
     * throw NullPointerException.
     */
    public Boolean getDisableAuthentication();

    public Boolean getDisableLocalhostAuthentication();

    public Boolean getDisableLocalhostAdminAuthentication();

    public Boolean getDisableAdminAuthentication();

    public DataSourceFactory getDataSourceFactory();

    public List<String> getAdminUsers();

    public List<String> getAdminHosts();


    @JsonIgnore
    public JsonLdObjectsMetaData getJsonLdObjectsMetaData();

    /**
     * Shorthand for the typed variant with UriType.DEFAULT, so implementations only have to
     * provide getUriTool(UriType).
     */
    @JsonIgnore
    public default UriTool getUriTool() {
        return getUriTool(UriType.DEFAULT);
    }

    @JsonIgnore
    @Nonnull
    public UriTool getUriTool(final UriType uriType);

    @Nullable
    @JsonIgnore
    public GeniUrn getAuthenticatedUserUrn(@Nonnull final HttpServletRequest request);


    /**
     * Denial comes back as false here, while assureAccessAllowed signals it by throwing
     * WebApplicationException, which JAX-RS turns into an HTTP error response.
     */
    @JsonIgnore
    public boolean isAccessAllowed(Access access, HttpServletRequest request);

    @JsonIgnore
    public void assureAccessAllowed(Access access, HttpServletRequest request) throws WebApplicationException;

    /**
     * Takes any number of access values; may throw WebApplicationException, like
     * assureAccessAllowed.
     */
    @JsonIgnore
    public boolean hasAnyAccess(HttpServletRequest request, Access... accsses) throws WebApplicationException;

    @Nonnull
    @JsonIgnore
    public Set<Access> getAccess(HttpServletRequest request);

    public ServerFactory getServerFactory();

    public LoggingFactory getLoggingFactory();

    public MetricsFactory getMetricsFactory();
}
