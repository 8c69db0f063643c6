/*
 * An immutable description of content taken from a git repository: the URL, an optional
 * subdirectory and branch, an optional single file, and optional credentials (a username and
 * password, or a PEM private key). Only filename decides whether it names one file or a whole
 * directory, so isDir and isFile always return opposite answers.
 */
package be.zalbera.ilabt.jfed.espec.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A directory (filename null) or one file of a git repository. */
public class GitFileSource extends FileSource {
    @Nonnull private final String gitUrl;
    @Nullable private final String repoSubDir;
    @Nullable private final String branch;
    @Nullable private final String filename;
    @Nullable private final String username;
    @Nullable private final String password;
    @Nullable private final String privateKeyPem;

    /**
     * All values are stored as given, without checks; both kinds of credentials may be set at
     * once.
     */
    public GitFileSource(@Nonnull SourceType type, @Nonnull String value, @Nonnull String basename, @Nonnull String gitUrl,
                         @Nullable String repoSubDir, @Nullable String branch, @Nullable String filename,
                         @Nullable String username, @Nullable String password, @Nullable String privateKeyPem) {
        super(type, value, basename);
        this.gitUrl = gitUrl;
        this.repoSubDir = repoSubDir;
        this.branch = branch;
        this.filename = filename;
        this.username = username;
        this.password = password;
        this.privateKeyPem = privateKeyPem;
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
    public String getFilename() {
        return filename;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getPrivateKeyPem() {
        return privateKeyPem;
    }

    public boolean isDir() {
        return filename == null;
    }

    public boolean isFile() {
        return filename != null;
    }
}
