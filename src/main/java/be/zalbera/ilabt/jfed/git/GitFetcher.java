package be.zalbera.ilabt.jfed.git;

import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.common.base.Charsets;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.SubmoduleConfig;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to fetch a git repository to a local directory, using credentials if possible/necessary
 */
public class GitFetcher {
    private static final Logger LOG = LoggerFactory.getLogger(GitFetcher.class);

    @Nullable
    private final GitAuthPreferences fallbackGitAuthPreferences;

    public GitFetcher(@Nullable GitAuthPreferences fallbackGitAuthPreferences) {
        this.fallbackGitAuthPreferences = fallbackGitAuthPreferences;
    }

    /**
     * Fetch a branch (or tag) from a repository to a local directory, using credentials if possible/necessary.
     * fetch() will create a new .git dir in the top dir, and first do git fetch, then git checkout on the given branch.
     * <p>
     * The auth given in gitFetcherCommand is used if it matches the url type. Otherwise, the fallback
     * GitAuthPreferences (if any) is asked for SSH or username/password auth.
     * SSH auth is used for ssh form urls (git@something or other ssh urls), username/password for https urls.
     * <p>
     *
     * @param gitFetcherCommand specifies all parameters for the git fetch command, like the url, branch, target directory, ...
     * @return the exact directory where the fetched git files are located.
     * This can be a subdir of gitFetcherCommand.targetDir, if gitFetcherCommand.repoSubDir was given.
     */
    public File fetch(GitFetcherCommand gitFetcherCommand) {
        final String subDir = gitFetcherCommand.getRepoSubDir();
        String gitUrl = gitFetcherCommand.getGitUrl();
        final String branch = gitFetcherCommand.getBranch()!=null ? gitFetcherCommand.getBranch() : "master";

        final File rootGitDir = gitFetcherCommand.getTargetDir();
        assert rootGitDir!=null;
        final File resDir;
        if (subDir==null || subDir.trim().equals("/")) {
            resDir = rootGitDir;
        } else {
            resDir = new File(rootGitDir, subDir); //TODO: subdir should be cleaned up to prevent things like ../..
        }

        UsernamePasswordCredentialsProvider provider = null;
        TransportConfigCallback transportConfigCallback = null;

        GitAuthPreferences.GitAuth gitAuthForRepo = gitFetcherCommand.getGitAuth();
        if (!GitAuthPreferences.urlMatchesAuth(gitAuthForRepo, gitUrl)) {
            // given gitAuth does not fit the type of url
            gitAuthForRepo = null;
        }
        if (gitAuthForRepo == null && fallbackGitAuthPreferences != null) {
            // no specific gitAuth available, get from fallbackGitAuthPreferences
            gitAuthForRepo = fallbackGitAuthPreferences.getGitAuth(gitUrl, GitAuthPreferences.GitAuthMethod.SSH, GitAuthPreferences.GitAuthMethod.USER_PASS);
        }
        if (!GitAuthPreferences.urlMatchesAuth(gitAuthForRepo, gitUrl)) {
            gitAuthForRepo = null;
        }

        if (gitAuthForRepo!=null) {
            if (gitAuthForRepo.getMethod() == GitAuthPreferences.GitAuthMethod.SSH) {
                LOG.debug("Configuring git SSH authentication");

                final GitAuthPreferences.GitAuthSsh gitAuthSsh = (GitAuthPreferences.GitAuthSsh)gitAuthForRepo;

                SshSessionFactory sshSessionFactory = new JschConfigSessionFactory() {
                    @Override
                    protected JSch createDefaultJSch(FS fs) throws JSchException {
                        JSch jSch = super.createDefaultJSch(fs);

                        byte[] privkey = gitAuthSsh.getPrivateKey().getBytes(Charsets.UTF_8); // normal java String will have to do
                        byte[] pubkey;

                        try {
                            String pubkeyString = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(KeyUtil.rsaPrivateKeyToRsaPublicKey(KeyUtil.pemToRsaPrivateKey(gitAuthSsh.getPrivateKey(), null)));
                            pubkey = pubkeyString==null ? null : pubkeyString.getBytes(Charsets.UTF_8);
                        } catch (KeyUtil.PEMDecodingException e) {
                            throw new RuntimeException("Error getting public key from private key", e);
                        }

                        byte[] pass = new byte[]{};

                        // JSch only supports PEM "OpenSSL"-style RSA keys, and this accepts only a byte array, not string
                        jSch.addIdentity("jFed user private SSH key", privkey, pubkey, pass);

                        return jSch;
                    }

                    @Override
                    protected void configure( OpenSshConfig.Host host, Session session )
                    {
                        // The server's host key must be in the user's known_hosts file (read by createDefaultJSch):
                        // an unknown or changed key is refused, as git over OpenSSH does when it can't ask.
                        session.setConfig( "StrictHostKeyChecking", "yes" );
                    }
                };
                transportConfigCallback = new TransportConfigCallback() {
                    public void configure( Transport transport ) {
                        SshTransport sshTransport = ( SshTransport )transport;
                        sshTransport.setSshSessionFactory( sshSessionFactory );
                    }
                };
            }
            if (gitAuthForRepo.getMethod() == GitAuthPreferences.GitAuthMethod.USER_PASS) {
                LOG.debug("Configuring git username/password authentication");
                assert gitAuthForRepo instanceof GitAuthPreferences.GitAuthUserPass;

                GitAuthPreferences.GitAuthUserPass gitAuthUserPass = (GitAuthPreferences.GitAuthUserPass)gitAuthForRepo;

                provider = new UsernamePasswordCredentialsProvider(gitAuthUserPass.getUsername(), gitAuthUserPass.getPassword());
            }
        } else {
            LOG.debug("Not configuring git authentication");
        }


        try {
            Git git = Git.init().setDirectory(rootGitDir)
                    .call();

            RemoteAddCommand remoteAddCommand = git.remoteAdd();
            remoteAddCommand.setName("origin");
            remoteAddCommand.setUri(new URIish(gitUrl));
            remoteAddCommand.call();

            FetchCommand fetchCommand = git.fetch();
            fetchCommand.setRemote("origin");
            if (provider != null) {
                fetchCommand.setCredentialsProvider(provider);
            }
            if (transportConfigCallback != null) {
                fetchCommand.setTransportConfigCallback(transportConfigCallback);
            }
            fetchCommand.setRecurseSubmodules(SubmoduleConfig.FetchRecurseSubmodulesMode.YES);
            fetchCommand.call();

            List<Ref> banchRefs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            banchRefs.forEach(ref -> LOG.debug("Got branch ref {}", ref));

            List<Ref> tagRefs = git.tagList().call();
            tagRefs.forEach(ref -> LOG.debug("Got tag ref {}", ref));

            // find ref that matches given branch/tag
            Ref foundRef = null;
            for (Ref ref : banchRefs) {
                if (ref.getName().endsWith("/" + branch)) {
                    foundRef = ref;
                }
            }
            for (Ref ref : tagRefs) {
                if (ref.getName().endsWith("/" + branch)) {
                    foundRef = ref;
                }
            }

            CheckoutCommand checkoutCommand = git.checkout();
            if (foundRef != null) {
                LOG.warn("Using foundRef="+foundRef.getName());
                checkoutCommand.setName(foundRef.getName());
            } else {
                LOG.warn("Did not find a matching git ref. Will try it as branch, which will probably fail.");
                checkoutCommand.setName("refs/remotes/origin/"+branch);
            }
            checkoutCommand.call();
        } catch (GitAPIException e) {
            LOG.error("Error fetching Git repo: " + e.getMessage(), e);
            throw new RuntimeException("Exception fetching git repo:"+e.getMessage(), e);
        } catch (URISyntaxException e) {
            LOG.error("Invalid git repo: " + e.getMessage(), e);
            throw new RuntimeException("Invalid git repo:"+e.getMessage(), e);
        }

        return resDir;
    }

    @Nonnull
    private static String assureStartsAndEndWithSlash(@Nonnull String origPath) {
        String res = origPath;
        if (!res.startsWith("/")) {
            res = "/" + res;
        }
        if (!res.endsWith("/")) {
            res = res + "/";
        }
        return res;
    }
}
