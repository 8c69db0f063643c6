/*
 * Parses a version string of one to three dot-separated non-negative integers with an optional
 * hyphen-prefixed suffix, and puts such versions in order. The constructor splits the text with
 * one regular expression into a list of numbers and a suffix, which never change afterwards. The
 * accessors read those two values, and compareTo, equals and hashCode are all derived from them.
 * The four comparison helpers at the end each delegate to compareTo.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the version numbers from version strings.
 * Also supports sorting or comparing these version numbers.
 */
public class VersionNumbers implements Comparable<VersionNumbers> {
    private final static Logger LOG = LoggerFactory.getLogger(VersionNumbers.class);

    @Nonnull
    private final List<Integer> numbers = new ArrayList<>();
    @Nullable
    private final String suffix;

    /**
     * Four groups: the major number, two optional dot-prefixed numbers, and an optional
     * hyphen-prefixed suffix of letters, digits or underscores.
     */
    private static final Pattern pattern = Pattern.compile("([0-9]+)(\\.[0-9]+)?(\\.[0-9]+)?(-[A-Za-z0-9_]+)?");

    public VersionNumbers(@Nonnull final String fullVersion) {
        Matcher matcher = pattern.matcher(fullVersion);
        if (!matcher.matches())
            throw new IllegalArgumentException("Not a valid version number \"" + fullVersion + "\"");
        
        // With four groups, the suffix is group 4 and the numbers are groups 1 to 3; these indexes
        // are zero-based, hence the +1 when reading a group.
        final int suffixGroupIndex = matcher.groupCount()-1;
        final int lastNumberGroupIndex = suffixGroupIndex-1;
        
        //parse suffix
        {
            final String suffixMatch = matcher.group(suffixGroupIndex+1);
            if (suffixMatch == null || suffixMatch.isEmpty())
                this.suffix = null;
            else
                this.suffix = suffixMatch.substring(1); //remove starting - char
        }

        //parse numbers
        for (int i = 0; i <= lastNumberGroupIndex; i++) {
            assert i+1 <= matcher.groupCount();
            // Optional groups that did not match yield null and are skipped, so "2.10-beta" gives
            // numbers [2, 10] and suffix "beta".
            String numberStr = matcher.group(i+1);
            if (numberStr == null || numberStr.isEmpty())
                continue;
            if (i > 0) {
                // all except first start with a . that we need to remove
                assert numberStr.startsWith(".") : "numberStr=\"" + numberStr + "\" does not start with .";
                numberStr = numberStr.substring(1); //remove first char
            }

            // A digit run too large for an int makes parseInt throw NumberFormatException.
            Integer num = Integer.parseInt(numberStr);
            this.numbers.add(num);
        }

        assert !this.numbers.isEmpty();
    }

    @NotNull
    public List<Integer> getNumbers() {
        // Returns the backing list itself, not a copy; it holds one to three values in parse
        // order.
        return numbers;
    }

    @Nullable
    public String getSuffix() {
        return suffix;
    }
    
    public int getMajor() {
        return numbers.get(0);
    }

    @Nullable
    public Integer getMinor() {
        if (numbers.size() < 2)
            return null;
        return numbers.get(1);
    }

    @Nullable
    public Integer getFix() {
        if (numbers.size() < 3)
            return null;
        return numbers.get(2);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VersionNumbers that = (VersionNumbers) o;

        if (!numbers.equals(that.numbers)) return false;
        return suffix != null ? suffix.equals(that.suffix) : that.suffix == null;
    }

    @Override
    public int hashCode() {
        int result = numbers.hashCode();
        // Combines the same two fields that equals checks, so equal versions hash alike.
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(@NotNull VersionNumbers o) {
        if (o.getMajor() > getMajor())
            return -1;
        if (o.getMajor() < getMajor())
            return 1;

        // A missing minor or fix counts as -1, which is below any parsed value, so "1" sorts
        // before "1.0" and "1.0" sorts before "1.0.0".
        int min = getMinor()==null?-1:getMinor();
        int omin = o.getMinor()==null?-1:o.getMinor();
        if (omin > min)
            return -1;
        if (omin < min)
            return 1;

        int fix = getFix()==null?-1:getFix();
        int ofix = o.getFix()==null?-1:o.getFix();
        if (ofix > fix)
            return -1;
        if (ofix < fix)
            return 1;

        // With equal numbers, a version without a suffix sorts first, so "1.2" comes before
        // "1.2-rc"; two suffixes are compared case-sensitively as strings.
        if (getSuffix() == null && o.getSuffix() == null)
            return 0;
        if (getSuffix() == null && o.getSuffix() != null)
            return -1;
        if (o.getSuffix() == null && getSuffix() != null)
            return 1;

        return getSuffix().compareTo(o.getSuffix());
    }

    public boolean isGreaterThan(@NotNull VersionNumbers o) {
        return compareTo(o) > 0;
    }
    public boolean isLessThan(@NotNull VersionNumbers o) {
        return compareTo(o) < 0;
    }
    public boolean isGreaterThanOrEqual(@NotNull VersionNumbers o) {
        return compareTo(o) >= 0;
    }
    public boolean isLessThanOrEqual(@NotNull VersionNumbers o) {
        return compareTo(o) <= 0;
    }

}
