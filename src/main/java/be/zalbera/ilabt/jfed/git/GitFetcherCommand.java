/*
 * Holds the immutable description of one fetch: repo URL, optional sub-directory and branch,
 * optional auth, target directory and two behaviour flags. GitFetcherCommandBuilder creates it,
 * and GitFetcher.fetch reads the URL, sub-directory, branch, auth and target directory from its
 * getters.
 */
package be.zalbera.ilabt.jfed.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Description of what files from a git repository should be fetched to a local directory
 */
public class GitFetcherCommand {
    @Nonnull
    private final String gitUrl;
    @Nullable
    private final String repoSubDir;
    @Nullable
    private final String branch;

    @Nullable
    private final GitAuthPreferences.GitAuth gitAuth;

    /**
     * Nullable here, but GitFetcherCommandBuilder.build always supplies a directory, creating a
     * temporary one when none was set, and GitFetcher.fetch asserts it is non-null.
     */
    @Nullable
    private final File targetDir;
    private final boolean allowCreateDir;
    private final boolean overwriteFilesInDir;

    public GitFetcherCommand(@Nonnull String gitUrl,
                             @Nullable String repoSubDir,
                             @Nullable String branch,
                             @Nullable GitAuthPreferences.GitAuth gitAuth,
                             @Nullable File targetDir,
                             boolean allowCreateDir, boolean overwriteFilesInDir) {
        this.gitUrl = gitUrl;
        this.repoSubDir = repoSubDir;
        this.branch = branch;
        this.gitAuth = gitAuth;
        this.targetDir = targetDir;
        this.allowCreateDir = allowCreateDir;
        this.overwriteFilesInDir = overwriteFilesInDir;
    }

    /**
     * Creates a fresh directory under the system temp location with the prefix "git-repo"; an
     * IOException is rethrown as an unchecked RuntimeException, so callers need no checked
     * handling.
     */
    public static File createTempDirectory() {
        File tmp;
        try {
            tmp = Files.createTempDirectory("git-repo").toFile();
        } catch (IOException e) {
            throw new RuntimeException("Could not create temporary dir for git repo files.", e);
        }
        return tmp;
    }

    @Nonnull
    public String getGitUrl() {
        return gitUrl;
    }

    @Nullable
    public String getRepoSubDir() {
        return repoSubDir;
    }

    @Nullable
    public String getBranch() {
        return branch;
    }

    @Nullable
    public GitAuthPreferences.GitAuth getGitAuth() {
        return gitAuth;
    }

    @Nullable
    public File getTargetDir() {
        return targetDir;
    }

    public boolean isAllowCreateDir() {
        return allowCreateDir;
    }

    public boolean isOverwriteFilesInDir() {
        return overwriteFilesInDir;
    }
}
