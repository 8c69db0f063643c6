/*
 * Shared base of the two GENI aggregate manager clients: it reads the XML-RPC result struct {code,
 * value, output} into an AggregateManagerReply and supplies the conversions the subclasses need. A
 * subclass call hands its XMLRPCCallDetails to makeReply along with a ValueConverter. makeReply
 * first derives the response code through getGeniCode and then converts the value only when that
 * code is a success. getGeniCode also backs isBusyReply, and the subclasses use the date and RSpec
 * helpers when building requests and in their converters.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.XMLRPCCallDetails;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common part of the GENI Aggregate Manager API clients (v2 and v3): the reply format
 * {code: {geni_code, am_type, am_code}, value, output} and the helpers to read it.
 */
public abstract class AbstractGeniAggregateManager extends AbstractApi {

    protected AbstractGeniAggregateManager(@Nullable Logger logger, int version, @Nullable JFedPreferences jFedPreferences) {
        super(logger, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, version), jFedPreferences);
    }

    @Override
    protected boolean isBusyReply(XMLRPCCallDetails res) {
        // A null details object counts as not busy. Otherwise the busy check uses the same code
        // extraction as makeReply, so a reply without a readable code is compared as the
        // SERVER_REPLY_ERROR code.
        return res != null && getGeniCode(res.getResultValueObject()) == GeniAMResponseCode.GENIRESPONSE_BUSY.getCode();
    }

    /**
     * Accepts both the nested form {code: {geni_code: 14}} and a bare number {code: 14}, and each
     * gives 14. A non-struct result, a missing code, or a non-numeric geni_code such as the string
     * "14" yields the SERVER_REPLY_ERROR code. A fractional number is truncated by intValue.
     */
    static int getGeniCode(@Nullable Object result) {
        if (!(result instanceof Map))
            return GeniAMResponseCode.SERVER_REPLY_ERROR.getCode();
        Object code = ((Map<?, ?>) result).get("code");
        if (code instanceof Map)
            code = ((Map<?, ?>) code).get("geni_code");
        return code instanceof Number ? ((Number) code).intValue() : GeniAMResponseCode.SERVER_REPLY_ERROR.getCode();
    }

    /** Converts the "value" of a successful reply. */
    protected interface ValueConverter<T> {
        /**
         * A converter may throw JFedException to reject a malformed value, and makeReply passes
         * that exception on to its caller.
         */
        T convert(Object value) throws JFedException;
    }

    /**
     * The reply of an aggregate manager call: the GENI response code, the converted value (null
     * when the call failed), the output text and the raw XML-RPC result.
     */
    public static class AggregateManagerReply<T> implements ApiCallReply<T> {
        @Nonnull
        private final GeniAMResponseCode geniResponseCode;
        @Nullable
        private final T value;
        @Nullable
        private final String output;
        /**
         * The whole XML-RPC result, kept even when it is not a struct so callers can still inspect
         * it.
         */
        @Nullable
        private final Object rawResult;
        /**
         * The unconverted "value" member; null when the result is not a struct or has no value.
         */
        @Nullable
        private final Object rawValue;
        @Nullable
        private final XMLRPCCallDetails xmlRpcCallDetails;

        public AggregateManagerReply(@Nonnull GeniAMResponseCode geniResponseCode, @Nullable T value, @Nullable String output,
                                     @Nullable Object rawResult, @Nullable Object rawValue, @Nullable XMLRPCCallDetails xmlRpcCallDetails) {
            this.geniResponseCode = geniResponseCode;
            this.value = value;
            this.output = output;
            this.rawResult = rawResult;
            this.rawValue = rawValue;
            this.xmlRpcCallDetails = xmlRpcCallDetails;
        }

        @Override
        @Nonnull
        public GeniAMResponseCode getGeniResponseCode() {
            return geniResponseCode;
        }

        @Override
        @Nullable
        public T getValue() {
            return value;
        }

        @Override
        @Nullable
        public String getOutput() {
            return output;
        }

        @Override
        @Nullable
        public Object getRawResult() {
            return rawResult;
        }

        @Override
        @Nullable
        public Object getRawValue() {
            return rawValue;
        }

        @Nullable
        public XMLRPCCallDetails getXmlRpcCallDetails() {
            return xmlRpcCallDetails;
        }

        @Override
        public String toString() {
            // Output is left out when null or empty, so a plain success prints only the code.
            return "AggregateManagerReply{" + geniResponseCode + (output == null || output.isEmpty() ? "" : ", output=" + output) + "}";
        }
    }

    /** Reads a GENI reply; the value is converted only when the call succeeded. */
    protected static <T> AggregateManagerReply<T> makeReply(@Nonnull XMLRPCCallDetails details, @Nonnull ValueConverter<T> converter) throws JFedException {
        final Object result = details.getResultValueObject();
        final GeniAMResponseCode code = GeniAMResponseCode.getByCode(getGeniCode(result));
        // A non-struct result keeps only its code (the SERVER_REPLY_ERROR code from getGeniCode)
        // and the raw result, with no value or output.
        if (!(result instanceof Map))
            return new AggregateManagerReply<>(code, null, null, result, null, details);
        final Map<?, ?> map = (Map<?, ?>) result;
        final Object rawValue = map.get("value");
        final Object output = map.get("output");
        // The converter runs only for a successful code with a value present. A failure reply or a
        // missing value leaves value null without calling it, while a converter exception aborts
        // the whole reply.
        final T value = code.isSuccess() && rawValue != null ? converter.convert(rawValue) : null;
        // A non-string output is turned into text with toString.
        return new AggregateManagerReply<>(code, value, output == null ? null : output.toString(), result, rawValue, details);
    }

    @Nullable
    protected static String dateToString(@Nullable Date date) {
        return date == null ? null : RFC3339Util.dateToRFC3339String(date, true);
    }

    @Nullable
    protected static Date stringToDate(@Nullable Object s) {
        if (s == null || s.toString().isEmpty())
            return null;
        if (s instanceof Date)
            return (Date) s;
        try {
            return RFC3339Util.rfc3339StringToDate(s.toString());
        } catch (ParseException | RuntimeException e) {
            try {
                return RFC3339Util.iso8601StringToDate(s.toString());
            } catch (ParseException | RuntimeException e2) {
                return null;
            }
        }
    }

    /** An RSpec as sent by the AM: plain, or zlib compressed and base64 encoded (geni_compressed). */
    @Nullable
    protected static String decompressRspec(@Nullable Object value) throws JFedException {
        if (value == null)
            return null;
        final String s = value.toString();
        // Text that starts with "<" after trimming is taken as plain XML and returned untrimmed.
        if (s.trim().startsWith("<"))
            return s;
        // Any other text is base64-decoded with the MIME decoder, which skips line breaks, and
        // then zlib-inflated. Invalid base64 raises IllegalArgumentException and corrupt
        // compressed data raises IOException; both become a JFedException.
        try (InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(s.trim())))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The inflated bytes are decoded as UTF-8.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | IllegalArgumentException e) {
            throw new JFedException("RSpec in reply is neither XML nor compressed XML", e);
        }
    }
}
