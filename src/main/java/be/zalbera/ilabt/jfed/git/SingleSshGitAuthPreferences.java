/*
 * Supplies one fixed private key as SSH auth for any repo URL. getGitAuth hands it out whenever
 * SSH is among the allowed methods, even for https URLs. GitFetcher then rejects that mismatch
 * through urlMatchesAuth, so such repos are fetched without auth.
 */
package be.zalbera.ilabt.jfed.git;

import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * GitAuthPreferences that simply provides the same SSH auth for every repo
 */
public class SingleSshGitAuthPreferences implements GitAuthPreferences {
    @Nonnull
    private final String privateSshPemKey;

    public SingleSshGitAuthPreferences(@Nonnull String privateSshPemKey) {
        this.privateSshPemKey = privateSshPemKey;
    }

    public SingleSshGitAuthPreferences(@Nonnull PrivateKey privateSshKey) {
        this.privateSshPemKey = new String(KeyUtil.privateKeyToAnyPem(privateSshKey));
    }

    @Nonnull
    @Override
    public List<GitAuthMethod> getGitAuthMethodAvailable(String repoUrl) {
        return Collections.singletonList(GitAuthMethod.SSH);
    }

    @Override
    public boolean hasAuth(String repoUrl) {
        // Unlike getGitAuthMethodAvailable, this depends on the URL, and it throws for URL forms
        // that getRepoUrlGitAuthMethod does not support.
        return GitAuthPreferences.getRepoUrlGitAuthMethod(repoUrl).contains(GitAuthMethod.SSH);
    }

    @Nullable
    @Override
    public GitAuth getGitAuth(String repoUrl, GitAuthMethod... allowedMethods) {
        // The order of allowedMethods does not matter: SSH is the only method this class can
        // supply.
        for (GitAuthMethod allowedMethod : allowedMethods) {
            if (allowedMethod == GitAuthMethod.SSH) {
                return getGitAuthSsh(repoUrl);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public GitAuthSsh getGitAuthSsh(String repoUrl) {
        return new GitAuthSsh(repoUrl, privateSshPemKey);
    }

    @Nullable
    @Override
    public GitAuthUserPass getGitAuthUserPass(String repoUrl) {
        return null;
    }
}
