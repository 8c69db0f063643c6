package be.zalbera.ilabt.jfed.util.lib;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Remembers whether the internet seems unreachable, so that network lookups can be skipped. Detection results
 * are recorded with {@link #setNoInternet(boolean)}; {@link #forceNoInternet(boolean)} overrides them.
 */
@Singleton
public class ConnectivityDetector {
    private volatile boolean noInternet;
    @Nullable
    private volatile Boolean forced;

    @Inject
    public ConnectivityDetector() {
        this(null);
    }

    /** @param forcedNoInternet null: use what is detected; true/false: report this whatever is detected */
    public ConnectivityDetector(@Nullable Boolean forcedNoInternet) {
        this.forced = forcedNoInternet;
    }

    public boolean isNoInternet() {
        Boolean f = forced;
        return f != null ? f : noInternet;
    }

    /** Records a detection result (has no effect on {@link #isNoInternet()} while forced). */
    public void setNoInternet(boolean noInternet) {
        this.noInternet = noInternet;
    }

    /** true: always report no internet; false: stop forcing and assume the internet is reachable again. */
    public void forceNoInternet(boolean force) {
        if (force) {
            forced = Boolean.TRUE;
        } else {
            forced = null;
            noInternet = false;
        }
    }
}
