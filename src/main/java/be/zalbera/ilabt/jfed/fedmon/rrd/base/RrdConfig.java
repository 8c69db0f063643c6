package be.zalbera.ilabt.jfed.fedmon.rrd.base;

/** Where the RRD files of the test instances are kept. */
public interface RrdConfig {
    String getRrdDbDir();
}
