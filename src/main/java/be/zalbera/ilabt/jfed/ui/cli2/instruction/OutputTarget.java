package be.zalbera.ilabt.jfed.ui.cli2.instruction;

/**
 * Destination for output: a file, standard output or standard error, the debug log, or a SolidLab perftest upload.
 */
public enum OutputTarget {
    FILE,
    STDOUT,
    STDERR,
    DEBUG,
    SOLIDLAB_UPLOAD,
}
