/*
 * A plain upload entry with only the UploadLikeSpec fields; null permissions become "u=rwx".
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;

import javax.annotation.Nullable;

/** An ESpec "upload" entry. */
public class UploadSpec extends UploadLikeSpec {
    public UploadSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable List<String> nodes) {
        super(source, path, permissions, nodes);
    }
}
