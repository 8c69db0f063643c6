/*
 * Generates an RSA key pair and has AnsibleFileWriter write the ansible files for a one-node
 * manifest into a temporary folder. It then checks that the inventory's host line points at the
 * copied private key by its absolute path.
 */
package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertTrue;

/** The files written to a directory name each other by absolute path, so ansible can run from any working directory. */
public class AnsibleFileWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void inventoryInDirNamesPrivateKeyByAbsolutePath() throws Exception {
        String manifest;
        try (InputStream in = getClass().getResourceAsStream("/rspec/manifest-one-node.xml")) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // The key's content is never checked, only the path of the file it is written to.
        gen.initialize(2048);
        KeyPair keyPair = gen.generateKeyPair();
        File dir = tmp.newFolder("ansible");
        // The login name passed last appears as ansible_user in the inventory.
        AnsibleFileWriter.createWithCopiedPrivateKey(new BasicStringRspec(manifest), keyPair.getPrivate(), keyPair.getPublic(), null, null, "alice")
                .writeFilesToDir(dir);
        String hosts = new String(Files.readAllBytes(new File(dir, AnsibleFileWriter.INVENTORY_FILENAME).toPath()), StandardCharsets.UTF_8);
        String key = new File(dir, AnsibleFileWriter.PRIVATE_KEY_FILENAME).getAbsolutePath();
        // Host name and port come from the manifest. The trailing \n requires the absolute key
        // path to end the line, with nothing appended.
        assertTrue(hosts, hosts.contains("server ansible_host=n1.wall2.example.org ansible_port=22 ansible_user=alice ansible_ssh_private_key_file=" + key + "\n"));
    }
}
