/*
 * Builds one testbed's rating tile and turns its three star ratings into a QoeDialog.QoeReply.
 * getResult can be called at any time and reads the ratings as they stand at that moment.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.Rating;

/**
 * One tile of the QoE dialog: star ratings (1-5) of the overall experience, the quality and the availability of one
 * testbed (experiment part). Every rating starts at 3 stars.
 */
class ExperimentPartQoe extends VBox {
    private static final int MAX_SCORE = 5;

    private final SfaExperimentPart experimentPart;
    private final Rating overall = rating();
    private final Rating quality = rating();
    private final Rating availability = rating();

    ExperimentPartQoe(SfaExperimentPart experimentPart) {
        // 5 is the vertical spacing between the title and the grid.
        super(5);
        this.experimentPart = experimentPart;
        Label title = new Label(experimentPart.getName());
        title.setStyle("-fx-font-weight: bold");
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(3);
        grid.addRow(0, new Label("Overall"), overall);
        grid.addRow(1, new Label("Quality"), quality);
        grid.addRow(2, new Label("Availability"), availability);
        getChildren().addAll(title, grid);
    }

    private static Rating rating() {
        // Up to MAX_SCORE stars, starting at 3. Hover updates are off, so the rating changes only
        // when the user clicks.
        Rating r = new Rating(MAX_SCORE, 3);
        r.setUpdateOnHover(false);
        return r;
    }

    QoeDialog.QoeReply getResult() {
        // Rating returns a double. Each value is rounded to the nearest whole star, so 3.5 becomes
        // 4.
        return new QoeDialog.QoeReply(experimentPart, (int) Math.round(overall.getRating()),
                (int) Math.round(quality.getRating()), (int) Math.round(availability.getRating()));
    }
}
