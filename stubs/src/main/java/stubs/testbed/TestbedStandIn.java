/*
 * Holds projects, slices, slivers, members, images and shared LANs only in memory, so all of them
 * are lost when the process stops. No machine is ever booted: the nodes exist only as the four
 * entries of the advertisement.
 */
package stubs.testbed;

// Stand-in for a testbed (an outside server that commands real machines, so it is not rebuilt):
// one HTTPS server on loopback that asks every caller for a client certificate and answers the
// XML-RPC calls the program makes to
//   /am/3  a GENI Aggregate Manager, API v3 (GetVersion, ListResources, Allocate, Provision, ConsoleURL,
//          PerformOperationalAction (also geni_sharelan/geni_unsharelan, geni_update_users), Status, Describe, Renew, Delete,
//          and the disk image calls CreateImage, ListImages, DeleteImage); slivers are renewed at most 14 days ahead
//   /am/2  the same aggregate manager, API v2 (GetVersion, ListResources, CreateSliver, SliverStatus,
//          RenewSliver, DeleteSliver)
//   /sa/2  a Common Federation API v2 slice authority (slices, projects, members, credentials, sliver info)
//   /ma/2  a Common Federation API v2 member authority (user credentials, members, keys)
// Every reply is computed from the request: credentials name the URN in the caller's certificate
// (or the user of a valid ABAC speaks-for credential in the call that lets the caller's key speak for a user),
// the manifest is the request RSpec with sliver ids, component ids and logins filled in, and
// started slivers become ready after a short delay. At start it makes its own test CA, its server
// certificate and a user certificate + key (PEM) in a directory, with testbeds.json: the stand-in as
// one testbed in the testbed directory's JSON format (lowlevel.authority.StoredTestbedInfo).
//
// Start: java -cp <classpath> stubs.testbed.TestbedStandIn [port (0 = any)] [directory] [ready delay ms]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TestbedStandIn implements AutoCloseable {
    public static final String AUTHORITY = "standin.test";
    public static final String AM_URN = "urn:publicid:IDN+" + AUTHORITY + "+authority+cm";
    public static final String SA_URN = "urn:publicid:IDN+" + AUTHORITY + "+authority+sa";
    public static final String DEFAULT_PROJECT = "standinproject";
    private static final String RSPEC_NS = "http://www.geni.net/resources/rspec/3";
    private static final int SUCCESS = 0, BADARGS = 1, ERROR = 2, FORBIDDEN = 3, SEARCHFAILED = 12, ALREADYEXISTS = 17;
    private static final int NODE_COUNT = 4;
    private static final int MAX_RENEW_DAYS = 14;   // the AM refuses to renew slivers further ahead

    private final Path dir;
    private final long readyDelayMs;
    // where the logins in manifests point (null: <client_id>.<AUTHORITY>:22); tests set a local SSH server here
    private volatile String nodeLoginHost = null;
    private volatile int nodeLoginPort = 22;
    private final TestCa ca;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ThreadLocal<String> callerUrn = new ThreadLocal<>();
    private final AtomicInteger sliverCounter = new AtomicInteger();

    // state, guarded by "this"
    private final Map<String, Map<String, String>> projects = new LinkedHashMap<>();   // project urn -> member urn -> role
    private final Map<String, SliceRecord> slices = new LinkedHashMap<>();              // slice urn -> slice
    private final Map<String, AmSlice> amSlices = new LinkedHashMap<>();                // slice urn -> slivers at the AM
    private final Map<String, String> members = new LinkedHashMap<>();                  // member urn -> e-mail
    private final Map<String, String> images = new LinkedHashMap<>();                   // image urn -> creator urn
    private final Map<String, String> sharedLans = new LinkedHashMap<>();               // shared LAN name -> slice urn + " " + LAN client id

    private static class SliceRecord {
        final String urn, name, projectUrn;
        Instant expires;
        final Map<String, String> members = new LinkedHashMap<>();

        SliceRecord(String urn, String name, String projectUrn, Instant expires) {
            this.urn = urn;
            this.name = name;
            this.projectUrn = projectUrn;
            this.expires = expires;
        }
    }

    private static class Sliver {
        final String urn, clientId, componentId;
        String allocation = "geni_allocated", operational = "geni_pending_allocation";
        Instant expires;
        long readyAtMs = Long.MAX_VALUE;

        Sliver(String urn, String clientId, String componentId, Instant expires) {
            this.urn = urn;
            this.clientId = clientId;
            this.componentId = componentId;
            this.expires = expires;
        }
    }

    private static class AmSlice {
        final List<Sliver> slivers = new ArrayList<>();
        Document manifest;
    }

    /** Starts on 127.0.0.1:port (0: any free port), writing ca.pem and user.pem (user "tester") to dir. */
    public TestbedStandIn(int port, Path dir, long readyDelayMs) throws Exception {
        this.dir = dir;
        this.readyDelayMs = readyDelayMs;
        Files.createDirectories(dir);
        ca = new TestCa("Stand-in testbed CA");
        TestCa.Issued serverCert = ca.issue("localhost", AM_URN, "localhost", "127.0.0.1");
        Files.write(dir.resolve("ca.pem"), ca.getCaPem().getBytes(StandardCharsets.UTF_8));
        createUser("tester");

        char[] pw = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverCert.privateKey, pw, new Certificate[]{serverCert.certificate, ca.getCaCert()});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pw);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca.getCaCert());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/am/3", ex -> serve(ex, this::am3));
        server.createContext("/am/2", ex -> serve(ex, this::am2));
        server.createContext("/sa/2", ex -> serve(ex, this::sa));
        server.createContext("/ma/2", ex -> serve(ex, this::ma));
        server.setExecutor(executor);
        server.start();
        projects.put(projectUrn(DEFAULT_PROJECT), new LinkedHashMap<>());
        writeTestbedsJson();
    }

    /** The stand-in as one testbed with one server (AM v3 and v2, SA and MA v2), also its default server, in testbeds.json. */
    private void writeTestbedsJson() throws Exception {
        List<Object> services = Arrays.asList(
                map("id", 1, "api", "Geni.AM", "apiVersion", "3", "url", getAmUrl(3), "urn", AM_URN),
                map("id", 2, "api", "Geni.AM", "apiVersion", "2", "url", getAmUrl(2), "urn", AM_URN),
                map("id", 3, "api", "Geni.SA", "apiVersion", "2", "url", getSaUrl(), "urn", SA_URN),
                map("id", 4, "api", "Geni.MA", "apiVersion", "2", "url", getMaUrl(), "urn", SA_URN));
        Map<String, Object> serverJson = map("id", 1, "name", "Stand-in testbed", "serverType", "standin", "urnTld", AUTHORITY,
                "defaultComponentManagerUrn", AM_URN, "certificateChain", ca.getCaPem(), "baseUrl", getBaseUrl(), "services", services);
        Map<String, Object> testbed = map("id", "standin", "longName", "Stand-in testbed", "defaultComponentManagerUrn", AM_URN,
                "servers", Collections.singletonList(serverJson), "defaultServer", map("id", 1, "@type", "Server"));
        new com.fasterxml.jackson.databind.ObjectMapper().writerWithDefaultPrettyPrinter()
                .writeValue(dir.resolve("testbeds.json").toFile(), Collections.singletonList(testbed));
    }

    /** Makes a user certificate and key for name (URN urn:publicid:IDN+standin.test+user+name), written to name.pem. */
    public Path createUser(String name) throws Exception {
        TestCa.Issued user = ca.issue(name, userUrn(name));
        Path file = dir.resolve(name + ".pem");
        Files.write(file, user.toPem(ca.getCaCert()).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String userUrn(String name) {
        return "urn:publicid:IDN+" + AUTHORITY + "+user+" + name;
    }

    public static String projectUrn(String name) {
        return "urn:publicid:IDN+" + AUTHORITY + "+project+" + name;
    }

    /** Makes the manifests give this SSH host and port as the login of every node (e.g. an SSH server on loopback). */
    public void setNodeLogin(String host, int port) {
        this.nodeLoginHost = host;
        this.nodeLoginPort = port;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://localhost:" + getPort();
    }

    public String getAmUrl(int version) {
        return getBaseUrl() + "/am/" + version;
    }

    public String getSaUrl() {
        return getBaseUrl() + "/sa/2";
    }

    public String getMaUrl() {
        return getBaseUrl() + "/ma/2";
    }

    public String getCaPem() throws Exception {
        return ca.getCaPem();
    }

    /** The LANs shared now: shared name -> slice URN and the LAN's client id (space separated). */
    public synchronized Map<String, String> getSharedLans() {
        return new LinkedHashMap<>(sharedLans);
    }

    /** The user names of the logins on the nodes of a slice now. */
    public synchronized Set<String> getLoginUsers(String sliceUrn) {
        Set<String> res = new TreeSet<>();
        NodeList logins = amSlices.get(sliceUrn).manifest.getDocumentElement().getElementsByTagNameNS("*", "login");
        for (int i = 0; i < logins.getLength(); i++)
            res.add(((Element) logins.item(i)).getAttribute("username"));
        return res;
    }

        /** The disk images there are now (URNs). */
    public synchronized List<String> getImageUrns() {
        return new ArrayList<>(images.keySet());
    }

    public Path getUserPemFile() {
        return dir.resolve("tester.pem");
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = Paths.get(args.length > 1 ? args[1] : "standin-testbed");
        long delay = args.length > 2 ? Long.parseLong(args[2]) : 3000;
        TestbedStandIn s = new TestbedStandIn(port, dir, delay);
        System.out.println("Testbed stand-in on " + s.getBaseUrl());
        System.out.println("  AM v3: " + s.getAmUrl(3) + "   AM v2: " + s.getAmUrl(2) + "   (" + AM_URN + ")");
        System.out.println("  SA v2: " + s.getSaUrl() + "   MA v2: " + s.getMaUrl() + "   (" + SA_URN + ")");
        System.out.println("  CA certificate: " + dir.resolve("ca.pem").toAbsolutePath());
        System.out.println("  user key+certificate: " + s.getUserPemFile().toAbsolutePath() + " (" + userUrn("tester") + ")");
        System.out.println("  testbed directory file: " + dir.resolve("testbeds.json").toAbsolutePath());
    }

    // ---------------------------------------------------------------- XML-RPC plumbing

    private interface Api {
        Object call(String method, Object[] params) throws Exception;
    }

    private void serve(HttpExchange ex, Api api) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Certificate[] peer = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
            String caller = urnInCertificate((X509Certificate) peer[0]);
            byte[] body = ex.getRequestBody().readAllBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
            };
            XmlRpcServerConfigImpl serverConfig = new XmlRpcServerConfigImpl();
            serverConfig.setEnabledForExtensions(true);
            rpc.setConfig(serverConfig);
            rpc.setHandlerMapping(handlerName -> (XmlRpcRequest request) -> {
                Object[] params = new Object[request.getParameterCount()];
                for (int i = 0; i < params.length; i++)
                    params[i] = request.getParameter(i);
                callerUrn.set(speakingFor(caller, (X509Certificate) peer[0], params));
                try {
                    synchronized (TestbedStandIn.this) {
                        return api.call(request.getMethodName(), params);
                    }
                } catch (Exception e) {
                    return reply(ERROR, null, "Stand-in error in " + request.getMethodName() + ": " + e);
                }
            });
            XmlRpcHttpRequestConfigImpl requestConfig = new XmlRpcHttpRequestConfigImpl();
            requestConfig.setEnabledForExtensions(true);
            requestConfig.setEncoding("UTF-8");
            callerUrn.set(caller);
            try {
                rpc.execute(requestConfig, new ServerStreamConnection() {
                    @Override
                    public InputStream newInputStream() {
                        return new ByteArrayInputStream(body);
                    }

                    @Override
                    public OutputStream newOutputStream() {
                        return out;
                    }

                    @Override
                    public void close() {
                    }
                });
            } catch (XmlRpcException e) {
                throw new IOException(e);
            } finally {
                callerUrn.remove();
            }
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (Throwable e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static String urnInCertificate(X509Certificate cert) {
        try {
            if (cert.getSubjectAlternativeNames() != null)
                for (List<?> san : cert.getSubjectAlternativeNames())
                    if (san.size() > 1 && san.get(1).toString().startsWith("urn:publicid:IDN+"))
                        return san.get(1).toString();
        } catch (java.security.cert.CertificateParsingException e) {
            throw new IllegalArgumentException("Unreadable client certificate", e);
        }
        throw new IllegalArgumentException("Client certificate holds no URN");
    }

    /**
     * Speaks-for: when the call carries an ABAC speaks-for credential ("user.speaks_for_user &lt;- tool") whose tail is
     * the caller's key, that is signed (XML-DSig) with the key of a user certificate issued by this stand-in's CA, and
     * that has not expired, the call is made as that user. Otherwise the caller is the URN in its certificate.
     */
    private String speakingFor(String caller, X509Certificate callerCert, Object[] params) {
        List<String> abac = new ArrayList<>();
        collectAbacCredentials(params, abac);
        for (String xml : abac) {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
                Element head = (Element) doc.getElementsByTagName("head").item(0);
                Element tail = (Element) doc.getElementsByTagName("tail").item(0);
                String headKey = head.getElementsByTagName("keyid").item(0).getTextContent().trim();
                if (!("speaks_for_" + headKey).equalsIgnoreCase(head.getElementsByTagName("role").item(0).getTextContent().trim())
                        || !keyId(callerCert).equalsIgnoreCase(tail.getElementsByTagName("keyid").item(0).getTextContent().trim())
                        || parseTime(doc.getElementsByTagName("expires").item(0).getTextContent().trim(), Instant.EPOCH).isBefore(Instant.now()))
                    continue;
                NodeList certs = doc.getElementsByTagNameNS("*", "X509Certificate");
                for (int i = 0; i < certs.getLength(); i++) {
                    X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(certs.item(i).getTextContent().trim())));
                    if (!keyId(cert).equalsIgnoreCase(headKey))
                        continue;
                    cert.verify(ca.getCaCert().getPublicKey());
                    Element credential = (Element) doc.getElementsByTagName("credential").item(0);
                    javax.xml.crypto.dsig.dom.DOMValidateContext ctx = new javax.xml.crypto.dsig.dom.DOMValidateContext(cert.getPublicKey(),
                            doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0));
                    if (credential.hasAttributeNS("http://www.w3.org/XML/1998/namespace", "id"))
                        ctx.setIdAttributeNS(credential, "http://www.w3.org/XML/1998/namespace", "id");
                    if (javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx))
                        return urnInCertificate(cert);
                }
            } catch (Exception e) {
                // not a usable speaks-for credential
            }
        }
        return caller;
    }

    /** The geni_abac credentials (geni_value of credential structs, or credential XML strings) anywhere in the call's parameters. */
    private static void collectAbacCredentials(Object o, List<String> out) {
        if (o instanceof Object[])
            for (Object x : (Object[]) o)
                collectAbacCredentials(x, out);
        else if (o instanceof Collection)
            for (Object x : (Collection<?>) o)
                collectAbacCredentials(x, out);
        else if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            if ("geni_abac".equals(m.get("geni_type")) && m.get("geni_value") instanceof String)
                out.add((String) m.get("geni_value"));
            else
                for (Object x : m.values())
                    collectAbacCredentials(x, out);
        } else if (o instanceof String && ((String) o).contains("<type>abac</type>"))
            out.add((String) o);
    }

    /** The ABAC key id of a certificate: SHA-1 of its public key bits, lowercase hex. */
    private static String keyId(X509Certificate cert) throws Exception {
        byte[] bits = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(bits))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** AM API reply: {code: {geni_code}, value, output}. */
    private static Map<String, Object> amReply(int code, Object value, String output) {
        Map<String, Object> codeStruct = new HashMap<>();
        codeStruct.put("geni_code", code);
        Map<String, Object> res = new HashMap<>();
        res.put("code", codeStruct);
        res.put("value", value == null ? "" : value);
        res.put("output", output == null ? "" : output);
        return res;
    }

    /** Federation API reply: {code, value, output}. */
    private static Map<String, Object> reply(int code, Object value, String output) {
        Map<String, Object> res = new HashMap<>();
        res.put("code", code);
        res.put("value", value == null ? "" : value);
        res.put("output", output == null ? "" : output);
        return res;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    private static List<Object> list(Object o) {
        return o instanceof Object[] ? Arrays.asList((Object[]) o) : o instanceof List ? new ArrayList<>((List<?>) o) : Collections.emptyList();
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static Instant parseTime(Object o, Instant dflt) {
        if (o == null || o.toString().isEmpty())
            return dflt;
        try {
            return java.time.OffsetDateTime.parse(o.toString()).toInstant();
        } catch (DateTimeParseException e) {
            return Instant.parse(o.toString());
        }
    }

    // ---------------------------------------------------------------- credentials

    private String credential(String ownerUrn, String targetUrn, Instant expires) throws Exception {
        // Unlike a real GENI credential, this one is not signed. Its Signature element holds only
        // the CA certificate in KeyInfo, with no SignedInfo or SignatureValue, so a client that
        // checks credential signatures rejects it.
        String certB64 = Base64.getEncoder().encodeToString(ca.getCaCert().getEncoded());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<signed-credential><credential xml:id=\"ref0\">"
                + "<type>privilege</type><serial>" + UUID.randomUUID() + "</serial><owner_gid/>"
                + "<owner_urn>" + ownerUrn + "</owner_urn><target_gid/><target_urn>" + targetUrn + "</target_urn>"
                + "<uuid/><expires>" + expires.truncatedTo(ChronoUnit.SECONDS) + "</expires>"
                + "<privileges><privilege><name>*</name><can_delegate>true</can_delegate></privilege></privileges></credential>"
                + "<signatures><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><KeyInfo><X509Data><X509Certificate>"
                + certB64 + "</X509Certificate></X509Data></KeyInfo></Signature></signatures></signed-credential>\n";
    }

    private static List<Object> credentialStructs(String xml) {
        return Collections.singletonList(map("geni_type", "geni_sfa", "geni_version", "3", "geni_value", xml));
    }

    private static final Pattern OWNER = Pattern.compile("<owner_urn>([^<]*)</owner_urn>");
    private static final Pattern TARGET = Pattern.compile("<target_urn>([^<]*)</target_urn>");

    /** True when one of the credentials (structs or XML strings) is owned by the caller and targets target (or the caller, when target is null). */
    private boolean hasCredential(Object credentials, String target) {
        // Only the owner and target URNs are compared, found by regex in the credential text. The
        // signature, expiry and privileges that a real aggregate manager or authority checks are
        // not looked at, so any credential naming the caller as owner and the wanted target
        // passes.
        String caller = callerUrn.get();
        for (Object c : list(credentials)) {
            String xml = c instanceof Map ? str(((Map<?, ?>) c).get("geni_value")) : str(c);
            if (xml == null)
                continue;
            Matcher o = OWNER.matcher(xml), t = TARGET.matcher(xml);
            if (o.find() && t.find() && o.group(1).equals(caller) && t.group(1).equals(target == null ? caller : target))
                return true;
        }
        return false;
    }

    /**
     * Any caller of the slice or member authority is recorded with a made-up e-mail and becomes a
     * MEMBER of the default project on its first call. Real authorities only know registered users
     * and add them to projects on request.
     */
    private void seen(String memberUrn) {
        if (!members.containsKey(memberUrn)) {
            members.put(memberUrn, memberUrn.substring(memberUrn.lastIndexOf('+') + 1) + "@" + AUTHORITY);
            projects.get(projectUrn(DEFAULT_PROJECT)).putIfAbsent(memberUrn, "MEMBER");
        }
    }

    // ---------------------------------------------------------------- member authority

    private Object ma(String method, Object[] p) throws Exception {
        String caller = callerUrn.get();
        seen(caller);
        switch (method) {
            case "get_version":
                return reply(SUCCESS, map("VERSION", "2", "SERVICES", Arrays.asList("MEMBER", "KEY"), "CREDENTIAL_TYPES",
                        Collections.singletonList(map("type", "geni_sfa", "version", "3"))), null);
            case "get_credentials": {
                String member = str(p[0]);
                if (!caller.equals(member))
                    return reply(FORBIDDEN, null, "Only " + member + " may get its credentials");
                return reply(SUCCESS, credentialStructs(credential(caller, caller, Instant.now().plus(30, ChronoUnit.DAYS))), null);
            }
            case "lookup": {
                String type = str(p[0]);
                // The match option is used but the filter option is not, so every field always
                // comes back. A real Federation API authority returns only the fields named in
                // filter; the slice authority's lookup does the same as this one.
                Map<String, Object> match = struct(struct(p[2]).get("match"));
                Map<String, Object> res = new LinkedHashMap<>();
                if ("MEMBER".equals(type)) {
                    for (Map.Entry<String, String> m : members.entrySet()) {
                        Map<String, Object> fields = map("MEMBER_URN", m.getKey(), "MEMBER_USERNAME",
                                m.getKey().substring(m.getKey().lastIndexOf('+') + 1), "MEMBER_EMAIL", m.getValue());
                        if (matches(fields, match))
                            res.put(m.getKey(), fields);
                    }
                } else if (!"KEY".equals(type)) {
                    // A KEY lookup always answers an empty result here, while a real member
                    // authority returns the members' public SSH keys.
                    return reply(BADARGS, null, "Unknown type " + type);
                }
                return reply(SUCCESS, res, null);
            }
            default:
                return reply(BADARGS, null, "Unsupported method " + method);
        }
    }

    private static boolean matches(Map<String, Object> fields, Map<String, Object> match) {
        for (Map.Entry<String, Object> m : match.entrySet()) {
            Object want = m.getValue();
            Collection<Object> options = want instanceof Object[] || want instanceof List ? list(want) : Collections.singletonList(want);
            if (!options.contains(fields.get(m.getKey())))
                return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- slice authority

    private Object sa(String method, Object[] p) throws Exception {
        String caller = callerUrn.get();
        seen(caller);
        switch (method) {
            case "get_version":
                return reply(SUCCESS, map("VERSION", "2", "SERVICES", Arrays.asList("SLICE", "PROJECT", "SLICE_MEMBER", "PROJECT_MEMBER", "SLIVER_INFO"),
                        "CREDENTIAL_TYPES", Collections.singletonList(map("type", "geni_sfa", "version", "3"))), null);
            case "create": {
                if (!"SLICE".equals(str(p[0])))
                    return reply(BADARGS, null, "Only SLICE can be created");
                if (!hasCredential(p[1], null))
                    return reply(FORBIDDEN, null, "No user credential of " + caller);
                Map<String, Object> fields = struct(struct(p[2]).get("fields"));
                String name = str(fields.get("SLICE_NAME"));
                if (name == null || !name.matches("[a-zA-Z0-9][-a-zA-Z0-9]{0,18}"))
                    return reply(BADARGS, null, "Invalid slice name " + name);
                String project = fields.containsKey("SLICE_PROJECT_URN") ? str(fields.get("SLICE_PROJECT_URN")) : projectUrn(DEFAULT_PROJECT);
                if (!projects.containsKey(project))
                    return reply(BADARGS, null, "No project " + project);
                if (!projects.get(project).containsKey(caller))
                    return reply(FORBIDDEN, null, caller + " is no member of " + project);
                String projectName = project.substring(project.lastIndexOf('+') + 1);
                String sliceUrn = "urn:publicid:IDN+" + AUTHORITY + ":" + projectName + "+slice+" + name;
                if (slices.containsKey(sliceUrn))
                    return reply(ALREADYEXISTS, null, "Slice " + sliceUrn + " exists");
                SliceRecord s = new SliceRecord(sliceUrn, name, project, parseTime(fields.get("SLICE_EXPIRATION"), Instant.now().plus(7, ChronoUnit.DAYS)));
                s.members.put(caller, "LEAD");
                slices.put(sliceUrn, s);
                return reply(SUCCESS, sliceFields(s), null);
            }
            case "update": {
                // Only SLICE_EXPIRATION is applied, and a call without it is refused. Other
                // fields, such as SLICE_DESCRIPTION, which a real slice authority can update, are
                // neither stored nor accepted on their own.
                SliceRecord s = "SLICE".equals(str(p[0])) ? slices.get(str(p[1])) : null;
                if (s == null)
                    return reply(SEARCHFAILED, null, "No slice " + p[1]);
                if (!hasCredential(p[2], s.urn))
                    return reply(FORBIDDEN, null, "No credential of " + caller + " for " + s.urn);
                Instant newExpires = parseTime(struct(struct(p[3]).get("fields")).get("SLICE_EXPIRATION"), null);
                if (newExpires == null || newExpires.isBefore(s.expires))
                    return reply(BADARGS, null, "A slice can only be renewed to a later time");
                s.expires = newExpires;
                return reply(SUCCESS, null, null);
            }
            case "get_credentials": {
                SliceRecord s = slices.get(str(p[0]));
                if (s == null)
                    return reply(SEARCHFAILED, null, "No slice " + p[0]);
                if (!s.members.containsKey(caller) || !hasCredential(p[1], null))
                    return reply(FORBIDDEN, null, caller + " may not get credentials for " + s.urn);
                return reply(SUCCESS, credentialStructs(credential(caller, s.urn, s.expires)), null);
            }
            case "lookup": {
                String type = str(p[0]);
                Map<String, Object> match = struct(struct(p[2]).get("match"));
                Map<String, Object> res = new LinkedHashMap<>();
                if ("PROJECT".equals(type)) {
                    for (String urn : projects.keySet()) {
                        Map<String, Object> f = map("PROJECT_URN", urn, "PROJECT_NAME", urn.substring(urn.lastIndexOf('+') + 1), "PROJECT_EXPIRED", false);
                        if (matches(f, match)) res.put(urn, f);
                    }
                } else if ("SLICE".equals(type)) {
                    for (SliceRecord s : slices.values())
                        if (matches(sliceFields(s), match)) res.put(s.urn, sliceFields(s));
                } else if ("SLIVER_INFO".equals(type)) {
                    for (Map.Entry<String, AmSlice> e : amSlices.entrySet())
                        for (Sliver v : e.getValue().slivers) {
                            Map<String, Object> f = map("SLIVER_INFO_URN", v.urn, "SLIVER_INFO_SLICE_URN", e.getKey(),
                                    "SLIVER_INFO_AGGREGATE_URN", AM_URN, "SLIVER_INFO_EXPIRATION", v.expires.toString());
                            if (matches(f, match)) res.put(v.urn, f);
                        }
                } else {
                    return reply(BADARGS, null, "Unknown type " + type);
                }
                return reply(SUCCESS, res, null);
            }
            case "lookup_for_member": {
                String type = str(p[0]), member = str(p[1]);
                List<Object> res = new ArrayList<>();
                if ("SLICE".equals(type)) {
                    for (SliceRecord s : slices.values())
                        if (s.members.containsKey(member))
                            res.add(map("SLICE_URN", s.urn, "SLICE_ROLE", s.members.get(member), "EXPIRED", s.expires.isBefore(Instant.now())));
                } else if ("PROJECT".equals(type)) {
                    for (Map.Entry<String, Map<String, String>> e : projects.entrySet())
                        if (e.getValue().containsKey(member))
                            res.add(map("PROJECT_URN", e.getKey(), "PROJECT_ROLE", e.getValue().get(member), "EXPIRED", false));
                } else {
                    return reply(BADARGS, null, "Unknown type " + type);
                }
                return reply(SUCCESS, res, null);
            }
            case "lookup_members": {
                String type = str(p[0]), urn = str(p[1]);
                Map<String, String> m = "SLICE".equals(type) ? (slices.containsKey(urn) ? slices.get(urn).members : null) : projects.get(urn);
                if (m == null)
                    return reply(SEARCHFAILED, null, "No " + type + " " + urn);
                List<Object> res = new ArrayList<>();
                m.forEach((member, role) -> res.add(map(type + "_MEMBER", member, type + "_ROLE", role)));
                return reply(SUCCESS, res, null);
            }
            case "modify_membership": {
                String type = str(p[0]), urn = str(p[1]);
                SliceRecord s = slices.get(urn);
                if (!"SLICE".equals(type) || s == null)
                    return reply(SEARCHFAILED, null, "No " + type + " " + urn);
                if (!hasCredential(p[2], urn) || !"LEAD".equals(s.members.get(caller)))
                    return reply(FORBIDDEN, null, caller + " may not change the members of " + urn);
                Map<String, Object> changes = struct(p[3]);
                if (changes.get("members_to_add") != null)
                    for (Object add : list(changes.get("members_to_add"))) {
                        Map<String, Object> a = struct(add);
                        s.members.put(str(a.get("SLICE_MEMBER")), str(a.get("SLICE_ROLE")));
                    }
                if (changes.get("members_to_remove") != null)
                    for (Object remove : list(changes.get("members_to_remove")))
                        s.members.remove(str(remove));
                return reply(SUCCESS, true, null);
            }
            default:
                return reply(BADARGS, null, "Unsupported method " + method);
        }
    }

    private static Map<String, Object> sliceFields(SliceRecord s) {
        return map("SLICE_URN", s.urn, "SLICE_NAME", s.name, "SLICE_PROJECT_URN", s.projectUrn,
                "SLICE_EXPIRATION", s.expires.truncatedTo(ChronoUnit.SECONDS).toString(), "SLICE_EXPIRED", s.expires.isBefore(Instant.now()));
    }

    // ---------------------------------------------------------------- aggregate manager

    private Map<String, Object> version(int v) {
        List<Object> rspecVersions = Collections.singletonList(map("type", "GENI", "version", "3", "namespace", RSPEC_NS,
                "schema", "http://www.geni.net/resources/rspec/3/request.xsd", "extensions", new ArrayList<>()));
        return map("geni_api", v, "geni_api_versions", map("2", getAmUrl(2), "3", getAmUrl(3)), "urn", AM_URN,
                "geni_request_rspec_versions", rspecVersions, "geni_ad_rspec_versions", rspecVersions,
                "geni_credential_types", Collections.singletonList(map("geni_type", "geni_sfa", "geni_version", "3")),
                "geni_single_allocation", 0, "geni_allocate", "geni_many");
    }

    private String advertisement(boolean availableOnly) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rspec type=\"advertisement\" xmlns=\"" + RSPEC_NS + "\">\n");
        for (int i = 1; i <= NODE_COUNT; i++) {
            String componentId = "urn:publicid:IDN+" + AUTHORITY + "+node+node" + i;
            boolean free = amSlices.values().stream().flatMap(s -> s.slivers.stream()).noneMatch(v -> componentId.equals(v.componentId));
            if (availableOnly && !free)
                continue;
            sb.append("  <node component_id=\"").append(componentId).append("\" component_manager_id=\"").append(AM_URN)
                    .append("\" component_name=\"node").append(i).append("\" exclusive=\"true\"><available now=\"").append(free)
                    .append("\"/><sliver_type name=\"raw-pc\"/></node>\n");
        }
        return sb.append("</rspec>\n").toString();
    }

    private static String compress(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(b)) {
            d.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    private static String toXml(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    /** Allocates the nodes and links of the request for the slice; the manifest is the request with sliver ids filled in. */
    private AmSlice allocate(String sliceUrn, String requestRspec, Instant expires) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(requestRspec)));
        Element root = doc.getDocumentElement();
        if (!"rspec".equals(root.getLocalName()) || !"request".equals(root.getAttribute("type")))
            throw new IllegalArgumentException("Not a request RSpec");
        AmSlice am = amSlices.computeIfAbsent(sliceUrn, k -> new AmSlice());
        List<Sliver> added = new ArrayList<>();
        for (String tag : new String[]{"node", "link"}) {
            NodeList elements = root.getElementsByTagNameNS("*", tag);
            for (int i = 0; i < elements.getLength(); i++) {
                Element e = (Element) elements.item(i);
                if (e.getParentNode() != root)
                    continue;
                String cm = e.getAttribute("component_manager_id");
                if (!cm.isEmpty() && !cm.equals(AM_URN) && "node".equals(tag))
                    continue;
                String componentId = e.getAttribute("component_id");
                if ("node".equals(tag) && componentId.isEmpty())
                    componentId = freeNode(added);
                if ("node".equals(tag) && componentId == null)
                    throw new IllegalStateException("not enough free nodes for " + e.getAttribute("client_id"));
                String sliverUrn = "urn:publicid:IDN+" + AUTHORITY + "+sliver+" + sliverCounter.incrementAndGet();
                e.setAttribute("sliver_id", sliverUrn);
                e.setAttribute("component_manager_id", AM_URN);
                if ("node".equals(tag))
                    e.setAttribute("component_id", componentId);
                added.add(new Sliver(sliverUrn, e.getAttribute("client_id"), "node".equals(tag) ? componentId : null, expires));
            }
        }
        root.setAttribute("type", "manifest");
        if (am.manifest == null) {
            am.manifest = doc;
        } else {
            for (int i = 0; i < root.getChildNodes().getLength(); i++)
                if (root.getChildNodes().item(i) instanceof Element)
                    am.manifest.getDocumentElement().appendChild(am.manifest.importNode(root.getChildNodes().item(i), true));
        }
        am.slivers.addAll(added);
        return am;
    }

    private String freeNode(List<Sliver> alsoTaken) {
        for (int i = 1; i <= NODE_COUNT; i++) {
            String c = "urn:publicid:IDN+" + AUTHORITY + "+node+node" + i;
            boolean taken = alsoTaken.stream().anyMatch(v -> c.equals(v.componentId))
                    || amSlices.values().stream().flatMap(s -> s.slivers.stream()).anyMatch(v -> c.equals(v.componentId));
            if (!taken)
                return c;
        }
        return null;
    }

    /** Provisions the slivers and fills in a login (ssh-keys) per user on every node of the manifest. */
    private void provision(AmSlice am, List<Sliver> slivers, List<Object> users) {
        for (Sliver v : slivers) {
            v.allocation = "geni_provisioned";
            v.operational = "geni_notready";
        }
        setLogins(am, users);
    }

    /** Replaces the logins (ssh-keys) on every node of the manifest by one per user. */
    private void setLogins(AmSlice am, List<Object> users) {
        NodeList nodes = am.manifest.getDocumentElement().getElementsByTagNameNS("*", "node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            NodeList old = node.getElementsByTagNameNS("*", "services");
            while (old.getLength() > 0)
                node.removeChild(old.item(0));
            String host = nodeLoginHost != null ? nodeLoginHost : node.getAttribute("client_id") + "." + AUTHORITY;
            Element services = am.manifest.createElementNS(RSPEC_NS, "services");
            for (Object u : users) {
                String urn = str(struct(u).get("urn"));
                if (urn == null)
                    continue;
                Element login = am.manifest.createElementNS(RSPEC_NS, "login");
                login.setAttribute("authentication", "ssh-keys");
                login.setAttribute("hostname", host);
                login.setAttribute("port", "" + nodeLoginPort);
                login.setAttribute("username", urn.substring(urn.lastIndexOf('+') + 1));
                services.appendChild(login);
            }
            node.appendChild(services);
        }
    }

    /**
     * Readiness follows only the timer set by start, restart, reload, image creation or
     * CreateSliver. It is updated only when a call on the slice runs this method, while a real
     * aggregate reports the state of the booted machine.
     */
    private void refresh(AmSlice am) {
        long now = System.currentTimeMillis();
        for (Sliver v : am.slivers)
            if ("geni_configuring".equals(v.operational) && now >= v.readyAtMs)
                v.operational = "geni_ready";
    }

    private static List<Object> sliverStructs(List<Sliver> slivers) {
        List<Object> res = new ArrayList<>();
        for (Sliver v : slivers)
            res.add(map("geni_sliver_urn", v.urn, "geni_allocation_status", v.allocation, "geni_operational_status", v.operational,
                    "geni_expires", v.expires.truncatedTo(ChronoUnit.SECONDS).toString(), "geni_error", ""));
        return res;
    }

    /** The slice of the URN list (a slice URN, or sliver URNs of one slice) and the slivers it names. */
    private Map.Entry<String, List<Sliver>> select(List<Object> urns) {
        for (Object u : urns) {
            String urn = str(u);
            if (amSlices.containsKey(urn))
                return new java.util.AbstractMap.SimpleEntry<>(urn, new ArrayList<>(amSlices.get(urn).slivers));
            for (Map.Entry<String, AmSlice> e : amSlices.entrySet()) {
                List<Sliver> chosen = new ArrayList<>();
                for (Sliver v : e.getValue().slivers)
                    if (urns.contains(v.urn))
                        chosen.add(v);
                if (!chosen.isEmpty())
                    return new java.util.AbstractMap.SimpleEntry<>(e.getKey(), chosen);
            }
        }
        return null;
    }

    private Object am3(String method, Object[] p) throws Exception {
        switch (method) {
            case "GetVersion":
                return amReply(SUCCESS, version(3), null);
            case "ListResources": {
                if (!hasCredential(p[0], null))
                    return amReply(FORBIDDEN, null, "No user credential of " + callerUrn.get());
                // The geni_rspec_version option, which AM API v3 requires in ListResources, is
                // neither checked nor used. Only geni_available and geni_compressed are read.
                Map<String, Object> options = struct(p[1]);
                String ad = advertisement(Boolean.TRUE.equals(options.get("geni_available")));
                return amReply(SUCCESS, Boolean.TRUE.equals(options.get("geni_compressed")) ? compress(ad) : ad, null);
            }
            case "Allocate": {
                String sliceUrn = str(p[0]);
                if (!hasCredential(p[1], sliceUrn))
                    return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get() + " for " + sliceUrn);
                Instant expires = parseTime(struct(p[3]).get("geni_end_time"), Instant.now().plus(2, ChronoUnit.HOURS));
                int before = amSlices.containsKey(sliceUrn) ? amSlices.get(sliceUrn).slivers.size() : 0;
                AmSlice am;
                try {
                    am = allocate(sliceUrn, str(p[2]), expires);
                } catch (IllegalStateException e) {
                    return amReply(7, null, "Refused: " + e.getMessage());
                } catch (Exception e) {
                    return amReply(BADARGS, null, "Bad request RSpec: " + e.getMessage());
                }
                return amReply(SUCCESS, map("geni_rspec", toXml(am.manifest), "geni_slivers", sliverStructs(am.slivers.subList(before, am.slivers.size()))), null);
            }
            case "ListImages": {
                if (!hasCredential(p[1], null))
                    return amReply(FORBIDDEN, null, "No user credential of " + callerUrn.get());
                List<Object> res = new ArrayList<>();
                images.forEach((urn, creator) -> {
                    if (creator.equals(str(p[0])))
                        res.add(map("urn", urn, "url", getBaseUrl() + "/image/" + urn.substring(urn.lastIndexOf('+') + 1)));
                });
                return amReply(SUCCESS, res, null);
            }
            case "DeleteImage": {
                if (!hasCredential(p[1], null))
                    return amReply(FORBIDDEN, null, "No user credential of " + callerUrn.get());
                if (!callerUrn.get().equals(images.get(str(p[0]))))
                    return amReply(SEARCHFAILED, null, "No image " + p[0] + " of " + callerUrn.get());
                images.remove(str(p[0]));
                return amReply(SUCCESS, true, null);
            }
            case "CreateImage": {
                // (slice urn, image name, sliver urn, credentials, options): the node is imaged, and busy meanwhile
                Map.Entry<String, List<Sliver>> sel = select(Collections.singletonList(p[2]));
                if (sel == null || !sel.getKey().equals(str(p[0])))
                    return amReply(SEARCHFAILED, null, "No sliver " + p[2] + " in " + p[0]);
                if (!hasCredential(p[3], sel.getKey()))
                    return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get() + " for " + sel.getKey());
                String imageUrn = "urn:publicid:IDN+" + AUTHORITY + "+image+" + DEFAULT_PROJECT + ":" + str(p[1]);
                if (images.containsKey(imageUrn))
                    return amReply(ALREADYEXISTS, null, "Image " + imageUrn + " exists");
                images.put(imageUrn, callerUrn.get());
                Sliver v = sel.getValue().get(0);
                v.operational = "geni_configuring";
                v.readyAtMs = System.currentTimeMillis() + readyDelayMs;
                return amReply(SUCCESS, new Object[]{imageUrn, getBaseUrl() + "/image/" + str(p[1])}, null);
            }
            case "Provision":
            case "PerformOperationalAction":
            case "Status":
            case "Describe":
            case "Renew":
            case "Delete":
                return am3OnSlivers(method, p);
            case "ConsoleURL": {
                Map.Entry<String, List<Sliver>> sel = select(Collections.singletonList(p[0]));
                if (sel == null)
                    return amReply(SEARCHFAILED, null, "No sliver " + p[0]);
                if (!hasCredential(p[1], sel.getKey()))
                    return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get() + " for " + sel.getKey());
                // No context on this server serves /console/ or /image/, so these URLs lead only
                // to 404. A real aggregate manager returns console and image URLs that work.
                return amReply(SUCCESS, getBaseUrl() + "/console/" + sel.getValue().get(0).urn.substring(sel.getValue().get(0).urn.lastIndexOf('+') + 1), null);
            }
            default:
                return amReply(BADARGS, null, "Unsupported method " + method);
        }
    }

    private Object am3OnSlivers(String method, Object[] p) throws Exception {
        List<Object> urns = list(p[0]);
        Map.Entry<String, List<Sliver>> sel = select(urns);
        if (sel == null)
            return amReply(SEARCHFAILED, null, "No slivers for " + urns);
        String sliceUrn = sel.getKey();
        if (!hasCredential(p[1], sliceUrn))
            return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get() + " for " + sliceUrn);
        AmSlice am = amSlices.get(sliceUrn);
        List<Sliver> slivers = sel.getValue();
        refresh(am);
        switch (method) {
            case "Provision":
                provision(am, slivers, list(struct(p[2]).get("geni_users")));
                return amReply(SUCCESS, map("geni_rspec", toXml(am.manifest), "geni_slivers", sliverStructs(slivers)), null);
            case "PerformOperationalAction": {
                String action = str(p[2]);
                for (Sliver v : slivers) {
                    if (!"geni_provisioned".equals(v.allocation))
                        return amReply(BADARGS, null, v.urn + " is not provisioned");
                    if ("geni_update_users".equals(action)) {
                        setLogins(am, list(struct(p[3]).get("geni_users")));
                    } else if ("geni_sharelan".equals(action) || "geni_unsharelan".equals(action)) {
                        Map<String, Object> options = struct(p[3]);
                        String token = str(options.get("geni_sharelan_token")), lan = str(options.get("geni_sharelan_lanname"));
                        if (token == null || lan == null)
                            return amReply(BADARGS, null, "geni_sharelan_token and geni_sharelan_lanname are needed");
                        if ("geni_sharelan".equals(action))
                            sharedLans.put(token, sliceUrn + " " + lan);
                        else if (sharedLans.remove(token) == null)
                            return amReply(SEARCHFAILED, null, "No shared LAN " + token);
                        break;
                    } else if ("geni_start".equals(action) || "geni_restart".equals(action) || "geni_reload".equals(action)) {
                        v.operational = "geni_configuring";
                        v.readyAtMs = System.currentTimeMillis() + readyDelayMs;
                    } else if ("geni_stop".equals(action)) {
                        v.operational = "geni_notready";
                        v.readyAtMs = Long.MAX_VALUE;
                    } else {
                        return amReply(13, null, "Unsupported action " + action);
                    }
                }
                return amReply(SUCCESS, sliverStructs(slivers), null);
            }
            case "Status":
                return amReply(SUCCESS, map("geni_urn", sliceUrn, "geni_slivers", sliverStructs(slivers)), null);
            case "Describe":
                return amReply(SUCCESS, map("geni_rspec", toXml(am.manifest), "geni_urn", sliceUrn, "geni_slivers", sliverStructs(slivers)), null);
            case "Renew": {
                // The geni_extend_alap option of AM API v3 is ignored. A time more than 14 days
                // ahead is refused outright instead of being shortened to the latest allowed time.
                Instant expires = parseTime(p[2], null);
                if (expires == null || expires.isAfter(Instant.now().plus(MAX_RENEW_DAYS, ChronoUnit.DAYS)))
                    return amReply(BADARGS, null, "Slivers can be renewed up to " + MAX_RENEW_DAYS + " days from now, not until " + p[2]);
                for (Sliver v : slivers)
                    v.expires = expires;
                return amReply(SUCCESS, sliverStructs(slivers), null);
            }
            default: { // Delete
                am.slivers.removeAll(slivers);
                for (Sliver v : slivers) {
                    v.allocation = "geni_unallocated";
                    v.operational = "geni_notready";
                }
                if (am.slivers.isEmpty())
                    amSlices.remove(sliceUrn);
                return amReply(SUCCESS, sliverStructs(slivers), null);
            }
        }
    }

    private Object am2(String method, Object[] p) throws Exception {
        switch (method) {
            case "GetVersion": {
                Map<String, Object> res = amReply(SUCCESS, version(2), null);
                res.put("geni_api", 2);
                return res;
            }
            case "ListResources": {
                // The geni_rspec_version option, which AM API v2 requires, is not checked, and
                // geni_compressed is ignored. Version 2 therefore always answers uncompressed
                // RSpec text.
                Map<String, Object> options = struct(p[1]);
                String sliceUrn = str(options.get("geni_slice_urn"));
                if (!hasCredential(p[0], sliceUrn))
                    return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get());
                if (sliceUrn != null)
                    return amSlices.containsKey(sliceUrn) ? amReply(SUCCESS, toXml(amSlices.get(sliceUrn).manifest), null)
                            : amReply(SEARCHFAILED, null, "No slivers in " + sliceUrn);
                return amReply(SUCCESS, advertisement(Boolean.TRUE.equals(options.get("geni_available"))), null);
            }
            case "CreateSliver": {
                String sliceUrn = str(p[0]);
                if (!hasCredential(p[1], sliceUrn))
                    return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get() + " for " + sliceUrn);
                if (amSlices.containsKey(sliceUrn))
                    return amReply(ALREADYEXISTS, null, "Slice " + sliceUrn + " already has slivers here");
                AmSlice am;
                try {
                    am = allocate(sliceUrn, str(p[2]), Instant.now().plus(2, ChronoUnit.HOURS));
                } catch (IllegalStateException e) {
                    return amReply(7, null, "Refused: " + e.getMessage());
                } catch (Exception e) {
                    return amReply(BADARGS, null, "Bad request RSpec: " + e.getMessage());
                }
                provision(am, am.slivers, list(p[3]));
                for (Sliver v : am.slivers) {
                    v.operational = "geni_configuring";
                    v.readyAtMs = System.currentTimeMillis() + readyDelayMs;
                }
                return amReply(SUCCESS, toXml(am.manifest), null);
            }
            case "SliverStatus":
            case "RenewSliver":
            case "DeleteSliver": {
                String sliceUrn = str(p[0]);
                AmSlice am = amSlices.get(sliceUrn);
                if (am == null)
                    return amReply(SEARCHFAILED, null, "No slivers in " + sliceUrn);
                if (!hasCredential(p[1], sliceUrn))
                    return amReply(FORBIDDEN, null, "No credential of " + callerUrn.get() + " for " + sliceUrn);
                refresh(am);
                if ("RenewSliver".equals(method)) {
                    Instant expires = parseTime(p[2], null);
                    am.slivers.forEach(v -> v.expires = expires);
                    return amReply(SUCCESS, true, null);
                }
                if ("DeleteSliver".equals(method)) {
                    amSlices.remove(sliceUrn);
                    return amReply(SUCCESS, true, null);
                }
                List<Object> resources = new ArrayList<>();
                boolean allReady = true;
                for (Sliver v : am.slivers) {
                    String st = "geni_ready".equals(v.operational) ? "ready" : "configuring";
                    allReady &= "ready".equals(st);
                    resources.add(map("geni_urn", v.urn, "geni_status", st, "geni_error", ""));
                }
                return amReply(SUCCESS, map("geni_urn", sliceUrn, "geni_status", allReady ? "ready" : "configuring", "geni_resources", resources), null);
            }
            default:
                return amReply(BADARGS, null, "Unsupported method " + method);
        }
    }
}
