package be.zalbera.ilabt.jfed.util;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

/** Dialogs shared by the GUI programs. */
public class JFedCommonDialogs {
    private static final Logger LOG = LoggerFactory.getLogger(JFedCommonDialogs.class);

    private JFedCommonDialogs() {
    }

    /**
     * Asks whether to erase all configuration in the user data directory (preferences, stored logins, caches);
     * if confirmed, erases it and closes the program.
     */
    public static void requestEraseJFedConfiguration(Window owner) {
        File dir = JFedUtils.getUserDataDirectoryFile();
        if (dir == null)
            return;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "This erases all jFed configuration in " + dir + " (preferences, stored logins and caches), and closes jFed.",
                ButtonType.OK, ButtonType.CANCEL);
        alert.initOwner(owner);
        alert.setHeaderText("Erase jFed configuration?");
        Optional<ButtonType> answer = alert.showAndWait();
        if (!answer.isPresent() || answer.get() != ButtonType.OK)
            return;
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            LOG.error("Could not erase " + dir, e);
        }
        Platform.exit();
    }
}
