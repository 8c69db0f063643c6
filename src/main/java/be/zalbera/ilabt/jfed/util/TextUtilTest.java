/*
 * Checks with TestNG and Hamcrest that TextUtil.indent prefixes each line with the given number of
 * spaces and that TextUtil.wrap breaks text into lines of at most the given width, comparing whole
 * result strings.
 */
package be.zalbera.ilabt.jfed.util;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

public class TextUtilTest {

    @Test
    public void testIndent1() throws Exception {
        // Empty input stays empty, so no indent is added when there is no text.
        String in = "";
        String expected = "";
        String actual = TextUtil.indent(4, in);
        assertThat(actual, equalTo(expected));
    }

    @Test
    public void testIndent2() throws Exception {
        // Blank lines still get the prefix, so four newlines give five indented lines.
        String in = "\ntest\n\na\nb";
        String expected = "  \n  test\n  \n  a\n  b";
        String actual = TextUtil.indent(2, in);
        assertThat(actual, equalTo(expected));
    }

    @Test
    public void testIndent3a() throws Exception {
        String in = "test";
        String expected = "   test";
        String actual = TextUtil.indent(3, in);
        assertThat(actual, equalTo(expected));
    }
    @Test
    public void testIndent3b() throws Exception {
        String in = "a";
        String expected = "   a";
        String actual = TextUtil.indent(3, in);
        assertThat(actual, equalTo(expected));
    }
    @Test
    public void testIndent3c() throws Exception {
        // Existing whitespace is kept, so one space plus three indent spaces gives four.
        String in = " ";
        String expected = "    ";
        String actual = TextUtil.indent(3, in);
        assertThat(actual, equalTo(expected));
    }
    @Test
    public void testIndent4() throws Exception {
        String in = "This is a test\nAnd another line\nAll looks ok\n";
        // A trailing newline is kept with no indent after it, so the result ends in a newline.
        String expected = " This is a test\n And another line\n All looks ok\n";
        String actual = TextUtil.indent(1, in);
        assertThat(actual, equalTo(expected));
    }

    @Test
    public void testIndent5() throws Exception {
        String in = "test\n";
        String expected = "     test\n";
        String actual = TextUtil.indent(5, in);
        assertThat(actual, equalTo(expected));
    }

    @Test
    public void testWrap() throws Exception {
        // Forty digits at width five give eight full lines, with no newline after the last.
        assertThat(TextUtil.wrap("0123456789012345678901234567890123456789", 5), equalTo(
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789"
        ));
        // An input newline restarts the count: 34 digits give six lines plus 0123, then 456789
        // becomes 45678 and 9.
        assertThat(TextUtil.wrap("0123456789012345678901234567890123\n456789", 5), equalTo(
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789\n" +
                "0123\n" +
                "45678\n" +
                "9"
        ));
        // A newline falling exactly at the width adds no blank line, so the output matches the
        // previous case.
        assertThat(TextUtil.wrap("01234\n56789012345678901234567890123\n456789", 5), equalTo(
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789\n" +
                "01234\n" +
                "56789\n" +
                "0123\n" +
                "45678\n" +
                "9"
        ));
    }
}
