package be.zalbera.ilabt.jfed.experimenter_gui.timeline.util;

/**
 * Converts between time on the experiment timeline (milliseconds) and horizontal distance on
 * screen (pixels). One instance is shared by all timeline views, so they all use the same zoom.
 * At zoom 1 one second is {@link #DEFAULT_PIXELS_PER_SECOND} pixels.
 */
public final class TimeCoordinateTranslator {
    public static final double DEFAULT_PIXELS_PER_SECOND = 10.0;
    public static final double DEFAULT_ZOOM = 1.0;
    private static final double ZOOM_STEP = 1.25;
    private static final double MIN_ZOOM = 0.01;
    private static final double MAX_ZOOM = 100.0;

    private static final TimeCoordinateTranslator INSTANCE = new TimeCoordinateTranslator();

    private double zoom = DEFAULT_ZOOM;

    private TimeCoordinateTranslator() {
    }

    public static TimeCoordinateTranslator getInstance() {
        return INSTANCE;
    }

    /** @return the width in pixels of the given duration in milliseconds */
    public synchronized double translateTimeToWidth(double millis) {
        return millis / 1000.0 * DEFAULT_PIXELS_PER_SECOND * zoom;
    }

    /** @return the duration in milliseconds shown by the given width in pixels */
    public synchronized long translateWidthToTime(double width) {
        return Math.round(width / (DEFAULT_PIXELS_PER_SECOND * zoom) * 1000.0);
    }

    public synchronized double getZoom() {
        return zoom;
    }

    public synchronized void setZoom(double zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public synchronized void zoomIn() {
        setZoom(zoom * ZOOM_STEP);
    }

    public synchronized void zoomOut() {
        setZoom(zoom / ZOOM_STEP);
    }

    public synchronized void resetZoom() {
        zoom = DEFAULT_ZOOM;
    }
}
