/*
 * Turns a FileSource into raw bytes by dispatching on its type: a lookup in the bundle, the source
 * value itself as UTF-8 text, a URL download, a file from a fetched git repository, or generated
 * random data or an RSpec request. The source, bundle, optional RSpec generator factory and
 * optional git auth preferences are all given at construction. Callers may ask isFast and isDir
 * before calling fetchBytes, which routes each type to one of the private fetchers or the public
 * generate methods. META sources, and GENERATED sources naming neither random nor rspec, cannot be
 * fetched and raise IllegalStateException.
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

/**
 * Class that figures out how to fetch a FileSource and does the actual fetching.
 */
public class FileFetcher {
    @Nonnull
    private final FileSource fileSource;
    @Nonnull
    private final ESpecBundle bundle;
    /**
     * Needed only by the two generateRspec methods, which throw a RuntimeException when it is
     * null.
     */
    @Nullable
    private final RSpecGeneratorFactory rSpecGeneratorFactory;
    /**
     * Handed unchanged to each GitFetcher built in fetchGitFile and may be null.
     */
    @Nullable
    private GitAuthPreferences gitAuthPreferences;

    public FileFetcher(@Nonnull FileSource fileSource, @Nonnull ESpecBundle bundle, @Nullable RSpecGeneratorFactory rSpecGeneratorFactory, @Nullable GitAuthPreferences gitAuthPreferences) {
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
     * True for types answered from memory or the bundle; DOWNLOAD, GIT and GITHUB return false
     * because they read through a URL or a git fetch. A new enum constant with no case here ends
     * in IllegalStateException.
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

    /**
     * Only BUNDLED, GIT and GITHUB sources can be directories; every other type answers false
     * without inspecting the value.
     */
    public boolean isDir() throws IOException {
        switch (fileSource.getType()) {
            case BUNDLED:
                return bundle.isDir(fileSource.getValue());
            case GIT:
            case GITHUB:
                // The cast throws ClassCastException if a GIT or GITHUB source is not a
                // GitFileSource; the assert runs only with assertions enabled and expects exactly
                // one of isDir and isFile to be true.
                GitFileSource gitFileSource = (GitFileSource)fileSource;
                assert(gitFileSource.isDir() != gitFileSource.isFile());
                return gitFileSource.isDir();
            default:
                return false;
        }
    }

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
                // Value field contains generator name
                switch (fileSource.getValue().toLowerCase()) {
                    case "random":
                        if (!(fileSource instanceof GeneratedRandomFileSource))
                            throw new IllegalStateException("Internal bug: random fileSource should be instance of GeneratedRandomFileSource, not " + fileSource.getClass().getName());
                        return generateRandom((GeneratedRandomFileSource)fileSource);
                    case "rspec":
                        // The type is checked before either cast, so a mismatched source fails
                        // with a message naming its class instead of a ClassCastException.
                        if (!((fileSource instanceof GeneratedRSpecFileSource) || (fileSource instanceof GeneratedStitchingTestRSpecFileSource))) {
                            throw new IllegalStateException("Internal bug: rspec fileSource should be instance of GeneratedRSpecFileSource or GeneratedStitchingTestRSpecFileSource, not " + fileSource.getClass().getName());
                        }
                        if (fileSource instanceof GeneratedRSpecFileSource)
                            return generateRspec((GeneratedRSpecFileSource) fileSource);
                        else
                            return generateRspec((GeneratedStitchingTestRSpecFileSource) fileSource);
                    default:
                        throw new IllegalStateException("fetchBytes should not be called for GENERATED " + fileSource.getValue());
                }
            default:
                throw new IllegalStateException("Unsupported FileSource type: " + fileSource.getType().name());
        }
    }

    /**
     * The access manager and node count are always passed on, while each optional setting reaches
     * the generator only when non-empty or non-null, leaving the generator's own value otherwise.
     * The request text is returned as UTF-8 bytes.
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
        if (fileSource.getLink() != null)
            gen.setLink(fileSource.getLink());
        if (fileSource.getLinkStartIpIndex() != null)
            gen.setLinkStartIpIndex(fileSource.getLinkStartIpIndex());
        if (fileSource.getLinkSubnet() != null)
            gen.setLinkSubnet(fileSource.getLinkSubnet());
        String rspec = gen.generateRequest();
        return rspec.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Same pattern as the single-AM variant, but for a generator spanning several AMs; only the AM
     * list is always set.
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
        if (fileSource.getResourceClasses() != null)
            gen.setResourceClasses(fileSource.getResourceClasses());
        String rspec = gen.generateRequest();
        return rspec.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The format is trimmed and lowercased, so " Base64 " selects the base64 case. For password,
     * base64 and alphanum the generated string is returned as UTF-8 bytes; an unknown format
     * raises IllegalStateException.
     */
    public static byte[] generateRandom(GeneratedRandomFileSource fileSource) {
        final String format = fileSource.getFormat();
        final int len = fileSource.getLength();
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
        // The source value is used as the path of the file inside the bundle.
        return bundle.getFileContent(fileSource.getValue());
    }

    @Nonnull
    private byte[] fetchDirect() {
        // For DIRECT sources the value is the file content itself.
        return fileSource.getValue().getBytes(StandardCharsets.UTF_8);
    }

    @Nonnull
    private byte[] fetchDownload() {
        // Both checked exceptions are wrapped in RuntimeException with the URL in the message.
        // MalformedURLException must be caught first because it is a subclass of IOException.
        try {
            URL url = new URL(fileSource.getValue());
            return IOUtils.urlToByteArray(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL: " + fileSource.getValue(), e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading URL: " + fileSource.getValue(), e);
        }
    }

    @Nonnull
    private byte[] fetchGitFile() {
        // The asserts only run with assertions enabled, so the explicit check below is what stops
        // a directory source or one without a filename from being fetched.
        GitFileSource gitFileSource = (GitFileSource)fileSource;
        assert(gitFileSource.isFile());
        assert(!gitFileSource.isDir());
        assert(gitFileSource.getFilename() != null);
        if (!gitFileSource.isFile() || gitFileSource.getFilename() == null)
            throw new IllegalArgumentException("Cannot fetch bytes of a directory");

        GitFetcherCommandBuilder commandBuilder = new GitFetcherCommandBuilder()
                .setGitUrl(gitFileSource.getGitUrl())
                .setBranch(gitFileSource.getBranch())
                .setRepoSubDir(gitFileSource.getRepoSubDir())
                .setUsername(gitFileSource.getUsername())
                .setPassword(gitFileSource.getPassword())
                .setPrivateKeyPemFile(gitFileSource.getPrivateKeyPem());
        GitFetcherCommand command = commandBuilder.build();

        assert(gitFileSource.isFile());
        assert(!gitFileSource.isDir());
        assert(gitFileSource.getFilename() != null);

        // The fetcher returns a local directory holding the repository content, and the filename
        // is resolved relative to it; a missing file raises RuntimeException rather than yielding
        // empty bytes.
        GitFetcher fetcher = new GitFetcher(gitAuthPreferences);
        File localDir = fetcher.fetch(command);
        File localFile = new File(localDir, gitFileSource.getFilename());
        if (!localFile.exists())
            throw new RuntimeException("Target file does not exist in downloaded git repo");

        try {
            return IOUtils.fileToByteArray(localFile);
        } catch (IOException e) {
            throw new RuntimeException("Error reading File downloaded from git", e);
        }
    }

    @Nonnull
    private byte[] fetchGithubFile() {
        // GITHUB sources take the same git path as GIT ones.
        return fetchGitFile();
    }
}
