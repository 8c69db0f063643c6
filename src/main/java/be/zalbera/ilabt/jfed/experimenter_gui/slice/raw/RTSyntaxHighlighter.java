package be.zalbera.ilabt.jfed.experimenter_gui.slice.raw;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Keeps the text of a RichTextFX code area syntax highlighted: on every text change the text is scanned with
 * regular expressions and style classes are set on its spans ("xml-tag", "xml-attribute", "xml-value",
 * "xml-comment"). Only the "xml" language is known; other languages leave the text plain.
 */
public class RTSyntaxHighlighter {
    private static final Pattern XML = Pattern.compile(
            "(?<COMMENT><!--(?s:.*?)-->)"
                    + "|(?<TAG></?[\\w:.-]+|/?>|<\\?[\\w:.-]+|\\?>)"
                    + "|(?<ATTRIBUTE>[\\w:.-]+(?=\\s*=))"
                    + "|(?<VALUE>\"[^\"]*\"|'[^']*')");

    private final CodeArea codeArea;
    private final String language;

    public RTSyntaxHighlighter(CodeArea codeArea, String language) {
        this.codeArea = codeArea;
        this.language = language;
        codeArea.textProperty().addListener((obs, oldText, newText) -> apply());
        apply();
    }

    private void apply() {
        if (!"xml".equalsIgnoreCase(language) || codeArea.getLength() == 0)
            return;
        codeArea.setStyleSpans(0, computeHighlighting(codeArea.getText()));
    }

    static StyleSpans<Collection<String>> computeHighlighting(String text) {
        Matcher m = XML.matcher(text);
        StyleSpansBuilder<Collection<String>> spans = new StyleSpansBuilder<>();
        int last = 0;
        while (m.find()) {
            String style = m.group("COMMENT") != null ? "xml-comment"
                    : m.group("TAG") != null ? "xml-tag"
                    : m.group("ATTRIBUTE") != null ? "xml-attribute" : "xml-value";
            spans.add(Collections.emptyList(), m.start() - last);
            spans.add(Collections.singleton(style), m.end() - m.start());
            last = m.end();
        }
        spans.add(Collections.emptyList(), text.length() - last);
        return spans.create();
    }
}
