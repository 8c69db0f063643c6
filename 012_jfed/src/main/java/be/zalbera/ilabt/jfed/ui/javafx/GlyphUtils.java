/*
 * Creates ControlsFX glyph nodes from the FontAwesome glyph font. The font is looked up once and
 * shared by every factory method. The variants differ only in whether they set a color, a fixed 16
 * by 16 preferred size, or the larger gradient dialog style.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class GlyphUtils {
	/**
	 * Resolved once when the class loads, so every glyph made here comes from this one font
	 * instance.
	 */
	private static final GlyphFont FONT_AWESOME = GlyphFontRegistry.font("FontAwesome");

	private GlyphUtils() {
	}
	
	public static Glyph createDialogGlyph(FontAwesome.Glyph glyph, Color color) {
		// Font size 40 plus a gradient effect; no other method here changes the font size or adds
		// an effect.
		Glyph result = FONT_AWESOME.create(glyph).color(color).size(40).useGradientEffect();
		return result;
	}

	public static Glyph createSmallGlyph(FontAwesome.Glyph glyph) {
		Glyph result = FONT_AWESOME.create(glyph);
		// Only the node's preferred layout size is fixed at 16 by 16; the glyph's font size is
		// left as the font creates it.
		result.setPrefSize(16, 16);
		return result;
	}
	public static Glyph createSmallGlyph(FontAwesome.Glyph glyph, Color color) {
		Glyph result = FONT_AWESOME.create(glyph).color(color);
		result.setPrefSize(16, 16);
		return result;
	}
	public static Glyph createSmallGlyph(char c, Color color) {
		// Takes a raw character of the font instead of a named FontAwesome constant.
		Glyph result = FONT_AWESOME.create(c).color(color);
		result.setPrefSize(16, 16);
		return result;
	}
	public static Glyph createSmallGlyph(char c) {
		Glyph result = FONT_AWESOME.create(c);
		result.setPrefSize(16, 16);
		return result;
	}

	public static Glyph createGlyph(FontAwesome.Glyph glyph) {
		Glyph result = FONT_AWESOME.create(glyph);
		return result;
	}
	public static Glyph createGlyph(FontAwesome.Glyph glyph, Color color) {
		Glyph result = FONT_AWESOME.create(glyph).color(color);
		return result;
	}
}
