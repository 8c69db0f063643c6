/*
 * Runs a SPARQL node search against a configurable HTTP endpoint as a JavaFX Service. Callers set
 * the restriction text and then start the service. createTask captures that text, and the task
 * joins the fixed prefixes, the node pattern, the restrictions and a closing brace, parses the
 * result and executes the SELECT. Each result row becomes a NodeInfo with two GeniUrn values and
 * optional coordinates. isValidQuery performs the same parse without contacting the endpoint.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.query;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryException;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.Syntax;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.sparql.engine.http.QueryEngineHTTP;

/**
 * A service that sends a Sparql query to the Fed4Fire SPARQL endpoint.
 */
public class SparqlService extends Service<Set<SparqlService.NodeInfo>> {

    /**
     * Read once when the class loads; the system property jfed.sparql.endpoint overrides the
     * default.
     */
    public static final String SPARQL_ENDPOINT = System.getProperty("jfed.sparql.endpoint", "http://lod.fed4fire.eu/sparql");
    public static final String SPARQL_PREFIXES_DEFENITIONS = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
            "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
            "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
            "PREFIX omn: <http://open-multinet.info/ontology/omn#>\n" +
            "PREFIX omnfed: <http://open-multinet.info/ontology/omn-federation#>\n" +
            "PREFIX omnres: <http://open-multinet.info/ontology/omn-resource#>\n" +
            "PREFIX omnlc: <http://open-multinet.info/ontology/omn-lifecycle#>\n" +
            "PREFIX omnwireless: <http://open-multinet.info/ontology/omn-domain-wireless#>\n" +
            "PREFIX omncomp: <http://open-multinet.info/ontology/omn-component#>\n" +
            "PREFIX dbpedia: <http://dbpedia.org/property/>\n" +
            "\n";
    /**
     * Leaves the WHERE block open so the restriction text is appended inside it, and
     * NODE_QUERY_END then closes it; latitude and longitude sit in an OPTIONAL group, so nodes
     * without coordinates still match.
     */
    public static final String NODE_QUERY_START = "SELECT DISTINCT ?node ?cm ?lat ?lon WHERE {\n" +
            "  ?node omnlc:managedBy ?cm.\n" +
            "  ?node rdf:type omnres:Node.\n" +
            "OPTIONAL {  ?node <http://www.w3.org/2003/01/geo/wgs84_pos#long> ?lon.\n" +
            "  ?node <http://www.w3.org/2003/01/geo/wgs84_pos#lat> ?lat. }.";
    public static final String NODE_QUERY_END = "}";
    /**
     * Raw SPARQL text that is spliced unchanged into the WHERE block, so it must form valid graph
     * patterns for the query to parse.
     */
    private final StringProperty nodeRestrictions = new SimpleStringProperty();

    public String getNodeRestrictions() {
        return nodeRestrictions.get();
    }

    public StringProperty nodeRestrictionsProperty() {
        return nodeRestrictions;
    }

    public void setNodeRestrictions(String nodeRestrictions) {
        this.nodeRestrictions.set(nodeRestrictions);
    }

    protected Task<Set<NodeInfo>> createTask() {
        // Copied before the task is built, so a later change to the property does not alter a
        // query already running on the background thread.
        final String restrictions = getNodeRestrictions();

        return new Task<Set<NodeInfo>>() {
            @Override
            protected Set<NodeInfo> call() throws Exception {
                // Parsing happens inside call, so a QueryException from bad restrictions fails the
                // task rather than the caller.
                final Query query = createQuery(restrictions);
                final QueryEngineHTTP httpQuery = new QueryEngineHTTP(SPARQL_ENDPOINT, query);
                try {
                // NodeInfo does not override equals, so the set keeps one entry per result row.
                final Set<NodeInfo> resultSet = new HashSet<>();
                final ResultSet results = httpQuery.execSelect();
                while (results.hasNext()) {
                    final QuerySolution solution = results.next();
                    // getLiteral returns null for variables the OPTIONAL group leaves unbound,
                    // which becomes a null latitude or longitude.
                    final Literal latLiteral = solution.getLiteral("lat");
                    final Literal lonLiteral = solution.getLiteral("lon");
                    resultSet.add(new NodeInfo(
                            GeniUrn.parse(solution.getResource("cm").asResource().getURI()),
                            GeniUrn.parse(solution.getResource("node").asResource().getURI()),
                            latLiteral != null ? latLiteral.getDouble() : null,
                            lonLiteral != null ? lonLiteral.getDouble() : null));
                }
                return resultSet;
                } finally {
                    // Closes the HTTP query whether the rows are read fully or an exception is
                    // thrown midway.
                    httpQuery.close();
                }
            }
        };

    }

    /**
     * Creates the SPARQL query using the node restrictions.
     *
     * @throws QueryException if the node restrictions could not be applied to the SPARQL query.
     */
    private Query createQuery(String restrictions) throws QueryException {
        // Restrictions go between the node pattern and the closing brace; for example "?node
        // omn:hasX ?x." becomes the last pattern inside WHERE.
        return QueryFactory.create(SPARQL_PREFIXES_DEFENITIONS +
                NODE_QUERY_START +
                restrictions +
                NODE_QUERY_END, Syntax.syntaxSPARQL);
    }

    /**
     * Check if the node restrictions can be correctly processed by the SPARQL query template.
     *
     * @return <code>true</code> if the node restrictions can be correctly processed, <code>false</code> otherwise.
     */
    public boolean isValidQuery() {
        // Parses the current restriction text but sends nothing, so this checks syntax only.
        try {
            createQuery(nodeRestrictions.get());
            return true;
        } catch (QueryException ex) {
            return false;
        }
    }

    /**
     * Simple wrapper around the query return values.
     */
    public static class NodeInfo {
        public final GeniUrn componentManagerUrn;
        public final GeniUrn componentUrn;
        /**
         * Null when the node has no coordinates in the result.
         */
        private final Double latitude, longitude;

        public NodeInfo(GeniUrn componentManagerUrn, GeniUrn componentUrn, Double latitude, Double longitude) {
            this.componentManagerUrn = componentManagerUrn;
            this.componentUrn = componentUrn;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public GeniUrn getComponentManagerUrn() {
            return componentManagerUrn;
        }

        public GeniUrn getComponentUrn() {
            return componentUrn;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }
    }

}
