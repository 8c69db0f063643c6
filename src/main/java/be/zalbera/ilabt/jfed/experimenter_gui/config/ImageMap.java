package be.zalbera.ilabt.jfed.experimenter_gui.config;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An image (e.g. a floor plan of a testbed) with rectangular regions that each stand for a key (e.g. a node URN). */
public class ImageMap<K> {
    /** A rectangle in image pixel coordinates. */
    public static class Bounds {
        private final double minX;
        private final double maxX;
        private final double minY;
        private final double maxY;

        public Bounds(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }

        public boolean contains(double x, double y) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY;
        }
    }

    private final URL imageUrl;
    private final Map<Bounds, K> regions = new LinkedHashMap<>();

    public ImageMap(URL imageUrl) {
        this.imageUrl = imageUrl;
    }

    public URL getImageUrl() {
        return imageUrl;
    }

    public void addSelectableRegion(Bounds bounds, K key) {
        regions.put(bounds, key);
    }

    public Map<Bounds, K> getSelectableRegions() {
        return Collections.unmodifiableMap(regions);
    }

    /** The key of the first region holding the point, or null. */
    public K find(double x, double y) {
        for (Map.Entry<Bounds, K> e : regions.entrySet()) {
            if (e.getKey().contains(x, y)) {
                return e.getValue();
            }
        }
        return null;
    }
}
