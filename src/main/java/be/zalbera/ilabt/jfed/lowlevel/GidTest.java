/*
 * Checks with TestNG and Hamcrest that a Gid built from a certificate string reports the expected
 * subject URN and subject UUID. The two tests pass in the same base64 certificate body. One copy
 * is wrapped in BEGIN/END CERTIFICATE marker lines and the other is bare, and both tests expect
 * identical answers, so Gid must accept both forms. Each test builds its own Gid and shares no
 * state with the other, so they may run in either order. The two string fields hold the same two
 * forms of the certificate as reusable constants.
 */
package be.zalbera.ilabt.jfed.lowlevel;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import org.testng.annotations.Test;

public class GidTest {
    /**
     * Armored case: the input starts with the BEGIN CERTIFICATE line and ends with the END
     * CERTIFICATE line plus a newline, the usual PEM layout.
     */
    @Test
    @SuppressWarnings("HardCodedStringLiteral")
    public void testGid() {
        // The body is split into 64-character lines joined by newline escapes, with a 12-character
        // final line. Because every piece is a literal, the concatenation is folded at compile
        // time and Gid receives one multi-line string.
        Gid g = new Gid("-----BEGIN CERTIFICATE-----\n" +
                "MIIDlTCCAv6gAwIBAgIDAkm1MA0GCSqGSIb3DQEBBAUAMIG1MQswCQYDVQQGEwJC\n" +
                "RTELMAkGA1UECBMCT1YxDjAMBgNVBAcTBUdoZW50MRgwFgYDVQQKEw9pTWluZHMg\n" +
                "LSBpbGFiLnQxHjAcBgNVBAsTFUNlcnRpZmljYXRlIEF1dGhvcml0eTEjMCEGA1UE\n" +
                "AxMaYm9zcy53YWxsMi5pbGFidC5pbWluZHMuYmUxKjAoBgkqhkiG9w0BCQEWG3Z3\n" +
                "YWxsLW9wc0BhdGxhbnRpcy51Z2VudC5iZTAeFw0xNTExMDMwODA2NDdaFw0yMTA0\n" +
                "MjUwOTA2NDhaMIG1MQswCQYDVQQGEwJCRTELMAkGA1UECBMCT1YxGDAWBgNVBAoT\n" +
                "D2lNaW5kcyAtIGlsYWIudDEkMCIGA1UECxMbaW1pbmRzLXdhbGwyLnRvVWU5cUds\n" +
                "aHZ4OEp0MS0wKwYDVQQDEyQzNjFmOWU2Zi04MjBhLTExZTUtOWQ1My0wMDE1MTdi\n" +
                "ZWNkYzExKjAoBgkqhkiG9w0BCQEWG3dpbS52YW5kZW1lZXJzc2NoZUB1Z2VudC5i\n" +
                "ZTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAy7nqgd2BhH+xyq33O+omgMUW\n" +
                "43klUOA8J4JRonu6IcpezNrw+A0qPYMcz96aKQPxNWSjBaWkUJzCTNVvVvDEKSwI\n" +
                "uBQMzDGOHfSj9bXmfKo0/aWjX+u46OJkHLwbJ/B28y0f6RiV1i2jTTjI/0lK3wLW\n" +
                "0lkPb76r2Jg3d62dyosCAwEAAaOBsDCBrTAdBgNVHQ4EFgQU0KBZWHwguvx9/5Tt\n" +
                "bNyHTE+gOrAwfgYDVR0RBHcwdYZEdXJuOnB1YmxpY2lkOklETit3YWxsMi5pbGFi\n" +
                "dC5pbWluZHMuYmU6ZmVkNGZpcmUrc2xpY2UrdG9VZTlxR2xodng4SnSGLXVybjp1\n" +
                "dWlkOjM2MWY5ZTZmLTgyMGEtMTFlNS05ZDUzLTAwMTUxN2JlY2RjMTAMBgNVHRMB\n" +
                "Af8EAjAAMA0GCSqGSIb3DQEBBAUAA4GBAEv1D2hLX4LxjqwoOnX24LGYEhkWP0wZ\n" +
                "dL7eP1X94CaGAZReADpRJzYogIJG7ZAFh4bn7qIB5k5ooRt8VdOhbjFnwU9PvU1x\n" +
                "LwoknVJ+uqtmW16aLzR8MKVXjft/Q2c2SosN55s9bzCx0N064ESPWrmGrUtuTaVx\n" +
                "LYSV/EC2gZjD\n" +
                "-----END CERTIFICATE-----\n");

        // The URN is compared as an exact string, so any change in case, separators or prefix
        // handling inside Gid fails here. Since is() wraps equalTo, a null result also fails
        // rather than throwing.
        assertThat(g.getSubjectUrn(), is("urn:publicid:IDN+wall.testbed.example:fed4fire+slice+toUe9qGlhvx8Jt"));
        // The UUID is expected in the canonical 36-character textual layout: lower-case hex in
        // 8-4-4-4-12 groups joined by hyphens.
        assertThat(g.getSubjectUuid(), is("361f9e6f-820a-11e5-9d53-001517becdc1"));
    }

