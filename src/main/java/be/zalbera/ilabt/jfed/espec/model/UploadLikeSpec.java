/*
 * Common data of the ESpec entries that place a file on nodes, shared by UploadSpec and
 * ExecuteSpec. All values are set once in the constructor. Equality and hashing cover the source,
 * path, permissions and nodes and require the exact same class, so an UploadSpec never equals an
 * ExecuteSpec.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A file that is put on nodes: its source, the remote path, permissions (null = "u=rwx") and the nodes (null = all nodes).
 */
public class UploadLikeSpec implements ESpecStep {
    @Nullable private final FileSource source;
    @Nullable private final String path;
    @Nullable private final String permissions;
    @Nullable private final List<String> nodes;

    public UploadLikeSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable List<String> nodes) {
        this.source = source;
        this.path = path;
        this.permissions = permissions == null ? "u=rwx" : permissions; // like DirSpec and the ansible specs
        this.nodes = nodes;
    }

    @Nullable
    public FileSource getSource() {
        return source;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    @Nullable
    public String getPermissions() {
        // Never null in practice, because the constructor replaces null with "u=rwx".
        return permissions;
    }

    @Nullable
    public List<String> getNodes() {
        return nodes;
    }

    /** Short human readable description, used in logs. */
    public String getDesc() {
        // The class name without "Spec", plus the basename and path. An UploadSpec of setup.sh to
        // /tmp/setup.sh gives "Upload setup.sh -> /tmp/setup.sh"; a missing source shows "?".
        return getClass().getSimpleName().replace("Spec", "") + " " + (source == null ? "?" : source.getBasename())
                + (path == null ? "" : " -> " + path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadLikeSpec that = (UploadLikeSpec) o;
        // Permissions are compared as text, so "u=rwx" and "700" are not equal.
        return Objects.equals(source, that.source) && Objects.equals(path, that.path)
                && Objects.equals(permissions, that.permissions) && Objects.equals(nodes, that.nodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, path, permissions, nodes);
    }

    @Override
    public String toString() {
        return getDesc();
    }
}
