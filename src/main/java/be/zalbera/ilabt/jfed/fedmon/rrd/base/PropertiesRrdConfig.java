/*
 * Supplies the RRD directory from a Properties object. The rrdDbDir key is read once, in the
 * constructor, and a missing key fails there with IllegalArgumentException, so getRrdDbDir never
 * returns null.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.base;

import java.util.Properties;

/** {@link RrdConfig} read from a properties file: key {@value #RRD_DB_DIR_KEY}. */
public class PropertiesRrdConfig implements RrdConfig {
    public static final String RRD_DB_DIR_KEY = "rrdDbDir";
    private final String rrdDbDir;

    public PropertiesRrdConfig(Properties properties) {
        this.rrdDbDir = properties.getProperty(RRD_DB_DIR_KEY);
        if (rrdDbDir == null)
            throw new IllegalArgumentException("Missing property \"" + RRD_DB_DIR_KEY + "\" (directory of the RRD files)");
    }

    @Override
    public String getRrdDbDir() {
        return rrdDbDir;
    }
}
