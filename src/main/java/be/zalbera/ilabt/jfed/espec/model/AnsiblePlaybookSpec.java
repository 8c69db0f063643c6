/*
 * Describes a playbook upload bound to the "$ANSIBLE_NODE$" node, with permissions defaulting to
 * u=rwx, plus a debug level and optional extra vars. Extra vars take one of two forms: a raw
 * string, or a JSON file spec. Each constructor sets at most one form and leaves the other null,
 * and the has... methods tell callers which getter to read. A map of extra vars is serialized to
 * JSON and wrapped as a DIRECT file source named extra-vars.json.
 */
package be.zalbera.ilabt.jfed.espec.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsiblePlaybookSpec extends UploadLikeWithLogSpec {
    private final int debug; // "int debug" instead of "boolean debug" because debug (or v, vv, vvv) can also just have a number
    @Nullable
    private final String extraVarsString;
    @Nullable
    private final ExtraVarsJsonFileSpec extraVars;

    /**
     * Shared Jackson mapper, used only by the map constructor to serialize extra vars.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Upload spec for the extra-vars JSON file, defaulting permissions to u=rwx. The one-argument
     * form leaves path and nodes null.
     */
    public static class ExtraVarsJsonFileSpec extends UploadLikeSpec {
        public ExtraVarsJsonFileSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable List<String> nodes) {
            super(source, path, permissions == null ? "u=rwx" : permissions, nodes);
        }

        public ExtraVarsJsonFileSpec(@Nullable FileSource source) {
            this(source, null, null, null);
        }
    }

    public AnsiblePlaybookSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable Integer debug, @Nullable String log, @Nullable ExtraVarsJsonFileSpec extraVars) {
        super(source, path, permissions == null ? "u=rwx" : permissions,
                Collections.singletonList("$ANSIBLE_NODE$"), log);
        // A null debug becomes 0, which makes isDebug false; any positive level turns debug on.
        this.debug = debug == null ? 0 : debug;
        this.extraVars = extraVars;
        this.extraVarsString = null;
    }

    public AnsiblePlaybookSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable Integer debug, @Nullable String log, @Nullable String extraVars) {
        super(source, path, permissions == null ? "u=rwx" : permissions,
                Collections.singletonList("$ANSIBLE_NODE$"), log);
        this.debug = debug == null ? 0 : debug;
        this.extraVars = null;
        this.extraVarsString = extraVars;
    }

    public AnsiblePlaybookSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable Integer debug, @Nullable String log, @Nonnull Map<String, Object> extraVars) {
        super(source, path, permissions == null ? "u=rwx" : permissions,
                Collections.singletonList("$ANSIBLE_NODE$"), log);
        this.debug = debug == null ? 0 : debug;
        try {
            // An empty map gives null, so hasExtraVars reports false. Otherwise the map is
            // serialized, for example {"x":1} becomes the DIRECT content {"x":1} of
            // extra-vars.json. The map must be non-null because isEmpty is called directly.
            this.extraVars = extraVars.isEmpty() ? null : new ExtraVarsJsonFileSpec(new FileSource(FileSource.SourceType.DIRECT, MAPPER.writeValueAsString(extraVars), "extra-vars.json"));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to convert extra vars into string", e);
        }
        this.extraVarsString = null;
    }

    public AnsiblePlaybookSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable Integer debug, @Nullable String log) {
        // The (String) cast selects the string overload. A bare null would be ambiguous between
        // the ExtraVarsJsonFileSpec, String and Map constructors.
        this(source, path, permissions, debug, log, (String)null);
    }

    public boolean isDebug() {
        return (debug > 0);
    }

    public int getDebug() {
        return debug;
    }

    public boolean hasExtraVars() {
        // True when either extra-vars form is present, and at most one can be.
        return (extraVarsString != null) || (extraVars != null);
    }

    public boolean hasExtraVarsString() {
        return (extraVarsString != null);
    }

    public boolean hasExtraVarsJsonFileSpec() {
        return (extraVars != null);
    }

    @Nullable
    public String getExtraVarsString() {
        return extraVarsString;
    }

    @Nullable
    public ExtraVarsJsonFileSpec getExtraVarsJsonFileSpec() {
        return extraVars;
    }
}
