package be.zalbera.ilabt.jfed.rspec.rspec_source;

/**
 * Adds no methods; it only marks sources that hold request RSpecs.
 */
public interface RequestRspecSource extends RspecSource {
}
