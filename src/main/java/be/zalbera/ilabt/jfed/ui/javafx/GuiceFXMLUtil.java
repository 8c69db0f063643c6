package be.zalbera.ilabt.jfed.ui.javafx;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads FXML files that sit next to their class, using loaders from the injected provider.
 */
public class GuiceFXMLUtil {
    private static final Logger LOG = LoggerFactory.getLogger(GuiceFXMLUtil.class);
    private static final String FXML_SUFFIX = ".fxml";

    private final Provider<FXMLLoader> fxmlLoaderProvider;

    @Inject
    GuiceFXMLUtil(Provider<FXMLLoader> fxmlLoaderProvider) {
        this.fxmlLoaderProvider = fxmlLoaderProvider;
    }

    /**
     * Loads the FXML-file belonging to a class, where the controller is an instance of the class itself.
     * The FXML must have <code>fx:controller=<i>'qualified class name'</i></code>
     * @return A Result with the root-object, as defined in the fxml, and the created controller
     */
    public <R extends Parent, C> Result<R, C> createFromFXML(Class<C> clazz) {
        // A new loader is taken for every call, because a loader keeps the root and controller of
        // the file it loaded.
        FXMLLoader loader = fxmlLoaderProvider.get();
        loader.setLocation(getFXMLUrl(clazz));
        try {
            final R root = loader.load();
            final C controller = loader.getController();
            return new Result<>(root, controller);
        } catch (IOException ex) {
            LOG.error("Could not load FXML-file for {}", clazz.getName(), ex);
            // The IOException is rethrown unchecked, so callers only see a RuntimeException with
            // this cause.
            throw new RuntimeException(ex);
        }
    }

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

    /**
     * Gets url of fxml-file for class. The file should be in the same folder and have the same name (with '.fxml'-suffix).
     * If not found and the class name ends with "Controller", the name without that suffix is tried.
     */
    public static URL getFXMLUrl(Class clazz) {
        final String fxmlFileName = clazz.getSimpleName() + FXML_SUFFIX;
        URL fxmlUrl = clazz.getResource(fxmlFileName);
        if(fxmlUrl == null && clazz.getSimpleName().endsWith("Controller")) {
            // 10 is the length of "Controller". For FooController, FooController.fxml is tried
            // first and then Foo.fxml.
            fxmlUrl = clazz.getResource(clazz.getSimpleName().substring(0,clazz.getSimpleName().length()-10)+ FXML_SUFFIX);
        }

        if (fxmlUrl == null) {
            // The message names only the first file name that was tried.
            throw new NullPointerException("Could not resolve fxml-file '"+fxmlFileName + "' for class '"+ clazz + "'");
        }

        return fxmlUrl;
    }
}
