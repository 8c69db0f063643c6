/*
 * A scrollable window listing one description view per tutorial. The window also acts as the
 * DialogActionsProvider for those views, so it hides while a tutorial is open and comes back when
 * that tutorial closes. showDialog skips the list when there is exactly one tutorial and shows a
 * warning when there are none.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Node that shows a list of tutorials (that are included in a given Tutorials instance).
 */
public class TutorialsView extends ScrollPane implements DialogActionsProvider {

    private final VBox container;
    private final Tutorials tutorials;
    private final TutorialViewsFactory tutorialViewsFactory;
    /**
     * This field initializer runs before the constructor body, so the scene already wraps this
     * pane when the stage is set up.
     */
    private final Scene scene = new Scene(this, 700, 600);
    private final Stage stage;

    public TutorialsView(Tutorials tutorials, TutorialViewsFactory tutorialViewsFactory) {
        this.tutorials = tutorials;
        this.tutorialViewsFactory = tutorialViewsFactory;
        container = new VBox(5);
        this.setContent(container);
        // The list's width follows the scroll pane's width minus 4, so the rows resize with the
        // window.
        container.prefWidthProperty().bind(this.widthProperty().subtract(4));

        for (Tutorial tutorial : tutorials.getTutorials()) {
            TutorialDescriptionView tutorialDescriptionView = tutorialViewsFactory.createTutorialDescriptionView(tutorial, this);
            container.getChildren().add(tutorialDescriptionView);
            tutorialDescriptionView.prefWidthProperty().bind(container.widthProperty());
        }

        stage = new Stage();
        stage.setMinWidth(405);
        stage.setMinHeight(635);
        stage.setScene(scene);
        StageUtils.setJFedStageIcons(stage);
        stage.setTitle("Tutorials");
    }

    @Override
    public void showDialog() {
        // More than one tutorial shows the list window. Exactly one opens its detail view
        // directly, with a null provider because the list window was never shown. Zero tutorials
        // only raises a warning.
        if (tutorials.getTutorials().size() > 1) {
            stage.show();
        } else if (tutorials.getTutorials().size() == 1) {
            // only one tutorial, no use to show a list,
            // so directly open the tutorial view:
            TutorialDetailView tutorialDetailView = tutorialViewsFactory.createTutorialDetailView(tutorials.getTutorials().get(0));
            tutorialDetailView.showDialog(null);
        } else {
            // no tutorials
            new Alert(Alert.AlertType.WARNING, "The tutorials file has no entries.").show();
        }
    }

    @Override
    public void hideDialog() {
        stage.hide();
    }
}
