/*
 * Converts a chmod permission string into numeric mode bits, either from octal digits or from
 * comma-separated who=perms clauses; any other form throws IllegalArgumentException.
 */
package be.zalbera.ilabt.jfed.espec.util;

/**
 * Turns chmod permissions ("600", "0755", "u=rwx", "u=rw,go=r") into a mode mask.
 */
public final class ChModPermissionsUtil {
    private ChModPermissionsUtil() {
    }

    public static int toMask(String permissions) {
        String p = permissions.trim();
        // One to four octal digits are parsed directly: "600" gives 384 (0600) and "0755" gives
        // 493 (0755).
        if (p.matches("[0-7]{1,4}"))
            return Integer.parseInt(p, 8);
        int mask = 0;
        for (String clause : p.split(",")) {
            int eq = clause.indexOf('=');
            // Only "=" is supported, so "u+x" throws.
            if (eq < 0)
                throw new IllegalArgumentException("Unsupported permissions \"" + permissions + "\"");
            String who = clause.substring(0, eq);
            // An empty who, or one containing a, means user, group and others: "=r" gives 0444.
            if (who.isEmpty() || who.contains("a"))
                who = "ugo";
            int bits = 0;
            for (char c : clause.substring(eq + 1).toCharArray()) {
                switch (c) {
                    case 'r': bits |= 4; break;
                    case 'w': bits |= 2; break;
                    case 'x': bits |= 1; break;
                    default: throw new IllegalArgumentException("Unsupported permissions \"" + permissions + "\"");
                }
            }
            // Each clause ORs its rwx bits into the u, g and o positions. "u=rw,go=r" gives 0600 |
            // 0044 = 0644. Any other who letters add nothing.
            if (who.contains("u")) mask |= bits << 6;
            if (who.contains("g")) mask |= bits << 3;
            if (who.contains("o")) mask |= bits;
        }
        return mask;
    }
}
