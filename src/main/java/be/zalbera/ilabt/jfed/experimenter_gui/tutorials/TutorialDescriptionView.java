/*
 * Shows one tutorial's image, title and description next to a start button. Pressing the button
 * asks the shared TutorialViewsFactory for a new TutorialDetailView and opens it in its own
 * window. The view passes its DialogActionsProvider along, so the list that holds it is hidden
 * while the tutorial is open.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Node that shows a tutorial title and description, as well as a button to start the tutorial.
 */
public class TutorialDescriptionView extends HBox {
    private final Tutorial tutorial;
    private final TutorialViewsFactory viewsFactory;
    private final DialogActionsProvider dialogActionsProvider;
    @FXML
    private ImageView imageView;
    @FXML
    private Label titleLabel;
    @FXML
    Label descriptionLabel;
    @FXML
    Button startButton;

    public TutorialDescriptionView(Tutorial tutorial, TutorialViewsFactory viewsFactory, DialogActionsProvider dialogActionsProvider) {
        this.tutorial = tutorial;
        this.viewsFactory = viewsFactory;
        this.dialogActionsProvider = dialogActionsProvider;
        // The @FXML fields are only used after this call, so it has to run before the labels and
        // image are filled in below.
        FXMLUtil.injectFXML(this);

        titleLabel.setText(tutorial.getTitle());
        descriptionLabel.setText(tutorial.getDescription());
        // A tutorial without an image leaves the ImageView empty. When there is an image, the true
        // flag loads it in the background, so building the view does not wait for it.
        if (tutorial.getImage() != null) {
            imageView.setImage(new Image(tutorial.getImage().toExternalForm(), true));
        }

        startButton.setOnAction((e) -> startTutorial(e));

    }

    /**
     * A fresh detail view is built on every press, so each one becomes the root of only one Scene.
     */
    private void startTutorial(ActionEvent actionEvent) {
        TutorialDetailView detailView = viewsFactory.createTutorialDetailView(tutorial);
        detailView.showDialog(dialogActionsProvider);
    }
}
