package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * One answer in the bug report wizard: a wide button with a title (its text) and a longer explanation under it,
 * styled like a command link (dialogs.css / commandlink.css of ControlsFX). Usable from FXML.
 */
public class BugReportQuestionButton extends Button {
    private final Label titleLabel = new Label();
    private final Label descriptionLabel = new Label();

    public BugReportQuestionButton() {
        getStyleClass().add("command-link-button");
        titleLabel.getStyleClass().add("line-1");
        titleLabel.textProperty().bind(textProperty());
        titleLabel.setStyle("-fx-font-weight: bold;");
        descriptionLabel.getStyleClass().add("line-2");
        descriptionLabel.setWrapText(true);
        descriptionLabel.managedProperty().bind(descriptionLabel.textProperty().isNotEmpty());
        VBox box = new VBox(2, titleLabel, descriptionLabel);
        box.setAlignment(Pos.CENTER_LEFT);
        setGraphic(box);
        setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
        setMaxWidth(Double.MAX_VALUE);
        setAlignment(Pos.CENTER_LEFT);
    }

    public StringProperty descriptionProperty() {
        return descriptionLabel.textProperty();
    }

    public String getDescription() {
        return descriptionLabel.getText();
    }

    public void setDescription(String description) {
        descriptionLabel.setText(description);
    }
}
