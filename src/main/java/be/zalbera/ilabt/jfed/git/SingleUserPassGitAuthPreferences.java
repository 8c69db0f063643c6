/*
 * Supplies one fixed username and password pair for any repo URL. getGitAuth returns it when
 * USER_PASS is among the allowed methods, and otherwise returns null. GitFetcher discards it for
 * SSH-style URLs, where urlMatchesAuth fails.
 */
package be.zalbera.ilabt.jfed.git;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * GitAuthPreferences that simply provides the same username/password for every repo
 */
public class SingleUserPassGitAuthPreferences implements GitAuthPreferences {
    @Nonnull
    private final String username;
    @Nullable
    private final String password;

    public SingleUserPassGitAuthPreferences(@Nonnull String username, @Nullable String password) {
        this.username = username;
        this.password = password;
    }


    @Nonnull
    @Override
    public List<GitAuthMethod> getGitAuthMethodAvailable(String repoUrl) {
        return Collections.singletonList(GitAuthMethod.USER_PASS);
    }

    @Override
    public boolean hasAuth(String repoUrl) {
        // True only for https URLs, and it throws for URL forms that getRepoUrlGitAuthMethod does
        // not support.
        return GitAuthPreferences.getRepoUrlGitAuthMethod(repoUrl).contains(GitAuthMethod.USER_PASS);
    }

    @Nullable
    @Override
    public GitAuth getGitAuth(String repoUrl, GitAuthMethod... allowedMethods) {
        // Ignores SSH and OAUTH in allowedMethods, so a request that lists only those methods gets
        // null.
        for (GitAuthMethod allowedMethod : allowedMethods) {
            if (allowedMethod == GitAuthMethod.USER_PASS) {
                return getGitAuthUserPass(repoUrl);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public GitAuthSsh getGitAuthSsh(String repoUrl) {
        return null;
    }

    @Nullable
    @Override
    public GitAuthUserPass getGitAuthUserPass(String repoUrl) {
        return new GitAuthUserPass(repoUrl, username, password);
    }
}
