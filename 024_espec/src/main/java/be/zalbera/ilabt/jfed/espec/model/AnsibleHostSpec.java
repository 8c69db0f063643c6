/*
 * Immutable description of one host that Ansible work targets: its kind, an optional node name,
 * lists of uploads and executions, and optional galaxy and playbook commands with their templates.
 * The constructor copies both lists into unmodifiable lists, with null becoming an empty list, and
 * rejects ADD or EXISTING hosts that lack a node name. equals, hashCode and toString cover all
 * eight fields, so two specs built from equal inputs compare equal and hash alike.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsibleHostSpec {
    @Nonnull
    private final HostType hostType;
    @Nullable
    private final String nodeName; // required for hostTypes: ADD, EXISTING
    @Nonnull
    private final List<UploadSpec> uploadLists;
    @Nonnull
    private final List<ExecuteSpec> executeLists;
    @Nullable
    private final String galaxyCommand;
    @Nullable
    private final String galaxyInstallTemplate;
    @Nullable
    private final String playbookCommand;
    @Nullable
    private final String playbookRunTemplate;

    public enum HostType {
        ADD, // add a new host (requires nodeName)
        EXISTING, // already existing host (requires nodeName)
        LOCAL, // the machine running espec
    }

    /**
     * hostType is not checked for null, but the switch on it throws NullPointerException when it
     * is null.
     */
    public AnsibleHostSpec(@Nonnull HostType hostType, @Nullable String nodeName, @Nullable List<UploadSpec> uploadLists, @Nullable List<ExecuteSpec> executeLists,
                           @Nullable String galaxyCommand, @Nullable String galaxyInstallTemplate,
                           @Nullable String playbookCommand, @Nullable String playbookRunTemplate) {
        this.hostType = hostType;
        this.nodeName = nodeName;
        // Copying into a new ArrayList means later changes to the caller's list do not show here,
        // and the unmodifiable wrapper lets the getters return the list directly.
        this.uploadLists = uploadLists == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(uploadLists));
        this.executeLists = executeLists == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(executeLists));
        this.galaxyCommand = galaxyCommand;
        this.galaxyInstallTemplate = galaxyInstallTemplate;
        this.playbookCommand = playbookCommand;
        this.playbookRunTemplate = playbookRunTemplate;

        // LOCAL has no case, so a LOCAL host may have a null nodeName. For example, an ADD host
        // with a null nodeName throws IllegalArgumentException, and the partly filled object is
        // never returned.
        switch (hostType) {
            case ADD:
            case EXISTING:
                if (nodeName == null)
                    throw new IllegalArgumentException("nodeName is required for ansible host of type " + hostType);
                break;
        }
    }

    @Nonnull
    public HostType getHostType() {
        return hostType;
    }

    @Nullable
    public String getNodeName() {
        return nodeName;
    }

    /**
     * The returned list cannot be modified; add or remove throws UnsupportedOperationException.
     */
    @Nonnull
    public List<UploadSpec> getUploadLists() {
        return uploadLists;
    }

    @Nonnull
    public List<ExecuteSpec> getExecuteLists() {
        return executeLists;
    }

    @Nullable
    public String getGalaxyCommand() {
        return galaxyCommand;
    }

    @Nullable
    public String getGalaxyInstallTemplate() {
        return galaxyInstallTemplate;
    }

    @Nullable
    public String getPlaybookCommand() {
        return playbookCommand;
    }

    @Nullable
    public String getPlaybookRunTemplate() {
        return playbookRunTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof means a null argument yields false. The lists compare element by
        // element in order, so the same uploads in a different order are not equal.
        if (!(o instanceof AnsibleHostSpec)) return false;

        AnsibleHostSpec that = (AnsibleHostSpec) o;

        if (hostType != that.hostType) return false;
        if (nodeName != null ? !nodeName.equals(that.nodeName) : that.nodeName != null) return false;
        if (!uploadLists.equals(that.uploadLists)) return false;
        if (!executeLists.equals(that.executeLists)) return false;
        if (galaxyCommand != null ? !galaxyCommand.equals(that.galaxyCommand) : that.galaxyCommand != null)
            return false;
        if (galaxyInstallTemplate != null ? !galaxyInstallTemplate.equals(that.galaxyInstallTemplate) : that.galaxyInstallTemplate != null)
            return false;
        if (playbookRunTemplate != null ? !playbookRunTemplate.equals(that.playbookRunTemplate) : that.playbookRunTemplate != null)
            return false;
        return playbookCommand != null ? playbookCommand.equals(that.playbookCommand) : that.playbookCommand == null;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 31, with null strings contributing 0. Every
        // field used by equals is included, so equal specs always share a hash.
        int result = hostType.hashCode();
        result = 31 * result + (nodeName != null ? nodeName.hashCode() : 0);
        result = 31 * result + uploadLists.hashCode();
        result = 31 * result + executeLists.hashCode();
        result = 31 * result + (galaxyCommand != null ? galaxyCommand.hashCode() : 0);
        result = 31 * result + (playbookCommand != null ? playbookCommand.hashCode() : 0);
        result = 31 * result + (galaxyInstallTemplate != null ? galaxyInstallTemplate.hashCode() : 0);
        result = 31 * result + (playbookRunTemplate != null ? playbookRunTemplate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null strings appear as 'null' inside the quotes, and the lists print through their own
        // toString.
        return "AnsibleHostSpec{" +
                "hostType=" + hostType +
                ", nodeName='" + nodeName + '\'' +
                ", uploadLists=" + uploadLists +
                ", executeLists=" + executeLists +
                ", galaxyCommand='" + galaxyCommand + '\'' +
                ", galaxyInstallTemplate='" + galaxyInstallTemplate + '\'' +
                ", playbookCommand='" + playbookCommand + '\'' +
                ", playbookRunTemplate='" + playbookRunTemplate + '\'' +
                '}';
    }
}
