package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a testbeds JSON file: an array of testbeds (or an object with a "testbeds" array), each with its
 * servers and their services (a single testbed object, as the scanner adds it to the extra testbeds, is read as
 * a list of one):
 * <pre>
 * [{"id": "wall", "longName": "...", "defaultComponentManagerUrn": "urn:publicid:IDN+wall.example+authority+cm",
 *   "servers": [{"id": 1, "name": "...", "serverType": "...", "urnTld": "wall.example",
 *                "defaultComponentManagerUrn": "...", "certificateChain": "-----BEGIN CERTIFICATE-----...",
 *                "baseUrl": "https://...", "flags": ["featureStitching"],
 *                "services": [{"id": 10, "api": "Geni.AM", "apiVersion": "3", "url": "https://...", "urn": "..."}]}],
 *   "defaultServer": {"id": 1}}]
 * </pre>
 */
public final class StoredTestbedInfo {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StoredTestbedInfo() {
    }

    public static List<Testbed> load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return load(in);
        }
    }

    public static List<Testbed> load(InputStream in) throws IOException {
        JsonNode root = MAPPER.readTree(in);
        if (root != null && root.isObject() && root.has("testbeds")) root = root.get("testbeds");
        else if (root != null && root.isObject()) root = MAPPER.createArrayNode().add(root);
        if (root == null || !root.isArray()) throw new IOException("Testbed info is not a JSON array of testbeds");
        final List<Testbed> res = new ArrayList<>();
        for (JsonNode t : root) {
            final TestbedBuilder tb = new TestbedBuilder();
            tb.setId(text(t, "id"));
            tb.setLongName(text(t, "longName"));
            tb.setDefaultComponentManagerUrn(text(t, "defaultComponentManagerUrn"));
            final JsonNode defaultServerId = t.path("defaultServer").path("id");
            for (JsonNode s : t.path("servers")) {
                final ServerBuilder sb = new ServerBuilder();
                sb.setId(s.path("id").isMissingNode() ? null : s.path("id").asInt());
                sb.setName(text(s, "name"));
                sb.setServerType(text(s, "serverType"));
                sb.setUrnTld(text(s, "urnTld"));
                sb.setDefaultComponentManagerUrn(text(s, "defaultComponentManagerUrn"));
                sb.setCertificateChain(text(s, "certificateChain"));
                sb.setBaseUrl(text(s, "baseUrl"));
                for (JsonNode f : s.path("flags")) sb.addFlag(f.asText());
                for (JsonNode v : s.path("services")) {
                    final ServiceBuilder vb = new ServiceBuilder();
                    vb.setId(v.path("id").isMissingNode() ? null : v.path("id").asInt());
                    vb.setApi(text(v, "api"));
                    vb.setApiVersion(text(v, "apiVersion"));
                    vb.setUrl(text(v, "url"));
                    vb.setUrn(text(v, "urn"));
                    sb.addServiceBuilder(vb);
                }
                tb.addServerBuilder(sb);
                if (defaultServerId.isInt() && defaultServerId.equals(s.path("id")))
                    tb.setDefaultServerBuilder(sb);
            }
            res.add(tb.create());
        }
        return res;
    }

    private static String text(JsonNode node, String field) {
        final JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
