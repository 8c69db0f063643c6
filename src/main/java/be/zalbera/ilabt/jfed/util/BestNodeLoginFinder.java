package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.List;

/**
 * Picks the SSH login of a manifest node to use: an "ssh" login for the preferred username (e.g. the account
 * SSH keys were distributed to) if there is one, else one for the user's own username, else the first ssh login.
 */
public class BestNodeLoginFinder {
    /** Where the finder reports what it chose and why. */
    public interface Feedback {
        void info(String s);

        void error(String s);

        void debug(String s);
    }

    private final BasicStringRspec manifest;
    @Nullable
    private final String preferredUsername;
    @Nullable
    private final GeniUser user;
    private final Feedback feedback;

    public BestNodeLoginFinder(@Nonnull BasicStringRspec manifest, @Nullable String preferredUsername, @Nullable GeniUser user, @Nonnull Feedback feedback) {
        this.manifest = manifest;
        this.preferredUsername = preferredUsername;
        this.user = user;
        this.feedback = feedback;
    }

    /** @return the login to use for the node, or null if the manifest has no (ssh) login for it */
    @Nullable
    public BasicStringRspec.LoginService findBestLogin(@Nonnull String nodeUniqueId) {
        List<BasicStringRspec.LoginService> logins = manifest.findNodeLoginInfoByUniqueId(nodeUniqueId);
        BasicStringRspec.LoginService firstSsh = null;
        BasicStringRspec.LoginService forUser = null;
        String userName = user == null || user.getUserUrn() == null ? null : user.getUserUrn().getResourceName();
        for (BasicStringRspec.LoginService l : logins) {
            if (l.getAuthentication() != null && !l.getAuthentication().toLowerCase().contains("ssh"))
                continue;
            if (preferredUsername != null && preferredUsername.equals(l.getUsername())) {
                feedback.debug("Node " + nodeUniqueId + ": using login for preferred user: " + l);
                return l;
            }
            if (forUser == null && userName != null && userName.equals(l.getUsername()))
                forUser = l;
            if (firstSsh == null)
                firstSsh = l;
        }
        BasicStringRspec.LoginService res = forUser != null ? forUser : firstSsh;
        if (res == null)
            feedback.error("Node " + nodeUniqueId + " has no SSH login in the manifest");
        else
            feedback.debug("Node " + nodeUniqueId + ": using login " + res);
        return res;
    }
}
