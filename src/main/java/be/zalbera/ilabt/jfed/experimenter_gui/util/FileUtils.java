/*
 * Holds the file extensions and matching JavaFX FileChooser filters for the GUI's file dialogs.
 * Each filter is built from its extension constant, so the label and the glob pattern always agree
 * with that constant.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import javafx.stage.FileChooser;

public class FileUtils {

    /**
     * Each extension constant keeps its leading dot, so prefixing "*" gives the glob pattern
     * directly.
     */
    public static final String EXPERIMENT_OUTPUT_FILE_EXTENSION = ".xpo";
    /**
     * For ".xpo" this yields the description "Experiment Output (*.xpo)" and the pattern "*.xpo".
     */
    public static final FileChooser.ExtensionFilter OUTPUT_EXTENSION_FILTER = new FileChooser.ExtensionFilter("Experiment Output (*" + EXPERIMENT_OUTPUT_FILE_EXTENSION + ")", "*" + EXPERIMENT_OUTPUT_FILE_EXTENSION);

    public static final String MANIFEST_RSPEC_EXTENSION = ".mrspec";
    public static final FileChooser.ExtensionFilter MANIFEST_RSPEC_EXTENSION_FILTER = new FileChooser.ExtensionFilter("Manifest RSpec (*" + MANIFEST_RSPEC_EXTENSION + ")", "*" + MANIFEST_RSPEC_EXTENSION);

    public static final String CSV_EXTENSION = ".csv";
    public static final FileChooser.ExtensionFilter CSV_EXTENSION_FILTER = new FileChooser.ExtensionFilter("Comma-separated values (*" + CSV_EXTENSION + ")", "*" + CSV_EXTENSION);

    public static final String EXPERIMENT_FILE_EXTENSION = ".rspec";
    public static final FileChooser.ExtensionFilter RSPEC_EXTENSION_FILTER = new FileChooser.ExtensionFilter("RSpec Experiment (*"+ EXPERIMENT_FILE_EXTENSION +")", "*"+ EXPERIMENT_FILE_EXTENSION);

    public static final String ALL_FILE_EXTENSION = ".*";
    /**
     * The ".*" constant turns into the pattern "*.*" and the label "All types (*.*)".
     */
    public static final FileChooser.ExtensionFilter ALL_EXTENSION_FILTER = new FileChooser.ExtensionFilter("All types (*"+ ALL_FILE_EXTENSION +")", "*"+ ALL_FILE_EXTENSION);

    public static final String ZIP_FILE_EXTENSION = ".zip";
    public static final FileChooser.ExtensionFilter ZIP_EXTENSION_FILTER = new FileChooser.ExtensionFilter("ZIP Archive (*"+ ZIP_FILE_EXTENSION +")", "*"+ ZIP_FILE_EXTENSION);

    public static final String JSON_FILE_EXTENSION = ".json";
    public static final FileChooser.ExtensionFilter JSON_EXTENSION_FILTER = new FileChooser.ExtensionFilter("JSON File (*"+ JSON_FILE_EXTENSION +")", "*"+ JSON_FILE_EXTENSION);
}
