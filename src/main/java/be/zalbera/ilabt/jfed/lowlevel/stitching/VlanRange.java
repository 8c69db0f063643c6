package be.zalbera.ilabt.jfed.lowlevel.stitching;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A set of numbers written as comma separated values and ranges, as used for VLAN tags in stitching
 * ("3000-3010,3020") and for proxy port ranges ("22,8022-8024").
 */
public class VlanRange {
    private final String text;
    /** Each range as {first, last}, in the order written. */
    private final List<int[]> ranges = new ArrayList<>();

    /** @throws IllegalArgumentException when the text is not a list of numbers and ranges */
    public VlanRange(String text) {
        this.text = text;
        if (text == null || text.trim().isEmpty())
            return;
        for (String part : text.split(",")) {
            final String p = part.trim();
            if (p.isEmpty())
                continue;
            final int dash = p.indexOf('-', 1);
            try {
                final int first = Integer.parseInt((dash < 0 ? p : p.substring(0, dash)).trim());
                final int last = dash < 0 ? first : Integer.parseInt(p.substring(dash + 1).trim());
                if (last < first)
                    throw new IllegalArgumentException("Invalid range \"" + p + "\" in \"" + text + "\": end before start");
                ranges.add(new int[]{first, last});
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid range \"" + p + "\" in \"" + text + "\"", e);
            }
        }
    }

    /** The first number written (the start of the first range), or null for an empty range. */
    @Nullable
    public Integer getFirst() {
        return ranges.isEmpty() ? null : ranges.get(0)[0];
    }

    @Override
    public String toString() {
        return text;
    }
}
