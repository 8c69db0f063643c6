package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import java.net.URL;
import java.util.List;

/** One tutorial: title, short description, optional image, markdown text and the files it offers to open. */
public class Tutorial {
    private final String title;
    private final String description;
    private final URL image;
    private final String text;
    private final List<TutFileWithContents> files;

    public Tutorial(String title, String description, URL image, String text, List<TutFileWithContents> files) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.text = text;
        this.files = files;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public URL getImage() { return image; }
    public String getText() { return text; }
    public List<TutFileWithContents> getFiles() { return files; }

    /** A file of a tutorial with its contents already fetched; type "rspec" files can be opened in the editor. */
    public static class TutFileWithContents {
        private final String name;
        private final String type;
        private final String content;

        public TutFileWithContents(String name, String type, String content) {
            this.name = name;
            this.type = type;
            this.content = content;
        }

        public String getName() { return name; }
        public String getType() { return type; }
        public String getContent() { return content; }
    }
}
