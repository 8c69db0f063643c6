package be.zalbera.ilabt.jfed.ui.javafx;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

import java.io.IOException;
import java.net.URL;

/**
 * Loads the FXML file named after an object's class (<code>Foo.fxml</code> next to <code>Foo</code>) with that
 * object as controller. Such a file declares no <code>fx:controller</code> on its root.
 */
public final class FXMLUtil {
    private FXMLUtil() {
    }

    private static FXMLLoader loader(Object controller, Callback<Class<?>, Object> controllerFactory) {
        URL url = controller.getClass().getResource(controller.getClass().getSimpleName() + ".fxml");
        if (url == null) {
            throw new IllegalStateException("No FXML file next to " + controller.getClass().getName());
        }
        FXMLLoader loader = new FXMLLoader(url);
        // The object is the controller of the file itself (which therefore declares no fx:controller); the factory
        // creates the controllers that fx:include files declare.
        loader.setController(controller);
        if (controllerFactory != null) {
            loader.setControllerFactory(controllerFactory);
        }
        loader.setClassLoader(controller.getClass().getClassLoader());
        return loader;
    }

    /** Loads the FXML (an <code>fx:root</code> of the object's type) into the object itself. */
    public static void injectFXML(Object rootAndController) {
        injectFXML(rootAndController, null);
    }

    public static void injectFXML(Object rootAndController, Callback<Class<?>, Object> controllerFactory) {
        FXMLLoader loader = loader(rootAndController, controllerFactory);
        loader.setRoot(rootAndController);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Could not load FXML of " + rootAndController.getClass().getName(), e);
        }
    }

    /** Loads the FXML with the object as controller and returns the root it declares. */
    public static <T> T createFromFXML(Object controller) {
        try {
            return loader(controller, null).load();
        } catch (IOException e) {
            throw new RuntimeException("Could not load FXML of " + controller.getClass().getName(), e);
        }
    }
}
