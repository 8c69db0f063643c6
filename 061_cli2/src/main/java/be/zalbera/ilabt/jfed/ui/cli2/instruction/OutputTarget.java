package be.zalbera.ilabt.jfed.ui.cli2.instruction;

/**
 * Destination for output: a file, standard output or standard error.
 */
public enum OutputTarget {
    FILE,
    STDOUT,
    STDERR,
}
