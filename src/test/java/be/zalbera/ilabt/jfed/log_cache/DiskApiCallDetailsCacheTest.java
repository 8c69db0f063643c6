/*
 * Logs one API call through the Logger into a DiskApiCallDetailsCache rooted in a temporary
 * folder. A second cache is then opened on the same folder to check that the call's fields
 * survive. The folder is chosen through the user data directory system property, which is set
 * before either cache is built and cleared after each test. The listener hookup is what links the
 * logger to the first cache: fireResult is the only step that makes the call stored.
 */
package be.zalbera.ilabt.jfed.log_cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A call reported to the call Logger is stored by the disk cache and read back from disk by a
 * new cache on the same directory, as after a restart.
 */
public class DiskApiCallDetailsCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The property is global to the JVM, so it is cleared after every test, pass or fail, to keep
     * it from leaking into other tests.
     */
    @After
    public void clearDataDir() {
        System.clearProperty(JFedUtils.USER_DATA_DIR_PROPERTY);
    }

    @Test
    public void loggedCallIsReadBackFromDisk() throws Exception {
        // Set before either cache is constructed.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, tmp.getRoot().getPath());
        final Logger logger = new Logger();
        final DiskApiCallDetailsCache cache = new DiskApiCallDetailsCache(new SerializableApiCallDetailsFactory());
        logger.addResultListener(cache::registerApiCallDetails);

        // Config with a basic HTTP auth login and an SSH proxy, so the round trip covers the
        // username, the authentication name, and the proxy type and its user.
        final ConnectionConfig config = new ConnectionConfig(new URL("https://am.example:8443/am/3.0"), null,
                new JFedConnection.SshProxyInfo("proxy.example", 2222, "fwuser", null, "ssh-rsa AAAA"),
                ConnectionConfig.Authentication.BASIC_HTTP_AUTH, new ConnectionConfig.Login("alice", "secret".toCharArray()),
                null, null, ConnectionConfig.Protocol.HTTPS, null, null, ConnectionConfig.Type.SFA);
        // GENI-style response map: code holds geni_code 0, value the RSpec text, output an empty
        // string.
        final Map<String, Object> code = new HashMap<>();
        code.put("geni_code", 0);
        final Map<String, Object> response = new HashMap<>();
        response.put("code", code);
        response.put("value", "<rspec/>");
        response.put("output", "");
        // Start and stop are 2.5 s apart (1_700_000_000_000 and 1_700_000_002_500 ms); only the
        // stop time is compared after reading back.
        final ApiCallDetails call = new ApiCallDetails(null, null, config, "https://am.example:8443/am/3.0", "5",
                "AM v3", "listResources", "ListResources", null,
                "POST /am/3.0 HTTP/1.1", "Content-Type: text/xml", "<methodCall/>",
                "HTTP/1.1 200 OK", "Server: stub", "<methodResponse/>",
                Collections.singletonList("cred"), response, null,
                new Date(1_700_000_000_000L), new Date(1_700_000_002_500L), null);
        logger.fireResult(call);

        // A separate cache object on the same directory, so whatever it lists has to come from
        // disk.
        final DiskApiCallDetailsCache reopened = new DiskApiCallDetailsCache(new SerializableApiCallDetailsFactory());
        final List<ApiCallDetailsRef> refs = reopened.loadExisting();
        // Exactly one ref, equal to a ref built from the logged call's id.
        assertEquals(Collections.singletonList(new ApiCallDetailsRef(call.getId())), refs);

        final SerializableApiCallDetails read = reopened.getApiCallDetails(refs.get(0));
        assertEquals(call.getId(), read.getId());
        assertEquals("https://am.example:8443/am/3.0", read.getBaseServerUrl());
        assertEquals("alice", read.getConnectionBasicHttpAuthUsername());
        assertEquals("BASIC_HTTP_AUTH", read.getConnectionAuthenticationMethod());
        assertTrue(read.getProxyInfo() instanceof JFedConnection.SshProxyInfo);
        assertEquals("fwuser", ((JFedConnection.SshProxyInfo) read.getProxyInfo()).getUsername());
        assertEquals("ListResources", read.getGeniMethodName());
        assertEquals("<methodCall/>", read.getHttpRequest());
        assertEquals("Server: stub", read.getHttpResponseHeaders());
        // The response map's value field comes back as the XML-RPC GENI value.
        assertEquals("<rspec/>", read.getXmlRpcGeniResponseValue());
        assertEquals(call.getStopTime(), read.getStopTime());
        // Both the GENI response code and the exception string are expected to read back as null
        // for this call.
        assertNull(read.getGeniResponseCode());
        assertNull(read.getExceptionString());
    }
}
