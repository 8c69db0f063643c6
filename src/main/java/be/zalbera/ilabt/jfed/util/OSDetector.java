package be.zalbera.ilabt.jfed.util;

import javax.annotation.Nonnull;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** Detects the operating system the program runs on. */
public class OSDetector {
    public enum OS {WIN, MAC, LINUX, BSD, SOLARIS, UNKNOWN}

    /** The operating system of this JVM. */
    public static final OS os = findOS();

    /** A set of operating systems, e.g. those a preference applies to. */
    public static class OSFilter {
        private final Set<OS> included;

        public OSFilter(OS... included) {
            this.included = included.length == 0 ? EnumSet.noneOf(OS.class) : EnumSet.copyOf(Arrays.asList(included));
        }

        public boolean includedOs(OS os) {
            return included.contains(os);
        }

        public boolean includesCurrentOs() {
            return includedOs(os);
        }

        @Override
        public String toString() {
            return "OSFilter" + included;
        }
    }

    private static final OSFilter UNIX_LIKE = new OSFilter(OS.LINUX, OS.MAC, OS.BSD, OS.SOLARIS);

    @Nonnull
    public static OS findOS() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows"))
            return OS.WIN;
        if (name.startsWith("mac") || name.startsWith("darwin"))
            return OS.MAC;
        if (name.contains("linux"))
            return OS.LINUX;
        if (name.contains("bsd"))
            return OS.BSD;
        if (name.contains("sunos") || name.contains("solaris"))
            return OS.SOLARIS;
        return OS.UNKNOWN;
    }

    /** @return a filter holding Linux, Mac, BSD and Solaris. */
    public static OSFilter getUnixLikeOsFilter() {
        return UNIX_LIKE;
    }
}
