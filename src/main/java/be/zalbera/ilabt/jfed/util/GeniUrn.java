package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.resourceid.ResourceUrn;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A GENI URN: {@code urn:publicid:IDN+<authority>+<type>+<name>}.
 * <p>
 * The authority may hold sub-authorities, separated by ':' (e.g. {@code wall2.example.org:project}).
 * Parts are stored encoded: a space is '+' (in the name) or "%20", and '%', '+', '#', '?', '/', '\'' (and ':' and ';'
 * inside one authority segment or the type) are %-escaped. The "decoded" getters undo this.
 * Authority and type compare case-insensitively, the name case-sensitively.
 */
public class GeniUrn implements ResourceUrn, Serializable {
    public static final String PREFIX = "urn:publicid:IDN+";

    private final String encodedTopLevelAuthority;
    private final String encodedResourceType;
    private final String encodedResourceName;

    public static class GeniUrnParseException extends Exception {
        public GeniUrnParseException(String message) {
            super(message);
        }
    }

    /** Parses an encoded URN; throws if it is not a valid GENI URN. */
    public GeniUrn(String urn) throws GeniUrnParseException {
        if (urn == null)
            throw new GeniUrnParseException("URN is null");
        String u = urn.trim();
        if (!u.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            throw new GeniUrnParseException("URN does not start with \"" + PREFIX + "\": \"" + urn + "\"");
        String[] parts = u.substring(PREFIX.length()).split("\\+", 3);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty())
            throw new GeniUrnParseException("URN must have the form " + PREFIX + "<authority>+<type>+<name>: \"" + urn + "\"");
        for (String p : parts)
            checkEncoded(p, urn);
        for (String seg : parts[0].split(":", -1))
            if (seg.isEmpty())
                throw new GeniUrnParseException("URN has an empty (sub-)authority: \"" + urn + "\"");
        this.encodedTopLevelAuthority = parts[0];
        this.encodedResourceType = parts[1];
        this.encodedResourceName = parts[2];
    }

