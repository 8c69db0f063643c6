package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;

import javax.annotation.Nullable;

/** An uploaded file that is also run, with an optional remote log file. */
public abstract class UploadLikeWithLogSpec extends UploadLikeSpec {
    @Nullable private final String log;

    public UploadLikeWithLogSpec(@Nullable FileSource source, @Nullable String path, @Nullable String permissions, @Nullable List<String> nodes, @Nullable String log) {
        super(source, path, permissions, nodes);
        this.log = log;
    }

    @Nullable
    public String getLog() {
        return log;
    }
}
