package be.zalbera.jfed.gts_highlevel.jobs;

/**
 * A public class with no fields or methods, so it only gives this name a type.
 */
public class GtsStopTestbedJob {
}
