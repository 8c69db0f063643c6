package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentPartsContainer;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartController;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.NonSfaExperimentPartController;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

    /** A state that runs the given branches in parallel (null branches left out). */
    static SlicedState<StateSlice> allSlices(String name, List<StateSlice> slices) {
        slices.removeIf(Objects::isNull);
        return new SlicedState<StateSlice>(name) {
            @Override
            public Collection<StateSlice> getSlices() {
                return slices;
            }
        };
    }

    /** The branches that make the container of each non-SFA controller that has parts without one. */
    static List<StateSlice> initializeContainers(Job<?> job, Experiment experiment, ExperimentPartControllerManager manager) {
        List<StateSlice> res = new ArrayList<>();
        for (ExperimentPartController<?> controller : manager.getControllers())
            if (controller instanceof NonSfaExperimentPartController && experiment.getPartsListCopy().stream()
                    .anyMatch(p -> !(p instanceof SfaExperimentPart) && p.getContainer() == null && manager.getController(p) == controller))
                res.add(((NonSfaExperimentPartController<?, ?>) controller).initializeContainer(job));
        return res;
    }

    /** The branches that destroy the containers (to be destroyed on termination) whose parts are all deleted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<StateSlice> destroyContainers(Job<?> job, Experiment experiment, ExperimentPartControllerManager manager) {
        Map<ExperimentPartsContainer, NonSfaExperimentPartController> containers = new LinkedHashMap<>();
        for (ExperimentPart p : experiment.getPartsListCopy())
            if (p.getContainer() != null && p.getContainer().shouldBeDestroyedOnTermination()
                    && manager.getController(p) instanceof NonSfaExperimentPartController)
                containers.put(p.getContainer(), (NonSfaExperimentPartController) manager.getController(p));
        for (ExperimentPart p : experiment.getPartsListCopy())
            if (p.getState() != InternalState.DELETED)
                containers.remove(p.getContainer());
        List<StateSlice> res = new ArrayList<>();
        containers.forEach((container, controller) -> res.add(controller.destroyContainer(job, container)));
        return res;
    }
}
