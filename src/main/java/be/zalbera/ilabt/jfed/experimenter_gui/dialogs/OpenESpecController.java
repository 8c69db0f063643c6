/*
 * Controller for the open-experiment-specification form. It offers four sources: an archive file,
 * a directory, a URL, or a git repository with an optional branch and subdirectory. initialize()
 * pre-fills the form from the last opened spec, or from a configured default. It then builds the
 * especSource binding from the selected radio button, and a valid binding that checks only the
 * selected source's fields. getESpecSourceString() turns the form back into one string. The owner
 * installs an action handler through setOnAction(), which Enter in the source text fields
 * triggers; isValid() and validProperty() gate that action and the open button.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenESpecEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ext_requests.JFedEnvironment;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.git.GitFetcherCommandBuilder;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenESpecController extends StackPane {
    private static final Logger LOG = LoggerFactory.getLogger(OpenESpecController.class);
    @Nonnull
    private final HighLevelTaskFactory hltf;
    @Nonnull
    private final GeniUserProvider geniUserProvider;
    @Nonnull
    private final SfaModel sfaModel;
    @Nonnull
    private final JFedEnvironment environment;
    @Nonnull
    private final JFedGuiConfig config;
    @Nonnull
    private final JFedGuiPreferences preferences;
    @Nonnull
    private final JFedGuiConfig guiConfig;

    /**
     * Read each time an event arrives, not captured once, so a handler set after initialize()
     * still receives Enter presses from the text fields.
     */
    private EventHandler<ActionEvent> actionEventHandler;

    /**
     * Follows the selected toggle of sourceToggleGroup and maps it to an ESpecSource via
     * getESpecSource().
     */
    private ObjectBinding<OpenESpecEvent.ESpecSource> especSource;
    /**
     * True only when the selected source's own inputs pass their check. The other sources' fields
     * are ignored.
     */
    private BooleanBinding valid;

    @Nonnull
    private final BrowserUtil browserUtil;

    @FXML
    protected ToggleGroup sourceToggleGroup;
    @FXML
    protected RadioButton archiveSourceButton;
    @FXML
    protected RadioButton dirSourceButton;
    @FXML
    protected RadioButton urlSourceButton;
    @FXML
    protected RadioButton gitSourceButton;
    @FXML
    protected TextField openArchiveTextField;
    @FXML
    protected TextField openDirTextField;
    @FXML
    protected TextField openURLTextField;
    @FXML
    protected TextField openGitRepoTextField;
    @FXML
    protected TextField openGitDirTextField;
    @FXML
    protected TextField openGitBranchTextField;
    @FXML
    protected CheckBox useGitDirCheckBox;
    @FXML
    protected CheckBox useGitBranchCheckBox;

    @FXML
    private Button especDocumentationButton;

    @Inject
    OpenESpecController(
            @Nonnull HighLevelTaskFactory hltf,
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull SfaModel sfaModel,
            @Nonnull JFedEnvironment environment,
            @Nonnull JFedGuiConfig config,
            @Nonnull JFedGuiPreferences preferences,
            @Nonnull JFedGuiConfig guiConfig,
            @Nonnull BrowserUtil browserUtil) {
        this.hltf = hltf;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.environment = environment;
        this.config = config;
        this.preferences = preferences;
        this.guiConfig = guiConfig;
        this.browserUtil = browserUtil;
    }

    @FXML
    public void initialize() {
        // Forwards Enter presses to whatever handler is set at that moment. Before setOnAction()
        // is called, the events are dropped.
        EventHandler<ActionEvent> eventPasser = event -> {
            if (actionEventHandler != null) {
                actionEventHandler.handle(event);
            }
        };
        openArchiveTextField.setOnAction(eventPasser);
        openDirTextField.setOnAction(eventPasser);
        openURLTextField.setOnAction(eventPasser);
        openGitRepoTextField.setOnAction(eventPasser);

        // A stored preference wins over the configured default. An empty stored string is kept,
        // and the trim check below skips it without falling back to the default.
        String initialEspec = preferences.getString(GuiPreferenceKey.PREF_LAST_OPENED_ESPEC);
        if (initialEspec == null) {
            initialEspec = guiConfig.getStringFlag("defaultESpecUrl");
        }
        if (initialEspec != null && !initialEspec.trim().isEmpty()) {
            // The prefix decides the source. Git strings go first, then anything starting with
            // "http" or parsing as a URL is a URL. A trailing "/" counts as a directory even if the
            // path does not exist. Everything else is treated as an archive path.
            if (initialEspec.startsWith("git ") || initialEspec.startsWith("github ")) {
                gitSourceButton.setSelected(true);
                // If the git string cannot be parsed, the git radio stays selected but the
                // repository fields stay empty, so the git check reports the form invalid.
                Optional<GitFetcherCommandBuilder> help = GitFetcherCommandBuilder.fromString(initialEspec);
                if (help.isPresent()) {
                    openGitRepoTextField.setText(help.get().getGitUrl());
                    // A blank branch or subdirectory counts as absent, so its checkbox is cleared
                    // rather than ticked with an empty field.
                    if (help.get().getBranch() != null && !help.get().getBranch().trim().isEmpty()) {
                        useGitBranchCheckBox.setSelected(true);
                        openGitBranchTextField.setText(help.get().getBranch());
                    } else {
                        useGitBranchCheckBox.setSelected(false);
                    }
                    if (help.get().getRepoSubDir() != null && !help.get().getRepoSubDir().trim().isEmpty()) {
                        useGitDirCheckBox.setSelected(true);
                        openGitDirTextField.setText(help.get().getRepoSubDir());
                    } else {
                        useGitDirCheckBox.setSelected(false);
                    }
                }
            } else if (initialEspec.startsWith("http") || isUrl(initialEspec)) {
                urlSourceButton.setSelected(true);
                openURLTextField.setText(initialEspec);
            } else if (initialEspec.endsWith("/") || new File(initialEspec).isDirectory()) {
                dirSourceButton.setSelected(true);
                openDirTextField.setText(initialEspec);
            } else {
                archiveSourceButton.setSelected(true);
                openArchiveTextField.setText(initialEspec);
            }
        }

        especDocumentationButton.setOnAction(event -> {
            LOG.info("Clicked documentation button to ESpec documentation at https://docs.example/espec/");
            browserUtil.openUrlInBrowser("https://docs.example/espec/");
        });

        // The only dependency is the selected toggle. The radio buttons themselves are read inside
        // getESpecSource() when the binding recomputes.
        especSource = Bindings.createObjectBinding(this::getESpecSource, sourceToggleGroup.selectedToggleProperty());

        // Revalidates on every edit of the path text and checks that the path exists on disk; a
        // directory path also passes this check.
        final BooleanBinding archiveBooleanBinding =
                Bindings.createBooleanBinding(() -> {
                    if (openArchiveTextField.getText() == null || openArchiveTextField.getText().trim().isEmpty()) {
                        return false;
                    }
                    return new File(openArchiveTextField.getText()).exists();
                }, openArchiveTextField.textProperty());
        // Passes only for an existing directory. A trailing "/" that let initialize() choose this
        // source does not make a missing path valid.
        final BooleanBinding dirBooleanBinding =
                Bindings.createBooleanBinding(() -> {
                    if (openDirTextField.getText() == null || openDirTextField.getText().trim().isEmpty()) {
                        return false;
                    }
                    return new File(openDirTextField.getText()).isDirectory();
                }, openDirTextField.textProperty());
        final BooleanBinding urlBooleanBinding =
                Bindings.createBooleanBinding(() -> {
                    if (openURLTextField.getText() == null || openURLTextField.getText().trim().isEmpty()) {
                        return false;
                    }
                    try {
                        new URL(openURLTextField.getText());
                        return true;
                    } catch (MalformedURLException e) {
                        return false;
                    }
                }, openURLTextField.textProperty());
        // The repository text must be non-blank. The branch or subdirectory text must also be
        // non-blank, but only while its checkbox is ticked. All five properties are dependencies,
        // so ticking a checkbox with an empty field turns the result false at once.
        final BooleanBinding gitBooleanBinding =
                Bindings.createBooleanBinding(() -> {
                    if (openGitRepoTextField.getText() == null || openGitRepoTextField.getText().trim().isEmpty()) {
                        return false;
                    }
                    if (useGitBranchCheckBox.isSelected()) {
                        if (openGitBranchTextField.getText() == null || openGitBranchTextField.getText().trim().isEmpty()) {
                            return false;
                        }
                    }
                    if (useGitDirCheckBox.isSelected()) {
                        if (openGitDirTextField.getText() == null || openGitDirTextField.getText().trim().isEmpty()) {
                            return false;
                        }
                    }
                    return true;
                }, openGitRepoTextField.textProperty(),
                        useGitBranchCheckBox.selectedProperty(), openGitBranchTextField.textProperty(),
                        useGitDirCheckBox.selectedProperty(), openGitDirTextField.textProperty());

        // Chooses the check that matches especSource. If the source matches none of the four, the
        // result is false.
        valid = Bindings.when(Bindings.equal(especSource, OpenESpecEvent.ESpecSource.ARCHIVE))
                .then(archiveBooleanBinding)
                .otherwise(Bindings.when(Bindings.equal(especSource, OpenESpecEvent.ESpecSource.DIR))
                        .then(dirBooleanBinding)
                        .otherwise(Bindings.when(Bindings.equal(especSource, OpenESpecEvent.ESpecSource.URL))
                                .then(urlBooleanBinding)
                                .otherwise(Bindings.when(Bindings.equal(especSource, OpenESpecEvent.ESpecSource.GIT))
                                        .then(gitBooleanBinding)
                                        .otherwise(false))));
    }

    /**
     * Used by initialize() to classify strings such as "file:/x.zip" as URLs even though they do
     * not start with "http".
     */
    private static boolean isUrl(@Nonnull String text) {
        try {
            new URL(text);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Turns a remembered path into an existing directory for a chooser. The first loop climbs
     * until some ancestor exists. The second loop climbs from a file to its folder. For example,
     * with only /a existing, "/a/b/c.zip" gives /a, and an existing "/a/x.zip" also gives /a. A
     * relative name that does not exist, such as a git or URL string with no existing parent,
     * yields null.
     */
    @Nullable
    private static File sanitizeFolder(@Nullable String folderPath) {
        File dirFile = null;
        if (folderPath != null) {
            dirFile = new File(folderPath);
            while (dirFile != null && !dirFile.exists() && dirFile.getParentFile() != null) {
                dirFile = dirFile.getParentFile();
            }
            while (dirFile != null && !dirFile.isDirectory()) {
                dirFile = dirFile.getParentFile();
            }
        }
        return dirFile;
    }

    @FXML
    public void openArchiveAction() {
        // Tries the last opened spec first, then the last archive folder, then the last directory
        // folder, then the user's home. Whatever is chosen goes through sanitizeFolder() before
        // use.
        FileChooser fc = new FileChooser();
        fc.setTitle("Open Experiment Specification");

        String initialDir = preferences.getString(GuiPreferenceKey.PREF_LAST_OPENED_ESPEC);
        if (initialDir == null && preferences.hasKey(GuiPreferenceKey.PREF_ESPEC_FILE_DIR)) {
            initialDir = preferences.getString(GuiPreferenceKey.PREF_ESPEC_FILE_DIR);
        }
        if (initialDir == null && preferences.hasKey(GuiPreferenceKey.PREF_ESPEC_DIR_DIR)) {
            initialDir = preferences.getString(GuiPreferenceKey.PREF_ESPEC_DIR_DIR);
        }
        if (initialDir == null && System.getProperty("user.home") != null)
            initialDir = System.getProperty("user.home");
        fc.setInitialDirectory(sanitizeFolder(initialDir));

        // The chooser is modal over this form's window, so the form must already be in a shown
        // scene.
        File file = fc.showOpenDialog(openArchiveTextField.getScene().getWindow());
        if (file != null) {
            openArchiveTextField.setText(file.getPath());
            // Remembers the archive's parent folder, not the file itself, so the next chooser
            // opens beside it.
            if (file.getParentFile() != null)
                preferences.setString(GuiPreferenceKey.PREF_ESPEC_FILE_DIR, file.getParentFile().getPath());
        }
    }

    @FXML
    public void openDirAction() {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Open Experiment Specification");

        // Same fallback chain as openArchiveAction() but with the directory folder ahead of the
        // archive folder.
        String initialDir = preferences.getString(GuiPreferenceKey.PREF_LAST_OPENED_ESPEC);
        if (initialDir == null && preferences.hasKey(GuiPreferenceKey.PREF_ESPEC_DIR_DIR)) {
            initialDir = preferences.getString(GuiPreferenceKey.PREF_ESPEC_DIR_DIR);
        }
        if (initialDir == null && preferences.hasKey(GuiPreferenceKey.PREF_ESPEC_FILE_DIR)) {
            initialDir = preferences.getString(GuiPreferenceKey.PREF_ESPEC_FILE_DIR);
        }
        if (initialDir == null && System.getProperty("user.home") != null)
            initialDir = System.getProperty("user.home");
        dc.setInitialDirectory(sanitizeFolder(initialDir));

        File file = dc.showDialog(openDirTextField.getScene().getWindow());
        if (file != null) {
            openDirTextField.setText(file.getPath());
            // Stores the chosen directory itself as the next starting folder.
            preferences.setString(GuiPreferenceKey.PREF_ESPEC_DIR_DIR, file.getPath());
        }
    }

    /**
     * The radio buttons are checked in a fixed order. If none is selected, this throws, so the
     * FXML must leave one selected before any binding or getter reads the source.
     */
    private OpenESpecEvent.ESpecSource getESpecSource() {
        if (archiveSourceButton.isSelected()) {
            return OpenESpecEvent.ESpecSource.ARCHIVE;
        } else if (dirSourceButton.isSelected()) {
            return OpenESpecEvent.ESpecSource.DIR;
        } else if (urlSourceButton.isSelected()) {
            return OpenESpecEvent.ESpecSource.URL;
        } else if (gitSourceButton.isSelected()) {
            return OpenESpecEvent.ESpecSource.GIT;
        } else {
            throw new IllegalStateException("Radiobuttons are not in an allowed state!");
        }
    }

    /**
     * EventHandler for both Enter KeyPress and the 'Open ESpec' Button Event
     *
     * @param actionEventHandler on KeyPress Enter or 'Open ESpec' button click
     */
    public void setOnAction(EventHandler<ActionEvent> actionEventHandler) {
        this.actionEventHandler = actionEventHandler;
    }

    /**
     * Check if the selected ESpec source is valid.
     * This check must not do too much before returning.
     * Since it will be called when using the 'Open ESpec' button and the textfield.
     *
     * @return If the 'Open ESpec' button should be enabled
     */
    public boolean isValid() {
        return valid.get();
    }

    public BooleanBinding validProperty() {
        return valid;
    }

    /**
     * Builds the string that initialize() parses back. Archive, directory and URL return their
     * field text unchanged.
     */
    @Nonnull
    public String getESpecSourceString() {
        switch (getESpecSource()) {
            case ARCHIVE:
                return openArchiveTextField.getText();
            case DIR:
                return openDirTextField.getText();
            case URL:
                return openURLTextField.getText();
            case GIT:
                // The "github" prefix is chosen only if the repository text contains "github"
                // anywhere.
                String res = "git ";
                if (openGitRepoTextField.getText().contains("github")) {
                    res = "github ";
                }
                res += openGitRepoTextField.getText();
                // The subdirectory slot is filled whenever a branch follows, using "/" as a
                // placeholder when no subdirectory is ticked. For example, repo "r.git" with
                // branch "dev" and no subdirectory gives "git r.git / dev", and with subdirectory
                // "exp" and no branch it gives "git r.git exp".
                if (useGitBranchCheckBox.isSelected() || useGitDirCheckBox.isSelected()) {
                    if (useGitDirCheckBox.isSelected()) {
                        res += " " + openGitDirTextField.getText();
                    } else {
                        res += " /";
                    }
                }
                if (useGitBranchCheckBox.isSelected()) {
                    res += " " + openGitBranchTextField.getText();
                }
                return res;
            default:
                throw new IllegalStateException("Unhandled ESpec Source: " + getESpecSource());
        }
    }
}
