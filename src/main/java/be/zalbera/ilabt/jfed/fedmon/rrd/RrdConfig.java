/*
 * Wraps a Properties object and looks up its string values by key.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import java.util.Properties;

public class RrdConfig {
    private final Properties properties;

    public RrdConfig(final Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getProperty(final String key) {
        return properties.getProperty(key);
    }
}
