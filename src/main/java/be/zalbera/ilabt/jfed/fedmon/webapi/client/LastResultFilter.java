/*
 * Search filter for Result objects with Long IDs that asks for the last result. That request can
 * be narrowed by an optional test instance filter, an optional expired flag and an optional list
 * of summary values, and it always states whether cancelled results are included. Each has method
 * reports whether its criterion is set, and addToUriParameters adds parameters only for the
 * criteria that are set.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.http.client.utils.URIBuilder;

public class LastResultFilter implements FedmonWebApiClient.FedmonFilter<Long, Result> {
    protected final TestInstanceFilter testInstanceFilter;
    protected final boolean excludeCancelled;
    /**
     * Has three states: null or empty sends no expired parameter, and otherwise the value true or
     * false is sent.
     */
    protected final Optional<Boolean> expired;
    protected final List<String> summary;

    public LastResultFilter(TestInstanceFilter testInstanceFilter, boolean excludeCancelled, Optional<Boolean> expired, List<String> summary) {
        this.testInstanceFilter = testInstanceFilter;
        this.excludeCancelled = excludeCancelled;
        this.expired = expired;
        this.summary = summary;
    }

    public TestInstanceFilter getTestInstanceFilter() {
        return testInstanceFilter;
    }

    public boolean isExcludeCancelled() {
        return excludeCancelled;
    }

    public Optional<Boolean> getExpired() {
        return expired;
    }

    public List<String> getSummary() {
        return summary;
    }

    public boolean hasTestInstanceFilter() {
        return this.testInstanceFilter != null;
    }

    public boolean hasExpiredFilter() {
        return this.expired != null && this.expired.isPresent();
    }

    public boolean hasSummaryFilter() {return this.summary != null && !this.summary.isEmpty();}

    @Nonnull
    @Override
    public URIBuilder addToUriParameters(@Nonnull URIBuilder uriBuilder) {
        // A null value makes URIBuilder add the parameter name alone, so the query holds last with
        // no value; the two cancelled flags below are added the same way.
        uriBuilder.addParameter("last", null);
        if (hasTestInstanceFilter()) {
            // The test instance filter may return a different builder, so its result replaces the
            // local reference before more parameters are added.
            uriBuilder = testInstanceFilter.addToUriParameters(uriBuilder);
        }
        if (hasExpiredFilter()) {
            uriBuilder.addParameter("expired", ""+expired.get());
        }
        // Exactly one of the two cancelled flags is always added.
        if (excludeCancelled) {
            uriBuilder.addParameter("cancelled_excluded", null);
        } else {
            uriBuilder.addParameter("cancelled_included", null);
        }
        if (hasSummaryFilter()) {
            // Summary values are joined with commas into a single parameter, so a list of A and B
            // gives the value A,B.
            uriBuilder.addParameter("summary", String.join(",", summary));
        }
        return uriBuilder;
    }

    @Nonnull
    @Override
    public Class<Long> getIdClass() {
        return Long.class;
    }

    @Nonnull
    @Override
    public Class<Result> getObjectClass() {
        return Result.class;
    }

}
