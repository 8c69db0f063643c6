/*
 * Holds one Ansible Galaxy file to upload: its source, an optional target path and log, and
 * permissions, which default to "u=rwx" when none are given. getNodes returns only the single
 * "$ANSIBLE_NODE$" entry, so the target node is not configured per spec.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsibleGalaxySpec implements UploadLikeWithLogSpec {
    @Nonnull private final FileSource source;
    @Nullable private final String path;
    @Nonnull private final String permissions;
    @Nullable private final String log;

    public AnsibleGalaxySpec(@Nonnull FileSource source, @Nullable String path, @Nullable String permissions, @Nullable String log) {
        this.source = source;
        this.path = path;
        this.permissions = permissions == null ? "u=rwx" : permissions;
        this.log = log;
    }

    @Nonnull
    @Override
    public FileSource getSource() {
        return source;
    }

    @Nullable
    @Override
    public String getPath() {
        return path;
    }

    @Nonnull
    @Override
    public String getPermissions() {
        return permissions;
    }

    @Nullable
    @Override
    public String getLog() {
        return log;
    }

    @Nullable
    @Override
    public List<String> getNodes() {
        // A new single-element list is returned on every call, and it never holds any node besides
        // the placeholder.
        return Collections.singletonList("$ANSIBLE_NODE$");
    }
}
