/*
 * Bundles one host spec with its galaxy and playbook specs and an optional map from group names to
 * string lists. Every input is copied into read-only collections at construction. Null spec lists
 * become empty, but a null groups map stays null, so callers must tell "no groups" apart from an
 * empty map.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsibleSpec {
    @Nonnull
    private final AnsibleHostSpec ansibleHostSpec;
    @Nonnull
    private final List<AnsibleGalaxySpec> ansibleGalaxySpecs;
    @Nonnull
    private final List<AnsiblePlaybookSpec> ansiblePlaybookSpecs;
    @Nullable
    private final Map<String, List<String>> groups;

    public AnsibleSpec(@Nonnull AnsibleHostSpec ansibleHostSpec, @Nullable List<AnsibleGalaxySpec> ansibleGalaxySpecs, @Nullable List<AnsiblePlaybookSpec> ansiblePlaybookSpecs) {
        // Leaves groups null, so getGroups returns null for specs built this way.
        this(ansibleHostSpec, ansibleGalaxySpecs, ansiblePlaybookSpecs, null);
    }

    public AnsibleSpec(@Nonnull AnsibleHostSpec ansibleHostSpec, @Nullable List<AnsibleGalaxySpec> ansibleGalaxySpecs, @Nullable List<AnsiblePlaybookSpec> ansiblePlaybookSpecs, @Nullable Map<String, List<String>> groups) {
        this.ansibleHostSpec = ansibleHostSpec;
        this.ansibleGalaxySpecs = ansibleGalaxySpecs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ansibleGalaxySpecs));
        this.ansiblePlaybookSpecs = ansiblePlaybookSpecs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ansiblePlaybookSpecs));
        this.groups = groups == null ? null : unmodifiableGroupsCopy(groups);
    }

    /**
     * Copies both levels, the map and each value list, so later changes to the caller's map or
     * lists cannot reach this spec. Entry order is not kept because the copy is a HashMap. A null
     * list value makes the ArrayList copy throw NullPointerException.
     */
    @Nonnull
    private static Map<String, List<String>> unmodifiableGroupsCopy(@Nonnull Map<String, List<String>> orig) {
        Map<String, List<String>> res = new HashMap<>();
        for (Map.Entry<String, List<String>> e : orig.entrySet()) {
            res.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        return Collections.unmodifiableMap(res);
    }

    @Nonnull
    public AnsibleHostSpec getAnsibleHostSpec() {
        return ansibleHostSpec;
    }

    @Nonnull
    public List<AnsibleGalaxySpec> getAnsibleGalaxySpecs() {
        return ansibleGalaxySpecs;
    }

    @Nonnull
    public List<AnsiblePlaybookSpec> getAnsiblePlaybookSpecs() {
        return ansiblePlaybookSpecs;
    }

    @Nullable
    public Map<String, List<String>> getGroups() {
        return groups;
    }
}
