/*
 * Container shared by an experiment's GTS parts, holding the GTS project and whether it is to be
 * deleted when the experiment terminates. The held project is kept in step with the GTS model: a
 * listener on the model's project map, matching on the project id, replaces the held project when
 * an entry with that id gets a new value and clears it once that entry is removed.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.ExperimentPartsContainer;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;

public class GtsExperimentPartsContainer implements ExperimentPartsContainer {
    private final ObjectProperty<GtsXmlProject> project = new SimpleObjectProperty<>();

    /**
     * Should the project be destroyed when the experiment is terminated.
     */
    private final boolean destroyOnTermination;

    public GtsExperimentPartsContainer(GtsXmlProject project, boolean destroyOnTermination, GtsModel model) {
        this.project.set(project);
        this.destroyOnTermination = destroyOnTermination;
        // The listener registers itself with the model in its constructor, so no reference is kept
        // here; the given project must be non-null because its id is read.
        new ProjectChangeListener(project, model);
    }

    @Override
    public String getName() {
        return null;
    }

    public boolean shouldBeDestroyedOnTermination() {
        return destroyOnTermination;
    }

    public GtsXmlProject getGtsProject() {
        return project.get();
    }


    /**
     * Inner class, so it writes straight into the enclosing container's project property.
     */
    private class ProjectChangeListener implements MapChangeListener<String, GtsXmlProject> {
        private final String projectId;
        private final GtsModel model;

        private ProjectChangeListener(GtsXmlProject project, GtsModel model) {
            this.projectId = project.getId();
            this.model = model;
            this.model.getProjects().addListener(this);
        }

        @Override
        public void onChanged(Change<? extends String, ? extends GtsXmlProject> change) {
            // Changes to entries with other project ids are ignored.
            if (projectId.equals(change.getKey())) {
                // A put reports its new value, so the held project follows updates; a change with
                // no added value, such as a removal, clears the project and ends the listening for
                // good.
                if (change.getValueAdded() != null) {
                    project.setValue(change.getValueAdded());
                }
                else {
                    project.setValue(null);
                    // The project got removed, so we don't need to listen anymore
                    model.getProjects().removeListener(this);
                }
            }
        }
    }
}
