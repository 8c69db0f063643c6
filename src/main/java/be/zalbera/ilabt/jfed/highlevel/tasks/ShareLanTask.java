package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Shares a LAN of the slice under a name, so other slices can connect to it: PerformOperationalAction
 * geni_sharelan (or geni_unsharelan) with the LAN (link client id) and the shared name (token).
 */
public class ShareLanTask extends OperationalActionTask {
    private final String linkClientId;
    private final String sharedLanName;

    public ShareLanTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull String linkClientId, @Nonnull String sharedLanName,
                        @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        this(true, slice, server, linkClientId, sharedLanName, amFactory, hltf);
    }

    /** @param share false to stop sharing the LAN (geni_unsharelan) */
    public ShareLanTask(boolean share, @Nonnull Slice slice, @Nonnull Server server, @Nonnull String linkClientId, @Nonnull String sharedLanName,
                        @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        super((share ? "Share LAN " : "Stop sharing LAN ") + linkClientId + " as " + sharedLanName + " @ " + server.getName(), slice, server,
                Collections.emptyList(), share ? "geni_sharelan" : "geni_unsharelan", amFactory, hltf);
        this.linkClientId = linkClientId;
        this.sharedLanName = sharedLanName;
    }

    @Override
    protected Map<String, ?> getOptions() {
        return Map.of("geni_sharelan_lanname", linkClientId, "geni_sharelan_token", sharedLanName);
    }
}
