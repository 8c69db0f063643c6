package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;
import java.io.IOException;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a PuTTY private key file (.ppk) of the login key of each user in the user data directory, protected
 * with the same password as the login key, so PuTTY and Pageant can use it.
 */
public final class PpkHelper {
    private static final Logger LOG = LoggerFactory.getLogger(PpkHelper.class);

    private PpkHelper() {
    }

    @Nonnull
    public static File getPpkFile(@Nonnull GeniUser user) {
        return new File(new File(JFedUtils.getUserDataDirectoryFile(), "ppk"),
                user.getUserUrn().getEncodedTopLevelAuthority().replaceAll("[^A-Za-z0-9._-]", "_") + "_"
                        + user.getUserUrn().getEncodedResourceName().replaceAll("[^A-Za-z0-9._-]", "_") + ".ppk");
    }

    /**
     * Writes the .ppk file of the user's key if there is none yet for that key.
     *
     * @return the .ppk file, or null if it could not be written (the key is not RSA, or an I/O error)
     */
    @Nullable
    public static File makePpkIfNeeded(@Nonnull GeniUser user, @Nullable char[] password) {
        if (!(user.getPrivateKey() instanceof RSAPrivateCrtKey)) return null;
        final File file = getPpkFile(user);
        try {
            if (file.isFile() && PuTTYPrivateKeyFile.read(file).getPublicKey().equals(user.getPublicKey())) return file;
        } catch (IOException e) {
            LOG.warn("Replacing unreadable PuTTY key file " + file, e);
        }
        file.getParentFile().mkdirs();
        if (!IOUtils.stringToFile(file, PuTTYPrivateKeyFile.write((RSAPrivateCrtKey) user.getPrivateKey(), user.getUserUrnString(), password)))
            return null;
        if (!IOUtils.assureUserOnlyPerms(file, true, true, false))
            LOG.warn("Could not restrict permissions of " + file);
        return file;
    }
}
