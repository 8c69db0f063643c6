/*
 * Search filter that selects the Graph objects of one test instance; Graph IDs are strings.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;

import javax.annotation.Nonnull;

import org.apache.http.client.utils.URIBuilder;

public class GraphFilter implements FedmonWebApiClient.FedmonFilter<String, Graph> {
    private final int testInstanceId;

    public GraphFilter(int testInstanceId) {
        this.testInstanceId = testInstanceId;
    }

    @Nonnull
    @Override
    public URIBuilder addToUriParameters(@Nonnull URIBuilder uriBuilder) {
        // Adds testinstanceid as a decimal string, so an ID of 17 becomes testinstanceid=17. The
        // builder is changed in place and also returned.
        uriBuilder = uriBuilder.addParameter("testinstanceid", "" + testInstanceId);
        return uriBuilder;
    }

    @Nonnull
    @Override
    public Class<String> getIdClass() {
        return String.class;
    }

    @Nonnull
    @Override
    public Class<Graph> getObjectClass() {
        return Graph.class;
    }
}
