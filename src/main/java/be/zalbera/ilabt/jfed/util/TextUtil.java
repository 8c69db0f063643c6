package be.zalbera.ilabt.jfed.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texty Utility
 */
public class TextUtil {
    private static final Logger LOG = LoggerFactory.getLogger(TextUtil.class);

    /**
     * get a text representation of a Java array
     * @param arr array to print
     * @return text
     */
    @Nonnull
    public static String printArray(@Nullable String[] arr){
        // A null array gives the text "null" rather than throwing, and null elements print as
        // "null" too.
        if(arr == null){
            return "null";
        }
        
        String res = "[";
        
        boolean first = true;
        for(String element : arr){
            if(!first){
                res += ", ";
            }
            res += element;
            first = false;
        }
        
        res += "]";
        return res;
    }

    /**
     * Put the String s in a wrapped text (so it is better readable 
     * if the text is very long)
     * @param s The String to wrap
     * @param maxLineLen maximum length of a line as short as possible
     * @return the wrapped String
     */
    @Nonnull
    public static String wrap(@Nonnull String s, int maxLineLen) {
        // Text shorter than maxLineLen is returned unchanged.
        if(s.length() < maxLineLen){
            return s;
        }

        StringBuilder result = new StringBuilder();
        int pos = 0;
        while (pos < s.length()) {
            int newPos = s.indexOf('\n', pos);
            // An existing newline is reused only if it falls within maxLineLen characters of the
            // current position; otherwise a hard break is inserted, e.g. "abcdefg" with maxLineLen
            // 3 gives "abc\ndef\ng".
            if(newPos >= 0 && newPos - pos <= maxLineLen) {
                // Newline found in the maxLineLen window
                // Use that newline instead of a new one
                result.append(s.substring(pos, newPos+1));
                pos = newPos+1;
            } else {
                // No new lines in maxLineLen window
                // Add maxLineLen, so we do not have to record 
                //  all new lines
                result.append(s.substring(pos, Math.min(pos + maxLineLen, s.length())));
                // No newline is added after the last chunk, so the result never gains a trailing
                // newline.
                if (pos + maxLineLen < s.length()) {
                    result.append('\n');
                }
                pos += maxLineLen;
            }
        }
        return result.toString();
    }

    /**
     * @param s    string
     * @param maxLen maximum number of characters
     * @return maximum length of string + "..." if truncation happened
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String abbreviate(@Nullable String s, int maxLen){
        if(s == null) {
            return null;
        }

        // Strings no longer than maxLen come back as is; otherwise the result is maxLen characters
        // plus "...", e.g. "abcdef" with maxLen 4 gives "abcd...".
        if(s.length() <= maxLen){
            return s;
        }else{
            return s.substring(0, maxLen) + "...";
        }
    }

    /**
     * @param in text
     * @return a list of lines where every element is one line
     */
    @Nonnull
    public static List<String> getLines(@Nonnull String in){
        List<String> res = new ArrayList<>();

        // String.split drops trailing empty strings, so "a\n\nb\n\n" gives [a, "", b], while an
        // empty input gives a single empty line.
        Collections.addAll(res, in.split("\n"));

        return res;
    }

    /**
     *   like scala function
     * @param col collection of Objects (will be converted to String using toString())
     * @param separator separator to use in between (e.g., ", " or "\n")
     * @return String with all elements turned into string and separated by separator
     */
    @Nonnull
    public static String mkString(@Nonnull Collection<?> col, @Nonnull String separator){
        String res = "";
        boolean first = true;

        for(Object s : col){
            if(!first){ //don't do on first one
                res += separator;
            }
            res += s.toString();
            first = false;
        }
        return res;
    }

    /**
     * @param val value to parse
     * @return interpreted value or null if not a recognised true or false value
     * @see #stringToBoolean(String)
     */
    @Nullable
    @Contract("null -> null")
    public static Boolean objectToBoolean(@Nullable Object val){
        if(val == null){
            return null;
        }

        // Values that are neither String nor Boolean are parsed from their string form, e.g.
        // Integer 1 gives true, while 2 gives null.
        if(val instanceof String) {
            return stringToBoolean((String) val);
        }else if(val instanceof Boolean){
            return (Boolean) val;
        }else{
            return stringToBoolean(val + "");
        }
    }

    /**
     *
     * @param val the value to turn into a string
     * @param makeStringForNonString if a non-null non-String value is given, should .toString() be applied to the value
     * @return string
     */
    @Nullable
    @Contract("null -> null")
    public static String objectToStringOrNull(@Nullable Object val, boolean makeStringForNonString){
        if(val == null){
            return null;
        }

        if(val instanceof String) {
            return (String) val;
        }else{
            if(makeStringForNonString){
                return val + "";
            }else{
                return null;
            }
        }
    }

    @Nullable
    @Contract("null -> null")
    public static Boolean stringToBoolean(@Nullable String val){
        if(val == null){
            return null;
        }
        
        // Trimming and lowercasing make " YES " and "True" match the cases below.
        val = val.trim().toLowerCase();
        
        switch (val) {
            case "true":
            case "yes":
            case "yep":
            case "1":
            case "t":
            case "y":
                return true;
            case "false":
            case "no":
            case "nope":
            case "f":
            case "n":
            case "0":
                return false;
            default:
                return null;
        }
    }

    /**
     * 
     * @param exception exception to print as string
     * @return string containing the resulting stacktrace
     */
    @Nonnull
    public static String exceptionToString(@Nonnull Throwable exception) {
        assert(exception != null);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes the cause chain, so the result can span many nested
        // exceptions.
        exception.printStackTrace(pw);
        return sw.toString();
    }

    @Nullable
    @Contract("null -> null")
    public static String indent(int numSpaces, @Nullable String text) {
        if(text == null){
            return null;
        }

        String spaces = "";
        for (int i = 0; i < numSpaces; i++) {
            spaces += " ";
        }

        // The trailing newline is checked before splitting because readLine strips it, and the
        // result must only keep one if the input had one.
        char lastChar = text.isEmpty() ? ' ' : text.charAt(text.length() - 1);
        boolean endsWithNewLine = lastChar == '\n' || lastChar == '\r';

        String result = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new StringReader(text));

            String line = br.readLine();
            while (line != null) {
                // readLine treats "\n", "\r" and "\r\n" as line ends, and each line gets "\n", so
                // e.g. indent(2, "a\r\nb") gives "  a\n  b".
                result += spaces + line + "\n";
                line = br.readLine();
            }
        } catch (IOException e) {
            LOG.error("Got an IOException where there should never be one", e);
            throw new RuntimeException(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LOG.error("Got an IOException where there should never be one", e);
                }
            }
        }

        // remove trailing newline, if not in original
        if (!endsWithNewLine && result.length() > 0)
            result = result.substring(0, result.length() - 1);

        // Empty text reads no lines and gives "".
        return result;
    }
}
