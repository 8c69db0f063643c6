/*
 * Loads a JavaFX view from the FXML file that sits beside a given class. Each call takes a fresh
 * FXMLLoader from the injected provider and points it at the URL that getFXMLUrl finds. It then
 * loads the root and pairs it with the loader's controller in a Result.
 */
package be.zalbera.ilabt.jfed.ui.javafx;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiceFXMLUtil {
    private final static Logger LOG = LoggerFactory.getLogger(GuiceFXMLUtil.class);
    private final static String FXML_SUFFIX = ".fxml";

    private final Provider<FXMLLoader> fxmlLoaderProvider;

    @Inject
    GuiceFXMLUtil(Provider<FXMLLoader> fxmlLoaderProvider) {
        this.fxmlLoaderProvider = fxmlLoaderProvider;
    }

    public <R extends Parent, C> Result<R,C> createFromFXML(Class<C> clazz) {
        // A new loader per call keeps one load's location and controller from carrying into the
        // next.
        FXMLLoader loader = fxmlLoaderProvider.get();
        loader.setLocation(getFXMLUrl(clazz));

        final R root;
        try {
            root = loader.load();
        } catch (IOException ex) {
            LOG.error("Could not load FXML-file for {}", clazz.getName(), ex);
            // Load failures are logged with the class name, then rethrown unchecked, so callers
            // need no throws clause.
            throw new RuntimeException(ex);
        }
        final C controller = loader.getController();

        return new Result<>(root, controller);
    }

    @SuppressWarnings({"UtilityClass"})
    public static class Result<R extends Parent, C> {
        private final R root;
        private final C controller;

        public Result(R root, C controller) {
            this.root = root;
            this.controller = controller;
        }

        public R getRoot() {
            return root;
        }

        public C getController() {
            return controller;
        }
    }


    public static URL getFXMLUrl(Class clazz) {
        final String fxmlFileName = clazz.getSimpleName()+FXML_SUFFIX;
        URL fxmlUrl = clazz.getResource(fxmlFileName);
        // Example: for ServerChooserController the lookup tries ServerChooserController.fxml, then
        // ServerChooser.fxml. getResource resolves both relative to the class's package.
        if (fxmlUrl == null && clazz.getSimpleName().endsWith("Controller")) {
            // try again with Controller-part removed
            fxmlUrl = clazz.getResource(clazz.getSimpleName().substring(0, clazz.getSimpleName().length() - "Controller".length() )+FXML_SUFFIX);
        }

        if (fxmlUrl==null) {
            // The message names only the first file name tried.
            throw new NullPointerException("Could not resolve fxml-file '"+fxmlFileName+"' for class '"+clazz+"'");
        }
        return fxmlUrl;
    }
}
