package be.zalbera.ilabt.jfed.ui.javafx.util;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import java.io.IOException;
import java.io.InputStream;

/** Helpers for the program's windows. */
public final class StageUtils {
    private static final String[] ICONS = {"/images/jfed-logo_16.png", "/images/jfed-logo_32.png", "/images/jfed-logo_64.png"};

    private StageUtils() {
    }

    /** Gives the stage the program's icons (those present on the classpath). */
    public static void setJFedStageIcons(Stage stage) {
        for (String icon : ICONS) {
            try (InputStream in = StageUtils.class.getResourceAsStream(icon)) {
                if (in != null) {
                    stage.getIcons().add(new Image(in));
                }
            } catch (IOException e) {
                // only closing the stream can throw here; the icon is already loaded
            }
        }
    }
}
