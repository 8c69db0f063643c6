package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the tasks that create slivers at one aggregate manager (allocate, provision, create sliver,
 * reservation): why the last run failed, and the helpers they share.
 */
public abstract class CreateTask extends Task {
    protected boolean failedDueToNotEnoughFreeResources = false;
    protected boolean failedDueToTermAndConditionsNotAccepted = false;
    protected boolean failedDueToReservationProblem = false;

    protected CreateTask(@Nonnull String name) {
        super(name);
    }

    /** The slivers the last run created at the server (empty before a successful run). */
    @Nonnull
    public abstract Set<Sliver> getCreatedSlivers();

    @Nonnull
    public abstract Server getServer();

    public boolean isFailedDueToNotEnoughFreeResources() {
        return failedDueToNotEnoughFreeResources;
    }

    public boolean isFailedDueToTermAndConditionsNotAccepted() {
        return failedDueToTermAndConditionsNotAccepted;
    }

    public boolean isFailedDueToReservationProblem() {
        return failedDueToReservationProblem;
    }

    /**
     * The request with its "expires" set to the end time, so the aggregate manager gives the slivers that
     * expiration (the request itself is left unchanged). A request that cannot be parsed is returned as it is.
     */
    @Nonnull
    protected static RequestRspecSource updateExpires(@Nonnull Server server, @Nonnull RequestRspecSource request, @Nonnull Instant endTime) {
        ModelRspec model = request.getModelRspec(ModelRspecType.BASIC);
        if (model == null)
            return request;
        RequestRspecSource copy = new RequestRspecSource(request.getRspecXmlString(), ModelRspecType.BASIC);
        ModelRspec copyModel = copy.getModelRspec(ModelRspecType.BASIC);
        if (copyModel == null)
            return request;
        updateExpires(server, copyModel, endTime);
        return new RequestRspecSource(copyModel);
    }

    /** Sets the "expires" of the request model to the end time. */
    protected static void updateExpires(@Nonnull Server server, @Nonnull ModelRspec request, @Nonnull Instant endTime) {
        request.setExpires(Date.from(endTime));
    }

    /**
     * Keeps the manifest as the slice's manifest of the server, registers in the model the slivers (of nodes and links
     * at the server) that it names, and returns those that were not among the slivers known before.
     */
    @Nonnull
    protected static Set<Sliver> storeManifest(@Nonnull SfaModel sfaModel, @Nonnull Slice slice, @Nonnull Server server, @Nullable String manifest, @Nonnull Set<Sliver> before) {
        slice.setManifestRspec(server, new ManifestRspecSource(manifest, ModelRspecType.BASIC));
        Set<Sliver> created = sliversInManifest(sfaModel, slice, server, manifest);
        created.removeAll(before);
        return created;
    }

    /** Registers in the model the slivers (of nodes and links at the server) that the manifest names. */
    @Nonnull
    private static Set<Sliver> sliversInManifest(@Nonnull SfaModel sfaModel, @Nonnull Slice slice, @Nonnull Server server, @Nullable String manifest) {
        Set<Sliver> res = new LinkedHashSet<>();
        if (manifest == null)
            return res;
        ModelRspec model = new ManifestRspecSource(manifest, ModelRspecType.BASIC).getModelRspec(ModelRspecType.BASIC);
        if (model == null)
            return res;
        GeniUrn cm = GeniUrn.parse(server.getDefaultComponentManagerUrn());
        for (RspecNode node : model.getNodes())
            if (node.getSliverId() != null && (node.getComponentManagerId() == null || node.getComponentManagerId().equals(cm)))
                res.add(sfaModel.logExistSliver(slice, server, node.getSliverId(), Sliver.Source.AGGREGATE_MANAGER_MANIFEST));
        for (RspecLink link : model.getLinks())
            if (link.getSliverId() != null && sameAuthority(link.getSliverId(), cm))
                res.add(sfaModel.logExistSliver(slice, server, link.getSliverId(), Sliver.Source.AGGREGATE_MANAGER_MANIFEST));
        return res;
    }

    private static boolean sameAuthority(@Nonnull GeniUrn sliver, @Nullable GeniUrn cm) {
        return cm == null || sliver.getTopLevelAuthority().equals(cm.getTopLevelAuthority());
    }
}
