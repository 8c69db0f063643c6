/*
 * Loads a tutorial list from JSON at a URL into Tutorial objects, fetching every linked text and
 * file at once, so the result needs no further reads.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tutorials, read from a JSON document at a URL (http(s) or file):
 * <pre>{"tutorials":[{"title":..,"description":..,"image":"pic.png","text":"# markdown" | "textUrl":"tut.md",
 *   "files":[{"name":"a.rspec","type":"rspec","url":"a.rspec" | "content":".."}]}]}</pre>
 * Relative URLs are taken relative to the list's URL; text and files are fetched at once.
 */
public class Tutorials {
    private final List<Tutorial> tutorials;

    public Tutorials(List<Tutorial> tutorials) {
        this.tutorials = tutorials;
    }

    public List<Tutorial> getTutorials() {
        return tutorials;
    }

    public static Tutorials load(URL url) throws IOException {
        // A missing tutorials key gives an empty list, because path returns a node with no
        // elements.
        JsonNode root = new ObjectMapper().readTree(read(url));
        List<Tutorial> res = new ArrayList<>();
        for (JsonNode t : root.path("tutorials")) {
            List<Tutorial.TutFileWithContents> files = new ArrayList<>();
            for (JsonNode f : t.path("files")) {
                // Inline content wins. Otherwise url is resolved against the list's URL, so for a
                // list at dir/list.json a url of a.rspec is read from dir/a.rspec.
                String content = f.hasNonNull("content") ? f.get("content").asText() : read(new URL(url, f.path("url").asText()));
                // A missing type becomes null, while a missing name becomes an empty string.
                files.add(new Tutorial.TutFileWithContents(f.path("name").asText(), f.path("type").asText(null), content));
            }
            String text = t.hasNonNull("textUrl") ? read(new URL(url, t.get("textUrl").asText())) : t.path("text").asText("");
            // The image URL is only resolved here, not fetched.
            URL image = t.hasNonNull("image") ? new URL(url, t.get("image").asText()) : null;
            res.add(new Tutorial(t.path("title").asText(), t.path("description").asText(""), image, text, files));
        }
        return new Tutorials(res);
    }

    /**
     * Reads the whole stream as UTF-8; any failed read aborts the entire load with an IOException.
     */
    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
