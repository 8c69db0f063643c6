/*
 * Supplies AbstractDialogFactory with the FXML resource and window title for the preferences
 * dialog. It is a singleton built from the injected FXMLLoader and parent stage providers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.AbstractDialogFactory;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PreferencesDialogFactory extends AbstractDialogFactory {
    @Inject public PreferencesDialogFactory(Provider<FXMLLoader> loaderProvider, @Named("parentStage")Provider<Stage> parentStageProvider) {
        super(loaderProvider, parentStageProvider);
    }

    @Override protected URL getFxmlLocation() {
        // Resolved relative to this class, so the FXML must sit in this package.
        return getClass().getResource("MainPreferencesPane.fxml");
    }

    @Override protected String getTitle() {
        return "jFed Preferences";
    }
}
