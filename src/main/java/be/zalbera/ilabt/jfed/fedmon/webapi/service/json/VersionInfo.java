/*
 * Carries six optional version strings (jFed, Java, Java vendor, Java spec, OS, architecture) as
 * an immutable Jackson-bound value. On output it adds an "@type" property holding the simple class
 * name, and on input it rejects any other "@type" value through a private setter.
 * getjFedVersionNumbers parses the leading word of the jFed string into a VersionNumbers, and
 * UserInfo.getQueryParameters reads the getters to build its parameter map.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class VersionInfo {
    private final static Logger LOG = LoggerFactory.getLogger(VersionInfo.class);

    private final String jFed;
    private final String java;
    private final String javaVendor;
    private final String javaSpec;
    private final String os;
    private final String arch;

    /**
     * Any property absent from the JSON arrives as null, and NON_NULL later leaves such fields out
     * of the output.
     */
    @JsonCreator
    VersionInfo(@JsonProperty("jFed") String jFed, @JsonProperty("java") String java, @JsonProperty("javaVendor") String javaVendor, @JsonProperty("javaSpec") String javaSpec, @JsonProperty("os") String os, @JsonProperty("arch") String arch) {
        this.jFed = jFed;
        this.java = java;
        this.javaVendor = javaVendor;
        this.javaSpec = javaSpec;
        this.os = os;
        this.arch = arch;
    }

    @JsonProperty
    public String getjFed() {
        return jFed;
    }

    @JsonIgnore
    public VersionNumbers getjFedVersionNumbers() {
        // Only the text before the first space is parsed: "1.2.3-test extra" gives "1.2.3-test",
        // and a string without a space is used whole. A first word that does not match the
        // VersionNumbers pattern, including an empty jFed, makes its constructor throw
        // IllegalArgumentException.
        if (jFed == null)
            return null;
        int firstSpace = jFed.indexOf(' ');
        String jFedFirstPart = firstSpace < 0 ? jFed : jFed.substring(0,firstSpace);
        return new VersionNumbers(jFedFirstPart);
    }

    @JsonProperty
    public String getJava() {
        return java;
    }

    @JsonProperty
    public String getJavaVendor() {
        return javaVendor;
    }

    @JsonProperty
    public String getJavaSpec() {
        return javaSpec;
    }

    @JsonProperty
    public String getOs() {
        return os;
    }

    @JsonProperty
    public String getArch() {
        return arch;
    }

    /**
     * Returns "VersionInfo" here; a subclass would report its own simple name.
     */
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (! getClass().getSimpleName().equals(className) )
            throw new IllegalArgumentException("@type must be "+getClass().getSimpleName());
    }

    /**
     * The getClass check makes instances of different classes unequal; all six fields are compared
     * with null-aware checks, the same fields that hashCode uses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VersionInfo that = (VersionInfo) o;

        if (arch != null ? !arch.equals(that.arch) : that.arch != null) return false;
        if (jFed != null ? !jFed.equals(that.jFed) : that.jFed != null) return false;
        if (java != null ? !java.equals(that.java) : that.java != null) return false;
        if (javaVendor != null ? !javaVendor.equals(that.javaVendor) : that.javaVendor != null) return false;
        if (javaSpec != null ? !javaSpec.equals(that.javaSpec) : that.javaSpec != null) return false;
        return !(os != null ? !os.equals(that.os) : that.os != null);

    }

    @Override
    public int hashCode() {
        int result = jFed != null ? jFed.hashCode() : 0;
        result = 31 * result + (java != null ? java.hashCode() : 0);
        result = 31 * result + (javaVendor != null ? javaVendor.hashCode() : 0);
        result = 31 * result + (javaSpec != null ? javaSpec.hashCode() : 0);
        result = 31 * result + (os != null ? os.hashCode() : 0);
        result = 31 * result + (arch != null ? arch.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting VersionInfo to JSON", e);
            return "Exception converting VersionInfo to JSON: "+e.getMessage();
        }
    }
}
