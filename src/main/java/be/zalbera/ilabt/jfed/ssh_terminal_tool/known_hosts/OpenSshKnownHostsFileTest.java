/*
 * Tests that OpenSshKnownHostsFile writes host keys to a file as OpenSSH known_hosts lines and
 * recognises them later. Each test makes its own temporary file, so no test sees another's
 * entries. Entries are added through addKnownHost or written directly with IOUtils.stringToFile.
 * They are then checked by reading the file back as text or by calling knowsHost. The expectations
 * show that addKnownHost accepts a bare base64 key, a full "host type key [comment]" line, or the
 * same tokens scattered over whitespace and newlines, and in each case the file holds "host
 * ssh-rsa key".
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.known_hosts;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

public class OpenSshKnownHostsFileTest {

    @Test
    public void testAddKnownHost() throws Exception {

        // createTempFile returns a new empty file, so the instance starts with no entries.
        // deleteOnExit removes it only when the JVM exits, not when the test ends.
        File tmpFile = File.createTempFile("test_known_hosts", ".tmp");
        tmpFile.deleteOnExit();

        OpenSshKnownHostsFile openSshKnownHostsFile = new OpenSshKnownHostsFile(tmpFile);
        openSshKnownHostsFile.addKnownHost("example.com", "example.com ssh-rsa AAAAB3test/Ua0=");
        // The trailing "comment" token is not asserted below. containsString checks only the host,
        // type and key, so this passes whether the comment is kept or dropped.
        openSshKnownHostsFile.addKnownHost("example.net", "example.net ssh-rsa AAAAB3test2FFF= comment");

        String knowHostContent = IOUtils.fileToString(tmpFile);

        assertThat(knowHostContent, containsString("example.com ssh-rsa AAAAB3test/Ua0="));
        assertThat(knowHostContent, containsString("example.net ssh-rsa AAAAB3test2FFF="));
    }
    @Test
    public void testAddKnownHost2() throws Exception {

        File tmpFile = File.createTempFile("test_known_hosts", ".tmp");
        tmpFile.deleteOnExit();

        OpenSshKnownHostsFile openSshKnownHostsFile = new OpenSshKnownHostsFile(tmpFile);
        // Only the base64 key is supplied. The assertions still expect "example.com ssh-rsa
        // AAAAB3test/Ua0=", so the host name comes from the first argument and the key type
        // ssh-rsa is filled in.
        openSshKnownHostsFile.addKnownHost("example.com", "AAAAB3test/Ua0=");
        openSshKnownHostsFile.addKnownHost("example.net", "AAAAB3test2FFF=");

        String knowHostContent = IOUtils.fileToString(tmpFile);

        assertThat(knowHostContent, containsString("example.com ssh-rsa AAAAB3test/Ua0="));
        assertThat(knowHostContent, containsString("example.net ssh-rsa AAAAB3test2FFF="));
    }
    @Test
    public void testAddKnownHost3() throws Exception {

        File tmpFile = File.createTempFile("test_known_hosts", ".tmp");
        tmpFile.deleteOnExit();

        OpenSshKnownHostsFile openSshKnownHostsFile = new OpenSshKnownHostsFile(tmpFile);
        // The tokens are split by newlines and runs of spaces, yet the expected line has exactly
        // one space between host, type and key. The input must therefore be collapsed to
        // single-space separated tokens.
        openSshKnownHostsFile.addKnownHost("example.com", "\n      example.com ssh-rsa\n      AAAAB3test/Ua0=\n");
        // Leading blank lines, padding around "example.net" and trailing newlines must all
        // disappear. The extra spaces after the host name would otherwise break the containsString
        // match below.
        openSshKnownHostsFile.addKnownHost("example.net", "\n   \n  example.net  \n  ssh-rsa\n   \nAAAAB3test2FFF=\ncomment\n\n\n");

        String knowHostContent = IOUtils.fileToString(tmpFile);

        assertThat(knowHostContent, containsString("example.com ssh-rsa AAAAB3test/Ua0="));
        assertThat(knowHostContent, containsString("example.net ssh-rsa AAAAB3test2FFF="));

        // Bare-key lookups: a key that differs by a single character (test3 versus test2, test5/
        // versus /) must not match, so comparison is on the whole key.
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test5/Ua0="),     is(false));
    }

    @Test
    public void testKnowsHost() throws Exception {

        File tmpFile = File.createTempFile("test_known_hosts", ".tmp");
        tmpFile.deleteOnExit();

        OpenSshKnownHostsFile openSshKnownHostsFile = new OpenSshKnownHostsFile(tmpFile);
        openSshKnownHostsFile.addKnownHost("example.com", "example.com ssh-rsa AAAAB3test/Ua0=");
        openSshKnownHostsFile.addKnownHost("example.net", "example.net ssh-rsa AAAAB3test2FFF= comment");

        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "example.com ssh-rsa AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.net ssh-rsa AAAAB3test2FFF= comment"),       is(true));
        // The query line names example.org, but the match is made on the host argument example.net
        // and the base64 key. The host written inside the supplied line is ignored.
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.org ssh-rsa AAAAB3test2FFF="),       is(true)); //known, based on base64!
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.org ssh-rsa AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "example.com ssh-rsa AAAAB3test5/Ua0="),     is(false));
        // A bare key and a full line are interchangeable as query input. Both give the same result
        // because only the base64 key is compared.
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test5/Ua0="),     is(false));
    }

    @Test
    public void testKnowsHost2() throws Exception {

        File tmpFile = File.createTempFile("test_known_hosts", ".tmp");
        tmpFile.deleteOnExit();

        OpenSshKnownHostsFile openSshKnownHostsFile = new OpenSshKnownHostsFile(tmpFile);
        openSshKnownHostsFile.addKnownHost("example.com", "AAAAB3test/Ua0=");
        openSshKnownHostsFile.addKnownHost("example.net", "AAAAB3test2FFF=");

        // Mirrors testKnowsHost, but the entries were stored from bare keys. The same answers show
        // that lookups do not depend on how the key was first supplied.
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "example.com ssh-rsa AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.net ssh-rsa AAAAB3test2FFF= comment"),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.org ssh-rsa AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.org ssh-rsa AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "example.com ssh-rsa AAAAB3test5/Ua0="),     is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test5/Ua0="),     is(false));
    }
    @Test
    public void testKnowsHost3() throws Exception {

        File tmpFile = File.createTempFile("test_known_hosts", ".tmp");
        tmpFile.deleteOnExit();

        // Written directly in OpenSSH format, bypassing addKnownHost. Each host field is a
        // comma-separated list of names, the first line ends with a comment, and the second line
        // has no final newline.
        String content = "example.com,127.0.0.1 ssh-rsa AAAAB3test/Ua0= testkey\n" +
                "127.0.0.2,example.net ssh-rsa AAAAB3test2FFF=";

        IOUtils.stringToFile(tmpFile, content);

        // The instance is created after the file already holds content, so these entries must be
        // read from the existing file rather than added in memory.
        OpenSshKnownHostsFile openSshKnownHostsFile = new OpenSshKnownHostsFile(tmpFile);


        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "example.com ssh-rsa AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("127.0.0.1",  "example.com ssh-rsa AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.net ssh-rsa AAAAB3test2FFF= comment"),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("127.0.0.2", "example.net ssh-rsa AAAAB3test2FFF= comment"),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.org ssh-rsa AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "example.org ssh-rsa AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "example.com ssh-rsa AAAAB3test5/Ua0="),     is(false));
        // A host alias still needs the exact key; the one-character difference in test5 gives
        // false here as it does for example.com.
        assertThat(openSshKnownHostsFile.knowsHost("127.0.0.1",  "example.com ssh-rsa AAAAB3test5/Ua0="),     is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("127.0.0.1",  "AAAAB3test/Ua0="),           is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("127.0.0.2", "AAAAB3test2FFF="),       is(true));
        assertThat(openSshKnownHostsFile.knowsHost("example.net", "AAAAB3test3FFF="),       is(false));
        assertThat(openSshKnownHostsFile.knowsHost("example.com",  "AAAAB3test5/Ua0="),     is(false));
        assertThat(openSshKnownHostsFile.knowsHost("127.0.0.1",  "AAAAB3test5/Ua0="),     is(false));
    }


}
