package be.zalbera.ilabt.jfed.experimenter_gui.ext_requests;

import be.zalbera.ilabt.jfed.ApplicationParametersModule;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The environment the GUI was started in, named by the <code>environment</code> start parameter (for example a
 * training or test set-up); "default" when none was given.
 */
@Singleton
public class JFedEnvironment {
    public static final String PARAMETER = "environment";
    public static final String DEFAULT = "default";

    private final String name;

    @Inject
    public JFedEnvironment(ApplicationParametersModule.ApplicationParameters applicationParameters) {
        Map<String, String> parameters = applicationParameters.getParameters();
        String value = parameters == null ? null : parameters.get(PARAMETER);
        this.name = value == null || value.trim().isEmpty() ? DEFAULT : value.trim();
    }

    @Nonnull
    public String getName() {
        return name;
    }
}
