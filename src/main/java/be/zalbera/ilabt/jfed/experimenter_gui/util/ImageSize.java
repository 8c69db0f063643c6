package be.zalbera.ilabt.jfed.experimenter_gui.util;

/** The sizes (in pixels, square) of the node and testbed images under /images/.../&lt;size&gt;/. */
public enum ImageSize {
    LARGE(64), MEDIUM(48), SMALL(32), X_SMALL(16);

    private final int size;

    ImageSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
