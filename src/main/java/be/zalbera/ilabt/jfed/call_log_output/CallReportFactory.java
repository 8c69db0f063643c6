package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;

import javax.inject.Inject;

/**
 * Makes {@link CallReport}s whose calls are kept in the given cache.
 */
public class CallReportFactory {
    private final ApiCallDetailsCache cache;

    @Inject
    public CallReportFactory(ApiCallDetailsCache cache) {
        this.cache = cache;
    }

    public CallReport createCallReport(String title, String name) {
        return new CallReport(title, name, cache);
    }
}
