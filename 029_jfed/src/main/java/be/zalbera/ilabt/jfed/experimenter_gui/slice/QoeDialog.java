/*
 * Shows one rating panel per SFA experiment part, laid out in a tile grid, and turns the user's
 * answers into the dialog result. The constructor builds a panel for each part in the collection's
 * iteration order and stores it in a list. On OK, the result converter asks each panel for its
 * QoeReply and returns the replies in that same order. Any other button gives null.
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
     * The constructor fills this list and the result converter reads it later, when the dialog
     * closes, so that each reply reflects the panel's state at that moment.
     */
    List<ExperimentPartQoe> experimentPartQoes = new ArrayList<>();

    public QoeDialog(Experiment experiment, Collection<SfaExperimentPart> experimentParts) {
        setTitle("Rate this experiment");
        setHeaderText(String.format("Please rate your experience while using '%s'", experiment.getName()));
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.STAR, Color.GOLD));

        for (SfaExperimentPart experimentPart : experimentParts) {
            experimentPartQoes.add(new ExperimentPartQoe(experimentPart));
        }

        TilePane content = new TilePane(10,10);
        final int prefColumns;
        // This picks the column count from the number of parts: 7 or more parts gives 3 columns, 3
        // to 6 gives 2, and 0 to 2 gives 1. For example, 5 parts gives 2 columns.
        if(experimentParts.size()>6) {
            prefColumns = 3;
        } else if(experimentParts.size()>2) {
            prefColumns = 2;
        } else {
            prefColumns = 1;
        }
        content.setPrefColumns(prefColumns);
        content.getChildren().addAll(experimentPartQoes);

        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(button -> {
            // Cancel or any non-OK close makes the dialog result null, so callers must treat null
            // as "not rated" rather than as an empty list.
            if (button != ButtonType.OK) {
                return null;
            }

            return experimentPartQoes.stream().map(ExperimentPartQoe::getResult).collect(Collectors.toList());
        });
    }

    /**
     * This is an immutable holder for one part's three scores; no range check is applied to the
     * score values.
     */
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
