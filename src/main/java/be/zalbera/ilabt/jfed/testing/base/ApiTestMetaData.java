package be.zalbera.ilabt.jfed.testing.base;

import javax.annotation.Nonnull;

/**
 * What the framework needs to know about a test class before making it: each {@link ApiTest} subclass offers one
 * through a static {@code getMetaData()} method (see {@link ApiTest#getMetaData(Class)}).
 */
public abstract class ApiTestMetaData<C extends ApiTestConfig> {
    @Nonnull
    public abstract String getTestDescription();

    @Nonnull
    public abstract Class<C> getConfigClass();

    /** @throws RuntimeException when the text is no valid config */
    @Nonnull
    public abstract C parseApiTestConfig(@Nonnull String apiTestConfigString);

    @Nonnull
    public abstract ApiTestConfigEditor<C> getApiTestConfigEditor();
}
