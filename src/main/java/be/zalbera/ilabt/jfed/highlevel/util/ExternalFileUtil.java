package be.zalbera.ilabt.jfed.highlevel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path helpers for the remote system reached through the given SSH client. The home directory is
 * fetched on first need and then cached.
 */
public class ExternalFileUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(ExternalFileUtil.class);
    @Nonnull private final SSHClient ssh;
    @Nullable private String homedir = null;

    public ExternalFileUtil(@Nonnull SSHClient ssh)
    {
        this.ssh = ssh;
    }

    /**
     * Returns the folder of a file path.
     * Will resolve ~ with the home directory.
     * <p>
     * E.g.: returns /home/user/mycopy for /home/user/mycopy/myfile.txt
     *
     * @param fullPath The full file path
     * @return The folder
     * @throws RuntimeException On error, e.g.  the homedir can not be retrieved or fullPath does not contain a /
     */
    @Nonnull
    public String getFolder(@Nonnull final String fullPath)
    {

        // Only the last '/' counts. "/file" gives an empty folder. "~/data/x.txt" gives "~/data",
        // and then "/home/u/data" if pwd printed "/home/u".
        int separatorLocation = fullPath.lastIndexOf('/');
        if (separatorLocation != -1)
        {
            String folder = fullPath.substring(0, separatorLocation);
            if (folder.contains("~"))
            {
                if (homedir == null)
                    retrieveHomedir();
                assert homedir != null;
                // Every '~' in the folder is replaced, not only a leading one.
                folder = folder.replace("~", homedir);
            }

            return folder;

        } else
        {
            LOG.warn("Path {} is an invalid file path", fullPath);
            // IllegalArgumentException is a RuntimeException, which matches the javadoc.
            throw new IllegalArgumentException("Path '" + fullPath + "' is not a valid file path");
        }
    }

    @Nonnull
    public String getHomeDir()
    {
        if (homedir == null)
            retrieveHomedir();
        return homedir;
    }

    /**
     * The first output line of 'pwd' in a new session is taken as the home directory. Each call
     * runs it again and overwrites the cache.
     */
    public @Nonnull
    String retrieveHomedir()
    {
        try (Session session = ssh.startSession())
        {
            Session.Command command = session.exec("pwd");
            // Waits for the command to end, because the exit status is only set after that.
            command.join();

            if (command.getExitStatus() != 0)
            {
                LOG.error("Error while executing 'pwd' on {}", ssh.getRemoteHostname());
                throw new RuntimeException("Error while executing 'pwd' on " + ssh.getRemoteHostname());
            }

            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(command.getInputStream())))
            {
                // Only the first line is read. No output leaves null, which is rejected below.
                homedir = buffer.readLine();
            }

            LOG.info("Retrieved  homedir '{}' from {}", homedir, ssh.getRemoteHostname());

            if (homedir == null)
                throw new RuntimeException("Could not retrieve the homefolder on the external system (got null)");
        } catch (IOException ex)
        {
            throw new RuntimeException("Could not retrieve the homefolder on the external system", ex);
        }
        return homedir;
    }

    /**
     * Returns only the filename of a path.
     *
     * @param fullPath The full file path
     * @return The file name only
     */
    @Nonnull
    public static String getBasename(@Nonnull final String fullPath)
    {
        // With no '/', lastIndexOf gives -1 and the whole path is returned. A path ending in '/'
        // gives "".
        int separatorLocation = fullPath.lastIndexOf('/');
        return fullPath.substring(separatorLocation + 1);
    }

    /**
     * Returns only the folder + /.
     * Returns the path unchanged if no / is found in the path.
     * Returns the path unchanged if the path ends in /.
     *
     * @param fullPath The full file path
     * @return The folder, ending in /
     */
    @Nonnull
    public static String getPathOnly(@Nonnull final String fullPath)
    {
        int separatorLocation = fullPath.lastIndexOf('/');
        if (separatorLocation < 0)
            return fullPath;
        // Keeps the trailing '/': "a/b/c" gives "a/b/".
        return fullPath.substring(0, separatorLocation + 1);
    }
}
