/*
 * Static factory methods that turn a directory, a local or downloaded archive, a git source, an
 * input stream, a byte array or a raw YAML string into an ESpecBundle. Most overloads only fill in
 * defaults and delegate: string paths and URLs become File or URL objects, and the presence check
 * defaults to true. The URL and git variants first put the bundle on local disk, as a temporary
 * file or a checkout directory, and then reuse fetchArchiveFile or fetchDir. When the check is on
 * and the bundle reports no experiment specification, an unchecked RuntimeException is thrown
 * rather than ESpecBundleInitException, except in the git path, which wraps it.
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

public class BundleFetcher {
    private final static Logger LOG = LoggerFactory.getLogger(BundleFetcher.class);
    /**
     * Every member is static, so the constructor is private to prevent instances.
     */
    private BundleFetcher() {
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull String dirname) throws ESpecBundleInitException {
        // A relative name resolves against the JVM working directory, as with any java.io.File.
        return fetchDir(new File(dirname),true);
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull String dirname, boolean testExperimentSpecificationPresence) throws ESpecBundleInitException {
        return fetchDir(new File(dirname), testExperimentSpecificationPresence);
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull File dir)  throws ESpecBundleInitException {
        return fetchDir(dir, true);
    }

    @Nonnull
    public static ESpecBundle fetchDir(@Nonnull File dir, boolean testExperimentSpecificationPresence)  throws ESpecBundleInitException {
        // With the check disabled, the bundle is returned even if it has no specification, so
        // callers must query isExperimentSpecificationPresent themselves.
        ESpecBundle res = new LocalDirESpecBundle(dir);
        if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
            // This is unchecked, so a caller that catches only ESpecBundleInitException will not
            // catch a missing specification here.
            throw new RuntimeException("experiment-specification.yaml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull String url) throws ESpecBundleInitException, InterruptedException {
        return fetchArchiveUrl(url, true);
    }
    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull String url,
                                              boolean testExperimentSpecificationPresence) throws ESpecBundleInitException, InterruptedException {
        try {
            // new URL rejects a string with no protocol or an unknown one, such as
            // "example/bundle.zip", and that failure reaches the caller as
            // ESpecBundleInitException rather than MalformedURLException.
            return fetchArchiveUrl(new URL(url), testExperimentSpecificationPresence);
        } catch (MalformedURLException e) {
            throw new ESpecBundleInitException("Invalid URL", e);
        }
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull URL url) throws ESpecBundleInitException, InterruptedException {
        return fetchArchiveUrl(url, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchiveUrl(@Nonnull URL url, boolean testExperimentSpecificationPresence) throws ESpecBundleInitException, InterruptedException {
        try {
            // The whole archive is downloaded to a local temporary file first, and
            // fetchArchiveFile then reads it from disk like any other archive.
            File tmpFile = IOUtils.urlToTmpFile(url);
            LOG.debug("Downloaded ESpecBundle to " + tmpFile.getPath());
            ESpecBundle res = fetchArchiveFile(tmpFile, testExperimentSpecificationPresence);
            // The RuntimeException thrown here is not an IOException, so it passes through the
            // catch below without being wrapped.
            if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
                throw new RuntimeException("experiment-specification.yaml is not present in bundle");
            }
            return res;
        } catch (IOException e) {
            // Download errors and archive read errors both arrive as IOException, so only the
            // attached cause tells them apart.
            throw new ESpecBundleInitException("Error downloading ESpecBundle", e);
        }
    }

    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec) throws ESpecBundleInitException, InterruptedException {
        // A null auth preference is passed on to the GitFetcher constructor unchanged.
        return fetchGitRepoDir(gitFetcherSpec, null, true);
    }
    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec, @Nullable GitAuthPreferences gitAuthPreferences) throws ESpecBundleInitException, InterruptedException {
        return fetchGitRepoDir(gitFetcherSpec, gitAuthPreferences, true);
    }
    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec,
                                              boolean testExperimentSpecificationPresence) throws ESpecBundleInitException, InterruptedException {
        return fetchGitRepoDir(gitFetcherSpec,null, testExperimentSpecificationPresence);
    }
    @Nonnull
    public static ESpecBundle fetchGitRepoDir(@Nonnull String gitFetcherSpec,
                                              @Nullable GitAuthPreferences gitAuthPreferences,
                                              boolean testExperimentSpecificationPresence) throws ESpecBundleInitException, InterruptedException {
        try {

            // An invalid spec string throws IllegalArgumentException, but the catch below rethrows
            // it as ESpecBundleInitException, as it does for any failure in this block except interruption.
            GitFetcherCommandBuilder c = GitFetcherCommandBuilder.fromString(gitFetcherSpec).orElseThrow(
                    () -> new IllegalArgumentException("gitFetcherSpec='" + gitFetcherSpec + "' is not a valid git source string")
            );
            // The target directory is set on the builder before build(), so the built command
            // carries it.
            c.setTargetDir(GitFetcherCommand.createTempDirectory());
            // The directory returned by fetch holds the checkout, and it is then opened as a plain
            // directory bundle.
            File gitRepoDir = new GitFetcher(gitAuthPreferences).fetch(c.build());
            IOUtils.deleteDirAtExit(gitRepoDir);
            LOG.debug("Downloaded ESpec From repo to " + gitRepoDir);
            // A missing specification is thrown inside this try, so the catch below wraps it as
            // ESpecBundleInitException, unlike in the other factories.
            ESpecBundle res = fetchDir(gitRepoDir, testExperimentSpecificationPresence);
            if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
                throw new RuntimeException("experiment-specification.yaml is not present in bundle");
            }
            return res;
        } catch (Exception e) {
            // The broad catch would otherwise wrap interruption too, so it is rethrown unchanged
            // and callers still see InterruptedException.
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            // The spec string is put into the message, so the failing source can be identified
            // from the log.
            throw new ESpecBundleInitException("Error downloading ESpecBundle from git repo '" + gitFetcherSpec + "'", e);
        }
    }

    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull String filename)  throws ESpecBundleInitException {
        return fetchArchiveFile(filename, true);
    }
    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull File filename)  throws ESpecBundleInitException {
        return fetchArchiveFile(filename, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull InputStream inputStream)  throws ESpecBundleInitException {
        return fetchArchive(inputStream, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull byte[] bytes)  throws ESpecBundleInitException {
        return fetchArchive(bytes, true);
    }

    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull String filename,  boolean testExperimentSpecificationPresence)  throws ESpecBundleInitException {
        ESpecBundle res = fetchArchiveFile(new File(filename), testExperimentSpecificationPresence);
        if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
            throw new RuntimeException("experiment-specification.yaml is not present in bundle");
        }
        return res;
    }
    @Nonnull
    public static ESpecBundle fetchArchiveFile(@Nonnull File filename,  boolean testExperimentSpecificationPresence)  throws ESpecBundleInitException {
        // The archive is opened from disk, and the check below decides whether a bundle without a
        // specification is accepted.
        ESpecBundle res = new LocalArchiveESpecBundle(filename);
        if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
            throw new RuntimeException("experiment-specification.yaml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull InputStream inputStream,  boolean testExperimentSpecificationPresence)  throws ESpecBundleInitException {
        ESpecBundle res = new InMemoryArchiveESpecBundle(inputStream);
        if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
            throw new RuntimeException("experiment-specification.yaml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fetchArchive(@Nonnull byte[] bytes,  boolean testExperimentSpecificationPresence)  throws ESpecBundleInitException {
        ESpecBundle res = new InMemoryArchiveESpecBundle(bytes);
        if(testExperimentSpecificationPresence && !res.isExperimentSpecificationPresent()) {
            throw new RuntimeException("experiment-specification.yaml is not present in bundle");
        }
        return res;
    }

    @Nonnull
    public static ESpecBundle fromDirect(@Nonnull String experimentSpecificationContent) {
        // There is no presence check and no flag here, because the given string itself is used as
        // the specification content.
        return new InMemorySimpleESpecBundle(experimentSpecificationContent);
    }

}
