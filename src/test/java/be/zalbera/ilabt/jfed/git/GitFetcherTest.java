package be.zalbera.ilabt.jfed.git;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class GitFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesSubDirOfBranchFromLocalBareRepository() throws Exception {
        File bare = tmp.newFolder("bundle.git");
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        File work = tmp.newFolder("work");
        try (Git git = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(work).call()) {
            new File(work, "espec").mkdirs();
            Files.write(new File(work, "espec/experiment-specification.yml").toPath(), "version: 1.0-basic\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(work, "README").toPath(), "top".getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern(".").call();
            git.commit().setMessage("bundle").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.push().setRemote("origin").add("master").call();
        }

        File target = new File(tmp.getRoot(), "fetched");
        GitFetcherCommand command = GitFetcherCommandBuilder.fromString("git " + bare.toURI() + " espec").get()
                .setTargetDir(target).setAllowCreateDir(true).build();
        File dir = new GitFetcher(null).fetch(command);

        assertEquals(new File(target, "espec/").getCanonicalFile(), dir.getCanonicalFile());
        assertEquals("version: 1.0-basic\n", new String(Files.readAllBytes(new File(dir, "experiment-specification.yml").toPath()), StandardCharsets.UTF_8));
    }
}
