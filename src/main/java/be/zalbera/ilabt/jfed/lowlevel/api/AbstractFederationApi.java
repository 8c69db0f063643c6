/*
 * Shared base of the Federation API clients. Every call goes through executeXmlRpc with a reply
 * maker built from makeReply, which reads the reply struct's code, value and output and converts
 * the value with a per-call ValueConverter only when the code is a success. The static helpers
 * turn raw reply values into lookup maps, lists of structs or parsed credentials, and build the
 * options struct that lookup sends. A busy code in the reply makes the base class repeat the call.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.XMLRPCCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common part of the Common Federation API v2 clients (slice and member authority): the reply
 * format {code, value, output} and the generic calls (get_version, lookup, ...) on object types
 * such as SLICE, PROJECT, MEMBER and KEY.
 */
public abstract class AbstractFederationApi extends AbstractApi {

    protected AbstractFederationApi(@Nullable Logger logger, @Nonnull ApiInfo.Api api, @Nullable JFedPreferences jFedPreferences) {
        super(logger, api, jFedPreferences);
    }

    @Override
    protected boolean isBusyReply(XMLRPCCallDetails res) {
        // The code is read with the aggregate manager helper and compared with the AM API's busy
        // code, so both APIs use the same numeric value for busy.
        return res != null && AbstractGeniAggregateManager.getGeniCode(res.getResultValueObject()) == GeniAMResponseCode.GENIRESPONSE_BUSY.getCode();
    }

    /** Converts the "value" of a successful reply. */
    protected interface ValueConverter<T> {
        T convert(Object value) throws JFedException;
    }

    /** The reply of a Federation API call. */
    public static class FederationApiReply<T> implements ApiCallReply<T> {
        /**
         * value is null unless the code is a success and the reply held a value; rawResult and
         * rawValue keep the undecoded data for logs and for callers that need more than value.
         */
        @Nonnull private final GeniAMResponseCode code;
        @Nullable private final T value;
        @Nullable private final String output;
        @Nullable private final Object rawResult;
        @Nullable private final Object rawValue;

        public FederationApiReply(@Nonnull GeniAMResponseCode code, @Nullable T value, @Nullable String output, @Nullable Object rawResult, @Nullable Object rawValue) {
            this.code = code;
            this.value = value;
            this.output = output;
            this.rawResult = rawResult;
            this.rawValue = rawValue;
        }

        @Nonnull @Override public GeniAMResponseCode getGeniResponseCode() { return code; }
        @Nullable @Override public T getValue() { return value; }
        @Nullable @Override public String getOutput() { return output; }
        @Nullable @Override public Object getRawResult() { return rawResult; }
        @Nullable @Override public Object getRawValue() { return rawValue; }

        @Override
        public String toString() {
            return "FederationApiReply{" + code + (output == null || output.isEmpty() ? "" : ", output=" + output) + "}";
        }
    }

    protected static <T> FederationApiReply<T> makeReply(@Nonnull XMLRPCCallDetails details, @Nonnull ValueConverter<T> converter) throws JFedException {
        final Object result = details.getResultValueObject();
        final GeniAMResponseCode code = GeniAMResponseCode.getByCode(AbstractGeniAggregateManager.getGeniCode(result));
        // A reply that is not a struct has no value or output; it keeps only the code read from it
        // and the raw result.
        if (!(result instanceof Map))
            return new FederationApiReply<>(code, null, null, result, null);
        final Map<?, ?> map = (Map<?, ?>) result;
        final Object rawValue = map.get("value");
        final Object output = map.get("output");
        // The converter runs only on success with a non-null value, so an error reply, or a
        // success without a "value" key, gives a null value without calling it. A JFedException
        // from the converter propagates up through executeXmlRpc.
        final T value = code.isSuccess() && rawValue != null ? converter.convert(rawValue) : null;
        return new FederationApiReply<>(code, value, output == null ? null : output.toString(), result, rawValue);
    }

    /** A project: its fields as the SA returned them (PROJECT_URN, PROJECT_NAME, ...). */
    public static class ProjectInfo {
        /**
         * This is the reply struct as given, not a copy; getFields exposes it for fields that have
         * no getter of their own.
         */
        private final Map<String, Object> fields;

        public ProjectInfo(Map<String, Object> fields) {
            this.fields = fields;
        }

        @Nullable
        public GeniUrn getProjectUrn() {
            return GeniUrn.parse(str(fields.get("PROJECT_URN")));
        }

        @Nullable
        public String getProjectName() {
            return str(fields.get("PROJECT_NAME"));
        }

        public Map<String, Object> getFields() {
            return fields;
        }
    }

    public static class ProjectInfoList extends ArrayList<ProjectInfo> {
    }

    /** A member: its fields as the MA returned them (MEMBER_URN, MEMBER_USERNAME, MEMBER_EMAIL, ...). */
    public static class MemberInfo {
        private final Map<String, Object> fields;

