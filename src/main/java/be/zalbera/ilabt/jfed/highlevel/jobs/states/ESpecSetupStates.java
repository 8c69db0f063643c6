/*
 * Turns an experiment's ESpec into the ordered list of states a setup job runs, optionally cut to
 * a range of steps for a rerun. Two parallel lists are built: the states, and at the same index
 * the ESpec steps each state stands for. The start and stop steps are then looked up in the second
 * list to choose the range of the first.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.espec.model.AnsibleGalaxySpec;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.highlevel.jobs.SetupSoftwareExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The states that run an ESpec on the ready nodes, in ESpec order: dirs and uploads (all nodes), each execute
 * (on the nodes it names), then ansible. With a start and/or stop step only the steps from start up to stop
 * (both included) run; dirs and uploads count as one step.
 */
public final class ESpecSetupStates {
    private ESpecSetupStates() {
    }

    public static List<State> create(SetupSoftwareExperimentJob job, GeniUserProvider geniUserProvider,
                                     @Nullable ESpecStep startPosition, @Nullable ESpecStep stopPosition) {
        ExperimentSpecification spec = job.getExperiment().getExperimentSpecification();
        // A missing ESpec is reported as IllegalStateException.
        if (spec == null)
            throw new IllegalStateException("The experiment has no ESpec");
        // One resolver is shared by every state built here.
        RemotePathResolver resolver = new RemotePathResolver(job);

        // each step with the ESpec steps it stands for
        List<State> steps = new ArrayList<>();
        List<List<ESpecStep>> stepSpecs = new ArrayList<>();
        // Dirs and uploads form a single state, so naming any dir or upload as start or stop
        // selects that same state.
        if (!spec.getDirs().isEmpty() || !spec.getUploads().isEmpty()) {
            steps.add(new ExperimentSpecificationServicesDirsAndUploadsState(job, resolver, geniUserProvider.getLoggedInGeniUser()));
            List<ESpecStep> s = new ArrayList<>(spec.getDirs());
            s.addAll(spec.getUploads());
            stepSpecs.add(s);
        }
        for (ExecuteSpec executeSpec : spec.getExecutes()) {
            steps.add(new ExperimentSpecificationServicesSingleExecuteState(job, resolver, executeSpec, false));
            List<ESpecStep> s = new ArrayList<>();
            s.add(executeSpec);
            stepSpecs.add(s);
        }
        if (spec.getAnsible() != null) {
            steps.add(new ExperimentSpecificationServicesAnsibleState(job, geniUserProvider, resolver, spec.getAnsible()));
            List<ESpecStep> s = new ArrayList<>();
            for (AnsibleGalaxySpec g : spec.getAnsible().getAnsibleGalaxySpecs())
                s.add(g);
            for (AnsiblePlaybookSpec p : spec.getAnsible().getAnsiblePlaybookSpecs())
                s.add(p);
            stepSpecs.add(s);
        }

        // Without a start the range begins at the first state, and without a stop it ends at the
        // last; a position found in no step throws. Example: with states [dirs/uploads, execute A,
        // execute B, ansible], start execute A and stop execute B give indices 1 and 2, so execute
        // A and execute B run.
        int from = startPosition == null ? 0 : indexOf(stepSpecs, startPosition);
        int to = stopPosition == null ? steps.size() - 1 : indexOf(stepSpecs, stopPosition);
        if (from < 0 || to < 0)
            throw new IllegalArgumentException("Rerun position is no step of this ESpec");
        // Math.max keeps the end from dropping below the start, so a stop step placed before the
        // start step gives an empty list, not an exception. The result is a new list, not a view
        // of steps.
        return new ArrayList<>(steps.subList(from, Math.max(from, to + 1)));
    }

    private static int indexOf(List<List<ESpecStep>> stepSpecs, ESpecStep step) {
        // Matches with contains, so a step is found through equals, and the first group that
        // contains it wins.
        for (int i = 0; i < stepSpecs.size(); i++)
            if (stepSpecs.get(i).contains(step))
                return i;
        return -1;
    }
}