    /**
     * Bare case: the same base64 body with no marker lines, checking that Gid does not require the
     * BEGIN/END markers to find the certificate.
     */
    @Test
    @SuppressWarnings("HardCodedStringLiteral")
    public void testGid2() {
        // The last base64 line and its trailing newline are written as two separate literals.
        // After folding, this is the same text as testUuid, ending in a single newline.
        Gid g = new Gid("MIIDlTCCAv6gAwIBAgIDAkm1MA0GCSqGSIb3DQEBBAUAMIG1MQswCQYDVQQGEwJC\n" +
                "RTELMAkGA1UECBMCT1YxDjAMBgNVBAcTBUdoZW50MRgwFgYDVQQKEw9pTWluZHMg\n" +
                "LSBpbGFiLnQxHjAcBgNVBAsTFUNlcnRpZmljYXRlIEF1dGhvcml0eTEjMCEGA1UE\n" +
                "AxMaYm9zcy53YWxsMi5pbGFidC5pbWluZHMuYmUxKjAoBgkqhkiG9w0BCQEWG3Z3\n" +
                "YWxsLW9wc0BhdGxhbnRpcy51Z2VudC5iZTAeFw0xNTExMDMwODA2NDdaFw0yMTA0\n" +
                "MjUwOTA2NDhaMIG1MQswCQYDVQQGEwJCRTELMAkGA1UECBMCT1YxGDAWBgNVBAoT\n" +
                "D2lNaW5kcyAtIGlsYWIudDEkMCIGA1UECxMbaW1pbmRzLXdhbGwyLnRvVWU5cUds\n" +
                "aHZ4OEp0MS0wKwYDVQQDEyQzNjFmOWU2Zi04MjBhLTExZTUtOWQ1My0wMDE1MTdi\n" +
                "ZWNkYzExKjAoBgkqhkiG9w0BCQEWG3dpbS52YW5kZW1lZXJzc2NoZUB1Z2VudC5i\n" +
                "ZTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAy7nqgd2BhH+xyq33O+omgMUW\n" +
                "43klUOA8J4JRonu6IcpezNrw+A0qPYMcz96aKQPxNWSjBaWkUJzCTNVvVvDEKSwI\n" +
                "uBQMzDGOHfSj9bXmfKo0/aWjX+u46OJkHLwbJ/B28y0f6RiV1i2jTTjI/0lK3wLW\n" +
                "0lkPb76r2Jg3d62dyosCAwEAAaOBsDCBrTAdBgNVHQ4EFgQU0KBZWHwguvx9/5Tt\n" +
                "bNyHTE+gOrAwfgYDVR0RBHcwdYZEdXJuOnB1YmxpY2lkOklETit3YWxsMi5pbGFi\n" +
                "dC5pbWluZHMuYmU6ZmVkNGZpcmUrc2xpY2UrdG9VZTlxR2xodng4SnSGLXVybjp1\n" +
                "dWlkOjM2MWY5ZTZmLTgyMGEtMTFlNS05ZDUzLTAwMTUxN2JlY2RjMTAMBgNVHRMB\n" +
                "Af8EAjAAMA0GCSqGSIb3DQEBBAUAA4GBAEv1D2hLX4LxjqwoOnX24LGYEhkWP0wZ\n" +
                "dL7eP1X94CaGAZReADpRJzYogIJG7ZAFh4bn7qIB5k5ooRt8VdOhbjFnwU9PvU1x\n" +
                "LwoknVJ+uqtmW16aLzR8MKVXjft/Q2c2SosN55s9bzCx0N064ESPWrmGrUtuTaVx\n" +
                "LYSV/EC2gZjD" +
                        "\n");

        // These are the same expectations as in testGid, so both input forms must map to identical
        // subject values. If only one test passes, the difference lies in how Gid handles the
        // marker lines.
        assertThat(g.getSubjectUrn(), is("urn:publicid:IDN+wall.testbed.example:fed4fire+slice+toUe9qGlhvx8Jt"));
        assertThat(g.getSubjectUuid(), is("361f9e6f-820a-11e5-9d53-001517becdc1"));
    }

