/*
 * Glyph whose font family is set to FontAwesome on construction.
 */
package be.zalbera.ilabt.jfed.ui.javafx.glyphs;

import org.controlsfx.glyphfont.Glyph;

public class FontAwesomeGlyph extends Glyph {
        public FontAwesomeGlyph() {
            setFontFamily("FontAwesome");
        }
    }
