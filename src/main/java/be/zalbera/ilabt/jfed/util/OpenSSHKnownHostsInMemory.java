package be.zalbera.ilabt.jfed.util;

import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.security.PublicKey;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * Verifies an SSH host key against known_hosts text held in memory: one or more lines of the form
 * "[hosts] keytype base64key [comment]" (the host names are not checked, only the key).
 */
public class OpenSSHKnownHostsInMemory implements HostKeyVerifier {
    private static final Logger LOG = LoggerFactory.getLogger(OpenSSHKnownHostsInMemory.class);
    private final Set<String> knownKeys = new HashSet<>();

    public OpenSSHKnownHostsInMemory(String knownHosts) {
        for (String line : knownHosts.split("\\r?\\n")) {
            String[] tokens = line.trim().split("\\s+");
            for (int i = 0; i + 1 < tokens.length; i++)
                if (tokens[i].startsWith("ssh-") || tokens[i].startsWith("ecdsa-"))
                    knownKeys.add(tokens[i + 1]);
        }
    }

    @Override
    public boolean verify(String hostname, int port, PublicKey key) {
        String presented = Base64.getEncoder().encodeToString(new Buffer.PlainBuffer().putPublicKey(key).getCompactData());
        boolean ok = knownKeys.contains(presented);
        if (!ok)
            LOG.warn("Host key of " + hostname + ":" + port + " does not match the known host key");
        return ok;
    }
}
