package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import java.io.File;
import java.util.Optional;

/** Dialogs shared by the GUI programs. */
public final class JFedCommonDialogs {
    private JFedCommonDialogs() {
    }

    /**
     * Asks whether all of the user's configuration (the user data directory: login, preferences, caches) should be
     * erased; if so, it is deleted when the program exits, and the program exits now.
     */
    public static void requestEraseJFedConfiguration(Window owner) {
        File dir = JFedUtils.getUserDataDirectoryFile();
        Optional<ButtonType> answer = JFDialogs.create().owner(owner).title("Reset jFed")
                .masthead("Erase all jFed configuration?")
                .message("This erases your saved login, preferences and caches in " + dir + " and closes jFed.")
                .buttonTypes(ButtonType.YES, ButtonType.CANCEL)
                .showConfirm();
        if (answer.isPresent() && answer.get() == ButtonType.YES) {
            IOUtils.deleteDirAtExit(dir);
            Platform.exit();
            System.exit(0);
        }
    }
}
