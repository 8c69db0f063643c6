/*
 * Keeps issues, comments and customers only in memory, so they are gone when the process stops,
 * whereas Jira stores them. There are no users, permissions or workflows besides the one
 * basic-auth account.
 */
package stubs.jira;
// Stand-in for the Jira REST server the bug-report service calls: see the class comment.

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Jira server (REST API v2 and Service Desk API), for tests and local runs of the bug report service.
 * It serves, on loopback, the calls bugreport.jira.JiraClient makes, keeping issues in memory:
 * GET /rest/api/2/search (JQL: clauses {@code project = "X"} and {@code summary ~ "text"} joined by AND; a text in
 * inner quotes is a phrase), GET /rest/api/2/issue/{key}, POST /rest/api/2/issue (with "update.issuelinks"),
 * POST /rest/api/2/issue/{key}/comment, GET /rest/servicedeskapi/servicedesk (one desk per project),
 * GET /rest/servicedeskapi/servicedesk/{id}/requesttype, POST /rest/servicedeskapi/customer and
 * POST /rest/servicedeskapi/request. Every call needs HTTP basic auth with the given user and password.
 * <p>
 * Start: {@code java stubs.jira.JiraStandIn <port|0> <user> <password> <PROJECT[,PROJECT...]> [requestType,...]}
 */
