package be.zalbera.ilabt.jfed.experimenter_gui.ext_requests;

/**
 * Acts on the parameters the GUI was started (or asked, through a jfed:// URI) with: login certificate, slice to
 * open, environment. Each handler reads the parameters it knows and returns what it did.
 *
 * @param <T> the outcome of handling the parameters
 */
public interface ParameterHandler<T> {
    T handleParameters();
}
