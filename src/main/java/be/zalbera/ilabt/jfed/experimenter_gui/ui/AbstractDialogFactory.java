/*
 * Base for factories that build a modal-capable JavaFX dialog from an FXML file found by naming
 * convention. A subclass supplies only the title, and may override the FXML location or icons.
 * showDialog and createStage follow the same steps: get a fresh loader from the provider, point it
 * at the FXML, build a Stage owned by the provider's window, load the scene, and let a
 * SceneAwareController controller register that scene. showDialog blocks until the window closes,
 * while createStage hands back the unshown stage and controller so the caller can configure the
 * controller first.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDialogFactory {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractDialogFactory.class);
  private static final String FACTORY_SUFFIX = "Factory";
  
  private final Provider<FXMLLoader> loaderProvider;
  private final Provider<? extends Window> ownerWindowProvider;
  
  public AbstractDialogFactory(Provider<FXMLLoader> loaderProvider, Provider<? extends Window> ownerWindowProvider) {
    this.loaderProvider = loaderProvider;
    this.ownerWindowProvider = ownerWindowProvider;
  }
  
  /**
   * Derives the FXML from the concrete subclass's simple name, so the class must end in "Factory";
   * otherwise it throws instead of guessing.
   */
  protected URL getFxmlLocation() {
    if(!getClass().getSimpleName().endsWith(FACTORY_SUFFIX)) {
      throw new RuntimeException("Automatic detection of FXML location can only happen when class ends on '" + FACTORY_SUFFIX + "'");
    }
    
    String locationString = getClass().getSimpleName();
    // For example, a LoginDialogFactory strips the 7-letter suffix to give "LoginDialog" and then
    // "LoginDialog.fxml".
    locationString = locationString.substring(0, locationString.length()-FACTORY_SUFFIX.length());
    locationString += ".fxml";
  
    // The relative name is resolved in the subclass's own package, so the FXML must sit beside it;
    // if it is not found, getResource returns null.
    return getClass().getResource(locationString);
  }
  
  protected abstract String getTitle();

  /**
   * Builds three new Image objects on every call from the classpath root, so these logo resources
   * must be present.
   */
  protected Image[] getIcons() {
    return new Image[] {
      new Image(AbstractDialogFactory.class.getResource("/images/jfed-logo_16.png").toExternalForm()),
      new Image(AbstractDialogFactory.class.getResource("/images/jfed-logo_32.png").toExternalForm()),
      new Image(AbstractDialogFactory.class.getResource("/images/jfed-logo_64.png").toExternalForm())
    };
  }
  
  public void showDialog() {
    // The loader comes from the provider on each call because an FXMLLoader holds the location and
    // controller of a single load.
    FXMLLoader loader = loaderProvider.get();
    
    try {
      loader.setLocation(getFxmlLocation());
  
      Stage stage = new Stage();
      StageUtils.setJFedStageIcons(stage);
      stage.initOwner(ownerWindowProvider.get());
      stage.setTitle(getTitle());
      stage.getIcons().addAll(getIcons());
      
      // load() must run before getController(), since the controller only exists once the FXML has
      // been parsed.
      Scene scene = new Scene((Parent) loader.load());
      stage.setScene(scene);
      
      Object controller = loader.getController();
      // Only controllers implementing SceneAwareController get the scene; any other controller is
      // left as is.
      if (controller instanceof SceneAwareController) {
        SceneAwareController sceneAwareController = (SceneAwareController) controller;
        sceneAwareController.registerScene(scene);
      }

      // Blocks the caller until the dialog is closed.
      stage.showAndWait();
    } catch (IOException e) {
      LOG.error("Could not show '"+getTitle()+"' dialog", e);
      // IOException from loading is logged and rethrown unchecked, so callers do not have to
      // declare it.
      throw new RuntimeException("Something went wrong showing the " + getTitle() + " dialog: " + e.getMessage(), e);
    }
  }

  /** A loaded dialog: its (not yet shown) stage and the controller of its FXML. */
  public static class StageAndController {
    private final Stage stage;
    private final Object controller;

    public StageAndController(Stage stage, Object controller) {
      this.stage = stage;
      this.controller = controller;
    }

    public Stage getStage() {
      return stage;
    }

    public Object getController() {
      return controller;
    }
  }

  /** Loads the dialog like showDialog() does, but returns it unshown so the caller can set up its controller. */
  public StageAndController createStage() {
    // Runs the same steps as showDialog without calling show, so the caller owns the stage and
    // must show it.
    FXMLLoader loader = loaderProvider.get();
    try {
      loader.setLocation(getFxmlLocation());
      Stage stage = new Stage();
      StageUtils.setJFedStageIcons(stage);
      stage.initOwner(ownerWindowProvider.get());
      stage.setTitle(getTitle());
      stage.getIcons().addAll(getIcons());
      Scene scene = new Scene((Parent) loader.load());
      stage.setScene(scene);
      Object controller = loader.getController();
      if (controller instanceof SceneAwareController)
        ((SceneAwareController) controller).registerScene(scene);
      return new StageAndController(stage, controller);
    } catch (IOException e) {
      LOG.error("Could not create '"+getTitle()+"' dialog", e);
      throw new RuntimeException("Something went wrong creating the " + getTitle() + " dialog: " + e.getMessage(), e);
    }
  }
}
