/*
 * Contract for path-relative Jira GET and POST calls that return decoded response maps.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface JiraCallClient {
    @Nonnull
    Map get(@Nonnull final String path, @Nonnull final Map<String, String> paramaters) throws JiraClient.JiraException;

    /**
     * May return null when the response has no body.
     */
    @Nullable
    Map post(@Nonnull final String path, @Nullable final String contentType, @Nullable final String content) throws JiraClient.JiraException;
}
