/*
 * Holds the jFed UI palette as #rrggbb hex strings: a base color plus gray, cyan and blue ramps
 * indexed 0 to 9, each going from near-white at 0 to dark at 9. All are static constants, so
 * callers read them with no instance needed.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

/**
 * jFed colors
 */
public class JFedColors {

	/**
	 * Written in uppercase hex, unlike the ramps, and close to but not equal to CYAN5.
	 */
	public static final String BASE = "#33B8B0";

	public static final String BLACK = "#334241";
	public static final String GRAY0 = "#f8f9f9";
	public static final String GRAY1 = "#eaeeed";
	public static final String GRAY2 = "#dbe2e1";
	public static final String GRAY3 = "#cad4d4";
	public static final String GRAY4 = "#b9c6c5";
	public static final String GRAY5 = "#a5b6b5";
	public static final String GRAY6 = "#8ea4a2";
	public static final String GRAY7 = "#738e8c";
	public static final String GRAY8 = "#58706f";
	/**
	 * The gray ramp ends on the shared dark tone rather than a value of its own, so changing BLACK
	 * also changes GRAY9.
	 */
	public static final String GRAY9 = BLACK;

	public static final String CYAN0 = "#e6f6f5";
	public static final String CYAN1 = "#cbedea";
	public static final String CYAN2 = "#ade2df";
	public static final String CYAN3 = "#8bd6d1";
	public static final String CYAN4 = "#63c9c2";
	public static final String CYAN5 = "#33b8af";
	public static final String CYAN6 = "#2ea69e";
	public static final String CYAN7 = "#28918a";
	public static final String CYAN8 = "#217873";
	public static final String CYAN9 = "#185652";

	public static final String BLUE0 = "#e8f0f7";
	public static final String BLUE1 = "#cee0ee";
	public static final String BLUE2 = "#b2cee4";
	public static final String BLUE3 = "#91b9d8";
	public static final String BLUE4 = "#69a0ca";
	public static final String BLUE5 = "#337eb8";
	public static final String BLUE6 = "#2d71a5";
	public static final String BLUE7 = "#286390";
	public static final String BLUE8 = "#215177";
	public static final String BLUE9 = "#173954";

}
