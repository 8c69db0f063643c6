/*
 * Installs global keyboard shortcuts on a scene: Ctrl+F12 opens a debugging window and Ctrl+F10
 * opens a log viewer. The debugging stage is built once from FXML through GuiceFXMLUtil and kept
 * in a field, so later presses reopen the same window. registerOnScene must be called on every
 * scene that should respond to these keys.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.debug.DebugGUIController;
import be.zalbera.ilabt.jfed.experimenter_gui.debug.LogViewer;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import com.google.inject.Injector;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceleratorService {
  private final Logger LOG = LoggerFactory.getLogger(AcceleratorService.class);
  
  private final GuiceFXMLUtil guiceFXMLUtil;
  private final Provider<LogViewer> logviewerProvider;
  private final Injector injector;
  
  //created on demand
  private Stage debugStage;
  
  @Inject
  public AcceleratorService(GuiceFXMLUtil guiceFXMLUtil, Provider<LogViewer> logviewerProvider, Injector injector) {
    this.guiceFXMLUtil = guiceFXMLUtil;
    this.logviewerProvider = logviewerProvider;
    this.injector = injector;
  }
  
  public void registerOnScene(Scene scene) {
    // put replaces any accelerator already bound to the same combination on this scene.
    scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F12,
            KeyCombination.CONTROL_DOWN),
            this::showDebugGui);
    
    scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F10,
            KeyCombination.CONTROL_DOWN),
            () -> {
              // Asks the provider for a viewer on each press, so whether a window is reused
              // depends on how the provider is bound.
              LogViewer logViewer = logviewerProvider.get();
              logViewer.show();
            });
  }
  
  public void showDebugGui() {
    // Builds the stage only on first use; later calls just show the existing one again, even after
    // it has been closed.
    if (debugStage == null) {
      GuiceFXMLUtil.Result<?, DebugGUIController> fxmlResult
              = guiceFXMLUtil.createFromFXML(DebugGUIController.class);
      
      debugStage = new Stage();
      debugStage.setTitle("jFed DEBUGGING");
      debugStage.setResizable(false);
      debugStage.setScene(new Scene(fxmlResult.getRoot()));
      StageUtils.setJFedStageIcons(debugStage);
    }
    
    debugStage.show();
  }
}
