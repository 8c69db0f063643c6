/*
 * Defines a ControlsFX glyph font for the Flaticon typeface, where each enum constant names one
 * character of that font. Both constructors load the font from a URL and register all constants,
 * and the no-argument one takes the TTF stored beside this class.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

import java.util.Arrays;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.INamedCharacter;

/**
 * Glyph font loaded from the bundled Flaticon.ttf resource.
 */
public class FlatIcon extends GlyphFont {
    /**
     * Must stay equal to the name GlyphUtils passes to GlyphFontRegistry.font.
     */
    private static String fontName = "Flaticon";

    public enum Glyph implements INamedCharacter {
        CELLPHONE('\uf100'),
        CHIP('\uf101'),
        COOLINGFAN('\uf102'),
        COOLINGFAN1('\uf103'),
        CPU('\uf104'),
        DVD('\uf105'),
        FOLDINGPHONE('\uf106'),
        GAMECONSOLE('\uf107'),
        GAMECONSOLE1('\uf108'),
        GAMECONSOLE2('\uf109'),
        GAMEPAD('\uf10a'),
        GAMEPAD1('\uf10b'),
        GFXCARD('\uf10c'),
        GRAPHICSCARD('\uf10d'),
        HARDDRIVE('\uf10e'),
        HEADPHONES('\uf10f'),
        IPAD('\uf110'),
        IPHONE('\uf111'),
        IPOD('\uf112'),
        KEYBOARD('\uf113'),
        LAPTOP('\uf114'),
        LAPTOP1('\uf115'),
        MICROCHIP('\uf116'),
        MICROCHIP1('\uf117'),
        MICROCHIP2('\uf118'),
        MICROCHIP3('\uf119'),
        MODEM('\uf11a'),
        MONITOR('\uf11b'),
        MOUSE('\uf11c'),
        PC('\uf11d'),
        PENDRIVE('\uf11e'),
        PHONE('\uf11f'),
        PHONE1('\uf120'),
        PHONE2('\uf121'),
        PHONE3('\uf122'),
        PHONE4('\uf123'),
        PHONE5('\uf124'),
        PRINTER('\uf125'),
        PROJECTOR('\uf126'),
        PSU('\uf127'),
        RAM('\uf128'),
        RAM1('\uf129'),
        SDCARD('\uf12a'),
        SMARTPHONE('\uf12b'),
        SOUNDCARD('\uf12c'),
        SSD('\uf12d'),
        TABLET('\uf12e'),
        WATCH('\uf12f'),
        WEBCAM('\uf130'),
        WOOFERS('\uf131');

        private final char ch;

        Glyph(char ch) { this.ch = ch; }
        @Override public char getChar() { return ch; }
    }

    public FlatIcon() {
        // If the resource is absent, getResource returns null and toExternalForm throws a
        // NullPointerException.
        this(FlatIcon.class.getResource("Flaticon.ttf").toExternalForm());
    }

    public FlatIcon(final String url) {
        // Default size 14; false loads the font eagerly instead of lazily.
        super(fontName, 14, url, false);
        registerAll(Arrays.asList(Glyph.values()));
    }
}
