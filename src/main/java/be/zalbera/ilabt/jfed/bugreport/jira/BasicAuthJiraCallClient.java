/*
 * Sends authenticated GET and POST requests to a Jira server using HTTP basic auth and decodes the
 * JSON response bodies into raw maps. Each call joins the base URL and the path, then builds a new
 * credentials provider, auth cache, context and HTTP client, and closes the client and response
 * before returning. Any status outside 200–299 raises a JiraException that carries the response
 * body. URL construction and I/O failures are also wrapped as JiraException. The only state shared
 * between calls is the immutable base URL, the credentials and the static JSON mapper.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.util.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthJiraCallClient implements JiraCallClient {
    private final static Logger LOG = LoggerFactory.getLogger(BasicAuthJiraCallClient.class);

    @Nonnull
    private final String jiraBaseUrl;
    @Nonnull
    private final String username;
    @Nonnull
    private final String password;

    /**
     * Shared by both methods. Decoding into a raw Map gives nested JSON objects as maps and arrays
     * as lists.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only stores the values, so a bad URL or wrong credentials surface on the first call rather
     * than here.
     */
    public BasicAuthJiraCallClient(@Nonnull final String jiraBaseUrl, @Nonnull final String username, @Nonnull final String password) {
        this.jiraBaseUrl = jiraBaseUrl;
        this.username = username;
        this.password = password;
    }

    @Nonnull
    @Override
    public Map get(@Nonnull final String path, @Nonnull final Map<String, String> parameters) throws JiraClient.JiraException {
        try {
            // Adds a slash only when the base lacks one, so base "host/jira" and "host/jira/" both
            // give "host/jira/rest/api/2/issue" for path "rest/api/2/issue".
            final String url = jiraBaseUrl + (jiraBaseUrl.endsWith("/") ? "" : "/") + path;
            URIBuilder uriBuilder = new URIBuilder(url);
            // setParameter replaces a query parameter of the same name already present in the
            // path, so the map's value wins.
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                uriBuilder.setParameter(e.getKey(), e.getValue());
            }

            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials
                    = new UsernamePasswordCredentials(username, password);
            // With AuthScope.ANY, the credentials are offered to whatever host or realm
            // challenges.
            provider.setCredentials(AuthScope.ANY, credentials);

            // pre-register basic auth for the host so credentials are sent preemptively
            HttpHost httpHost = HttpHost.create(jiraBaseUrl);
            AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());

            // The auth cache only applies through this context, which must be passed to execute
            // below.
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(provider);
            context.setAuthCache(authCache);

            // A new client is built per call and closed by try-with-resources, so no connection is
            // reused between calls.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(provider)
                    .build()) {

            final HttpUriRequest httpUriRequest = new HttpGet(uriBuilder.build());

            httpUriRequest.addHeader("Accept", "*/*");

            try (final CloseableHttpResponse response = httpClient.execute(httpUriRequest, context)) {
            final HttpEntity entity = response.getEntity();

            // A missing status line becomes -1, which falls into the error branch below.
            final int statusCode = response.getStatusLine() == null ? -1 : response.getStatusLine().getStatusCode();

            if (statusCode < 200 || statusCode >= 300) {
                // The error body is read as UTF-8 and put into the exception message. A missing
                // entity contributes an empty string.
                String resultContent = entity != null ? IOUtils.streamToString(entity.getContent(), "UTF-8") : "";
                throw new JiraClient.JiraException("Error calling jira. Got status " + statusCode + " url=" + uriBuilder.build().toASCIIString() + " content=" + resultContent);
            }

            // Unlike post, get treats a successful response without a body as an error, which
            // keeps its result non-null.
            if (entity == null)
                throw new JiraClient.JiraException("no content returned");

            // The stream is read before the response is closed. A body that is not a JSON object
            // fails in Jackson and is reported through the IOException handler.
            return MAPPER.readValue(entity.getContent(), Map.class);
            }
            }
        } catch (URISyntaxException | MalformedURLException e) {
            throw new JiraClient.JiraException("Internal bug: Problem constructing URL", e);
        } catch (IOException e) {
            // Covers connection failures and JSON decoding errors alike.
            throw new JiraClient.JiraException("Error querying jira", e);
        }
    }

    @Nullable
    @Override
    public Map post(@Nonnull final String path, @Nullable final String contentType, @Nullable final String content) throws JiraClient.JiraException {
        LOG.debug("POST @ " + path + " content:\n" + content);

        try {
            final String url = jiraBaseUrl + (jiraBaseUrl.endsWith("/") ? "" : "/") + path;
            URIBuilder uriBuilder = new URIBuilder(url);

            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials
                    = new UsernamePasswordCredentials(username, password);
            provider.setCredentials(AuthScope.ANY, credentials);

            // pre-register basic auth for the host so credentials are sent preemptively
            HttpHost httpHost = HttpHost.create(jiraBaseUrl);
            AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());

            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(provider);
            context.setAuthCache(authCache);

            try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(provider)
                    .build()) {

            HttpPost httpUriRequest = new HttpPost(uriBuilder.build());

            // The body is attached only when both content and type are given. Otherwise the POST
            // is sent with no entity.
            if (content != null && contentType != null) {
                // The type is given a UTF-8 charset, so "application/json" is sent as
                // "application/json; charset=UTF-8".
                HttpEntity body = new StringEntity(content, ContentType.create(contentType, StandardCharsets.UTF_8.name()));
                httpUriRequest.setEntity(body);
            }

            httpUriRequest.addHeader("Accept", "*/*");

            // This header is sent on every POST but not on GET.
            httpUriRequest.addHeader("X-ExperimentalApi", "opt-in");

            try (final CloseableHttpResponse response = httpClient.execute(httpUriRequest, context)) {
            final HttpEntity entity = response.getEntity();

            final int statusCode = response.getStatusLine() == null ? -1 : response.getStatusLine().getStatusCode();

            if (statusCode < 200 || statusCode >= 300) {
                String resultContent = entity != null ? IOUtils.streamToString(entity.getContent(), "UTF-8") : "";
                throw new JiraClient.JiraException("Error calling jira. Got status " + statusCode + " url=" + uriBuilder.build().toASCIIString() + " content=" + resultContent);
            }

            // A successful response with no entity, such as 204, yields null instead of an
            // exception.
            if (entity == null)
                return null;
            else
                return MAPPER.readValue(entity.getContent(), Map.class);
            }
            }

        } catch (URISyntaxException | MalformedURLException e) {
            throw new JiraClient.JiraException("Internal bug: Problem constructing URL", e);
        } catch (IOException e) {
            throw new JiraClient.JiraException("Error querying jira", e);
        }
    }
}
