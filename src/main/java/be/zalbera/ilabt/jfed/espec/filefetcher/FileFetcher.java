/*
 * Turns a FileSource into its content bytes, taking a different path for each source type: a
 * lookup in the bundle, the literal value, a URL download, a git checkout, or data generated
 * locally (random data or an RSpec). Before fetching, callers can use isFast and isDir. isFast
 * returns false for DOWNLOAD, GIT and GITHUB, the types fetched from a URL or repository. isDir
 * reports whether the source names a directory rather than a single file. fetchBytes dispatches on
 * the type and returns the content. The RSpec generator factory and the git auth preferences are
 * optional. RSpec generation throws without a factory, and META sources are always rejected by
 * fetchBytes.
 */
package be.zalbera.ilabt.jfed.espec.filefetcher;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.GeneratedRSpecFileSource;
import be.zalbera.ilabt.jfed.espec.model.GeneratedRandomFileSource;
import be.zalbera.ilabt.jfed.espec.model.GeneratedStitchingTestRSpecFileSource;
import be.zalbera.ilabt.jfed.espec.model.GitFileSource;
import be.zalbera.ilabt.jfed.git.GitAuthPreferences;
import be.zalbera.ilabt.jfed.git.GitFetcher;
import be.zalbera.ilabt.jfed.git.GitFetcherCommand;
import be.zalbera.ilabt.jfed.git.GitFetcherCommandBuilder;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FileFetcher {
    @Nonnull
    private final FileSource fileSource;
    @Nonnull
    private final ESpecBundle bundle;
    /**
     * When null, GENERATED rspec sources cannot be fetched, because both generateRspec overloads
     * throw a RuntimeException first.
     */
    @Nullable private final RSpecGeneratorFactory rSpecGeneratorFactory;
    /**
     * Handed to every GitFetcher created in fetchGitFile. It is null when the two-argument
     * constructor is used.
     */
    @Nullable private GitAuthPreferences gitAuthPreferences;

    public FileFetcher(@Nonnull FileSource fileSource, @Nonnull ESpecBundle bundle) {
        // Leaves both optional collaborators null, so RSpec generation is unavailable and git
        // fetches get null auth preferences.
        this(fileSource, bundle, null, null);
    }

    public FileFetcher(@Nonnull FileSource fileSource,
                       @Nonnull ESpecBundle bundle,
                       @Nullable RSpecGeneratorFactory rSpecGeneratorFactory,
                       @Nullable GitAuthPreferences gitAuthPreferences) {
        this.fileSource = fileSource;
        this.bundle = bundle;
        this.rSpecGeneratorFactory = rSpecGeneratorFactory;
        this.gitAuthPreferences = gitAuthPreferences;
    }

    @Nonnull
    public FileSource getFileSource() {
        return fileSource;
    }

    @Nonnull
    public ESpecBundle getBundle() {
        return bundle;
    }

    /**
     * True for the types resolved in memory or from the bundle. A type without a case throws
     * IllegalStateException, so a new FileSource type needs a case here. META reports true even
     * though fetchBytes rejects it.
     */
    public boolean isFast() {
        switch (fileSource.getType()) {
            case BUNDLED:
                return true;
            case DIRECT:
                return true;
            case DOWNLOAD:
                return false;
            case GIT:
                return false;
            case GITHUB:
                return false;
            case META:
                return true;
            case GENERATED:
                return true;
            default:
                throw new IllegalStateException("Unsupported FileSource type: " + fileSource.getType().name());
        }
    }

    /** for git and bundled dir, return true.
     * For download and direct filesource, return false.
     *
     * @return true if it will fetch a directory, false if it will fetch a single file.
     */
    public boolean isDir() throws IOException {
        // BUNDLED defers to the bundle, which may throw IOException. Unlike isFast, META and
        // unknown types return false rather than throwing.
        switch (fileSource.getType()) {
            case BUNDLED:
                return bundle.isDir(fileSource.getValue());
            case DOWNLOAD:
                return false;
            case DIRECT:
                return false;
            case GIT:
            case GITHUB:
                // Assumes GIT and GITHUB sources are GitFileSource instances; any other class
                // fails the cast. The assert requires exactly one of isDir and isFile to hold, and
                // it is only checked when assertions are enabled.
                GitFileSource gitFileSource = (GitFileSource) fileSource;
                assert (gitFileSource.isDir() != gitFileSource.isFile());
                return gitFileSource.isDir();
            case GENERATED:
                return false;
            case META: //META must not occur in FileFetcher
            default:
                return false;
        }
    }

    /**
     * Each branch returns the complete content in memory. GIT and GITHUB sources must name a
     * single file, not a directory.
     */
    @Nonnull
    public byte[] fetchBytes() throws IOException {
        switch (fileSource.getType()) {
            case BUNDLED:
                return fetchBundled();
            case DIRECT:
                return fetchDirect();
            case DOWNLOAD:
                return fetchDownload();
            case GIT:
                return fetchGitFile();
            case GITHUB:
                return fetchGithubFile();
            case META:
                throw new IllegalStateException("fetchBytes should not be called for META " + fileSource.getValue());
            case GENERATED:
                // The value picks the generator and is matched case-insensitively, so "Random" and
                // "RANDOM" both go to generateRandom. The instanceof checks make sure the source
                // carries the extra generator parameters, and a mismatch between value and class
                // is reported as an internal bug.
                switch (fileSource.getValue().toLowerCase()) {
                    case "random":
                        if (fileSource instanceof GeneratedRandomFileSource)
                            return generateRandom((GeneratedRandomFileSource)fileSource);
                        else
                            throw new IllegalStateException("Internal bug: random fileSource should be instance of GeneratedRandomFileSource, not " + fileSource.getClass().getName());
                    case "rspec":
                        // The outer check admits either RSpec source class; the inner check picks
                        // the matching generateRspec overload.
                        if (fileSource instanceof GeneratedRSpecFileSource || fileSource instanceof GeneratedStitchingTestRSpecFileSource) {
                            if (fileSource instanceof GeneratedRSpecFileSource) {
                                return generateRspec((GeneratedRSpecFileSource) fileSource);
                            } else {
                                return generateRspec((GeneratedStitchingTestRSpecFileSource) fileSource);
                            }
                        } else {
                            throw new IllegalStateException("Internal bug: rspec fileSource should be instance of GeneratedRSpecFileSource or GeneratedStitchingTestRSpecFileSource, not " + fileSource.getClass().getName());
                        }
                    default:
                        throw new IllegalStateException("fetchBytes should not be called for GENERATED " + fileSource.getValue());
                }
            default:
                throw new IllegalStateException("Unsupported FileSource type: " + fileSource.getType().name());
        }
    }

    /**
     * A fresh generator is created on each call. The AM and the node count are always set. Node
     * names, name prefix, resource class and disk image are passed only when present, and an empty
     * list or empty prefix counts as absent, so the generator's own defaults apply. getNodeNames
     * and getNodeNamePrefix must not return null here. The generated request text is returned as
     * UTF-8 bytes.
     */
    public byte[] generateRspec(GeneratedRSpecFileSource fileSource) {
        if (rSpecGeneratorFactory == null)
            throw new RuntimeException("Cannot generate RSpec: no rSpecGeneratorFactory registered");

        RSpecGenerator gen = rSpecGeneratorFactory.createRSpecGenerator();
        gen.setAm(fileSource.getAm());
        gen.setNodeCount(fileSource.getNodeCount());
        if (!fileSource.getNodeNames().isEmpty())
            gen.setNodeNames(fileSource.getNodeNames());
        if (!fileSource.getNodeNamePrefix().isEmpty())
            gen.setNodePrefix(fileSource.getNodeNamePrefix());
        if (fileSource.getResourceClass() != null)
            gen.setResourceClassIdPrefix(fileSource.getResourceClass());
        if (fileSource.getDiskImage() != null)
            gen.setDiskImage(fileSource.getDiskImage());

        String rspec = gen.generateRequest();
        return rspec.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stitching variant: it sets a list of AMs instead of one, and it has no node count, resource
     * class or disk image. Names and prefix follow the same skip-if-empty rule as the other
     * overload.
     */
    public byte[] generateRspec(GeneratedStitchingTestRSpecFileSource fileSource) {
        if (rSpecGeneratorFactory == null)
            throw new RuntimeException("Cannot generate RSpec: no rSpecGeneratorFactory registered");

        StitchingTestRSpecGenerator gen = rSpecGeneratorFactory.createStitchingTestRSpecGenerator();
        gen.setAms(fileSource.getAms());
        if (!fileSource.getNodeNames().isEmpty())
            gen.setNodeNames(fileSource.getNodeNames());
        if (!fileSource.getNodeNamePrefix().isEmpty())
            gen.setNodePrefix(fileSource.getNodeNamePrefix());

        String rspec = gen.generateRequest();
        return rspec.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Static, so it uses no fetcher state. The format is trimmed and lowercased before matching,
     * so " Base64 " selects base64. len counts characters for password and alphanum, random bytes
     * before encoding for base64, and raw bytes for binary. An unknown format throws
     * IllegalStateException quoting the untrimmed text.
     */
    public static byte[] generateRandom(GeneratedRandomFileSource fileSource) {
        String format = fileSource.getFormat();
        int len = fileSource.getLength();

        switch (format.trim().toLowerCase()) {
            case "password":
                return RandomDataGenerator.generatePassword(len).getBytes(StandardCharsets.UTF_8);
            case "binary":
                return RandomDataGenerator.generateBinary(len);
            case "base64":
                return RandomDataGenerator.generateBase64(len).getBytes(StandardCharsets.UTF_8);
            case "alphanum":
                return RandomDataGenerator.generateAlphaNum(len).getBytes(StandardCharsets.UTF_8);
            default:
                throw new IllegalStateException("generate:random does not support format \"" + format + "\"");
        }
    }

    @Nonnull
    private byte[] fetchBundled() throws IOException {
        // The source value is used as a path inside the bundle; read failures propagate as
        // IOException.
        return bundle.getFileContent(fileSource.getValue());
    }

    @Nonnull
    private byte[] fetchDirect() {
        // For DIRECT sources the value is itself the content, encoded as UTF-8.
        return fileSource.getValue().getBytes(StandardCharsets.UTF_8);
    }

    @Nonnull
    private byte[] fetchDownload() {
        // Both failures are wrapped in unchecked exceptions, so this method declares no
        // IOException. MalformedURLException is a subclass of IOException, so its catch must come
        // first to keep the "Invalid URL" message.
        try {
            URL url = new URL(fileSource.getValue());

            return IOUtils.urlToByteArray(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL", e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading URL", e);
        }
    }


    @Nonnull
    private byte[] fetchGitFile() {
        // The asserts only run with assertions enabled. The if below enforces the same rule at
        // runtime and throws IllegalArgumentException for directory sources or a missing filename.
        GitFileSource gitFileSource = (GitFileSource) fileSource;
        assert (gitFileSource.isFile());
        assert (!gitFileSource.isDir());
        assert (gitFileSource.getFilename() != null);

        if (!gitFileSource.isFile() || gitFileSource.getFilename()==null)
            throw new IllegalArgumentException("Cannot fetch bytes of a directory");

        // Repository location, branch, subdirectory and credentials are all copied from the source
        // into the fetch command.
        GitFetcherCommandBuilder commandBuilder = new GitFetcherCommandBuilder()
                .setGitUrl(gitFileSource.getGitUrl())
                .setBranch(gitFileSource.getBranch())
                .setRepoSubDir(gitFileSource.getRepoSubDir())
                .setUsername(gitFileSource.getUsername())
                .setPassword(gitFileSource.getPassword())
                .setPrivateKeyPemFile(gitFileSource.getPrivateKeyPem());

        GitFetcherCommand command = commandBuilder.build();

        assert (gitFileSource.isFile());
        assert (!gitFileSource.isDir());
        assert (gitFileSource.getFilename() != null);

        // The filename is resolved against the local directory returned by fetch. A missing file
        // becomes a RuntimeException, and read errors are wrapped as well.
        GitFetcher fetcher = new GitFetcher(gitAuthPreferences);
        File localDir = fetcher.fetch(command);
        File localFile = new File(localDir, gitFileSource.getFilename());
        if (!localFile.exists()) {
            throw new RuntimeException("Target file does not exist in downloaded git repo");
        } else {
            try {
                return IOUtils.fileToByteArray(localFile);
            } catch (IOException e) {
                throw new RuntimeException("Error reading File downloaded from git", e);
            }
        }
    }

    @Nonnull
    private byte[] fetchGithubFile() {
        //internally a github file is like a git file.
        return fetchGitFile();
    }
}
