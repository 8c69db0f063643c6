package be.zalbera.ilabt.jfed;

import com.google.inject.AbstractModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Provides the parameters the program was started with (e.g. from a jfed:// link), as name/value pairs. */
public class ApplicationParametersModule extends AbstractModule {
    /** The start parameters; replaced when the running program receives new ones (e.g. an opened link). */
    public static class ApplicationParameters {
        private volatile Map<String, String> parameters;

        public ApplicationParameters(@Nullable Map<String, String> parameters) {
            setParameters(parameters);
        }

        @Nonnull
        public Map<String, String> getParameters() {
            return parameters;
        }

        public void setParameters(@Nullable Map<String, String> parameters) {
            this.parameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        }
    }

    private final ApplicationParameters applicationParameters;

    public ApplicationParametersModule() {
        this(null);
    }

    public ApplicationParametersModule(@Nullable Map<String, String> parameters) {
        this.applicationParameters = new ApplicationParameters(parameters);
    }

    @Override
    protected void configure() {
        bind(ApplicationParameters.class).toInstance(applicationParameters);
    }
}
