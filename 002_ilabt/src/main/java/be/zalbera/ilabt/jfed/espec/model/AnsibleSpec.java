/*
 * Groups an Ansible host description with the galaxy and playbook files used on it. The file
 * manager reads the sources of all three parts when it collects files to fetch.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsibleSpec {
    @Nonnull private final AnsibleHostSpec ansibleHostSpec;
    @Nonnull private final List<AnsibleGalaxySpec> ansibleGalaxySpecs;
    @Nonnull private final List<AnsiblePlaybookSpec> ansiblePlaybookSpecs;

    public AnsibleSpec(@Nonnull AnsibleHostSpec ansibleHostSpec, @Nullable List<AnsibleGalaxySpec> ansibleGalaxySpecs, @Nullable List<AnsiblePlaybookSpec> ansiblePlaybookSpecs) {
        this.ansibleHostSpec = ansibleHostSpec;
        // The lists are copied and wrapped as unmodifiable, so later changes to the caller's list
        // are not seen; null becomes an empty list, so neither getter returns null.
        this.ansibleGalaxySpecs = ansibleGalaxySpecs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ansibleGalaxySpecs));
        this.ansiblePlaybookSpecs = ansiblePlaybookSpecs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ansiblePlaybookSpecs));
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

    //TODO: equals/hashcode
}
