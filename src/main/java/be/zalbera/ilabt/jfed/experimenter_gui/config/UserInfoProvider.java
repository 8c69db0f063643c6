/*
 * Builds the UserInfo record from which the federation web API chooses the GUI configuration. It
 * combines the given user URN with the program version, the Java version, vendor and spec, the OS
 * name and architecture, and any flags added earlier through addExtraFlags. The flags live in a
 * copy-on-write list, so flags added while createUserInfo loops over them don't disturb the loop.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedVersionInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * Describes the user and this program (version, Java, OS, extra flags) to the federation web API, which picks the
 * GUI configuration from it.
 */
@Singleton
public class UserInfoProvider {
    /**
     * Flags are never removed, and duplicates are kept: a flag added twice is passed to addExtra
     * twice.
     */
    private final List<String> extraFlags = new CopyOnWriteArrayList<>();

    public void addExtraFlags(String... flags) {
        Collections.addAll(extraFlags, flags);
    }

    @Nonnull
    public UserInfo createUserInfo(@Nullable GeniUrn userUrn) {
        // userUrn may be null. A missing system property gives null, which is passed on unchanged.
        UserInfoBuilder builder = new UserInfoBuilder()
                .setUrn(userUrn)
                .setVersionJFed(new JFedVersionInfo().getVersion())
                .setVersionJava(System.getProperty("java.version"))
                .setVersionJavaVendor(System.getProperty("java.vendor"))
                .setVersionJavaSpec(System.getProperty("java.specification.version"))
                .setVersionOs(System.getProperty("os.name"))
                .setVersionArch(System.getProperty("os.arch"));
        // Extra flags are added after the fixed fields, in the order they were added.
        for (String flag : extraFlags) {
            builder.addExtra(flag);
        }
        return builder.create();
    }
}
