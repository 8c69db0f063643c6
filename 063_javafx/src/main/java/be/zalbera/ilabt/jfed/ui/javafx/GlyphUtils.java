/*
 * Builds FontAwesome icon nodes from one shared font in three styles: 40-size gradient icons for
 * dialogs, icons held in a 16 by 16 layout box, and plain icons. Each style can also take a color.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * Holds methods to get specific glyphs
 */
public class GlyphUtils {
	/**
	 * Looked up by name in the registry once, when the class loads; every factory method below
	 * creates its glyphs from this one instance.
	 */
	private final static GlyphFont FONT_AWESOME = GlyphFontRegistry.font("FontAwesome");

    private GlyphUtils(){}

    public static Glyph createDialogGlyph(FontAwesome.Glyph glyph, Color color){
        Glyph result = FONT_AWESOME.create(glyph).color(color).size(40).useGradientEffect();
        return result;
    }

    public static Glyph createSmallGlyph(FontAwesome.Glyph glyph){
        Glyph result = FONT_AWESOME.create(glyph);
        // Only the preferred layout size of the node is set here, not the glyph's font size as in
        // createDialogGlyph.
        result.setPrefSize(16d, 16d);
        return result;
    }

    public static Glyph createSmallGlyph(FontAwesome.Glyph glyph, Color color){
        Glyph result = FONT_AWESOME.create(glyph).color(color);
        result.setPrefSize(16d, 16d);
        return result;
    }

    public static Glyph createGlyph(FontAwesome.Glyph glyph){
        Glyph result = FONT_AWESOME.create(glyph);
        return result;
    }

    public static Glyph createGlyph(FontAwesome.Glyph glyph, Color color){
        Glyph result = FONT_AWESOME.create(glyph).color(color);
        return result;
    }
}
