/*
 * Builds the files needed to run ansible on a manifest's nodes and writes them to a directory or a
 * zip. getFilesToWrite gathers the inventory, the config, the private key and, if it converts, the
 * public key. The inventory is built by getAnsibleHostFileContent, which uses findLogin to look up
 * each node's login in the main manifest and then in the alternative manifests. Excluded nodes,
 * extra groups and alternative manifests are only read when files are generated, so they must be
 * added before a write call.
 */
package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files to run ansible on the nodes of a manifest: an inventory ("hosts", one line per node with its SSH
 * login, plus the node's ansible groups), the SSH key pair to log in with, and an "ansible.cfg" (which also sets the
 * SSH proxy, if any).
 */
public class AnsibleFileWriter {
    public static final String INVENTORY_FILENAME = "hosts";
    public static final String PRIVATE_KEY_FILENAME = "id_rsa";
    public static final String PUBLIC_KEY_FILENAME = "id_rsa.pub";
    public static final String CONFIG_FILENAME = "ansible.cfg";

    /**
     * One output file, held as its name and full text; privateFile makes writeFilesToDir restrict
     * the file to its owner, while the zip path ignores the flag.
     */
    public static class AnsibleFileInfo {
        private final String filename;
        private final String content;
        private final boolean privateFile;

        public AnsibleFileInfo(String filename, String content, boolean privateFile) {
            this.filename = filename;
            this.content = content;
            this.privateFile = privateFile;
        }

        public String getFilename() {
            return filename;
        }

        public String getContent() {
            return content;
        }

        /** @return true if only the owner may read the file (a private key) */
        public boolean isPrivateFile() {
            return privateFile;
        }
    }

    private final BasicStringRspec manifest;
    /**
     * Searched in insertion order, and only after the main manifest.
     */
    private final List<BasicStringRspec> altManifests = new ArrayList<>();
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    @Nullable
    private final GeniUser user;
    @Nullable
    private final JFedConnection.SshProxyInfo sshProxy;
    @Nullable
    private final String username;
    /**
     * Applies both to manifest nodes and to members of the extra groups.
     */
    private final Set<String> excludedClientIds = new LinkedHashSet<>();
    private final Map<String, List<String>> extraGroups = new LinkedHashMap<>();

    private AnsibleFileWriter(BasicStringRspec manifest, PrivateKey privateKey, PublicKey publicKey, @Nullable GeniUser user,
                              @Nullable JFedConnection.SshProxyInfo sshProxy, @Nullable String username) {
        this.manifest = manifest;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.user = user;
        this.sshProxy = sshProxy;
        this.username = username;
    }

    /**
     * @param username the node login to use; if null, the user's own login (or else the first login) of each node
     * @param sshProxy the proxy to reach the nodes through, or null
     */
    public static AnsibleFileWriter createWithCopiedPrivateKey(@Nonnull BasicStringRspec manifest, @Nonnull PrivateKey privateKey,
                                                               @Nonnull PublicKey publicKey, @Nullable GeniUser user,
                                                               @Nullable JFedConnection.SshProxyInfo sshProxy, @Nullable String username) {
        return new AnsibleFileWriter(manifest, privateKey, publicKey, user, sshProxy, username);
    }

    /** Another manifest to look for node logins in, for nodes the main manifest has no login for. */
    public void addAltBasicStringRspec(@Nonnull String manifestXml) {
        altManifests.add(new BasicStringRspec(manifestXml));
    }

    /** Leaves this node out of the inventory. */
    public void addExcludedClientId(@Nonnull String clientId) {
        excludedClientIds.add(clientId);
    }

    /** Adds groups (group name to node client ids) to the inventory. */
    public void addExtraGroups(@Nonnull Map<String, List<String>> groups) {
        // Repeated group names are merged, not replaced: adding {web:[a]} and then {web:[b,a]}
        // gives web -> [a,b,a], and the inventory's LinkedHashSet later reduces this to a and b.
        groups.forEach((g, nodes) -> extraGroups.computeIfAbsent(g, k -> new ArrayList<>()).addAll(nodes));
    }

    @Nullable
    private BasicStringRspec.LoginService findLogin(String uniqueId) {
        // Discards every message, so a manifest that lacks the node does not report an error while
        // later manifests are still being tried.
        BestNodeLoginFinder.Feedback quiet = new BestNodeLoginFinder.Feedback() {
            public void info(String s) { }

            public void error(String s) { }

            public void debug(String s) { }
        };
        // The main manifest comes first, so the first manifest with any SSH login for the node
        // wins, even if a later one has a login for the preferred username.
        List<BasicStringRspec> all = new ArrayList<>();
        all.add(manifest);
        all.addAll(altManifests);
        for (BasicStringRspec m : all) {
            BasicStringRspec.LoginService l = new BestNodeLoginFinder(m, username, user, quiet).findBestLogin(uniqueId);
            if (l != null)
                return l;
        }
        return null;
    }

    /** @return the ansible inventory: all nodes with a login, grouped in "nodes", their own groups and the extra groups */
    public String getAnsibleHostFileContent() {
        return getAnsibleHostFileContent(PRIVATE_KEY_FILENAME);
    }

