/*
 * Defines the names shared by the call-log XML code: one QName per element or attribute of a call.
 * Each is built with the one-argument QName constructor, so it has the empty namespace URI.
 * QName.equals compares only namespace URI and local part, so a parsed element matches one of
 * these constants only when that element is in no namespace.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import javax.xml.namespace.QName;

/**
 * Element and attribute names of a call in the XML call logs and bug reports. The names have no
 * namespace, like the bug report's own "calls" and "call" elements.
 */
public final class SerializableApiCallDetailsConstants {
    private SerializableApiCallDetailsConstants() {
    }

    /**
     * Root of one call. The reader rejects a start event with any other name and stops reading the
     * call at the matching end element.
     */
    public static final QName Q_CALL = new QName("call");
    /**
     * Used as an attribute of the call element, not as a child element. The reader requires it and
     * parses it as an int after trimming.
     */
    public static final QName Q_CALL_ID = new QName("id");
    public static final QName Q_AUTHORITY_NAME = new QName("authority_name");
    public static final QName Q_AUTHORITY_URN = new QName("authority_urn");
    public static final QName Q_BASE_SERVER_URL = new QName("base_server_url");
    public static final QName Q_CALL_SERVER_URL = new QName("call_server_url");
    /**
     * Not a text element: it wraps the hostname, port, username and host_key children, which the
     * reader collects into a proxy description.
     */
    public static final QName Q_PROXY_INFO = new QName("proxy_info");
    public static final QName Q_HOSTNAME = new QName("hostname");
    /**
     * Read as an Integer; a proxy whose port is missing or empty reads as no proxy at all.
     */
    public static final QName Q_PORT = new QName("port");
    public static final QName Q_USERNAME = new QName("username");
    public static final QName Q_HOST_KEY = new QName("host_key");
    public static final QName Q_CONNECTION_USER_URN = new QName("connection_user_urn");
    public static final QName Q_CONNECTION_HTTP_BASIC_AUTHENTICATION_USERNAME = new QName("connection_http_basic_auth_username");
    public static final QName Q_CONNECTION_CONFIG_AUTH_METHOD = new QName("connection_config_auth_method");
    public static final QName Q_CONNECTION_CONFIG_PROTOCOL = new QName("connection_config_protocol");
    public static final QName Q_CONNECTION_CONFIG_TYPE = new QName("connection_config_type");
    public static final QName Q_CONNECTION_ID = new QName("connection_id");
    public static final QName Q_CONNECTION_USER_CERTS = new QName("connection_user_certificates");
    public static final QName Q_HTTP_REQUEST_LINE = new QName("http_request_line");
    public static final QName Q_HTTP_REQUEST_HEADERS = new QName("http_request_headers");
    public static final QName Q_HTTP_REQUEST = new QName("http_request");
    public static final QName Q_HTTP_STATUS_LINE = new QName("http_status_line");
    public static final QName Q_HTTP_RESPONSE_HEADERS = new QName("http_response_headers");
    public static final QName Q_HTTP_REPLY = new QName("http_reply");
    public static final QName Q_API_NAME = new QName("api_name");
    public static final QName Q_JAVA_METHOD_NAME = new QName("java_method_name");
    public static final QName Q_GENI_METHOD_NAME = new QName("geni_method_name");
    public static final QName Q_METHOD_PARAMETERS = new QName("method_parameters");
    public static final QName Q_XMLRPC_REQUEST = new QName("xmlrpc_request");
    public static final QName Q_XMLRPC_REPLY = new QName("xmlrpc_reply");
    public static final QName Q_GENI_VALUE = new QName("geni_value");
    public static final QName Q_GENI_OUTPUT = new QName("geni_output");
    public static final QName Q_GENI_CODE = new QName("geni_code");
    /**
     * Read as an Integer. geni_code_is_success is read with Boolean.valueOf, so any text other
     * than "true", in any case, gives false.
     */
    public static final QName Q_GENI_RESPONSE_CODE = new QName("geni_response_code");
    public static final QName Q_GENI_RESPONSE_CODE_DESCRIPTION = new QName("geni_response_code_description");
    public static final QName Q_GENI_CODE_IS_SUCCESS = new QName("geni_code_is_success");
    public static final QName Q_GENI_RESPONSE_OUTPUT = new QName("geni_response_output");
    public static final QName Q_RAW_RESPONSE = new QName("raw_response");
    /**
     * Both times are read as ISO-8601 date-times that must carry an offset such as Z or +02:00; a
     * value without one fails to parse.
     */
    public static final QName Q_START_TIME = new QName("start_time");
    public static final QName Q_END_TIME = new QName("end_time");
    public static final QName Q_PROTOGENI_SPEW_LOG_URL = new QName("protogeni_spew_log_url");
    public static final QName Q_EXCEPTION = new QName("exception");
}
