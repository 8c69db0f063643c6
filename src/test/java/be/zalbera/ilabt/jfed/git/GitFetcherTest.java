/*
 * Builds a bare git repository in a temporary folder and pushes an espec directory into it through
 * a clone. It then checks that GitFetcher and BundleFetcher both fetch that directory from the
 * repository's file URL. A second case starts a local SSH server that counts the keys offered to
 * it, and expects the ssh fetch to fail with none counted.
 */
package be.zalbera.ilabt.jfed.git;

import be.zalbera.ilabt.jfed.NodeSshServer;
import be.zalbera.ilabt.jfed.espec.bundle.BundleFetcher;
import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;

import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class GitFetcherTest {
    /**
     * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards, so repositories,
     * fetch targets and SSH server paths never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesESpecBundleFromLocalBareRepository() throws Exception {
        File bare = tmp.newFolder("bundle.git");
        // Naming the initial branch master keeps the bare repository's branch in line with the
        // master ref pushed below.
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        File work = tmp.newFolder("work");
        // Cloning sets up the origin remote that the push names, and try-with-resources closes the
        // clone once the push is done.
        try (Git git = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(work).call()) {
            new File(work, "espec").mkdirs();
            // The specification names request.rspec and data.txt, but only data.txt is written;
            // README lands outside the espec directory that the fetch commands select.
            Files.write(new File(work, "espec/experiment-specification.yml").toPath(), "version: 1.0-basic\nrspec: request.rspec\nupload: data.txt\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(work, "espec/data.txt").toPath(), "payload".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(work, "README").toPath(), "top".getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern(".").call();
            git.commit().setMessage("bundle").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.push().setRemote("origin").add("master").call();
        }

        File target = new File(tmp.getRoot(), "fetched");
        // The command string is the word git, the repository URL and the subdirectory to fetch;
        // the target directory does not exist yet, so creating it must be allowed.
        GitFetcherCommand command = GitFetcherCommandBuilder.fromString("git " + bare.toURI() + " espec").get()
                .setTargetDir(target).setAllowCreateDir(true).build();
        File dir = new GitFetcher(null).fetch(command);
        // fetch returns the espec subdirectory inside the target; both sides are made canonical so
        // different spellings of the same path still compare equal.
        assertEquals(new File(target, "espec/").getCanonicalFile(), dir.getCanonicalFile());

        // the same repository as an ESpec bundle
        ESpecBundle bundle = BundleFetcher.fetchGitRepoDir("git " + bare.toURI() + " espec");
        // File names resolve inside the espec directory, so data.txt is the file written at
        // espec/data.txt.
        assertEquals("payload", new String(bundle.getFileContent("data.txt"), StandardCharsets.UTF_8));
        ExperimentSpecification es = bundle.getExperimentSpecification();
        assertEquals("data.txt", es.getUploads().get(0).getSource().getValue());
    }

    /** A git server over SSH whose host key is in no known_hosts file is refused before the user's key is offered. */
    @Test
    public void sshFetchRefusesAnUnknownHostKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair user = generator.generateKeyPair();
        AtomicInteger authAttempts = new AtomicInteger();
        SshServer sshd = NodeSshServer.start(user.getPublic(), tmp.getRoot().toPath(), tmp.getRoot().toPath());
        PublickeyAuthenticator userKeyOnly = sshd.getPublickeyAuthenticator();
        // The wrapper counts every key the client offers and then defers to the authenticator the
        // server was started with, so the key check itself is unchanged.
        sshd.setPublickeyAuthenticator((name, key, session) -> authAttempts.incrementAndGet() > 0 && userKeyOnly.authenticate(name, key, session));
        try {
            String url = "ssh://git@127.0.0.1:" + sshd.getPort() + "/repo.git";
            GitFetcherCommand command = new GitFetcherCommandBuilder(url)
                    .setGitAuth(new GitAuthPreferences.GitAuthSsh(url, new String(KeyUtil.privateKeyToPem(user.getPrivate()))))
                    .setTargetDir(tmp.newFolder("ssh")).build();
            try {
                // Any RuntimeException counts as the refusal; fail throws an AssertionError, which
                // this catch does not take.
                new GitFetcher(null).fetch(command);
                fail("fetched from a server with an unknown host key");
            } catch (RuntimeException expected) {
            }
            assertEquals("authentication attempts at the unknown host", 0, authAttempts.get());
        } finally {
            sshd.stop(true);
        }
    }
}
