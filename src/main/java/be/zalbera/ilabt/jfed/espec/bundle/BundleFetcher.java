/*
 * Turns a directory, an archive (file, URL, stream or bytes), a git source or raw YAML text into
 * an ESpecBundle through static methods only. Each overload without the boolean flag passes true
 * to a fuller overload. URL and git sources are first copied to a local temporary file or
 * directory and then opened through fetchArchiveFile or fetchDir. After building a bundle, most
 * paths check for experiment-specification.yml and throw an unchecked RuntimeException when it is
 * missing, while download failures become ESpecBundleInitException.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.git.GitAuthPreferences;
import be.zalbera.ilabt.jfed.git.GitFetcher;
import be.zalbera.ilabt.jfed.git.GitFetcherCommand;
import be.zalbera.ilabt.jfed.git.GitFetcherCommandBuilder;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static factories that build an ESpecBundle from a directory, an archive (file, URL, stream or
 * bytes), a git source or raw YAML text. Overloads without the boolean always require
 * experiment-specification.yml to be present.
 */
public class BundleFetcher {
    /**
     * Used only for debug messages that show where downloaded content was stored.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BundleFetcher.class);

    /**
     * The private constructor stops instances from being created, since every member is static.
     */
    private BundleFetcher() {
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull String dirname) throws ESpecBundle.ESpecBundleInitException {
        // A relative name is resolved against the process working directory by File.
        return fetchDir(new File(dirname), true);
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull String dirname, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException {
        return fetchDir(new File(dirname), testExperimentSpecificationPresence);
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull File dir) throws ESpecBundle.ESpecBundleInitException {
        return fetchDir(dir, true);
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull File dir, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException {
        // The constructor already parses experiment-specification.yml if it is present, so a
        // malformed spec fails here whatever the flag is.
        ESpecBundle res = new LocalDirESpecBundle(dir);
        if (testExperimentSpecificationPresence) {
            // A missing spec file is reported as an unchecked RuntimeException, not
            // ESpecBundleInitException, so callers catching only the checked type will not see it.
            if (!res.isExperimentSpecificationPresent())
                throw new RuntimeException("experiment-specification.yml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull String url) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        return fetchArchiveUrl(url, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull String url, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        try {
            // A malformed URL string becomes the checked ESpecBundleInitException, matching
            // download failures.
            return fetchArchiveUrl(new URL(url), testExperimentSpecificationPresence);
        } catch (MalformedURLException e) {
            // The MalformedURLException is kept as the cause, so the bad input stays visible in
            // the stack trace.
            throw new ESpecBundle.ESpecBundleInitException("Invalid URL", e);
        }
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull URL url) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        return fetchArchiveUrl(url, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull URL url, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        try {
            // The archive is downloaded to a temporary file first and then opened like any local
            // archive file.
            File tmpFile = IOUtils.urlToTmpFile(url);
            // The temporary path is logged so the downloaded archive can be found on disk while
            // debugging.
            LOG.debug("Downloaded ESpecBundle to " + tmpFile.getPath());

            // With the flag set, fetchArchiveFile already runs the same presence check, so a
            // missing spec is reported from inside that call.
            ESpecBundle res = fetchArchiveFile(tmpFile, testExperimentSpecificationPresence);
            if (testExperimentSpecificationPresence) {
                if (!res.isExperimentSpecificationPresent())
                    throw new RuntimeException("experiment-specification.yml is not present in bundle");
            }
            return res;
        } catch (IOException e) {
            throw new ESpecBundle.ESpecBundleInitException("Error downloading ESpecBundle", e);
        }
    }

    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        // Passes null for the auth preferences, the same value a caller may pass explicitly to the
        // three-argument form.
        return fetchGitRepoDir(gitFetcherSpec, null, true);
    }

    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec, @Nullable GitAuthPreferences gitAuthPreferences) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        return fetchGitRepoDir(gitFetcherSpec, gitAuthPreferences, true);
    }

    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        return fetchGitRepoDir(gitFetcherSpec, null, testExperimentSpecificationPresence);
    }

    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec, @Nullable GitAuthPreferences gitAuthPreferences, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException, InterruptedException {
        try {
            // An unparseable source string becomes an IllegalArgumentException, which the catch
            // below turns into ESpecBundleInitException.
            GitFetcherCommandBuilder c = GitFetcherCommandBuilder.fromString(gitFetcherSpec).orElseThrow(
                    () -> new IllegalArgumentException("gitFetcherSpec='" + gitFetcherSpec + "' is not a valid git source string")
            );
            // Every call clones into a fresh temporary directory.
            c.setTargetDir(GitFetcherCommand.createTempDirectory());

            // A new GitFetcher is created on every call with the given preferences, which may be
            // null.
            GitFetcher gf = new GitFetcher(gitAuthPreferences);
            // build() is called after setTargetDir, so the built command carries the temporary
            // directory, and fetch returns the directory holding the clone.
            File gitRepoDir = gf.fetch(c.build());
            // The returned bundle reads file contents from this directory on demand, so the
            // directory has to outlive this method and is only scheduled for removal at exit.
            IOUtils.deleteDirAtExit(gitRepoDir);
            LOG.debug("Downloaded ESpec From repo to " + gitRepoDir);

            // Unlike the other paths, any RuntimeException from here on is caught below and
            // wrapped. This includes the IllegalArgumentException for malformed YAML and the
            // missing-spec error, so on this path both reach the caller as
            // ESpecBundleInitException.
            ESpecBundle res = fetchDir(gitRepoDir, testExperimentSpecificationPresence);
            if (testExperimentSpecificationPresence) {
                if (!res.isExperimentSpecificationPresent())
                    throw new RuntimeException("experiment-specification.yml is not present in bundle");
            }
            return res;
        } catch (Exception e) {
            // catch (Exception) would otherwise wrap the interruption as well, so it is rethrown
            // as is and callers can still react to InterruptedException.
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            // The source string is put into the message, so for gitFetcherSpec "x" the message
            // reads "Error downloading ESpecBundle from git repo 'x'".
            throw new ESpecBundle.ESpecBundleInitException("Error downloading ESpecBundle from git repo '" + gitFetcherSpec + "'", e);
        }
    }

    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull String filename) throws ESpecBundle.ESpecBundleInitException {
        return fetchArchiveFile(filename, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull File filename) throws ESpecBundle.ESpecBundleInitException {
        return fetchArchiveFile(filename, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull InputStream inputStream) throws ESpecBundle.ESpecBundleInitException {
        return fetchArchive(inputStream, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull byte[] bytes) throws ESpecBundle.ESpecBundleInitException {
        return fetchArchive(bytes, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull String filename, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException {
        // The File overload called here already applies the same check whenever the flag is true.
        ESpecBundle res = fetchArchiveFile(new File(filename), testExperimentSpecificationPresence);
        if (testExperimentSpecificationPresence) {
            if (!res.isExperimentSpecificationPresent())
                throw new RuntimeException("experiment-specification.yml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull File filename, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException {
        // The constructor is the only step in this method that can raise the checked
        // ESpecBundleInitException; the presence check below throws only the unchecked
        // RuntimeException.
        ESpecBundle res = new LocalArchiveESpecBundle(filename);
        if (testExperimentSpecificationPresence) {
            if (!res.isExperimentSpecificationPresent())
                throw new RuntimeException("experiment-specification.yml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull InputStream inputStream, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException {
        // The stream is handed to the bundle as is; bundles built from a byte array or a file get
        // a supplier for new streams instead.
        ESpecBundle res = new InMemoryArchiveESpecBundle(inputStream);
        if (testExperimentSpecificationPresence) {
            if (!res.isExperimentSpecificationPresent())
                throw new RuntimeException("experiment-specification.yml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull byte[] bytes, boolean testExperimentSpecificationPresence) throws ESpecBundle.ESpecBundleInitException {
        // Unlike the stream overload, this form gives the bundle the whole archive as a byte
        // array, so it does not depend on a stream's position.
        ESpecBundle res = new InMemoryArchiveESpecBundle(bytes);
        if (testExperimentSpecificationPresence) {
            if (!res.isExperimentSpecificationPresent())
                throw new RuntimeException("experiment-specification.yml is not present in bundle");
        }
        return res;
    }

    /**
     * The text is wrapped in a bundle directly, with no presence check and no checked exception
     * declared, so errors in the YAML are not reported by this method itself.
     */
    @Nonnull
    public static ESpecBundle fromDirect(@Nonnull String experimentSpecificationContent) {
        return new InMemorySimpleESpecBundle(experimentSpecificationContent);
    }
}