public class JiraStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern ISSUE_PATH = Pattern.compile("/rest/api/2/issue/([A-Z][A-Z0-9_]*-[0-9]+)(/comment)?");
    private static final Pattern REQUESTTYPE_PATH = Pattern.compile("/rest/servicedeskapi/servicedesk/([0-9]+)/requesttype");

    private final HttpServer server;
    private final String authHeader;
    private final List<String> projects;
    private final List<String> requestTypes;
    /** issue key -> issue (id, key, fields) */
    private final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();
    private final Map<String, String> customers = new LinkedHashMap<>();
    private int lastIssueId = 10000;

    public JiraStandIn(int port, String user, String password, List<String> projects, List<String> requestTypes) throws IOException {
        this.authHeader = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.projects = projects;
        this.requestTypes = requestTypes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public JiraStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: JiraStandIn <port|0> <user> <password> <PROJECT[,PROJECT...]> [requestType,...]");
            System.exit(2);
        }
        final JiraStandIn s = new JiraStandIn(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args[3].split(",")),
                args.length > 4 ? Arrays.asList(args[4].split(",")) : Collections.emptyList()).start();
        System.out.println("Jira stand-in listening on " + s.getBaseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!authHeader.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"jira\"");
                reply(ex, 401, error("You are not authenticated"));
                return;
            }
            final String path = ex.getRequestURI().getPath();
            final String method = ex.getRequestMethod();
            final Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            final Map<?, ?> body = method.equals("POST") ? MAPPER.readValue(ex.getRequestBody(), Map.class) : null;
            Matcher m;
            if (method.equals("GET") && path.equals("/rest/api/2/search")) {
                search(ex, query.getOrDefault("jql", ""));
            } else if (method.equals("POST") && path.equals("/rest/api/2/issue")) {
                createIssue(ex, body);
            } else if ((m = ISSUE_PATH.matcher(path)).matches()) {
                final Map<String, Object> issue = issues.get(m.group(1));
                if (issue == null)
                    reply(ex, 404, error("Issue does not exist"));
                else if (m.group(2) == null && method.equals("GET"))
                    reply(ex, 200, issue);
                else if (m.group(2) != null && method.equals("POST"))
                    addComment(ex, issue, body);
                else
                    reply(ex, 405, error("Method not allowed"));
            } else if (method.equals("GET") && path.equals("/rest/servicedeskapi/servicedesk")) {
                final List<Object> desks = new ArrayList<>();
                for (int i = 0; i < projects.size(); i++)
                    desks.add(map("id", Integer.toString(i + 1), "projectKey", projects.get(i), "projectName", projects.get(i)));
                reply(ex, 200, map("size", desks.size(), "values", desks));
            } else if (method.equals("GET") && (m = REQUESTTYPE_PATH.matcher(path)).matches()) {
                final List<Object> types = new ArrayList<>();
                for (int i = 0; i < requestTypes.size(); i++)
                    types.add(map("id", Integer.toString(i + 1), "name", requestTypes.get(i), "serviceDeskId", m.group(1)));
                reply(ex, 200, map("size", types.size(), "values", types));
            } else if (method.equals("POST") && path.equals("/rest/servicedeskapi/customer")) {
                final String email = (String) body.get("email");
                if (email == null || customers.containsKey(email)) {
                    reply(ex, 400, error(email == null ? "email is required" : "A customer with this email exists already"));
                    return;
                }
                customers.put(email, (String) body.get("displayName"));
                reply(ex, 201, map("emailAddress", email, "displayName", body.get("displayName")));
            } else if (method.equals("POST") && path.equals("/rest/servicedeskapi/request")) {
                createRequest(ex, body);
            } else {
                reply(ex, 404, error("No such resource: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error("Bad request: " + e));
        }
    }

    private void search(HttpExchange ex, String jql) throws IOException {
        final List<String[]> clauses = parseJql(jql);
        final List<Object> found = new ArrayList<>();
        for (Map<String, Object> issue : issues.values()) {
            final Map<?, ?> fields = (Map<?, ?>) issue.get("fields");
            boolean match = true;
            for (String[] c : clauses) {
                // Only project = and summary ~ clauses are accepted here. Any other clause, and
                // any OR, NOT or ORDER BY, makes the whole search fail with 400, while Jira
                // accepts the full JQL language.
                if (c[0].equals("project") && c[1].equals("="))
                    match &= c[2].equals(((Map<?, ?>) fields.get("project")).get("key"));
                else if (c[0].equals("summary") && c[1].equals("~"))
                    match &= textMatches((String) fields.get("summary"), c[2]);
                else
                    throw new IllegalArgumentException("Unsupported JQL clause: " + String.join(" ", c));
            }
            if (match)
                found.add(map("id", issue.get("id"), "key", issue.get("key"), "fields", map("summary", fields.get("summary"))));
        }
        // The startAt and maxResults query parameters are ignored, so every match comes back in
        // one page with only its summary field. Jira pages its results (50 per page by default)
        // and returns all navigable fields.
        reply(ex, 200, map("startAt", 0, "maxResults", found.size(), "total", found.size(), "issues", found));
    }

    /** A quoted text must occur as is, otherwise every word must occur (both ignoring case). */
    private static boolean textMatches(String summary, String text) {
        // This is a plain substring test, so the word port matches the summary report. Jira's
        // indexed text search matches whole words instead.
        final String s = summary == null ? "" : summary.toLowerCase(Locale.ROOT);
        final String t = text.toLowerCase(Locale.ROOT);
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\""))
            return s.contains(t.substring(1, t.length() - 1));
        for (String word : t.trim().split("\\s+"))
            if (!s.contains(word))
                return false;
        return true;
    }

    /** Clauses "field op value" joined by AND; values are bare words or JQL strings ("..." with \ escapes). */
    private static List<String[]> parseJql(String jql) {
        final List<String[]> res = new ArrayList<>();
        final Matcher m = Pattern.compile("\\s*(\\w+)\\s*(=|~)\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[\\w-]+)\\s*(AND\\s+|$)", Pattern.CASE_INSENSITIVE).matcher(jql);
        int pos = 0;
        while (pos < jql.length()) {
            if (!m.find(pos) || m.start() != pos)
                throw new IllegalArgumentException("Cannot parse JQL at: " + jql.substring(pos));
            final String value = m.group(4) != null ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(3);
            res.add(new String[]{m.group(1).toLowerCase(Locale.ROOT), m.group(2), value});
            pos = m.end();
            if (m.group(5).isEmpty())
                break;
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    private void createIssue(HttpExchange ex, Map<?, ?> body) throws IOException {
        final Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) body.get("fields"));
        final Object project = fields.get("project") == null ? null : ((Map<?, ?>) fields.get("project")).get("key");
        final Map<String, String> errors = new LinkedHashMap<>();
        if (!projects.contains(project))
            errors.put("project", "valid project is required");
        if (fields.get("summary") == null || fields.get("summary").toString().trim().isEmpty())
            errors.put("summary", "You must specify a summary of the issue.");
        if (fields.get("issuetype") == null)
            errors.put("issuetype", "issue type is required");
        if (fields.get("parent") != null && !issues.containsKey(((Map<?, ?>) fields.get("parent")).get("key")))
            errors.put("parent", "Could not find issue by id or key.");
        final List<Object> links = new ArrayList<>();
        final Object update = body.get("update");
        if (update instanceof Map && ((Map<?, ?>) update).get("issuelinks") instanceof List)
            for (Object op : (List<?>) ((Map<?, ?>) update).get("issuelinks")) {
                final Map<?, ?> link = (Map<?, ?>) ((Map<?, ?>) op).get("add");
                final Object other = ((Map<?, ?>) link.get("outwardIssue")).get("key");
                if (!issues.containsKey(other))
                    errors.put("issuelinks", "Issue " + other + " does not exist");
                links.add(map("type", link.get("type"), "outwardIssue", map("key", other)));
            }
        if (!errors.isEmpty()) {
            reply(ex, 400, map("errorMessages", Collections.emptyList(), "errors", errors));
            return;
        }
        final Map<String, Object> issue = newIssue((String) project, fields);
        fields.put("issuelinks", links);
        reply(ex, 201, map("id", issue.get("id"), "key", issue.get("key"), "self", issue.get("self")));
    }

    private Map<String, Object> newIssue(String project, Map<String, Object> fields) {
        final int id = ++lastIssueId;
        final String key = project + "-" + (issues.values().stream().filter(i -> ((String) i.get("key")).startsWith(project + "-")).count() + 1);
        fields.put("created", Instant.now().toString());
        fields.put("comment", map("comments", new ArrayList<>(), "total", 0));
        final Map<String, Object> issue = map("id", Integer.toString(id), "key", key, "self", getBaseUrl() + "/rest/api/2/issue/" + id, "fields", fields);
        issues.put(key, issue);
        return issue;
    }

    @SuppressWarnings("unchecked")
    private void addComment(HttpExchange ex, Map<String, Object> issue, Map<?, ?> body) throws IOException {
        if (body.get("body") == null) {
            reply(ex, 400, map("errorMessages", Collections.emptyList(), "errors", map("comment", "Comment body can not be empty!")));
            return;
        }
        final Map<String, Object> comment = (Map<String, Object>) ((Map<String, Object>) issue.get("fields")).get("comment");
        final List<Object> comments = (List<Object>) comment.get("comments");
        final Map<String, Object> c = map("id", Integer.toString(++lastIssueId), "body", body.get("body"), "created", Instant.now().toString());
        comments.add(c);
        comment.put("total", comments.size());
        reply(ex, 201, c);
    }

    @SuppressWarnings("unchecked")
    private void createRequest(HttpExchange ex, Map<?, ?> body) throws IOException {
        final int desk = Integer.parseInt(body.get("serviceDeskId").toString());
        final int type = Integer.parseInt(body.get("requestTypeId").toString());
        final Object onBehalfOf = body.get("raiseOnBehalfOf");
        if (desk < 1 || desk > projects.size() || type < 1 || type > requestTypes.size()
                || (onBehalfOf != null && !customers.containsKey(onBehalfOf))) {
            reply(ex, 400, error("Unknown service desk, request type or customer"));
            return;
        }
        // The request fields are stored as given. There are none of the checks Jira makes against
        // the request type's fields, such as a required summary.
        final Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) body.get("requestFieldValues"));
        fields.put("project", map("key", projects.get(desk - 1)));
        fields.put("issuetype", map("name", requestTypes.get(type - 1)));
        fields.put("reporter", map("emailAddress", onBehalfOf));
        fields.put("requestParticipants", body.get("requestParticipants"));
        final Map<String, Object> issue = newIssue(projects.get(desk - 1), fields);
        reply(ex, 201, map("issueId", issue.get("id"), "issueKey", issue.get("key"), "requestTypeId", Integer.toString(type),
                "serviceDeskId", Integer.toString(desk)));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        final Map<String, String> res = new LinkedHashMap<>();
        if (rawQuery != null)
            for (String kv : rawQuery.split("&")) {
                final int eq = kv.indexOf('=');
                res.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return res;
    }

    private static Map<String, Object> map(Object... kv) {
        final Map<String, Object> res = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            res.put((String) kv[i], kv[i + 1]);
        return res;
    }

    private static Map<String, Object> error(String message) {
        return map("errorMessages", Collections.singletonList(message), "errors", Collections.emptyMap());
    }

    private static void reply(HttpExchange ex, int code, Object json) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(json);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }
}