    private static void checkEncoded(String part, String urn) throws GeniUrnParseException {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (Character.isWhitespace(c) || c < 0x20)
                throw new GeniUrnParseException("URN contains whitespace: \"" + urn + "\"");
            if (c == '%' && (i + 2 >= part.length() || Character.digit(part.charAt(i + 1), 16) < 0 || Character.digit(part.charAt(i + 2), 16) < 0))
                throw new GeniUrnParseException("URN contains a bad %-escape: \"" + urn + "\"");
        }
    }

    /** @return the parsed URN, or null if the string is null or not a valid URN. */
    @Nullable
    public static GeniUrn parse(@Nullable String urn) {
        if (urn == null)
            return null;
        try {
            return new GeniUrn(urn);
        } catch (GeniUrnParseException e) {
            return null;
        }
    }

    /** @return true if the string is a valid GENI URN. */
    public static boolean valid(@Nullable String urn) {
        return parse(urn) != null;
    }

    /** Builds a URN from already encoded parts. Throws IllegalArgumentException if the result is not valid. */
    @Nonnull
    public static GeniUrn createGeniUrnFromEncodedParts(String encodedAuthority, String encodedType, String encodedName) {
        try {
            return new GeniUrn(PREFIX + encodedAuthority + "+" + encodedType + "+" + encodedName);
        } catch (GeniUrnParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Builds a URN from decoded parts; sub-authorities in the authority are separated by ':'. */
    @Nonnull
    public static GeniUrn createGeniUrnFromDecodedParts(String authority, String type, String name) {
        StringBuilder auth = new StringBuilder();
        for (String seg : authority.split(":", -1)) {
            if (auth.length() > 0)
                auth.append(':');
            auth.append(encode(seg, true));
        }
        return createGeniUrnFromEncodedParts(auth.toString(), encode(type, true), encode(name, false));
    }

    /** @return the same URN without sub-authorities (the URN itself if it has none). */
    public static GeniUrn removeSubAuth(GeniUrn urn) {
        if (!urn.hasSubAuthority())
            return urn;
        return createGeniUrnFromEncodedParts(urn.getEncodedTopLevelAuthority_withoutSubAuth(), urn.encodedResourceType, urn.encodedResourceName);
    }

    /**
     * Encodes one URN part: whitespace is trimmed and collapsed, special characters are %-escaped. A space becomes
     * '+' in a name, but "%20" in an authority segment or type (where '+' would end the part).
     */
    public static String encode(String decoded, boolean authoritySegment) {
        String s = decoded.trim().replaceAll("\\s+", " ");
        StringBuilder res = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == ' ')
                res.append(authoritySegment ? "%20" : "+");
            else if (c == '%' || c == '+' || c == '#' || c == '?' || c == '/' || c == '\''
                    || (authoritySegment && (c == ':' || c == ';')))
                res.append(String.format("%%%02X", (int) c));
            else
                res.append(c);
        }
        return res.toString();
    }

    /** Decodes one URN part: '+' becomes a space, %XX escapes (UTF-8) are resolved. */
    public static String decode(String encoded) {
        byte[] bytes = encoded.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[bytes.length];
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '+')
                out[n++] = ' ';
            else if (b == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                out[n++] = (byte) (Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else
                out[n++] = b;
        }
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }

    private List<String> encodedAuthSegments() {
        return Arrays.asList(encodedTopLevelAuthority.split(":"));
    }

    private static String decodeAuthority(String encodedAuthority) {
        StringBuilder res = new StringBuilder();
        for (String seg : encodedAuthority.split(":")) {
            if (res.length() > 0)
                res.append(':');
            res.append(decode(seg));
        }
        return res.toString();
    }

    @Override
    public String getValue() {
        return PREFIX + encodedTopLevelAuthority + "+" + encodedResourceType + "+" + encodedResourceName;
    }

    /** @return the encoded authority, with sub-authorities ("auth:sub"). */
    public String getEncodedTopLevelAuthority() {
        return encodedTopLevelAuthority;
    }

    public String getTopLevelAuthority() {
        return decodeAuthority(encodedTopLevelAuthority);
    }

    public String getEncodedTopLevelAuthority_withoutSubAuth() {
        return encodedAuthSegments().get(0);
    }

    public String getTopLevelAuthority_withoutSubAuth() {
        return decode(getEncodedTopLevelAuthority_withoutSubAuth());
    }

    public boolean hasSubAuthority() {
        return getSubAuthCount() > 0;
    }

    public int getSubAuthCount() {
        return encodedAuthSegments().size() - 1;
    }

    /** @return all sub-authorities (encoded, ':'-separated), or null if there are none. */
    @Nullable
    public String getEncodedSubAuthName() {
        int i = encodedTopLevelAuthority.indexOf(':');
        return i < 0 ? null : encodedTopLevelAuthority.substring(i + 1);
    }

    /** @return all sub-authorities (decoded, ':'-separated), or null if there are none. */
    @Nullable
    public String getSubAuthName() {
        String enc = getEncodedSubAuthName();
        return enc == null ? null : decodeAuthority(enc);
    }

    /** @return the decoded sub-authority at the given level (0 is the first), or null if there is none. */
    @Nullable
    public String getSubAuthName(int index) {
        List<String> segs = encodedAuthSegments();
        return index < 0 || index + 1 >= segs.size() ? null : decode(segs.get(index + 1));
    }

    public String getEncodedResourceType() {
        return encodedResourceType;
    }

    public String getResourceType() {
        return decode(encodedResourceType);
    }

    public String getEncodedResourceName() {
        return encodedResourceName;
    }

    public String getResourceName() {
        return decode(encodedResourceName);
    }

    /**
     * @return true if both URNs have the same top-level authority, and the sub-authorities of one are a
     * leading part of those of the other (so "auth" is compatible with "auth:sub", but "auth:a" not with "auth:b").
     */
    public boolean hasCompatibleAuthority(GeniUrn other) {
        List<String> a = encodedAuthSegments();
        List<String> b = other.encodedAuthSegments();
        for (int i = 0; i < Math.min(a.size(), b.size()); i++)
            if (!a.get(i).equalsIgnoreCase(b.get(i)))
                return false;
        return true;
    }

    /** @return true if both URNs are equal once their sub-authorities are left out (false for null). */
    public boolean equalsIgnoringSubAuth(@Nullable GeniUrn other) {
        return other != null && removeSubAuth(this).equals(removeSubAuth(other));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeniUrn other = (GeniUrn) o;
        return encodedTopLevelAuthority.equalsIgnoreCase(other.encodedTopLevelAuthority)
                && encodedResourceType.equalsIgnoreCase(other.encodedResourceType)
                && encodedResourceName.equals(other.encodedResourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(encodedTopLevelAuthority.toLowerCase(Locale.ROOT), encodedResourceType.toLowerCase(Locale.ROOT), encodedResourceName);
    }

    @Override
    public String toString() {
        return getValue();
    }

    /** Jackson: writes a GeniUrn as its string value. */
    public static class JsonSerializer extends com.fasterxml.jackson.databind.JsonSerializer<GeniUrn> {
        @Override
        public void serialize(GeniUrn value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.getValue());
        }
    }

    /** Jackson: reads a GeniUrn from its string value (an invalid URN is an error). */
    public static class JsonDeserializer extends com.fasterxml.jackson.databind.JsonDeserializer<GeniUrn> {
        @Override
        public GeniUrn deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String text = p.getValueAsString();
            if (text == null || text.isEmpty())
                return null;
            try {
                return new GeniUrn(text);
            } catch (GeniUrnParseException e) {
                throw ctxt.weirdStringException(text, GeniUrn.class, e.getMessage());
            }
        }
    }
}
