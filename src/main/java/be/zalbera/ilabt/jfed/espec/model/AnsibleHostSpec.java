/*
 * Describes the host that runs Ansible: its type, an optional node name, lists of uploads and
 * executes, and optional galaxy and playbook commands. The constructor copies both lists into
 * unmodifiable ones, turning null into an empty list, and rejects a missing node name for ADD and
 * EXISTING hosts. equals and hashCode compare all six fields by value, so two specs built from
 * equal inputs count as equal and hash alike.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsibleHostSpec {
    @Nonnull private final HostType hostType;
    @Nullable private final String nodeName;
    @Nonnull private final List<UploadSpec> uploadLists;
    @Nonnull private final List<ExecuteSpec> executeLists;
    @Nullable private final String galaxyCommand;
    @Nullable private final String playbookCommand;

    /**
     * Only ADD and EXISTING require a node name; LOCAL accepts null.
     */
    public enum HostType {
        ADD, EXISTING, LOCAL
    }

    public AnsibleHostSpec(@Nonnull HostType hostType, @Nullable String nodeName, @Nullable List<UploadSpec> uploadLists, @Nullable List<ExecuteSpec> executeLists, @Nullable String galaxyCommand, @Nullable String playbookCommand) {
        this.hostType = hostType;
        this.nodeName = nodeName;
        // Copies make the stored lists independent of the caller's lists, and the file manager can
        // stream them without checking for null.
        this.uploadLists = uploadLists == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(uploadLists));
        this.executeLists = executeLists == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(executeLists));
        this.galaxyCommand = galaxyCommand;
        this.playbookCommand = playbookCommand;

        // The check runs after the fields are assigned, but the throw means no half-valid object
        // reaches the caller; for example EXISTING with a null node name fails, while LOCAL with a
        // null node name passes.
        switch (hostType){
            case ADD:
            case EXISTING:
                if(nodeName == null) {
                    throw new IllegalArgumentException("nodeName is required for ansible host of type " + hostType);
                }
                break;
            default:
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
    public String getPlaybookCommand() {
        return playbookCommand;
    }

    /**
     * Nullable strings are compared null-safely, and the lists are compared element by element
     * through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnsibleHostSpec)) return false;

        AnsibleHostSpec that = (AnsibleHostSpec) o;

        if (hostType != that.hostType) return false;
        if (nodeName != null ? !nodeName.equals(that.nodeName) : that.nodeName != null) return false;
        if (!uploadLists.equals(that.uploadLists)) return false;
        if (!executeLists.equals(that.executeLists)) return false;
        if (galaxyCommand != null ? !galaxyCommand.equals(that.galaxyCommand) : that.galaxyCommand != null)
            return false;
        return playbookCommand != null ? playbookCommand.equals(that.playbookCommand) : that.playbookCommand == null;

    }

    /**
     * Combines the same six fields as equals with the factor 31, with null strings adding 0, so
     * equal specs always produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = hostType.hashCode();
        result = 31 * result + (nodeName != null ? nodeName.hashCode() : 0);
        result = 31 * result + uploadLists.hashCode();
        result = 31 * result + executeLists.hashCode();
        result = 31 * result + (galaxyCommand != null ? galaxyCommand.hashCode() : 0);
        result = 31 * result + (playbookCommand != null ? playbookCommand.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AnsibleHostSpec{" +
                "hostType=" + hostType +
                ", nodeName='" + nodeName + '\'' +
                ", uploadLists=" + uploadLists +
                ", executeLists=" + executeLists +
                ", galaxyCommand='" + galaxyCommand + '\'' +
                ", playbookCommand='" + playbookCommand + '\'' +
                '}';
    }
}
