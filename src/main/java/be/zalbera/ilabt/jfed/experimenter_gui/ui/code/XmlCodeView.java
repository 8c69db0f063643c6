/*
 * Every change to the area's text, whether from setContent or from typing, reruns
 * computeHighlighting over the whole text and restyles it from offset 0. The content field keeps
 * the last value given to setContent, and isDirty compares the live text with it, with null
 * counted as empty.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.code;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.layout.StackPane;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Shows (and optionally edits) XML text with line numbers and syntax colouring (tags, attributes, values,
 * comments; style classes in XmlCodeView.css). Like {@link GroovyCodeView}, it is dirty when its text differs from
 * the last content set from Java.
 */
public class XmlCodeView extends StackPane {
    /**
     * At each position the alternatives are tried left to right, so a comment wins over any tag
     * inside it. An attribute needs "=" after optional whitespace. Example: in <a href="x"> the
     * parts are "<a" tag, "href" attribute, "\"x\"" value and ">" tag.
     */
    private static final Pattern XML_TOKENS = Pattern.compile(
            "(?<COMMENT><!--[\\s\\S]*?-->)"
            + "|(?<TAG></?[\\w:.-]+|/?>|<\\?[\\w:.-]+|\\?>)"
            + "|(?<ATTRIBUTE>[\\w:.-]+(?=\\s*=))"
            + "|(?<VALUE>\"[^\"]*\"|'[^']*')");

    private final CodeArea codeArea = new CodeArea();
    private String content;

    public XmlCodeView() {
        this(null, false);
    }

    public XmlCodeView(String content, boolean editable) {
        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        codeArea.setEditable(editable);
        codeArea.textProperty().addListener((obs, oldText, newText) -> codeArea.setStyleSpans(0, computeHighlighting(newText)));
        getStylesheets().add(XmlCodeView.class.getResource("XmlCodeView.css").toExternalForm());
        getChildren().add(new VirtualizedScrollPane<>(codeArea));
        setContent(content);
    }

    /**
     * Span lengths add up to the text length, as setStyleSpans from 0 requires. Example: "<a>"
     * gives an empty gap of 0, tag 2, an empty gap of 0, tag 1, and an empty tail of 0.
     */
    static StyleSpans<Collection<String>> computeHighlighting(String text) {
        Matcher matcher = XML_TOKENS.matcher(text);
        StyleSpansBuilder<Collection<String>> spans = new StyleSpansBuilder<>();
        int last = 0;
        while (matcher.find()) {
            String style = matcher.group("COMMENT") != null ? "xml-comment"
                    : matcher.group("TAG") != null ? "xml-tag"
                    : matcher.group("ATTRIBUTE") != null ? "xml-attribute" : "xml-value";
            spans.add(Collections.emptyList(), matcher.start() - last);
            spans.add(Collections.singleton(style), matcher.end() - matcher.start());
            last = matcher.end();
        }
        // Unstyled tail after the last match, or the whole text when nothing matched.
        spans.add(Collections.emptyList(), text.length() - last);
        return spans.create();
    }

    public boolean isEditable() {
        return codeArea.isEditable();
    }

    public void setEditable(boolean editable) {
        codeArea.setEditable(editable);
    }

    public String getContent() {
        return codeArea.getText();
    }

    public void setContent(String content) {
        this.content = content;
        // replaceText fires the text listener, so highlighting is refreshed here too.
        codeArea.replaceText(content == null ? "" : content);
        // Puts the caret at the start so the view shows the top of the new text.
        codeArea.moveTo(0);
        codeArea.requestFollowCaret();
    }

    /** @return true if the text was edited since the last {@link #setContent(String)} */
    public boolean isDirty() {
        return !Objects.equals(getContent(), content == null ? "" : content);
    }
}
