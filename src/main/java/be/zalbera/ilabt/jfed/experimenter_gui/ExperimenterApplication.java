package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.AcceleratorService;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.UncaughtGuiExceptionToBugReport;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.log_cache.AllApiCallsList;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;

import com.google.inject.Injector;
import com.google.inject.Module;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The experimenter GUI (start it through {@link ExperimenterGuiLauncher}): its main window is {@link ExperimenterGUI}. */
public class ExperimenterApplication extends Launch {
    private ExperimenterGUI experimenterGUI;

    @Override
    protected List<Module> createProgramModules(Map<String, String> parameters) {
        return Collections.singletonList(new ExperimenterModule(this));
    }

    @Override
    protected void showMainWindow(Stage stage, Injector injector) {
        UncaughtGuiExceptionToBugReport uncaughtHandler = injector.getInstance(UncaughtGuiExceptionToBugReport.class);
        uncaughtHandler.setStage(stage);
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        // the call list the bug reports include records every API call from now on
        injector.getInstance(AllApiCallsList.class);

        GuiceFXMLUtil.Result<Parent, ExperimenterGUI> main = injector.getInstance(GuiceFXMLUtil.class).createFromFXML(ExperimenterGUI.class);
        experimenterGUI = main.getController();
        Scene scene = new Scene(main.getRoot(), 1200, 800);
        injector.getInstance(AcceleratorService.class).registerOnScene(scene);
        stage.setScene(scene);
        stage.show();
        // the GUI config's messages for the login, once the main window is up
        Platform.runLater(() -> experimenterGUI.getTriggeredMessageHandler().onEvent(TriggeredMessage.GuiTrigger.LOGIN));
    }

    @Override
    protected boolean onCloseRequest() {
        if (experimenterGUI == null) {
            return true;
        }
        if (!experimenterGUI.onStageCloseRequest()) {
            return false;
        }
        // the GUI config's messages for the exit; this also saves which messages were shown
        experimenterGUI.getTriggeredMessageHandler().onEvent(TriggeredMessage.GuiTrigger.EXIT);
        return true;
    }
}