    /**
     * Certificate body without marker lines, with every line ending in a newline, the last one
     * included. It matches the input of testGid2 character for character.
     */
    private final String testUuid = "MIIDlTCCAv6gAwIBAgIDAkm1MA0GCSqGSIb3DQEBBAUAMIG1MQswCQYDVQQGEwJC\n" +
            "RTELMAkGA1UECBMCT1YxDjAMBgNVBAcTBUdoZW50MRgwFgYDVQQKEw9pTWluZHMg\n" +
            "LSBpbGFiLnQxHjAcBgNVBAsTFUNlcnRpZmljYXRlIEF1dGhvcml0eTEjMCEGA1UE\n" +
            "AxMaYm9zcy53YWxsMi5pbGFidC5pbWluZHMuYmUxKjAoBgkqhkiG9w0BCQEWG3Z3\n" +
            "YWxsLW9wc0BhdGxhbnRpcy51Z2VudC5iZTAeFw0xNTExMDMwODA2NDdaFw0yMTA0\n" +
            "MjUwOTA2NDhaMIG1MQswCQYDVQQGEwJCRTELMAkGA1UECBMCT1YxGDAWBgNVBAoT\n" +
            "D2lNaW5kcyAtIGlsYWIudDEkMCIGA1UECxMbaW1pbmRzLXdhbGwyLnRvVWU5cUds\n" +
            "aHZ4OEp0MS0wKwYDVQQDEyQzNjFmOWU2Zi04MjBhLTExZTUtOWQ1My0wMDE1MTdi\n" +
            "ZWNkYzExKjAoBgkqhkiG9w0BCQEWG3dpbS52YW5kZW1lZXJzc2NoZUB1Z2VudC5i\n" +
            "ZTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAy7nqgd2BhH+xyq33O+omgMUW\n" +
            "43klUOA8J4JRonu6IcpezNrw+A0qPYMcz96aKQPxNWSjBaWkUJzCTNVvVvDEKSwI\n" +
            "uBQMzDGOHfSj9bXmfKo0/aWjX+u46OJkHLwbJ/B28y0f6RiV1i2jTTjI/0lK3wLW\n" +
            "0lkPb76r2Jg3d62dyosCAwEAAaOBsDCBrTAdBgNVHQ4EFgQU0KBZWHwguvx9/5Tt\n" +
            "bNyHTE+gOrAwfgYDVR0RBHcwdYZEdXJuOnB1YmxpY2lkOklETit3YWxsMi5pbGFi\n" +
            "dC5pbWluZHMuYmU6ZmVkNGZpcmUrc2xpY2UrdG9VZTlxR2xodng4SnSGLXVybjp1\n" +
            "dWlkOjM2MWY5ZTZmLTgyMGEtMTFlNS05ZDUzLTAwMTUxN2JlY2RjMTAMBgNVHRMB\n" +
            "Af8EAjAAMA0GCSqGSIb3DQEBBAUAA4GBAEv1D2hLX4LxjqwoOnX24LGYEhkWP0wZ\n" +
            "dL7eP1X94CaGAZReADpRJzYogIJG7ZAFh4bn7qIB5k5ooRt8VdOhbjFnwU9PvU1x\n" +
            "LwoknVJ+uqtmW16aLzR8MKVXjft/Q2c2SosN55s9bzCx0N064ESPWrmGrUtuTaVx\n" +
            "LYSV/EC2gZjD\n";
    /**
     * The same body wrapped in BEGIN and END CERTIFICATE lines, matching the input of testGid
     * exactly. Its only difference from testUuid is the two added marker lines, each followed by a
     * newline.
     */
    private final String testUuidFull = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDlTCCAv6gAwIBAgIDAkm1MA0GCSqGSIb3DQEBBAUAMIG1MQswCQYDVQQGEwJC\n" +
            "RTELMAkGA1UECBMCT1YxDjAMBgNVBAcTBUdoZW50MRgwFgYDVQQKEw9pTWluZHMg\n" +
            "LSBpbGFiLnQxHjAcBgNVBAsTFUNlcnRpZmljYXRlIEF1dGhvcml0eTEjMCEGA1UE\n" +
            "AxMaYm9zcy53YWxsMi5pbGFidC5pbWluZHMuYmUxKjAoBgkqhkiG9w0BCQEWG3Z3\n" +
            "YWxsLW9wc0BhdGxhbnRpcy51Z2VudC5iZTAeFw0xNTExMDMwODA2NDdaFw0yMTA0\n" +
            "MjUwOTA2NDhaMIG1MQswCQYDVQQGEwJCRTELMAkGA1UECBMCT1YxGDAWBgNVBAoT\n" +
            "D2lNaW5kcyAtIGlsYWIudDEkMCIGA1UECxMbaW1pbmRzLXdhbGwyLnRvVWU5cUds\n" +
            "aHZ4OEp0MS0wKwYDVQQDEyQzNjFmOWU2Zi04MjBhLTExZTUtOWQ1My0wMDE1MTdi\n" +
            "ZWNkYzExKjAoBgkqhkiG9w0BCQEWG3dpbS52YW5kZW1lZXJzc2NoZUB1Z2VudC5i\n" +
            "ZTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAy7nqgd2BhH+xyq33O+omgMUW\n" +
            "43klUOA8J4JRonu6IcpezNrw+A0qPYMcz96aKQPxNWSjBaWkUJzCTNVvVvDEKSwI\n" +
            "uBQMzDGOHfSj9bXmfKo0/aWjX+u46OJkHLwbJ/B28y0f6RiV1i2jTTjI/0lK3wLW\n" +
            "0lkPb76r2Jg3d62dyosCAwEAAaOBsDCBrTAdBgNVHQ4EFgQU0KBZWHwguvx9/5Tt\n" +
            "bNyHTE+gOrAwfgYDVR0RBHcwdYZEdXJuOnB1YmxpY2lkOklETit3YWxsMi5pbGFi\n" +
            "dC5pbWluZHMuYmU6ZmVkNGZpcmUrc2xpY2UrdG9VZTlxR2xodng4SnSGLXVybjp1\n" +
            "dWlkOjM2MWY5ZTZmLTgyMGEtMTFlNS05ZDUzLTAwMTUxN2JlY2RjMTAMBgNVHRMB\n" +
            "Af8EAjAAMA0GCSqGSIb3DQEBBAUAA4GBAEv1D2hLX4LxjqwoOnX24LGYEhkWP0wZ\n" +
            "dL7eP1X94CaGAZReADpRJzYogIJG7ZAFh4bn7qIB5k5ooRt8VdOhbjFnwU9PvU1x\n" +
            "LwoknVJ+uqtmW16aLzR8MKVXjft/Q2c2SosN55s9bzCx0N064ESPWrmGrUtuTaVx\n" +
            "LYSV/EC2gZjD\n" +
            "-----END CERTIFICATE-----\n";
}
