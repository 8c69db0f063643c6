/*
 * Collects the data of one server resource method call and builds the immutable
 * ServerResourceMethodDD with create. As a LogLineDDCollector and a ClientApiCallDDCollector, it
 * takes child builders one at a time and keeps them as builders, so they stay editable until
 * create turns each list into records. The copy constructor goes the other way, turning an
 * existing record's children back into builders. createAll builds a whole list for
 * ExperimentDDBuilder.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerResourceMethodDDBuilder implements LogLineDDCollector, ClientApiCallDDCollector {
    private static final Logger LOG = LoggerFactory.getLogger(ServerResourceMethodDD.class);


    private Timestamp start;
    private Timestamp stop;
    private String method;
    private List<ClientApiCallDDBuilder> clientApiCalls;
    /**
     * Both child lists stay null until the first add or set. A method with no log lines therefore
     * leaves that key out of its JSON, because LogLineDDBuilder.createAll passes null through.
     */
    private List<LogLineDDBuilder> logLines;

    public ServerResourceMethodDDBuilder() {
    }

    public ServerResourceMethodDDBuilder(ServerResourceMethodDD orig) {
        this.start = orig.getStart();
        this.stop = orig.getStop();
        this.method = orig.getMethod();
        this.setClientApiCalls(orig.getClientApiCalls());
        this.setLogLines(orig.getLogLines());
    }

    public ServerResourceMethodDDBuilder setStart(Timestamp start) {
        this.start = start;
        return this;
    }

    public ServerResourceMethodDDBuilder setStop(Timestamp stop) {
        this.stop = stop;
        return this;
    }

    public ServerResourceMethodDDBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public ServerResourceMethodDDBuilder addClientApiCall(ClientApiCallDDBuilder clientApiCallDDBuilder) {
        if (this.clientApiCalls == null) {
            this.clientApiCalls = new ArrayList<>();
        }
        this.clientApiCalls.add(clientApiCallDDBuilder);

        return this;
    }

    /**
     * Replaces any calls added so far. Each record becomes a new ClientApiCallDDBuilder, and null
     * clears the list.
     */
    public ServerResourceMethodDDBuilder setClientApiCalls(List<ClientApiCallDD> clientApiCalls) {
        if (clientApiCalls == null) {
            this.clientApiCalls = null;
        }
        else {
            this.clientApiCalls = new ArrayList<>();
            for (ClientApiCallDD dd : clientApiCalls){
                this.clientApiCalls.add(new ClientApiCallDDBuilder(dd));
            }
        }
        return this;
    }

    @Override
    public ServerResourceMethodDDBuilder addLogLine(LogLineDDBuilder logLineDDBuilder) {
        if (this.logLines == null) {
            this.logLines = new ArrayList<>();
        }
        this.logLines.add(logLineDDBuilder);

        return this;
    }

    /**
     * Works like setClientApiCalls but for log lines: it replaces the current list and wraps each
     * record in a new LogLineDDBuilder.
     */
    public ServerResourceMethodDDBuilder setLogLines(List<LogLineDD> logLines) {
        if (logLines == null) {
            this.logLines = null;
        }
        else {
            this.logLines = new ArrayList<>();
            for (LogLineDD dd : logLines){
                this.logLines.add(new LogLineDDBuilder(dd));
            }
        }
        return this;
    }

    public ServerResourceMethodDD create() {
        return new ServerResourceMethodDD(this.start, this.stop, this.method, ClientApiCallDDBuilder.createAll(this.clientApiCalls), LogLineDDBuilder.createAll(this.logLines));
    }

    /**
     * Null gives null, and otherwise there is one record per builder in order. This lets
     * ExperimentDDBuilder keep a missing list distinct from an empty one.
     */
    public static List<ServerResourceMethodDD> createAll(List<ServerResourceMethodDDBuilder> builders) {
        if (builders == null) {
            return null;
        }
        List<ServerResourceMethodDD> res = new ArrayList<>();
        for (ServerResourceMethodDDBuilder b : builders) {
            res.add(b.create());
        }
        return res;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Builds a fresh record through create on each call and prints it as JSON.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.create());
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
