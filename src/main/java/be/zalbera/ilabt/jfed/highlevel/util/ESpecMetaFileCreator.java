/*
 * Builds two byte arrays from an experiment and a user: the slice's manifest XML in UTF-8, and a
 * pretty-printed JSON map. Both methods read the slice again on every call, so they reflect the
 * experiment's current state. Missing pieces become an empty array or JSON null rather than
 * exceptions.
 */
package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The meta files an ESpec can upload to its nodes: the manifest of the slice ("manifest.xml") and a JSON summary
 * of the experiment ("experiment-info.json": slice, project, user, expiration and the nodes).
 */
public class ESpecMetaFileCreator {
    /**
     * One mapper shared by all instances. INDENT_OUTPUT makes the JSON pretty-printed.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Experiment experiment;
    private final GeniUser geniUser;

    public ESpecMetaFileCreator(@Nonnull Experiment experiment, @Nonnull GeniUser geniUser) {
        this.experiment = experiment;
        this.geniUser = geniUser;
    }

    /** The manifest of the slice (empty if none is known yet). */
    @Nonnull
    public byte[] getManifestXml() {
        // No slice, no manifest, or no XML string each give an empty byte array rather than null.
        ManifestRspecSource manifest = experiment.getSliceOrNull() == null ? null : experiment.getSliceOrNull().getManifestRspec();
        String xml = manifest == null ? null : manifest.getRspecXmlString();
        return (xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8);
    }

    @Nonnull
    public byte[] getExperimentInfoJson() {
        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
        // below.
        Map<String, Object> info = new LinkedHashMap<>();
        Slice slice = experiment.getSliceOrNull();
        info.put("experiment_name", experiment.getName());
        info.put("project", experiment.getSubAuthName());
        info.put("slice_urn", slice == null ? null : slice.getUrnString());
        // Both a missing slice and a slice without an expiration date give JSON null.
        info.put("slice_expiration", slice == null || slice.getExpirationDate() == null ? null : slice.getExpirationDate().toString());
        info.put("user_urn", geniUser.getUserUrnString());
        List<Map<String, Object>> nodes = new ArrayList<>();
        ManifestRspecSource manifest = slice == null ? null : slice.getManifestRspec();
        // The nodes come from the BASIC model parsed from the manifest. Without a slice, a
        // manifest or a model, "nodes" stays an empty array, not null.
        ModelRspec model = manifest == null ? null : manifest.getModelRspec(ModelRspecType.BASIC);
        if (model != null) {
            for (RspecNode node : model.getNodes()) {
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("client_id", node.getClientId());
                // Each identifier is written in its string form, and a missing one becomes JSON
                // null.
                n.put("component_id", node.getComponentId() == null ? null : node.getComponentId().toString());
                n.put("component_manager_id", node.getComponentManagerId() == null ? null : node.getComponentManagerId().toString());
                n.put("sliver_id", node.getSliverId() == null ? null : node.getSliverId().toString());
                nodes.add(n);
            }
        }
        info.put("nodes", nodes);
        try {
            return JSON.writeValueAsBytes(info);
        } catch (JsonProcessingException e) {
            // Turns Jackson's checked exception into an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException("Cannot write the experiment info as JSON", e);
        }
    }
}
