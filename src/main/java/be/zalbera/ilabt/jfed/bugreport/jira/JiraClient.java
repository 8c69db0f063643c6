package be.zalbera.ilabt.jfed.bugreport.jira;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client of the Jira REST API (v2) and the Jira Service Desk REST API, for the few calls the bug report service
 * needs: searching issues by summary, reading a description, commenting, creating issues and service desk requests.
 */
public class JiraClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static class JiraException extends Exception {
        public JiraException(String message) {
            super(message);
        }

        public JiraException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final JiraCallClient callClient;

    public JiraClient(@Nonnull String jiraBaseUrl, @Nonnull String username, @Nonnull String password) {
        this(new BasicAuthJiraCallClient(jiraBaseUrl, username, password));
    }

    public JiraClient(@Nonnull JiraCallClient callClient) {
        this.callClient = callClient;
    }

    /** A JQL string literal. */
    private static String jqlString(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Keys of the issues of the project whose summary matches all given texts.
     *
     * @param phrase search each text as one phrase (its words adjacent and in order) instead of as loose words
     */
    @Nonnull
    public List<String> getIssueKeysMatchingSummarySearch(@Nonnull String projectKey, @Nonnull List<String> summaryTexts,
                                                          boolean phrase) throws JiraException {
        final StringBuilder jql = new StringBuilder("project = " + jqlString(projectKey));
        for (String text : summaryTexts)
            jql.append(" AND summary ~ ").append(jqlString(phrase ? "\"" + text + "\"" : text));
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("jql", jql.toString());
        params.put("fields", "key");
        params.put("maxResults", "100");
        final Map reply = callClient.get("rest/api/2/search", params);
        final List<String> res = new ArrayList<>();
        final Object issues = reply.get("issues");
        if (issues instanceof List)
            for (Object issue : (List) issues)
                if (issue instanceof Map && ((Map) issue).get("key") != null)
                    res.add(((Map) issue).get("key").toString());
        return res;
    }

    @Nullable
    public String getIssueDescription(@Nonnull String issueKey) throws JiraException {
        final Map reply = callClient.get("rest/api/2/issue/" + issueKey, Collections.singletonMap("fields", "description"));
        final Object fields = reply.get("fields");
        final Object description = fields instanceof Map ? ((Map) fields).get("description") : null;
        return description == null ? null : description.toString();
    }

    public void addComment(@Nonnull String issueKey, @Nonnull String comment) throws JiraException {
        callClient.post("rest/api/2/issue/" + issueKey + "/comment", "application/json",
                toJson(Collections.singletonMap("body", comment)));
    }

    /**
     * @param parentKey         the parent issue (for a sub-task), empty or null for none
     * @param fixVersion        the version the issue is to be fixed in, or null
     * @param relatedIssueKeys  issues to link to the new one with a "Relates" link, or null
     * @return the key of the new issue
     */
    @Nonnull
    public String createIssue(@Nonnull String projectKey, @Nonnull String summary, @Nonnull String description,
                              @Nonnull String issueTypeName, @Nullable List<String> labels, @Nullable List<String> components,
                              @Nullable String parentKey, @Nullable String fixVersion,
                              @Nullable List<String> relatedIssueKeys) throws JiraException {
        final Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("project", Collections.singletonMap("key", projectKey));
        fields.put("summary", summary);
        fields.put("description", description);
        fields.put("issuetype", Collections.singletonMap("name", issueTypeName));
        if (labels != null && !labels.isEmpty())
            fields.put("labels", labels);
        if (components != null && !components.isEmpty())
            fields.put("components", components.stream().map(c -> Collections.singletonMap("name", c)).collect(Collectors.toList()));
        if (parentKey != null && !parentKey.isEmpty())
            fields.put("parent", Collections.singletonMap("key", parentKey));
        if (fixVersion != null && !fixVersion.isEmpty())
            fields.put("fixVersions", Collections.singletonList(Collections.singletonMap("name", fixVersion)));
        final Map<String, Object> request = new LinkedHashMap<>();
        request.put("fields", fields);
        if (relatedIssueKeys != null && !relatedIssueKeys.isEmpty()) {
            final List<Object> links = new ArrayList<>();
            for (String key : relatedIssueKeys) {
                final Map<String, Object> link = new HashMap<>();
                link.put("type", Collections.singletonMap("name", "Relates"));
                link.put("outwardIssue", Collections.singletonMap("key", key));
                links.add(Collections.singletonMap("add", link));
            }
            request.put("update", Collections.singletonMap("issuelinks", links));
        }
        final Map reply = callClient.post("rest/api/2/issue", "application/json", toJson(request));
        if (reply == null || reply.get("key") == null)
            throw new JiraException("Jira did not return the key of the created issue: " + reply);
        return reply.get("key").toString();
    }

    /** The id of the service desk of the given project. */
    @Nonnull
    public String getServiceDeskIdByKey(@Nonnull String projectKey) throws JiraException {
        for (Map desk : getValues(callClient.get("rest/servicedeskapi/servicedesk", Collections.emptyMap())))
            if (projectKey.equals(desk.get("projectKey")))
                return desk.get("id").toString();
        throw new JiraException("No service desk for project " + projectKey);
    }

    @Nonnull
    public String getRequestTypeIdByName(@Nonnull String serviceDeskId, @Nonnull String requestTypeName) throws JiraException {
        for (Map type : getValues(callClient.get("rest/servicedeskapi/servicedesk/" + serviceDeskId + "/requesttype", Collections.emptyMap())))
            if (requestTypeName.equals(type.get("name")))
                return type.get("id").toString();
        throw new JiraException("No request type \"" + requestTypeName + "\" in service desk " + serviceDeskId);
    }

    /**
     * Creates a service desk request raised on behalf of the given customer (made a customer first if needed).
     *
     * @param participants e-mail addresses of the extra request participants
     * @param extraFields  extra request field values, or null
     * @return the key of the new request
     */
    @Nonnull
    public String createRequest(@Nonnull String projectKey, @Nonnull String summary, @Nonnull String description,
                                int requestTypeId, @Nullable List<String> participants, @Nonnull String customerEmail,
                                @Nullable String customerName, @Nullable Map<String, Object> extraFields) throws JiraException {
        final Map<String, Object> customer = new LinkedHashMap<>();
        customer.put("email", customerEmail);
        customer.put("displayName", customerName == null ? customerEmail : customerName);
        try {
            callClient.post("rest/servicedeskapi/customer", "application/json", toJson(customer));
        } catch (JiraException e) {
            // the customer exists already
        }
        final Map<String, Object> fieldValues = new LinkedHashMap<>();
        fieldValues.put("summary", summary);
        fieldValues.put("description", description);
        if (extraFields != null)
            fieldValues.putAll(extraFields);
        final Map<String, Object> request = new LinkedHashMap<>();
        request.put("serviceDeskId", getServiceDeskIdByKey(projectKey));
        request.put("requestTypeId", Integer.toString(requestTypeId));
        request.put("requestFieldValues", fieldValues);
        request.put("raiseOnBehalfOf", customerEmail);
        if (participants != null && !participants.isEmpty())
            request.put("requestParticipants", participants);
        final Map reply = callClient.post("rest/servicedeskapi/request", "application/json", toJson(request));
        if (reply == null || reply.get("issueKey") == null)
            throw new JiraException("Jira did not return the key of the created request: " + reply);
        return reply.get("issueKey").toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Map> getValues(Map reply) {
        final Object values = reply.get("values");
        return values instanceof List ? (List<Map>) values : Collections.emptyList();
    }

    private static String toJson(Object o) throws JiraException {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new JiraException("Could not convert request to JSON", e);
        }
    }
}
