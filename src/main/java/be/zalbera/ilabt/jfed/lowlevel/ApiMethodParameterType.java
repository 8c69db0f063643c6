package be.zalbera.ilabt.jfed.lowlevel;

/**
 * The kinds of values an {@link ApiMethodParameter} takes.
 */
public enum ApiMethodParameterType {
    STRING, STRING_MULTILINE, URL, URN, USER_URN, SLICE_URN, LIST_OF_STRING, LIST_OF_SLIVER_URN, LIST_OF_URN,
    DATE, BOOLEAN, INTEGER, CREDENTIAL, LIST_OF_CREDENTIAL, RSPEC_STRING, USER_SPEC_LIST, XMLRPC_STRUCT
}
