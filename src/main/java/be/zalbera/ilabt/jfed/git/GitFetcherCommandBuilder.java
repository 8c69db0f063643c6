/*
 * Collects fetch settings through chained setters and turns them into a GitFetcherCommand in
 * build. Credentials arrive either as a ready GitAuth or as raw username, password or private key
 * values, and the setters refuse to mix these two forms. build checks that a URL is present,
 * supplies a temporary target directory when none was given, and converts raw credentials into a
 * GitAuth that fits the URL scheme. fromString parses a one-line "git"/"github" spec into a partly
 * filled builder.
 */
package be.zalbera.ilabt.jfed.git;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder to get a GitFetchCommand
 */
public class GitFetcherCommandBuilder {
    private String gitUrl;
    private String repoSubDir;
    private String branch;
    /**
     * Raw credentials stay here until build turns them into gitAuth; they are not passed to the
     * command directly.
     */
    private String username;
    private String password;
    private String privateKeyPemFile;

    private GitAuthPreferences.GitAuth gitAuth;

    private File targetDir;
    private boolean allowCreateDir;
    private boolean overwriteFilesInDir;

    public GitFetcherCommandBuilder() {
    }

    public static Optional<GitFetcherCommandBuilder> fromString(@Nonnull String command) {
        boolean isSpecialGit = command.trim().startsWith("git ");
        boolean isSpecialGithub = command.trim().startsWith("github ");
        if (!isSpecialGit && !isSpecialGithub)
            return Optional.empty(); // not a special git command

        String[] gitSourceSpecSplit = command.trim().split(" ");
        // Splitting on single spaces means that "git url" gives 2 parts and "git url subdir
        // branch" gives 4, and anything outside that range is rejected.
        if (gitSourceSpecSplit.length>4)
            throw new IllegalArgumentException("'"+command+"' has too many parts. Syntax: git[hub] https://<githubTLD>/<org>/<repo>.git [<subdir> [<branch>]]");
        if (gitSourceSpecSplit.length<2)
            throw new IllegalArgumentException("'"+command+"' has too few parts. Syntax: git[hub] https://<githubTLD>/<org>/<repo>.git [<subdir> [<branch>]]");

        assert gitSourceSpecSplit[0].trim().startsWith("git");
        String gitUrl = gitSourceSpecSplit[1];
        String subDir = gitSourceSpecSplit.length>2 ? gitSourceSpecSplit[2] : null;
        String branch = gitSourceSpecSplit.length>3 ? gitSourceSpecSplit[3] : null;

        // Appends a trailing slash to the sub-directory, so "docs" and "docs/" give the same
        // value.
        if (subDir!=null && !subDir.endsWith("/"))
            subDir = subDir + "/";

        return Optional.of(new GitFetcherCommandBuilder()
                .setGitUrl(gitUrl)
                .setRepoSubDir(subDir)
                .setBranch(branch)
                .setAllowCreateDir(false)
                .setOverwriteFilesInDir(false)
        );
    }

    public GitFetcherCommandBuilder(@Nullable String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public GitFetcherCommandBuilder setGitUrl(@Nullable String gitUrl) {
        this.gitUrl = gitUrl;
        return this;
    }

    public GitFetcherCommandBuilder setRepoSubDir(@Nullable String repoSubDir) {
        this.repoSubDir = repoSubDir;
        return this;
    }

    public GitFetcherCommandBuilder setBranch(@Nullable String branch) {
        this.branch = branch;
        return this;
    }

    /**
     * Username and password may be combined with each other, but not with a GitAuth or a private
     * key. Passing null always clears the value without checks.
     */
    public GitFetcherCommandBuilder setUsername(@Nullable String username) {
        if (username==null) {
            this.username = null;
            return this;
        }

        if (gitAuth==null && privateKeyPemFile==null) {
            this.username = username;
            return this;
        }

        throw new IllegalStateException("cannot set username when other auth has been set");
    }

    public GitFetcherCommandBuilder setPassword(@Nullable String password) {
        if (password==null) {
            this.password = null;
            return this;
        }

        if (gitAuth==null && privateKeyPemFile==null) {
            this.password = password;
            return this;
        }

        throw new IllegalStateException("cannot set password when other auth has been set");
    }

    /**
     * The stored text becomes the private key string of a GitAuthSsh in build, which GitFetcher
     * then parses as a PEM RSA key.
     */
    public GitFetcherCommandBuilder setPrivateKeyPemFile(@Nullable String privateKeyPemFile) {
        if (privateKeyPemFile==null) {
            this.privateKeyPemFile = null;
            return this;
        }

        if (gitAuth==null && username==null && password==null) {
            this.privateKeyPemFile = privateKeyPemFile;
            return this;
        }

        throw new IllegalStateException("cannot set privateKeyPemFile when other auth has been set");
    }

    /**
     * Also fills in gitUrl from the auth's repo URL, but only if no URL has been set yet. A URL
     * set later with setGitUrl replaces it.
     */
    public GitFetcherCommandBuilder setGitAuth(@Nonnull GitAuthPreferences.GitAuth gitAuth) {
        if (gitAuth==null) {
            this.gitAuth = null;
            return this;
        }

        if (privateKeyPemFile==null && username==null && password==null) {
            this.gitAuth = gitAuth;
            if (gitUrl==null)
                gitUrl = gitAuth.getRepoUrl();
            return this;
        }

        throw new IllegalStateException("cannot set gitAuth when other auth has been set");
    }

    public GitFetcherCommandBuilder setTargetDir(File targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public GitFetcherCommandBuilder setAllowCreateDir(boolean allowCreateDir) {
        this.allowCreateDir = allowCreateDir;
        return this;
    }

    public GitFetcherCommandBuilder setOverwriteFilesInDir(boolean overwriteFilesInDir) {
        this.overwriteFilesInDir = overwriteFilesInDir;
        return this;
    }

    public GitFetcherCommand build() {
        if (gitUrl==null)
            throw new IllegalStateException("gitUrl is a required argument of GitFetchCommand");

        File usedTargetDir = targetDir;
        if (usedTargetDir == null) {
            usedTargetDir = GitFetcherCommand.createTempDirectory();
        }


        if (gitAuth==null && gitUrl.startsWith("http") && username!=null) {
            gitAuth = new GitAuthPreferences.GitAuthUserPass(gitUrl, username, password);
        }
        if (gitAuth==null && !gitUrl.startsWith("http") && privateKeyPemFile!=null) {
            gitAuth = new GitAuthPreferences.GitAuthSsh(gitUrl, privateKeyPemFile);
        }

        return new GitFetcherCommand(gitUrl,
                repoSubDir,
                branch,
                gitAuth,
                usedTargetDir,
                allowCreateDir,
                overwriteFilesInDir
        );
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public String getRepoSubDir() {
        return repoSubDir;
    }

    public String getBranch() {
        return branch;
    }
}
