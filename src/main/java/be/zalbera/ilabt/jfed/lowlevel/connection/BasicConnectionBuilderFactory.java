/*
 * Hands out a new BasicConnectionBuilder on each call, all sharing the factory's User-Agent. The
 * injectable no-argument constructor leaves it null, so the HTTP client keeps its own default.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import javax.annotation.Nullable;
import javax.inject.Inject;

/** Makes {@link BasicConnectionBuilder}s whose connections send the given User-Agent. */
public class BasicConnectionBuilderFactory implements ConnectionBuilderFactory {
    @Nullable
    private final String userAgent;

    @Inject
    public BasicConnectionBuilderFactory() {
        this(null);
    }

    public BasicConnectionBuilderFactory(@Nullable String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public ConnectionBuilder createConnectionBuilder() {
        return new BasicConnectionBuilder(userAgent);
    }
}
