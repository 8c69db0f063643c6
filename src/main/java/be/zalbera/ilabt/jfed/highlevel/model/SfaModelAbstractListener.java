package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps what keeps the {@link SfaModel} up to date from call replies: finds the slivers a manifest names.
 */
public abstract class SfaModelAbstractListener {
    private static final Logger LOG = LoggerFactory.getLogger(SfaModelAbstractListener.class);

    private SfaModelAbstractListener() {
    }

    /**
     * Registers in the model (and returns) the slivers of the slice at this server that the manifest names: the
     * nodes whose component manager is the server, and the links that the server takes part in, each by its
     * sliver id. The slice and those slivers get the manifest.
     *
     * @return null when the manifest can't be read
     */
    @Nullable
    public static Collection<Sliver> findSliversInManifest(@Nonnull SfaModel sfaModel, @Nonnull Server server, @Nonnull GeniUrn sliceUrn,
                                                           @Nonnull ManifestRspecSource manifest) {
        final ModelRspec model;
        try {
            model = manifest.getModelRspec(ModelRspecType.BASIC);
        } catch (RuntimeException e) {
            LOG.warn("Could not read the manifest of {} for {}", sliceUrn, server.getName(), e);
            return null;
        }
        if (model == null)
            return null;
        final Set<GeniUrn> sliverUrns = new LinkedHashSet<>();
        for (RspecNode node : model.getNodes())
            if (node.getSliverId() != null && isServer(server, node.getComponentManagerId()))
                sliverUrns.add(node.getSliverId());
        for (RspecLink link : model.getLinks())
            if (link.getSliverId() != null && link.getComponentManagerUrns().stream().anyMatch(cm -> isServer(server, cm)))
                sliverUrns.add(link.getSliverId());

        final Slice slice = sfaModel.logExistSlice(sliceUrn);
        slice.setManifestRspec(server, manifest);
        final Set<Sliver> res = new LinkedHashSet<>();
        for (GeniUrn sliverUrn : sliverUrns) {
            final Sliver sliver = sfaModel.logExistSliver(slice, server, sliverUrn, Sliver.Source.AGGREGATE_MANAGER_MANIFEST);
            sliver.setManifestRspec(manifest);
            res.add(sliver);
        }
        return res;
    }

    /** True when the URN is the server's component manager URN or the URN of one of its services. */
    private static boolean isServer(@Nonnull Server server, @Nullable GeniUrn urn) {
        if (urn == null)
            return false;
        if (urn.getValue().equalsIgnoreCase(server.getDefaultComponentManagerUrn()))
            return true;
        if (server.getServices() != null)
            for (Service service : server.getServices())
                if (urn.getValue().equalsIgnoreCase(service.getUrn()))
                    return true;
        return false;
    }
}
