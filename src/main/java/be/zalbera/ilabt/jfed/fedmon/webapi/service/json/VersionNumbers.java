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
 * This class is used to parse version numbers.
 *
 *  * Use method is to create a VersionNumbers object with a String like "1.2.3-test" or "4" or "4.2" and then use the getters to get the parsed values.
 *  * Also has compareTo() and equals/hashcode methods.
 *    eg. {@code "2".compareTo("10") == -1} and {@code "2.0-test".compareTo("2.0.1") == -1} and {@code "2.0.1".compareTo("2.0-test") == 1}
 *    so "10" > "2"
 *    and "2.3-test" < "2.3.0" (". > -"
 *    and "2.3.4-alpha" < "2.3.4-beta"
 */
public class VersionNumbers implements Comparable<VersionNumbers> {
    private final static Logger LOG = LoggerFactory.getLogger(VersionNumbers.class);

    @Nonnull
    private final List<Integer> numbers = new ArrayList<>();
    @Nullable
    private final String suffix;

    private final static Pattern pattern = Pattern.compile("([0-9]+)(\\.[0-9]+)?(\\.[0-9]+)?(-[A-Za-z0-9_]+)?");

    /**
     * Construct VersionNumbers by parsing a string like "1.2.3-test" or "4" or "4.2"
     *
     * @param fullVersion the version number to try to parse
     */
    public VersionNumbers(@Nonnull String fullVersion) {
        Matcher matcher = pattern.matcher(fullVersion);
        if (! matcher.matches())
            throw new IllegalArgumentException("Not a valid version number \""+fullVersion+"\"");

        // The pattern has four groups, so the suffix is group 4 and the numbers are groups 1 to 3.
        int suffixGroupIndex = matcher.groupCount()-1;
        int lastNumberGroupIndex = suffixGroupIndex-1;

        String suffixMatch = matcher.group(suffixGroupIndex+1);
        if (suffixMatch == null || suffixMatch.isEmpty())
            suffix = null;
        else
            suffix = suffixMatch.substring(1);

        // Groups 2 and 3 keep their leading ".". For example "1.2.3-test" gives groups "1", ".2",
        // ".3" and "-test", so numbers are [1, 2, 3] and the suffix is "test". "4.2" gives [4, 2]
        // and no suffix.
        for (int i = 0 ; i <= lastNumberGroupIndex ; ++i) {
            assert i+1 <= matcher.groupCount();
            String numberStr = matcher.group(i + 1);
            if (numberStr != null && ! numberStr.isEmpty()) {
                if (i > 0) {
                    assert numberStr.startsWith(".") : "numberStr=\""+numberStr+"\" does not start with .";
                    numberStr = numberStr.substring(1);
                }
                // A number beyond int range throws NumberFormatException.
                Integer num = Integer.parseInt(numberStr);
                numbers.add(num);
            }
        }

        // Group 1 is mandatory, so the major number is always present.
        assert ! numbers.isEmpty();
    }

    /**
     * get a list containing the indefinite number of digits in the version
     */
    @NotNull
    public List<Integer> getNumbers() {
        return numbers;
    }

    @Nullable
    public String getSuffix() {
        return suffix;
    }

    /**
     * integer to the left of the first .
     */
    public int getMajor() {
        // This cannot fail, because the constructor always adds the major number.
        return numbers.get(0);
    }

    /**
     * integer between first and second .
     * @return null if not exist
     */
    @Nullable
    public Integer getMinor() {
        if (numbers.size() < 2)
            return null;
        return numbers.get(1);
    }

    /**
     * integer after second .
     * @return null if not exist
     */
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
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(@NotNull VersionNumbers o) {
        // Major, minor and fix are compared in turn, and a missing part counts as -1. So "2.3"
        // sorts before "2.3.0" and "2.3-test" before "2.3.0", and equals also treats them as
        // different.
        if (o.getMajor() > getMajor())
            return -1;
        else if (o.getMajor() < getMajor())
            return 1;
        // so mayor version is the same

        int min = getMinor() == null ? -1 : getMinor();
        int omin = o.getMinor() == null ? -1 : o.getMinor();
        if (omin > min)
            return -1;
        else if (omin < min)
            return 1;
        // so Minor version is the same

        int fix = getFix() == null ? -1 : getFix();
        int ofix = o.getFix() == null ? -1 : o.getFix();
        if (ofix > fix)
            return -1;
        else if (ofix < fix)
            return 1;
        // so Fix version is the same


        if (getSuffix() == null && o.getSuffix() == null)
            return 0;
        // so suffix exist in one but not the other
        if (getSuffix() == null && o.getSuffix() != null)
            return -1;
        // With equal numbers, no suffix sorts before any suffix ("2.3.4" < "2.3.4-alpha"). Two
        // suffixes compare as case-sensitive strings.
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
