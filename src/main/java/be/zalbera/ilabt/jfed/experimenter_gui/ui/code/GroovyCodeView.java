/*
 * Shows Groovy source in a CodeMirror editor running inside a WebView, and rebuilds the whole page
 * whenever the text or the editable flag changes. Each rebuild fills the HTML template with the
 * escaped text and the read-only flag, writes the page to a temp file owned by this view, and
 * loads that file. After that, the user's edits live only in the page, and getContent reads them
 * back through the JavaScript variable editor. The content field keeps the last text handed in, so
 * isDirty compares the page against it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.code;

import java.util.Objects;

import javafx.scene.layout.StackPane;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyCodeView extends StackPane {
    private static final Logger LOG = LoggerFactory.getLogger(GroovyCodeView.class);

    private final WebView webView;
    /**
     * HTML page with two placeholders, ${code} and ${readOnly}, which updateView fills. The
     * script, style and mode URLs are resolved from this class's own resources each time a view is
     * built.
     */
    private final String editingTemplate = "<!doctype html>" +
            "<html>" +
            "<head>" +
            "  <link rel=\"stylesheet\" href=\"" + GroovyCodeView.class.getResource("codemirror.css").toExternalForm() + "\">" +
            "  <link rel=\"stylesheet\" href=\"" + GroovyCodeView.class.getResource("dialog.css").toExternalForm() + "\">" +
            "  <link rel=\"stylesheet\" href=\"" + GroovyCodeView.class.getResource("matchesonscrollbar.css").toExternalForm() + "\">" +
            "  <script src=\"" + GroovyCodeView.class.getResource("codemirror.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("dialog.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("jump-to-line.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("match-highlighter.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("matchesonscrollbar.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("search.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("searchcursor.js").toExternalForm() + "\"></script>" +
            "  <script src=\"" + GroovyCodeView.class.getResource("groovy.js").toExternalForm() + "\"></script>" +
            "</head>" +
            "<body>" +
            "<form><textarea id=\"code\" name=\"code\" class=\"code\">\n" +
            "${code}" +
            "</textarea></form>" +
            "<script>" +
            "  var editor = CodeMirror.fromTextArea(document.getElementById(\"code\"), {" +
            "    lineNumbers: true," +
            "    htmlMode: false," +
            "    lineWrapping: true," +
            "    autofocus: true," +
            "    readOnly: ${readOnly}," +
            "    mode: \"text/x-groovy\"," +
            "    viewportMargin: Infinity" +
            "  });" +
            "</script>" +
            "</body>" +
            "</html>";

    /**
     * Last text set through a constructor or setContent. It is not updated from the editor, so it
     * serves as the baseline for isDirty.
     */
    private String content;
    private boolean editable = true;
    /**
     * Temp file holding the generated page. It is created on the first write and reused by every
     * later update of this view.
     */
    private java.nio.file.Path page;

    public GroovyCodeView() {
        this(null);
    }

    public GroovyCodeView(String content) {
        this(content, true);
    }

    public GroovyCodeView(String content, boolean editable) {
        webView = new WebView();
        webView.setFontSmoothingType(FontSmoothingType.LCD);
        getChildren().add(webView);

        this.content = content;
        this.editable = editable;

        updateView();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateView();
    }

    private void updateView() {
        // Escaping keeps the text inside the textarea: "a < b" is written as "a &lt; b", which the
        // browser turns back into "a < b" before CodeMirror reads it. An editable view fills
        // readOnly with false.
        String editorContent = editingTemplate
                .replace("${code}", content != null ? StringEscapeUtils.escapeHtml(content) : "")
                .replace("${readOnly}", editable ? "false" : "true");
        // loadContent is asynchronous, so the JavaScript variable editor only exists after loading
        // finishes.
        // WebKit loads the CodeMirror files (local file URLs) only into a page that is a local file itself
        try {
            if (page == null) {
                // Only one file is made per view, and it is marked for deletion when the JVM
                // exits.
                page = java.nio.file.Files.createTempFile("groovy-code-view", ".html");
                page.toFile().deleteOnExit();
            }
            java.nio.file.Files.write(page, editorContent.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            webView.getEngine().load(page.toUri().toString());
        } catch (java.io.IOException e) {
            LOG.error("Could not write the code editor page", e);
            // With no file to load, the page is handed to the engine as a string instead.
            webView.getEngine().loadContent(editorContent);
        }
    }

    public String getContent() {
        // While the page is still loading, editor is not yet defined, so the last set text is
        // returned instead of running the script.
        if (webView.getEngine().getLoadWorker().isRunning()) {
            return content;
        }

        return (String) webView.getEngine().executeScript("editor.getValue();");
    }

    public void setContent(String content) {
        this.content = content;
        updateView();
    }

    /**
     * Opens CodeMirror's search dialog in the page. It relies on editor, so the page must have
     * finished loading.
     */
    public void showSearch() {
        webView.getEngine().executeScript("CodeMirror.commands.find(editor);");
    }

    public void showReplace() {
        webView.getEngine().executeScript("CodeMirror.commands.replace(editor);");
    }

    /**
     * True when the editor text differs from the last set text. During a load both sides come from
     * the same field, so the result is false.
     */
    public boolean isDirty() {
        return !Objects.equals(getContent(), content);
    }
}
