package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import javafx.stage.Stage;
import javafx.stage.Window;

/** Small JavaFX window helpers. */
public final class FXUtils {
    private FXUtils() {
    }

    /** Places the (not yet shown) dialog stage in the middle of its owner window, once it knows its size. */
    public static void centerToOwner(Window owner, Stage dialogStage) {
        if (owner == null)
            return;
        Runnable center = () -> {
            double w = dialogStage.getWidth();
            double h = dialogStage.getHeight();
            if (Double.isNaN(w) || Double.isNaN(h))
                return;
            dialogStage.setX(owner.getX() + (owner.getWidth() - w) / 2);
            dialogStage.setY(owner.getY() + (owner.getHeight() - h) / 2);
        };
        dialogStage.widthProperty().addListener((obs, o, n) -> center.run());
        dialogStage.heightProperty().addListener((obs, o, n) -> center.run());
        center.run();
    }
}
