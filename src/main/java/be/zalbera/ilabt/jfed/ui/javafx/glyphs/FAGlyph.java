/*
 * Glyph whose font family is set to Font Awesome 5 Pro Solid on construction.
 */
package be.zalbera.ilabt.jfed.ui.javafx.glyphs;

import org.controlsfx.glyphfont.Glyph;

public class FAGlyph extends Glyph {
        public FAGlyph() {
            setFontFamily("Font Awesome 5 Pro Solid");
        }
    }
