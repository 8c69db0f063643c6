package be.zalbera.ilabt.jfed.base_gui;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;

import javafx.fxml.FXMLLoader;

/**
 * Bindings shared by the JavaFX programs: every FXMLLoader taken from the injector creates its controllers
 * (also those of fx:include files) through Guice, so controllers get their dependencies injected.
 */
public class BaseGuiModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    FXMLLoader provideFXMLLoader(Injector injector) {
        FXMLLoader loader = new FXMLLoader();
        loader.setControllerFactory(injector::getInstance);
        return loader;
    }
}
