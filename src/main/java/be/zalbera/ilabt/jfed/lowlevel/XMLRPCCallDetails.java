/*
 * Immutable record of one XML-RPC exchange: the server URL, the request and reply XML, and the
 * decoded result. AbstractApi builds one per attempt and hands it to busy checks and reply makers.
 * The XML fields are null when the connection offered no transport to capture them.
 */
package be.zalbera.ilabt.jfed.lowlevel;

/**
 * The XML sent and received in one XML-RPC call, and the value the reply decoded to.
 */
public class XMLRPCCallDetails {
    private final String serverUrl;
    private final String requestXml;
    private final String replyXml;
    private final Object resultValueObject;

    public XMLRPCCallDetails(String serverUrl, String requestXml, String replyXml, Object resultValueObject) {
        this.serverUrl = serverUrl;
        this.requestXml = requestXml;
        this.replyXml = replyXml;
        this.resultValueObject = resultValueObject;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getRequestXml() {
        return requestXml;
    }

    public String getReplyXml() {
        return replyXml;
    }

    public Object getResultValueObject() {
        return resultValueObject;
    }

    @Override
    public String toString() {
        return "XMLRPCCallDetails{serverUrl=" + serverUrl + ", result=" + resultValueObject + "}";
    }
}
