/*
 * Static factories for icon nodes: they create glyphs from the FontAwesome and Flaticon fonts
 * fetched once from the ControlsFX registry. Each variant then adds a color, a size or a 16 by 16
 * preferred size.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class GlyphUtils {

    /**
     * those classes cannot be instanciated
     */
    private GlyphUtils() {
    }

    /**
     * Both fonts are looked up once when the class initializes, so a font registered later is not
     * seen.
     */
    private static final GlyphFont FONT_AWESOME = GlyphFontRegistry.font("FontAwesome");
    private static final GlyphFont FLATICON = GlyphFontRegistry.font("Flaticon");

    /**
     * Dialog icons get a fixed size of 40 with a gradient effect.
     */
    public static Glyph createDialogGlyph(FontAwesome.Glyph glyph, Color color) {

        return FONT_AWESOME.create(glyph)
                .color(color)
                .size(40)
                .useGradientEffect();
    }

    public static Glyph createSmallGlyph(FontAwesome.Glyph glyph) {

        Glyph result = FONT_AWESOME.create(glyph);
        // Sets only the node's preferred size; the glyph's font size stays as created.
        result.setPrefSize(16, 16);

        return result;
    }

    public static Glyph createSmallGlyph(char fontAwesomeChar) {
        Glyph result = FONT_AWESOME.create(fontAwesomeChar);
        result.setPrefSize(16, 16);
        return result;
    }

    public static Glyph createSmallGlyph(FontAwesome.Glyph glyph,Color color) {

        Glyph result = FONT_AWESOME.create(glyph).color(color);
        result.setPrefSize(16, 16);

        return result;
    }

    public static Glyph createGlyph(FontAwesome.Glyph glyph) {

        return FONT_AWESOME.create(glyph);
    }

    public static Glyph createGlyph(FlatIcon.Glyph glyph) {

        // When the registry has no Flaticon entry, the fallback builds a plain Glyph from the
        // family name and the raw character.
        return FLATICON != null ? FLATICON.create(glyph) : new Glyph("Flaticon", glyph.getChar()); // Flaticon.ttf is not shipped: plain character
    }

    public static Glyph createGlyph(FontAwesome.Glyph glyph, Color color) {

        return FONT_AWESOME.create(glyph).color(color);
    }
}