    private String getAnsibleHostFileContent(String keyFile) {
        // Every included node is listed under [nodes]; the group sections follow after the loop.
        StringBuilder res = new StringBuilder("[nodes]\n");
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        for (BasicStringRspec.BasicNodeInfo node : manifest.getBasicNodeInfo()) {
            String name = node.getClientId();
            // A node is skipped if it has no client id, is excluded, or has no login in any
            // manifest.
            if (name == null || excludedClientIds.contains(name))
                continue;
            BasicStringRspec.LoginService login = findLogin(node.getUniqueId());
            if (login == null)
                continue;
            // A non-null username overrides the login's own user, even when the finder fell back
            // to another user's login; a sample line is "node0 ansible_host=h ansible_port=22
            // ansible_user=alice ansible_ssh_private_key_file=id_rsa".
            res.append(name).append(" ansible_host=").append(login.getHostname()).append(" ansible_port=").append(login.getPort())
                    .append(" ansible_user=").append(username != null ? username : login.getUsername())
                    .append(" ansible_ssh_private_key_file=").append(keyFile).append('\n');
            if (node.getAnsibleGroups() != null)
                for (String g : node.getAnsibleGroups())
                    groups.computeIfAbsent(g, k -> new LinkedHashSet<>()).add(name);
        }
        // Only exclusion is checked here, so an extra group may list nodes that have no login or
        // are not in the manifest.
        extraGroups.forEach((g, nodes) -> {
            for (String n : nodes)
                if (!excludedClientIds.contains(n))
                    groups.computeIfAbsent(g, k -> new LinkedHashSet<>()).add(n);
        });
        // Sections appear in first-seen order: groups from the nodes come first, then groups that
        // exist only as extra groups.
        groups.forEach((g, nodes) -> {
            res.append("\n[").append(g).append("]\n");
            nodes.forEach(n -> res.append(n).append('\n'));
        });
        return res.toString();
    }

    private String getConfigContent(boolean absolutePaths, File dir) {
        // With absolutePaths, the inventory path is resolved against dir so ansible can find it
        // from any working directory.
        StringBuilder res = new StringBuilder("[defaults]\nhost_key_checking = False\ninventory = ")
                .append(absolutePaths ? new File(dir, INVENTORY_FILENAME).getAbsolutePath() : INVENTORY_FILENAME).append('\n');
        if (sshProxy != null) {
            // The proxy hop logs in with the same private key as the nodes; the ssh placeholders
            // %h:%p with -W forward the connection to each target host and port.
            String key = absolutePaths ? new File(dir, PRIVATE_KEY_FILENAME).getAbsolutePath() : PRIVATE_KEY_FILENAME;
            res.append("\n[ssh_connection]\nssh_args = -o ProxyCommand=\"ssh -i ").append(key).append(" -o StrictHostKeyChecking=no -p ")
                    .append(sshProxy.getPort()).append(' ').append(sshProxy.getUsername()).append('@').append(sshProxy.getHostname())
                    .append(" -W %h:%p\"\n");
        }
        return res.toString();
    }

    /** @param absolutePaths refer to the other files by absolute path (only for {@link #writeFilesToDir(File)}) */
    public List<AnsibleFileInfo> getFilesToWrite(boolean absolutePaths) {
        // Passing "." means absolute paths resolve against the process's working directory.
        return getFilesToWrite(absolutePaths, new File("."));
    }

    private List<AnsibleFileInfo> getFilesToWrite(boolean absolutePaths, File dir) {
        List<AnsibleFileInfo> res = new ArrayList<>();
        // The key path here is built the same way as in getConfigContent, so the inventory and the
        // config point at the same key file.
        res.add(new AnsibleFileInfo(INVENTORY_FILENAME, getAnsibleHostFileContent(
                absolutePaths ? new File(dir, PRIVATE_KEY_FILENAME).getAbsolutePath() : PRIVATE_KEY_FILENAME), false));
        res.add(new AnsibleFileInfo(CONFIG_FILENAME, getConfigContent(absolutePaths, dir), false));
        res.add(new AnsibleFileInfo(PRIVATE_KEY_FILENAME, new String(KeyUtil.privateKeyToAnyPem(privateKey)), true));
        String pub = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(publicKey);
        // When the public key cannot be converted, it is left out, so the list holds three or four
        // entries.
        if (pub != null)
            res.add(new AnsibleFileInfo(PUBLIC_KEY_FILENAME, pub + "\n", false));
        return res;
    }

    public void writeFilesToDir(@Nonnull File dir) throws IOException {
        // An existing directory is reused and its files of the same names are overwritten.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Could not create directory " + dir);
        for (AnsibleFileInfo f : getFilesToWrite(true, dir)) {
            File file = new File(dir, f.getFilename());
            Files.write(file.toPath(), f.getContent().getBytes(StandardCharsets.UTF_8));
            // Permissions are tightened only after the content has been written.
            if (f.isPrivateFile())
                IOUtils.assureUserOnlyPerms(file, true, true, false);
        }
    }

    /** @return a message telling what was written (or why it failed) */
    public String writeFilesToZip(@Nonnull File zipFile) {
        // Uses relative paths, because where the zip will be extracted is not known; I/O failures
        // come back as the returned message instead of an exception.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            Collection<AnsibleFileInfo> files = getFilesToWrite(false);
            for (AnsibleFileInfo f : files) {
                zip.putNextEntry(new ZipEntry(f.getFilename()));
                zip.write(f.getContent().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return "Wrote " + files.size() + " files to " + zipFile.getAbsolutePath();
        } catch (IOException e) {
            return "Error writing " + zipFile.getAbsolutePath() + ": " + e.getMessage();
        }
    }
}
