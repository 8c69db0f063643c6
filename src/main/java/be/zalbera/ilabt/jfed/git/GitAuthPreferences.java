/*
 * Declares how git credentials are described and looked up for a repo URL. The three GitAuth types
 * hold one auth method and the repo URL it is for, and the SSH and user/password types also carry
 * their credential. The static helpers classify a URL by prefix and shape into the methods it
 * accepts, so a GitAuth of the wrong kind can be rejected. Implementations answer which methods
 * they offer and hand out GitAuth objects, which GitFetcher asks for SSH or USER_PASS and discards
 * when urlMatchesAuth fails.
 */
package be.zalbera.ilabt.jfed.git;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provide settings about the git authentication that can/will be used by GitFetcher.
 */
public interface GitAuthPreferences {
    public enum GitAuthMethod {
        SSH,
        USER_PASS,
        OAUTH
    }

    public interface GitAuth {
        @Nonnull GitAuthMethod getMethod();
        /**
         * return the url that was given to getGitAuth
         */
        @Nonnull String getRepoUrl();
    }

    /**
     * Method and URL are fixed at construction, and each subclass passes its own constant, so
     * getMethod always agrees with the concrete type; GitFetcher depends on this when it casts
     * after checking getMethod.
     */
    static abstract class AbstractGitAuth implements GitAuth {
        @Nonnull
        private final GitAuthMethod method;
        @Nonnull
        private final String repoUrl;

        public AbstractGitAuth(@Nonnull GitAuthMethod method, @Nonnull String repoUrl) {
            this.method = method;
            this.repoUrl = repoUrl;
        }

        @Override
        @Nonnull
        public GitAuthMethod getMethod() {
            return method;
        }
        @Override
        @Nonnull
        public String getRepoUrl() {
            return repoUrl;
        }
    }

    static class GitAuthSsh extends AbstractGitAuth {
        @Nonnull
        private final String privateKey;

        @SuppressWarnings("WeakerAccess")
        public GitAuthSsh(@Nonnull String repoUrl, @Nonnull String privateKey) {
            super(GitAuthMethod.SSH, repoUrl);
            this.privateKey = privateKey;
        }


        @Nonnull
        public String getPrivateKey() {
            return privateKey;
        }
    }

    static class GitAuthUserPass extends AbstractGitAuth {
        @Nonnull
        private final String username;
        /**
         * A null password is kept as is and passed on to the credentials provider.
         */
        @Nullable
        private final String password;

        @SuppressWarnings("WeakerAccess")
        public GitAuthUserPass(@Nonnull String repoUrl, @Nonnull String username, @Nullable String password) {
            super(GitAuthMethod.USER_PASS, repoUrl);
            this.username = username;
            this.password = password;
        }


        @Nonnull
        public String getUsername() {
            return username;
        }

        @Nullable
        public String getPassword() {
            return password;
        }
    }


    @Nonnull static Set<GitAuthMethod> getRepoUrlGitAuthMethod(@Nonnull String repoUrl) {
        if (repoUrl.startsWith("https://")) {
            // https URLs use user/pass or oauth
            return EnumSet.of(GitAuthMethod.USER_PASS, GitAuthMethod.OAUTH);
        } else if (repoUrl.startsWith("git@") || (repoUrl.contains("@") && repoUrl.endsWith(".git"))) {
            // an ssh url: <something>@<domain>:<path>.git
            // longer urls are also possible, like ssh://git@git.example/project.git
            return Collections.singleton(GitAuthMethod.SSH);
        } else {
            throw new IllegalArgumentException("Unsupported repo url '" + repoUrl + "'");
        }
    }

    static boolean urlMatchesAuth(@Nullable GitAuth gitAuth, @Nullable String url) {
        // Null auth or null URL counts as no match rather than an error, so callers can pass an
        // optional auth straight in.
        if (gitAuth == null || url == null) {
            return false;
        }
        return urlMatchesAuth(gitAuth.getMethod(), url);
    }

    static boolean urlMatchesAuth(@Nullable GitAuthMethod gitAuthMethod, @Nullable String url) {
        if (gitAuthMethod == null || url == null) {
            return false;
        }
        Set<GitAuthMethod> urlMethods = getRepoUrlGitAuthMethod(url);
        return urlMethods.contains(gitAuthMethod);
    }

    /**
     * Lists the methods this source can supply; the single-credential implementations return their
     * one method whatever the URL.
     */
    @Nonnull
    List<GitAuthMethod> getGitAuthMethodAvailable(String repoUrl);

    // getGitAuthMethodAvailable could be smarter, for now just a method to check if this GitAuthPreferences can provide any auth
    boolean hasAuth(String repoUrl);

    /**
     * Returns auth for the first allowed method this source supports, or null if it supports none
     * of them; the result is not checked against the URL type.
     */
    @Nullable GitAuth getGitAuth(String repoUrl, GitAuthMethod... allowedMethods);

    @Nullable GitAuthSsh getGitAuthSsh(String repoUrl);
    @Nullable GitAuthUserPass getGitAuthUserPass(String repoUrl);
}
