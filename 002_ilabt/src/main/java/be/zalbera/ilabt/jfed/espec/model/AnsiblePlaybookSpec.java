/*
 * Holds one Ansible playbook to upload: its source, an optional path and log, permissions that
 * default to "u=rwx", and a debug level. Like the galaxy spec, its only node is the
 * "$ANSIBLE_NODE$" entry.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnsiblePlaybookSpec implements UploadLikeWithLogSpec {
    @Nonnull private final FileSource source;
    @Nullable private final String path;
    @Nonnull private final String permissions;
    private final int debug;
    @Nullable private final String log;

    public AnsiblePlaybookSpec(@Nonnull FileSource source, @Nullable String path, @Nullable String permissions, @Nullable Integer debug, @Nullable String log) {
        this.source = source;
        this.path = path;
        this.permissions = permissions == null ? "u=rwx" : permissions;
        // A missing debug level becomes 0; for example null gives isDebug false, while 2 gives
        // getDebug 2 and isDebug true.
        this.debug = debug == null ? 0 : debug;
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
        return Collections.singletonList("$ANSIBLE_NODE$");
    }

    public boolean isDebug() {
        return debug > 0;
    }

    public int getDebug() {
        return debug;
    }
}
