package be.zalbera.ilabt.jfed.restapi.debugdata;

/**
 * Receives the client API calls (calls to testbeds) made while serving a request.
 */
public interface ClientApiCallDDCollector {
    ClientApiCallDDCollector addClientApiCall(ClientApiCallDDBuilder clientApiCallDDBuilder);
}
