/*
 * Loads a tutorial list from a classpath resource through Tutorials.load and checks both entries.
 * The first entry's image is resolved against the list's own URL, and its files are read in with
 * their contents. The second entry keeps its inline text and has no image and no files.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import org.junit.Test;

import java.net.URL;

import static org.junit.Assert.*;

public class TutorialsTest {
    /** A tutorial list read from a file: relative text, image and file URLs resolve next to the list. */
    @Test
    public void readsListWithRelativeFiles() throws Exception {
        // The leading slash looks the resource up from the classpath root; getResource returns
        // null if it is absent, and the load then fails.
        URL url = getClass().getResource("/tutorials/tutorials.json");
        Tutorials tutorials = Tutorials.load(url);
        assertEquals(2, tutorials.getTutorials().size());
        Tutorial first = tutorials.getTutorials().get(0);
        assertEquals("First experiment", first.getTitle());
        assertTrue(first.getText().contains("tutfile://two-nodes.rspec"));
        // new URL(url, "pic.png") replaces the last path segment, so the expected image is
        // …/tutorials/pic.png next to tutorials.json.
        assertEquals(new URL(url, "pic.png"), first.getImage());
        Tutorial.TutFileWithContents rspec = first.getFiles().get(0);
        assertEquals("rspec", rspec.getType());
        assertTrue(rspec.getContent().contains("client_id=\"a\""));
        // The second file's content is compared whole, so it must be read without any trailing
        // newline.
        assertEquals("hello", first.getFiles().get(1).getContent());
        Tutorial second = tutorials.getTutorials().get(1);
        assertNull(second.getImage());
        assertEquals("# inline", second.getText());
        assertTrue(second.getFiles().isEmpty());
    }
}
