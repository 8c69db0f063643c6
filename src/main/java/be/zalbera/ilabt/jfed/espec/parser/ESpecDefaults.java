package be.zalbera.ilabt.jfed.espec.parser;

import javax.annotation.Nonnull;

/** Names of the files jFed puts beside an ESpec script when the ESpec does not name them. */
public final class ESpecDefaults {
    private ESpecDefaults() {
    }

    private static String withSuffix(String remotePath, String suffix) {
        return remotePath + suffix;
    }

    /** Log of an execute step: the script path plus ".log". */
    @Nonnull
    public static String deriveAutomaticLogFile(@Nonnull String remotePath) {
        return withSuffix(remotePath, ".log");
    }

    @Nonnull
    public static String deriveAutomaticGalaxyLogFile(@Nonnull String remotePath) {
        return withSuffix(remotePath, ".galaxy.log");
    }

    @Nonnull
    public static String deriveAutomaticGalaxyScriptFile(@Nonnull String remotePath) {
        return withSuffix(remotePath, ".galaxy.sh");
    }

    @Nonnull
    public static String deriveAutomaticPlaybookLogFile(@Nonnull String remotePath) {
        return withSuffix(remotePath, ".playbook.log");
    }

    @Nonnull
    public static String deriveAutomaticPlaybookScriptFile(@Nonnull String remotePath) {
        return withSuffix(remotePath, ".playbook.sh");
    }
}