        public MemberInfo(Map<String, Object> fields) {
            this.fields = fields;
        }

        @Nullable
        public String getUsername() {
            return str(fields.get("MEMBER_USERNAME"));
        }

        @Nullable
        public String getEmail() {
            return str(fields.get("MEMBER_EMAIL"));
        }

        public Map<String, Object> getFields() {
            return fields;
        }
    }

    /** Members by URN. */
    public static class MemberInfoList extends LinkedHashMap<GeniUrn, MemberInfo> {
    }

    @Nullable
    protected static String str(@Nullable Object o) {
        // Null stays null and anything else becomes its toString, so numeric and string fields
        // both read as text.
        return o == null ? null : o.toString();
    }

    /** lookup replies: a struct of URN (or id) to the fields of that object. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Map<String, Object>> toObjectMap(Object value) throws JFedException {
        // Anything but a struct is an error here, unlike toStructList, which yields an empty list
        // for unexpected input.
        if (!(value instanceof Map))
            throw new JFedException("Expected a struct as lookup reply, got " + value);
        Map<String, Map<String, Object>> res = new LinkedHashMap<>();
        // Entries whose value is not a struct are skipped and keys become strings, so {"urn:a":
        // {...}, "urn:b": 5} yields only "urn:a".
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            if (e.getValue() instanceof Map)
                res.put(e.getKey().toString(), (Map<String, Object>) e.getValue());
        return res;
    }

    /** A list reply (lookup_for_member, lookup_members...) as a list of structs. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> toStructList(Object value) {
        // Both an Object[] and a List are accepted; any other value, null included, is treated as
        // an empty list.
        List<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof List ? (List<?>) value : Collections.emptyList();
        List<Map<String, Object>> res = new ArrayList<>();
        // Items that are not structs are dropped silently, so the result can be shorter than the
        // array.
        for (Object o : items)
            if (o instanceof Map)
                res.add((Map<String, Object>) o);
        return res;
    }

    /** get_credentials replies: a list of {geni_type, geni_version, geni_value} structs. */
    protected static List<AnyCredential> toCredentials(Object value, String name) throws JFedException {
        List<AnyCredential> res = new ArrayList<>();
        for (Map<String, Object> c : toStructList(value)) {
            Object xml = c.get("geni_value");
            // Entries without geni_value are skipped, but a single credential that fails to parse
            // aborts the whole list with a JFedException.
            if (xml == null) continue;
            try {
                // Every credential gets the same given name, and its kind is detected from the
                // XML, not taken from geni_type.
                res.add(AnyCredential.createAutoDetect(name, xml.toString()));
            } catch (CredentialException e) {
                throw new JFedException("Invalid credential in reply: " + e.getMessage(), e);
            }
        }
        return res;
    }

    protected static Hashtable<String, Object> lookupOptions(@Nullable Map<String, ?> match, @Nullable List<String> filter, @Nullable Map<String, ?> extraOptions) {
        Hashtable<String, Object> options = new Hashtable<>();
        // Extra options go in first, so a "match" or "filter" key among them is overwritten when
        // the match or filter argument is given.
        if (extraOptions != null) options.putAll(extraOptions);
        // Match and filter are copied into a new Hashtable and Vector, and a null argument leaves
        // its key out of the options.
        if (match != null) options.put("match", new Hashtable<>(match));
        if (filter != null) options.put("filter", new java.util.Vector<Object>(filter));
        return options;
    }

    public FederationApiReply<Hashtable<String, Object>> getVersion(@Nonnull SfaConnection con) throws JFedException {
        // The value must be a struct. Any other value makes the cast throw ClassCastException
        // inside the converter, and executeXmlRpc wraps that in a JFedException.
        return executeXmlRpc(con, "getVersion", "get_version", args(), makeMethodParameters(), d -> makeReply(d, v -> {
            @SuppressWarnings("unchecked") Hashtable<String, Object> h = new Hashtable<>((Map<String, Object>) v);
            return h;
        }));
    }

    /** The generic lookup of objects of a type, by match (field -> value) and filter (fields to return). */
    public FederationApiReply<Map<String, Map<String, Object>>> lookup(@Nonnull SfaConnection con, @Nonnull String type, @Nonnull List<AnyCredential> credentials,
                                                                       @Nullable Map<String, ?> match, @Nullable List<String> filter,
                                                                       @Nullable Map<String, ?> extraOptions) throws JFedException {
        // Sends the type name, the credentials as structs and the options struct, and each reply
        // entry maps an object's URN or id to its fields. The logged parameters list all five
        // inputs, nulls included.
        return executeXmlRpc(con, "lookup", "lookup", args(type, credentialsToStructs(credentials), lookupOptions(match, filter, extraOptions)),
                makeMethodParameters("type", type, "credentialList", credentials, "match", match, "filter", filter, "extraOptions", extraOptions),
                d -> makeReply(d, AbstractFederationApi::toObjectMap));
    }
}
