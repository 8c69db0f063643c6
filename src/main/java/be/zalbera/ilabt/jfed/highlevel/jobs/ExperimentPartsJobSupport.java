package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartController;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.NonSfaExperimentPartController;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

/**
 * What the experiment jobs share: making the parts of an experiment from its request, and a sliced state that runs
 * one branch per part.
 */
final class ExperimentPartsJobSupport {
    private ExperimentPartsJobSupport() {
    }

    /**
     * Adds an SFA part for every component manager named in the request that the experiment has no part for yet,
     * and lets the other part controllers add theirs.
     *
     * @throws UnknownAuthorityException when a component manager of the request is no known authority
     */
    static void populateParts(Experiment experiment, AuthorityFinder authorityFinder, ExperimentPartControllerManager manager) throws UnknownAuthorityException {
        RequestRspecSource request = experiment.getNewRequestRspecSource() != null
                ? experiment.getNewRequestRspecSource() : experiment.requireSlice().getRequestRspec();
        if (request != null && request.getImmutableModelRspec() != null) {
            for (GeniUrn cmUrn : request.getImmutableModelRspec().getAllComponentManagerUrns()) {
                Server server = authorityFinder.findByUrn(cmUrn, AuthorityFinder.Purpose.CREATE_SLIVER);
                if (server == null)
                    throw new UnknownAuthorityException(cmUrn);
                if (experiment.getPart(server) == null)
                    experiment.addExperimentPart(new SfaExperimentPart(experiment, server, server));
            }
        }
        for (ExperimentPartController<?> controller : manager.getControllers())
            if (controller instanceof NonSfaExperimentPartController)
                ((NonSfaExperimentPartController<?, ?>) controller).populateExperimentParts(experiment);
    }

    static List<SfaExperimentPart> sfaParts(Collection<ExperimentPart> parts) {
        List<SfaExperimentPart> res = new ArrayList<>();
        for (ExperimentPart p : parts)
            if (p instanceof SfaExperimentPart)
                res.add((SfaExperimentPart) p);
        return res;
    }

    /** A state with one branch per part, made by sliceMaker. */
    static ExperimentPartsSlicedState<ExperimentPartStateSlice> perPart(String name, Experiment experiment, Collection<ExperimentPart> parts,
                                                                        ExperimentPartControllerManager manager,
                                                                        BiFunction<ExperimentPartController<ExperimentPart>, ExperimentPart, ExperimentPartStateSlice> sliceMaker) {
        return new ExperimentPartsSlicedState<ExperimentPartStateSlice>(name, experiment, parts, manager) {
            @Override
            @SuppressWarnings("unchecked")
            public <EP extends ExperimentPart> ExperimentPartStateSlice createJobSlice(ExperimentPartController<EP> controller, EP experimentPart) {
                return sliceMaker.apply((ExperimentPartController<ExperimentPart>) controller, experimentPart);
            }
        };
    }

    /** A branch that runs one state for one part. */
    static ExperimentPartStateSlice singleStateSlice(Job<?> job, ExperimentPart part, State state) {
        return new ExperimentPartStateSlice<ExperimentPart>(job, part) {
            @Override
            public be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus statefulRun() throws be.zalbera.ilabt.jfed.lowlevel.JFedException, InterruptedException {
                setAndRunState(state);
                return state.getStatus();
            }
        };
    }
}
