/*
 * Upload-with-log spec for an Ansible galaxy file. It always targets the single "$ANSIBLE_NODE$"
 * node and defaults permissions to u=rwx.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.Collections;

import javax.annotation.Nullable;

public class AnsibleGalaxySpec extends UploadLikeWithLogSpec {
    public AnsibleGalaxySpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable String log) {
        super(source, path, permissions == null ? "u=rwx" : permissions,
                Collections.singletonList("$ANSIBLE_NODE$"), log);
    }
}
