package be.zalbera.ilabt.jfed.testing.base;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns a test config into the text a user edits, and the edited text back into a config.
 */
public interface ApiTestConfigEditor<C extends ApiTestConfig> {
    /** @param config the config to show; null shows the default config */
    @Nonnull
    String toEditableText(@Nullable C config);

    /** @throws IllegalArgumentException with the reason when the text is no valid config */
    @Nonnull
    C fromEditableText(@Nonnull String text) throws IllegalArgumentException;
}
