package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.lowlevel.AbacCredential;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredentialBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.testbed.TestCa;
import stubs.testbed.TestbedStandIn;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.*;

/**
 * Runs the REST API service (server with restapi-test.yml: HTTPS with client certificates, PostgreSQL database
 * restapi_test) with the testbed stand-in as the only testbed. The service logs in as the stand-in's user "tester";
 * the caller is the stand-in user "alice", who authenticates with her TLS client certificate and gives the service a
 * speaks-for credential she signs herself. Needs a display (the service starts the JavaFX toolkit).
 */
public class JFedRestApiServiceTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static Path dir;
    private static TestbedStandIn standIn;
    /**
     * CA behind the service's HTTPS server certificate; call trusts only this CA's certificate.
     */
    private static TestCa serverCa;
    private static GeniUser alice;
    private static GeniUser service;

    /**
     * Runs once while the class initializes, before RULE exists; any failure is rethrown unchecked
     * because a static field initializer cannot throw checked exceptions.
     */
    private static TestbedStandIn startTestbed() {
        try {
            dir = Files.createTempDirectory("restapi");
            standIn = new TestbedStandIn(0, dir.resolve("testbed"), 500);
            final GeniUserFactory users = new GeniUserFactory(null);
            alice = users.createGeniUser(new String(Files.readAllBytes(standIn.createUser("alice")), StandardCharsets.UTF_8), null, null, null);
            service = users.createGeniUser(new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null);
            // the service's testbed directory: the stand-in (read through the core preferences in the user data dir)
            final Path userData = Files.createDirectories(dir.resolve("userdata"));
            Files.write(userData.resolve("experimenter-ssh.properties"),
                    ("testbed.testbeds_json.source=file:" + dir.resolve("testbed/testbeds.json") + "\n").getBytes(StandardCharsets.UTF_8));
            // Set before RULE starts the service, so the service reads the properties file written
            // above.
            System.setProperty("jfed.userdata.dir", userData.toString());
            // HTTPS connector: a server certificate for localhost, and the stand-in's CA as trusted client issuer
            serverCa = new TestCa("REST API test CA");
            final TestCa.Issued serverCert = serverCa.issue("localhost", null, "localhost", "127.0.0.1");
            final KeyStore keyStore = emptyStore();
            // The key entry and the store both use the password secret, and save writes every
            // store with that same password.
            keyStore.setKeyEntry("server", serverCert.privateKey, "secret".toCharArray(), new Certificate[]{serverCert.certificate, serverCa.getCaCert()});
            save(keyStore, "server.p12");
            final KeyStore trust = emptyStore();
            trust.setCertificateEntry("ca", service.getClientCertificateChain().get(service.getClientCertificateChain().size() - 1));
            save(trust, "trust.p12");
            return standIn;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static fields initialize in textual order, so this field must stay above RULE: it fills dir
     * and writes server.p12 and trust.p12 before the config overrides read them.
     */
    private static final TestbedStandIn TESTBED = startTestbed();

    @ClassRule
    public static final DropwizardAppRule<JFedRestApiConfiguration> RULE = new DropwizardAppRule<>(
            JFedRestApiApplication.class, ResourceHelpers.resourceFilePath("restapi-test.yml"),
            ConfigOverride.config("sfaUserLoginPemFilename", TESTBED.getUserPemFile().toString()),
            ConfigOverride.config("server.applicationConnectors[0].keyStorePath", dir.resolve("server.p12").toString()),
            ConfigOverride.config("server.applicationConnectors[0].trustStorePath", dir.resolve("trust.p12").toString()));

    @BeforeClass
    public static void createTables() throws Exception {
        // Runs inside the class rule, so the service and its configuration already exist; the
        // tables are rebuilt before any test runs.
        new TestDB(RULE).recreateTableStructure();
    }

    @AfterClass
    public static void stopTestbed() {
        TESTBED.close();
    }

    private static KeyStore emptyStore() throws Exception {
        // A KeyStore must be loaded before use, and loading from nothing yields an empty PKCS12
        // store that is ready for entries.
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        return ks;
    }

    private static void save(KeyStore ks, String name) throws Exception {
        try (OutputStream out = Files.newOutputStream(dir.resolve(name))) {
            // Every store is written under dir with the password secret.
            ks.store(out, "secret".toCharArray());
        }
    }

    /** One HTTPS call to the service as the given user (null: no client certificate). Returns status and body. */
    private static Object[] call(GeniUser as, String method, String path, String contentType, Object body) throws Exception {
        final KeyStore keys = emptyStore();
        if (as != null)
            keys.setKeyEntry("me", as.getPrivateKey(), "x".toCharArray(), as.getClientCertificateChain().toArray(new Certificate[0]));
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "x".toCharArray());
        final KeyStore trust = emptyStore();
        // Only the test CA is trusted, so the handshake accepts the service's server certificate
        // and nothing issued elsewhere.
        trust.setCertificateEntry("ca", serverCa.getCaCert());
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Paths are relative to /api/, so an empty path asks for the API root.
        final HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + RULE.getLocalPort() + "/api/" + path).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            // A byte[] body is sent unchanged, which the multipart upload needs; any other body is
            // sent as its string in UTF-8.
            c.getOutputStream().write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
        }
        final int status = c.getResponseCode();
        // From status 400 up, the body is on the error stream, which can be null when there is
        // none, hence the check below.
        final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        final ByteArrayOutputStream res = new ByteArrayOutputStream();
        if (in != null) in.transferTo(res);
        // Element 0 is the boxed status and element 1 the body as text; callers compare the first
        // and cast or stringify the second.
        return new Object[]{status, res.toString(StandardCharsets.UTF_8)};
    }

    /**
     * An ABAC speaks-for credential "user.speaks_for_user &lt;- tool", signed (XML-DSig, enveloped) by the user with
     * the user's certificate in the signature.
     */
    private static String speaksFor(GeniUser user, X509Certificate tool, Instant expires) throws Exception {
        final X509Certificate userCert = user.getClientCertificateChain().get(0);
        // Principals are named by a key id derived from each certificate: the head and the role
        // suffix speaks_for_ use the user's id, and the tail uses the tool's id.
        final String head = AbacCredential.generateKeyId(userCert);
        // The expiry is truncated to whole seconds, so its ISO text carries no fraction.
        final String xml = "<signed-credential><credential xml:id=\"ref0\"><type>abac</type><serial/><owner_gid/>"
                + "<target_gid/><uuid/><expires>" + expires.truncatedTo(ChronoUnit.SECONDS) + "</expires><abac><rt0>"
                + "<version>1.1</version><head><ABACprincipal><keyid>" + head + "</keyid><mnemonic>" + user.getUserUrnString()
                + "</mnemonic></ABACprincipal><role>speaks_for_" + head + "</role></head><tail><ABACprincipal><keyid>"
                + AbacCredential.generateKeyId(tool) + "</keyid></ABACprincipal></tail></rt0></abac></credential>"
                + "<signatures/></signed-credential>";
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that xml:id sits in the XML namespace that is
        // registered as an ID attribute below.
        dbf.setNamespaceAware(true);
        final Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The reference #ref0 covers the credential element, and the enveloped transform leaves
        // the signature itself out of the digest.
        final Reference ref = fac.newReference("#ref0", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        final SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
        final KeyInfoFactory kif = fac.getKeyInfoFactory();
        // The signature is appended inside the empty signatures element.
        final DOMSignContext ctx = new DOMSignContext(user.getPrivateKey(), doc.getElementsByTagName("signatures").item(0));
        // Registering xml:id as an ID attribute lets the same-document reference #ref0 resolve to
        // the credential element; a plain DOM does not treat it as an ID on its own.
        ctx.setIdAttributeNS((Element) doc.getElementsByTagName("credential").item(0), "http://www.w3.org/XML/1998/namespace", "id");
        // The key info carries the user's certificate, so the signature can be checked from the
        // credential alone.
        fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(userCert))))).sign(ctx);
        final StringWriter out = new StringWriter();
        // An identity transformer serializes the signed DOM back to text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static X509Certificate serviceCert() {
        // The chain's first element is the service user's own certificate, passed as the tool that
        // a speaks-for credential names.
        return service.getClientCertificateChain().get(0);
    }

    @Test
    public void rootNamesTheSpeakerAndTheCaller() throws Exception {
        final Object[] res = call(alice, "GET", "", null, null);
        // The body is given as the failure reason, so a wrong status shows the server's answer;
        // later assertions use the same pattern.
        assertThat(res[1].toString(), res[0], is(200));
        final JsonNode root = JSON.readTree(res[1].toString());
        assertThat(root.path("speaker").path("urn").asText(), is(TestbedStandIn.userUrn("tester")));
        assertThat(root.path("caller").path("urn").asText(), is(TestbedStandIn.userUrn("alice")));
        assertThat(root.path("experiment").asText(), endsWith("/experiment"));
    }

    @Test
    public void speaksForCredentialIsStoredOnlyWhenForThisServiceAndValid() throws Exception {
        final String xml = "application/xml";
        // not authenticated: refused
        assertThat(call(null, "GET", "speaksfor", null, null)[0], is(403));
        // a credential that lets alice's own key (not this service) speak for her
        final Object[] notForUs = call(alice, "POST", "speaksfor", xml,
                speaksFor(alice, alice.getClientCertificateChain().get(0), Instant.now().plus(1, ChronoUnit.DAYS)));
        assertThat(notForUs[0], is(400));
        assertThat(notForUs[1].toString(), containsString("does not allow speaking by the correct user"));
        // an expired one
        final Object[] expired = call(alice, "POST", "speaksfor", xml, speaksFor(alice, serviceCert(), Instant.now().minus(1, ChronoUnit.HOURS)));
        assertThat(expired[0], is(400));
        assertThat(expired[1].toString(), containsString("expired"));

        // A credential naming the service's certificate and expiring in a day is accepted with
        // 201.
        final Object[] posted = call(alice, "POST", "speaksfor", xml, speaksFor(alice, serviceCert(), Instant.now().plus(1, ChronoUnit.DAYS)));
        assertThat(posted[1].toString(), posted[0], is(201));
        final Object[] stored = call(alice, "GET", "speaksfor", null, null);
        assertThat(stored[1].toString(), stored[0], is(200));
        // The listing is checked only for alice's URN, not for any particular layout.
        assertThat(JSON.readTree(stored[1].toString()).toString(), containsString(TestbedStandIn.userUrn("alice")));

        // with the stored credential, the service reads alice's projects and slices at the testbed, speaking for her
        final Object[] user = call(alice, "GET", "user/", null, null);
        assertThat(user[1].toString(), user[0], is(200));
        assertThat(user[1].toString(), containsString(TestbedStandIn.userUrn("alice")));
    }

    @Test
    public void idOnlySpeaksForCredentialIsNotMarkedForEmbedding() {
        // Only the builder is exercised here; the object is minimized to its id-only form and no
        // HTTP call is made.
        final SpeaksForCredential idOnly = new SpeaksForCredentialBuilder().setUri(URI.create("https://localhost/api/speaksfor/1"))
                .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        assertThat(idOnly.getUri(), is(URI.create("https://localhost/api/speaksfor/1")));
        // an id-only form is written as a link, never as an embedded object
        assertThat(idOnly.getSerializeAsEmbeddedObject(), is(false));
    }

    private static final String RSPEC = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\"><node client_id=\"node0\" "
            + "component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\"><sliver_type name=\"raw-pc\"/></node></rspec>";

    @Test
    public void unknownExperimentIsNotFound() throws Exception {
        // Id 999 is assumed absent from the freshly rebuilt tables, and reading, renewing and
        // deleting it all answer 404.
        assertThat(call(alice, "GET", "experiment/999", null, null)[0], is(404));
        assertThat(call(alice, "PUT", "experiment/999", "application/json", "{\"id\":999,\"expire\":\"2030-01-01T00:00:00Z\"}")[0], is(404));
        assertThat(call(alice, "DELETE", "experiment/999", null, null)[0], is(404));
    }

    @Test
    public void experimentIsCreatedWithTheRegisteredSpeaksForCredential() throws Exception {
        final Object[] posted = call(alice, "POST", "speaksfor", "application/xml", speaksFor(alice, serviceCert(), Instant.now().plus(1, ChronoUnit.DAYS)));
        assertThat(posted[1].toString(), posted[0], is(201));
        // no credential in the request: the registered one is used
        final Object[] created = call(alice, "POST", "experiment", "application/json",
                JSON.createObjectNode().put("project", TestbedStandIn.DEFAULT_PROJECT).put("requestRspec", RSPEC).toString());
        assertThat(created[1].toString(), created[0], is(200));
        assertThat(JSON.readTree(created[1].toString()).path("sliceUrn").asText(), containsString("+slice+"));
    }

    @Test
    public void especArchiveWithYamlNameCreatesTheExperiment() throws Exception {
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // The yaml names request.rspec, which the next zip entry provides.
            z.putNextEntry(new ZipEntry("experiment-specification.yaml"));
            z.write("version: 1.0-basic\nrspec: request.rspec\n".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("request.rspec"));
            z.write(RSPEC.getBytes(StandardCharsets.UTF_8));
        }
        // This JSON, with the credential inline, becomes the experiment part of the multipart
        // form.
        final String experiment = JSON.createObjectNode().put("project", TestbedStandIn.DEFAULT_PROJECT)
                .put("speaksForCredential", speaksFor(alice, serviceCert(), Instant.now().plus(1, ChronoUnit.DAYS))).toString();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Parts start with a --b0undary line ending in CRLF, matching the boundary named in the
        // Content-Type, and --b0undary-- closes the form.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"experiment\"\r\nContent-Type: application/json\r\n\r\n" + experiment
                + "\r\n--b0undary\r\nContent-Disposition: form-data; name=\"espec\"; filename=\"espec.zip\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The raw zip bytes go straight into the body, which is why call accepts byte[].
        body.write(zip.toByteArray());
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        final Object[] created = call(alice, "POST", "experiment", "multipart/form-data; boundary=b0undary", body.toByteArray());
        assertThat(created[1].toString(), created[0], is(200));
        assertThat(JSON.readTree(created[1].toString()).path("sliceUrn").asText(), containsString("+slice+"));
    }

    @Test
    public void experimentIsCreatedBecomesReadyIsRenewedAndDeleted() throws Exception {
        final String request = JSON.createObjectNode().put("project", TestbedStandIn.DEFAULT_PROJECT).put("requestRspec", RSPEC)
                .put("speaksForCredential", speaksFor(alice, serviceCert(), Instant.now().plus(1, ChronoUnit.DAYS))).toString();
        final Object[] created = call(alice, "POST", "experiment", "application/json", request);
        assertThat(created[1].toString(), created[0], is(200));
        final JsonNode experiment = JSON.readTree(created[1].toString());
        // The id from the create reply names the experiment in every later call.
        final long id = experiment.path("id").asLong();
        assertThat(experiment.path("sliceUrn").asText(), containsString("+slice+"));
        assertThat(experiment.path("owner").asText(), is(TestbedStandIn.userUrn("alice")));

        // the slivers become ready at the stand-in (status refreshes are refused with 503 when asked for too often)
        String status = null;
        // Up to 30 tries two seconds apart, about a minute in all; a 503 still uses up one try,
        // because continue moves on to the next i.
        for (int i = 0; i < 30 && !"READY".equals(status); i++) {
            Thread.sleep(2000);
            final Object[] got = call(alice, "GET", "experiment/" + id, null, null);
            if ((int) got[0] == 503) continue;
            assertThat(got[1].toString(), got[0], is(200));
            status = JSON.readTree(got[1].toString()).path("status").asText();
        }
        assertThat(status, is("READY"));

        // Truncated to whole seconds so that it can equal the expire instant parsed from the
        // reply.
        final Instant later = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        final Object[] renewed = call(alice, "PUT", "experiment/" + id, "application/json",
                JSON.createObjectNode().put("id", id).put("expire", later.toString()).toString());
        assertThat(renewed[1].toString(), renewed[0], is(200));
        // the renewal runs in the background: the experiment shows the new expire date once it is done
        Instant expire = null;
        // Same polling as above, ending once the reported expire equals later exactly.
        for (int i = 0; i < 30 && !later.equals(expire); i++) {
            Thread.sleep(2000);
            final Object[] got = call(alice, "GET", "experiment/" + id, null, null);
            if ((int) got[0] == 503) continue;
            assertThat(got[1].toString(), got[0], is(200));
            expire = Instant.parse(JSON.readTree(got[1].toString()).path("expire").asText());
        }
        assertThat(expire, is(later));

        final Object[] deleted = call(alice, "DELETE", "experiment/" + id, null, null);
        assertThat(deleted[1].toString(), deleted[0], is(200));
        // the slivers are deleted (in the background): the experiment no longer has a manifest
        String manifest = JSON.readTree(deleted[1].toString()).path("manifestRspec").asText("");
        for (int i = 0; i < 30 && !manifest.isEmpty(); i++) {
            Thread.sleep(2000);
            final Object[] got = call(alice, "GET", "experiment/" + id, null, null);
            if ((int) got[0] == 503) continue;
            assertThat(got[1].toString(), got[0], is(200));
            manifest = JSON.readTree(got[1].toString()).path("manifestRspec").asText("");
        }
        assertThat(manifest, is(""));

        // the debug data lists the calls served for the experiment, and the testbed calls made for them
        final Object[] debug = call(alice, "GET", "debugdata/experiment/" + id, null, null);
        assertThat(debug[1].toString(), debug[0], is(200));
        // Matching whole methodName elements checks that the raw XML-RPC requests sent to the
        // testbed are recorded alongside the DELETE call.
        assertThat(debug[1].toString(), allOf(containsString("DELETE"), containsString("<methodName>Allocate</methodName>"),
                containsString("<methodName>Provision</methodName>"), containsString("<methodName>Status</methodName>")));
    }
}
