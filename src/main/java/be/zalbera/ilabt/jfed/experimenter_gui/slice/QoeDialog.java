/*
 * Builds a rating dialog for an experiment. One ExperimentPartQoe tile is created per experiment
 * part and the tiles are laid out in a TilePane. On OK the dialog result is the list of each
 * tile's QoeReply, in the order the parts were given; any other button yields a null result.
 * QoeReply is an immutable holder of a part and its overall, quality and availability scores.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class QoeDialog extends Dialog<List<QoeDialog.QoeReply>> {

    /**
     * Filled once in the constructor and read again by the result converter, so the order of the
     * tiles is the order of the result list.
     */
    final List<ExperimentPartQoe> experimentPartQoes = new ArrayList<>();

    public QoeDialog(Experiment experiment, Collection<SfaExperimentPart> experimentParts) {
        setTitle("Rate this experiment");
        setHeaderText(String.format("Please rate your experience while using '%s'", experiment.getName()));
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.STAR, Color.GOLD));

        for (SfaExperimentPart experimentPart : experimentParts) {
            experimentPartQoes.add(new ExperimentPartQoe(experimentPart));
        }

        // Leaves 10-pixel horizontal and vertical gaps between tiles.
        TilePane content = new TilePane(10, 10);
        final int prefColumns;
        // The column count grows with the number of parts: more than 6 gives 3 columns, 3 to 6
        // give 2, and 0 to 2 give 1. For example, 7 parts give 3 columns and 4 parts give 2.
        if(experimentParts.size() > 6) {
            prefColumns = 3;
        }
        else if(experimentParts.size() > 2) {
            prefColumns = 2;
        }
        else {
            prefColumns = 1;
        }
        content.setPrefColumns(prefColumns);

        content.getChildren().addAll(experimentPartQoes);
        getDialogPane().setContent(content);

        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Each tile's getResult is read only here, after a button has been pressed, so it reflects
        // the user's final input.
        setResultConverter(buttonType -> {
            if(buttonType != ButtonType.OK) {
                return null;
            }
            return experimentPartQoes.stream().map(ExperimentPartQoe::getResult).collect(Collectors.toList());
        });
    }

    public static class QoeReply {
        private final SfaExperimentPart experimentPart;
        private final int overallScore;
        private final int qualityScore;
        private final int availabilityScore;

        public QoeReply(SfaExperimentPart experimentPart, int overallScore, int qualityScore, int availabilityScore) {
            this.experimentPart = experimentPart;
            this.overallScore = overallScore;
            this.qualityScore = qualityScore;
            this.availabilityScore = availabilityScore;
        }

        public SfaExperimentPart getExperimentPart() {
            return experimentPart;
        }

        public int getOverallScore() {
            return overallScore;
        }

        public int getQualityScore() {
            return qualityScore;
        }

        public int getAvailabilityScore() {
            return availabilityScore;
        }
    }

}
