package be.zalbera.ilabt.jfed.experiment.util;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecMerger;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers on experiments: the one RSpec the experiment views show, made by merging the request with the manifests
 * of the slivers.
 */
public final class ExperimentUtils {
    private ExperimentUtils() { }

    /**
     * Merges the request (the new one if given, else the one stored in the slice) with the manifests of all slivers
     * of the slice. Nodes only found in the request are kept, so a request not yet allocated still shows.
     */
    @Nonnull
    public static ManifestRspecSource mergeNewRequestRspecWithExistingManifestRspec(@Nullable RequestRspecSource newRequestRspecSource,
                                                                                    @Nullable Slice slice) {
        ManifestRspecMerger merger = new ManifestRspecMerger(ModelRspecType.FX);
        if (newRequestRspecSource != null)
            merger.setRequest(newRequestRspecSource);
        else if (slice != null)
            merger.setRequest(slice.getRequestRspec());
        merger.setAddNodesOnlyFoundInRequest(true);
        if (slice != null)
            for (Sliver sliver : slice.getSliversCopy())
                merger.setManifest(sliver.getAuthority().getDefaultComponentManagerAsGeniUrn(), sliver.getManifestRspec());
        return merger.getMergedManifest();
    }

    /** The experiment's request (new, else existing) merged with the manifests of its slice. */
    @Nonnull
    public static ManifestRspecSource getMergedRspec(@Nonnull Experiment experiment) {
        RequestRspecSource request = experiment.getNewRequestRspecSource() != null
                ? experiment.getNewRequestRspecSource() : experiment.getExistingRequestRspecSource();
        return mergeNewRequestRspecWithExistingManifestRspec(request, experiment.getSlice());
    }
}
