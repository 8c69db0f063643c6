/*
 * Receives URIs that the desktop hands to the application through the AWT OpenURIHandler hook,
 * turns each one into a parameter map and stores it in the shared application parameters, then
 * runs the injected handlers. The first URI goes to the first-login handler. Every later URI must
 * first pass login validation, and a URI rejected there stops with a warning dialog. The handlers
 * take no arguments, so setParameters is called before any of them runs.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.ext_requests.EnvironmentParameterHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.ext_requests.ExternalUserRequestHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.ext_requests.FirstLoginParametersHandler;
import be.zalbera.ilabt.jfed.experimenter_gui.ext_requests.LoginValidationParameterHandler;
import be.zalbera.ilabt.jfed.ApplicationParametersModule;
import be.zalbera.ilabt.jfed.util.OSDetector;

import java.awt.Desktop;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MacOpenURIHandler implements OpenURIHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MacOpenURIHandler.class);

    /**
     * Starts true and is cleared after the first event, so only one URI ever takes the first-login
     * path.
     */
    private boolean firstUriReceived = true;

    private final FirstLoginParametersHandler firstLoginParametersHandler;
    private final LoginValidationParameterHandler loginValidationParameterHandler;
    private final ExternalUserRequestHandler externalUserRequestHandler;
    private final EnvironmentParameterHandler environmentParameterHandler;
    private final ApplicationParametersModule.ApplicationParameters applicationParameters;

    @Inject
    public MacOpenURIHandler(FirstLoginParametersHandler firstLoginParametersHandler,
                             LoginValidationParameterHandler loginValidationParameterHandler,
                             ExternalUserRequestHandler externalUserRequestHandler,
                             EnvironmentParameterHandler environmentParameterHandler,
                             ApplicationParametersModule.ApplicationParameters applicationParameters) {


        this.firstLoginParametersHandler = firstLoginParametersHandler;
        this.loginValidationParameterHandler = loginValidationParameterHandler;
        this.externalUserRequestHandler = externalUserRequestHandler;
        this.environmentParameterHandler = environmentParameterHandler;
        this.applicationParameters = applicationParameters;

        // Assertions run only when enabled with -ea; otherwise construction goes ahead on any OS.
        assert (OSDetector.findOS() == OSDetector.OS.MAC);

        // Registration happens in the constructor, so the handler is live as soon as the singleton
        // is built; without Desktop support nothing is registered and openURI is not called by the
        // desktop.
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().setOpenURIHandler(this);
        }

        LOG.debug("Registered Mac OpenURIHandler");
    }


    @Override
    public void openURI(OpenURIEvent openURIEvent) {
        // The new parameters are stored before branching, so both the first-login and the
        // validation path work on this URI's values.
        Map<String,String> parameters = URIUtils.processJFedUri(openURIEvent.getURI().toString());
        applicationParameters.setParameters(parameters);

        if (firstUriReceived) {
            firstLoginParametersHandler.handleParameters();
            firstUriReceived = false;
        } else {
            // Comparing with Boolean.FALSE means only an explicit false stops here; a null or true
            // result falls through to the external-request and environment handlers.
            if (Objects.equals(Boolean.FALSE, loginValidationParameterHandler.handleParameters())) {
                // validation failed: the URI is for another user than the logged in one
                LOG.info("Skipping processing of URI as it is for a different user");
                // The Alert is a JavaFX control and must be built on the JavaFX application
                // thread, which is not the AWT thread delivering this event; showAndWait then
                // blocks that thread, not this callback.
                Platform.runLater(() -> {
                    new Alert(Alert.AlertType.WARNING, "jFed was launched via an URL. However, the URL specifies another user than the one currently logged in. Please quit this jFed session and try again.", new ButtonType[0]).showAndWait();
                });
                return;
            }
        }

        // Reached for the first URI and for every later URI that did not fail validation.
        externalUserRequestHandler.handleParameters();
        environmentParameterHandler.handleParameters();
    }
}
