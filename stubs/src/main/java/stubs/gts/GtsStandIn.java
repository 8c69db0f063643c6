package stubs.gts;
// Stand-in for the GTS reservation service (an outside server that commands other machines): see the class comment.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the GTS (testbed service) REST + XML server, for tests and local runs. It answers
 * the calls lowlevel.api.GtsRest makes, on loopback, keeping projects, types, reservations and
 * resources in memory:
 * GET /session/login with HTTP basic auth gives a token, which every other call must send in the
 * X-gts-token header. Projects are added/removed by name; a type is defined from a DSL script (its
 * name is the script's top closure); reserving a type makes one reservation with a child
 * reservation and a resource per host/ofx/link/ExternalDomain of the script (the type itself is
 * listed as a composite resource; the reservation list holds the children too, as the resource list does); activation and
 * deactivation move the status through ACTIVATING/DEACTIVATING, which turn into ACTIVE/DEACTIVED
 * at the next query. Paths may carry the "/rm" prefix the reservation manager uses.
 * <p>
 * Start: {@code java stubs.gts.GtsStandIn [port] [user:password ...]} (port 0 = free port; with no
 * users any basic login is accepted).
 */
public class GtsStandIn {
    private static final Pattern TYPE_NAME = Pattern.compile("^\\s*(?:type\\s+)?([A-Za-z_][\\w-]*)\\s*\\{");
    private static final Pattern ATOMIC = Pattern.compile("\\b(host|ofx|link|ExternalDomain)\\s*\\{\\s*id\\s*=\\s*\"([^\"]*)\"");
    private static final Map<String, String> RESOURCE_TYPES = Map.of("host", "Host", "ofx", "OFX", "link", "Link", "ExternalDomain", "ExternalDomain");

    private final HttpServer server;
    private final Map<String, String> accounts;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<Integer, Reservation> reservations = new LinkedHashMap<>();
    private int nextReservationId = 1;

    private static class Project {
        String id, vpnUser, vpnPassword;
        List<String> users = new ArrayList<>();
        final Map<String, String> types = new LinkedHashMap<>(); // name -> script
    }

    private static class Reservation {
        int id;
        String project, providerId, type, status;
        long start, end;
        final List<Reservation> children = new ArrayList<>();
    }

    public GtsStandIn(int port, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (String a : Arrays.asList(args).subList(Math.min(1, args.length), args.length))
            accounts.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
        GtsStandIn s = new GtsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8171, accounts);
        System.out.println("GTS stand-in listening on http://127.0.0.1:" + s.getPort());
    }

    private static class Reply extends Exception {
        final int code;

        Reply(int code, String body) {
            super(body);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            synchronized (this) {
                body = route(ex);
            }
            if (body == null)
                code = 204;
        } catch (Reply r) {
            code = r.code;
            body = r.getMessage();
        } catch (RuntimeException e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<") ? "application/xml" : "text/plain");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (code != 204)
                os.write(bytes);
        }
    }

    private String route(HttpExchange ex) throws Reply, IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/rm(?=/)", "").replaceAll("/+$", "");
        String method = ex.getRequestMethod();
        String[] p = Arrays.stream(path.substring(1).split("/")).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        if (method.equals("GET") && path.equals("/session/login"))
            return login(ex);
        String user = tokens.get(ex.getRequestHeaders().getFirst("X-gts-token"));
        if (user == null)
            throw new Reply(401, "Missing or unknown X-gts-token");
        Map<String, String> form = method.equals("GET") ? Map.of() : readForm(ex);
        switch (method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "")) {
            case "GET query/taasUsers":
                StringBuilder users = new StringBuilder("<users>");
                for (String u : tokens.values().stream().distinct().sorted().toArray(String[]::new))
                    users.append("<user><login>").append(esc(u)).append("</login></user>");
                return users.append("</users>").toString();
            case "GET query/taasProjects":
                StringBuilder sb = new StringBuilder("<projects>");
                projects.values().forEach(pr -> sb.append(projectXml(pr)));
                return sb.append("</projects>").toString();
            case "GET query/taasProject":
                return projectXml(project(p, 2));
            case "POST add/taasProject": {
                String id = required(form, "projectName");
                if (projects.containsKey(id))
                    throw new Reply(409, "Project " + id + " exists");
                Project pr = new Project();
                pr.id = id;
                projects.put(id, pr);
                fillProject(pr, form);
                return id;
            }
            case "POST update/taasProject":
                fillProject(project(p, 2), form);
                return p[2];
            case "DELETE remove/taasProject": {
                Project pr = project(p, 2);
                reservations.values().removeIf(r -> r.project.equals(pr.id));
                projects.remove(pr.id);
                return pr.id;
            }
            case "GET query/infrastructures":
                return "<infrastructures>" + infraXml() + "</infrastructures>";
            case "GET query/infrastructure":
                if (p.length < 3 || !p[2].equals("local"))
                    throw new Reply(404, "No such infrastructure");
                return infraXml();
            case "POST define": {
                Project pr = projectNamed(required(form, "project"));
                String script = required(form, "script");
                Matcher m = TYPE_NAME.matcher(script);
                if (!m.find())
                    throw new Reply(400, "Script does not start with a named closure");
                pr.types.put(m.group(1), script);
                return m.group(1);
            }
            case "POST undefine": {
                Project pr = projectNamed(required(form, "project"));
                String type = required(form, "type");
                if (pr.types.remove(type) == null)
                    throw new Reply(404, "No type " + type + " in " + pr.id);
                return type;
            }
            case "GET query/types": {
                if (p.length == 4)
                    return typeXml(p[2], typeScript(project(p, 3), p[2]));
                Project pr = project(p, 2);
                StringBuilder types = new StringBuilder("<types>");
                pr.types.forEach((n, s) -> types.append(typeXml(n, s)));
                return types.append("</types>").toString();
            }
            case "POST reserve/type":
                return Integer.toString(reserve(projectNamed(required(form, "project")), required(form, "type")));
            case "GET query/reservations": {
                Project pr = project(p, 2);
                StringBuilder res = new StringBuilder("<reservations>");
                for (Reservation r : reservations.values())
                    if (r.project.equals(pr.id)) {
                        res.append(reservationXml(advance(r), "reservation"));
                        r.children.forEach(c -> res.append(reservationXml(c, "reservation")));
                    }
                return res.append("</reservations>").toString();
            }
            case "GET query/all-resources":
            case "GET query/resources": {
                String only = p[1].equals("resources") ? project(p, 2).id : null;
                StringBuilder res = new StringBuilder("<resourceBases>");
                for (Reservation r : reservations.values())
                    if (only == null || r.project.equals(only)) {
                        res.append(resourceXml(advance(r), "composite"));
                        r.children.forEach(c -> res.append(resourceXml(c, "resourceBase")));
                    }
                return res.append("</resourceBases>").toString();
            }
            case "GET query/resource":
                for (Reservation r : reservations.values()) {
                    if (p.length > 2 && p[2].equals(Integer.toString(r.id)))
                        return resourceXml(advance(r), "composite");
                    for (Reservation c : advance(r).children)
                        if (p.length > 2 && p[2].equals(Integer.toString(c.id)))
                            return resourceXml(c, "resourceBase");
                }
                throw new Reply(404, "No such resource");
            case "POST activate/reservation":
                return changeStatus(form, "RESERVED|DEACTIVED", "ACTIVATING");
            case "POST deactivate/reservation":
                return changeStatus(form, "ACTIVE", "DEACTIVATING");
            case "POST release/reservation":
                reservations.remove(reservation(form).id);
                return null;
            default:
                throw new Reply(404, "Unknown call " + method + " " + path);
        }
    }

    private String login(HttpExchange ex) throws Reply {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            throw new Reply(401, "Basic authentication required");
        String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (up[0].isEmpty() || (!accounts.isEmpty() && !(up.length == 2 && up[1].equals(accounts.get(up[0])))))
            throw new Reply(401, "Wrong user name or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, up[0]);
        return token;
    }

    private int reserve(Project pr, String typeName) throws Reply {
        String script = typeScript(pr, typeName);
        Reservation r = newReservation(pr.id, pr.id + "." + typeName, "Testbed");
        Matcher m = ATOMIC.matcher(script);
        while (m.find())
            r.children.add(newReservation(pr.id, r.providerId + "." + m.group(2), RESOURCE_TYPES.get(m.group(1))));
        reservations.put(r.id, r);
        return r.id;
    }

    private Reservation newReservation(String project, String providerId, String type) {
        Reservation r = new Reservation();
        r.id = nextReservationId++;
        r.project = project;
        r.providerId = providerId;
        r.type = type;
        r.status = "RESERVED";
        r.start = Instant.now().getEpochSecond();
        r.end = r.start + 24 * 3600;
        return r;
    }

    /** A transition started by a call completes when the reservation is next looked at. */
    private Reservation advance(Reservation r) {
        String done = r.status.equals("ACTIVATING") ? "ACTIVE" : r.status.equals("DEACTIVATING") ? "DEACTIVED" : null;
        if (done != null) {
            r.status = done;
            r.children.forEach(c -> c.status = done);
        }
        return r;
    }

    private String changeStatus(Map<String, String> form, String fromRegex, String to) throws Reply {
        Reservation r = reservation(form);
        if (!r.status.matches(fromRegex))
            throw new Reply(409, "Reservation " + r.id + " is " + r.status);
        r.status = to;
        r.children.forEach(c -> c.status = to);
        return null;
    }

    private Reservation reservation(Map<String, String> form) throws Reply {
        String id = required(form, "id");
        Reservation r = id.matches("\\d+") ? reservations.get(Integer.parseInt(id)) : null;
        if (r == null)
            throw new Reply(404, "No reservation " + id);
        return r;
    }

    private Project project(String[] p, int i) throws Reply {
        if (p.length <= i)
            throw new Reply(400, "Project missing in path");
        return projectNamed(p[i]);
    }

    private Project projectNamed(String id) throws Reply {
        Project pr = projects.get(id);
        if (pr == null)
            throw new Reply(404, "No project " + id);
        return pr;
    }

    private static String typeScript(Project pr, String type) throws Reply {
        String script = pr.types.get(type);
        if (script == null)
            throw new Reply(404, "No type " + type + " in " + pr.id);
        return script;
    }

    private static void fillProject(Project pr, Map<String, String> form) {
        pr.vpnUser = form.getOrDefault("VPNUserName", pr.vpnUser);
        pr.vpnPassword = form.getOrDefault("VPNPassword", pr.vpnPassword);
        if (form.containsKey("users"))
            pr.users = form.get("users").isEmpty() ? new ArrayList<>() : Arrays.asList(form.get("users").split("\n"));
    }

    private static String required(Map<String, String> form, String name) throws Reply {
        String v = form.get(name);
        if (v == null || v.isEmpty())
            throw new Reply(400, "Missing form field " + name);
        return v;
    }

    private static String projectXml(Project pr) {
        StringBuilder sb = new StringBuilder("<project>").append(el("id", pr.id)).append(el("vpnUser", pr.vpnUser)).append(el("vpnPassword", pr.vpnPassword));
        pr.users.forEach(u -> sb.append(el("user", u)));
        return sb.append("</project>").toString();
    }

    private static String infraXml() {
        return "<infrastructure>" + el("providerId", "local") + "</infrastructure>";
    }

    private static String typeXml(String name, String script) {
        return "<type>" + el("name", name) + el("script", script) + "</type>";
    }

    private static String reservationXml(Reservation r, String tag) {
        StringBuilder sb = new StringBuilder("<").append(tag).append(">").append(el("id", Integer.toString(r.id)))
                .append(el("startTime", Long.toString(r.start))).append(el("endTime", Long.toString(r.end)))
                .append(el("projectName", r.project)).append(el("resourceProviderId", r.providerId)).append(el("status", r.status));
        r.children.forEach(c -> sb.append(reservationXml(c, "children")));
        return sb.append("</").append(tag).append(">").toString();
    }

    /** A reserved type is listed as a composite resource, each of its atomic parts as a resourceBase. */
    private static String resourceXml(Reservation c, String tag) {
        return "<" + tag + ">" + el("id", Integer.toString(c.id)) + el("providerId", c.providerId) + el("status", c.status)
                + el("type", c.type) + reservationXml(c, "reservations") + "</" + tag + ">";
    }

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads a multipart/form-data (or url-encoded) body into name -> value. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        byte[] data;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in.transferTo(bos);
            data = bos.toByteArray();
        }
        String body = new String(data, StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            for (String kv : body.split("&"))
                if (kv.contains("="))
                    form.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            return form;
        }
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !n.find() || n.start() > headerEnd)
                continue;
            String value = part.substring(headerEnd + 4);
            form.put(n.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }
}
