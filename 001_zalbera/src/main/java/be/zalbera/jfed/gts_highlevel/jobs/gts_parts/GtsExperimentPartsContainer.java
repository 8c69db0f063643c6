/*
 * Holds the GTS project shared by an experiment's GTS parts and keeps it in step with the model's
 * project map. A listener registered at construction replaces the held project when the map entry
 * with the same id gets a new value. When that entry is removed, the listener clears the project
 * and unregisters itself, and entries for other ids are ignored. Whether the project is destroyed
 * on termination is fixed at construction.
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
    private final boolean destroyOnTermination;

    public GtsExperimentPartsContainer(final GtsXmlProject project, final boolean destroyOnTermination, final GtsModel model) {
        this.project.set(project);
        this.destroyOnTermination = destroyOnTermination;

        // The listener registers itself with the model in its own constructor, so no field keeps
        // it. The project passed in must be non-null, because its id is read immediately.
        new ProjectChangeListener(project, model);
    }

    @Override
    public String getName() {
        // TODO: do we need to return something here?
        return null;
    }

    @Override
    public boolean shouldBeDestroyedOnTermination() {
        return destroyOnTermination;
    }

    public GtsXmlProject getGtsProject() {
        return project.get();
    }

    private class ProjectChangeListener implements MapChangeListener<String, GtsXmlProject> {
        private final String projectId;
        private final GtsModel model;

        private ProjectChangeListener(final GtsXmlProject project, final GtsModel model) {
            this.projectId = project.getId();
            this.model = model;
            this.model.getProjects().addListener(this);
        }

        @Override
        public void onChanged(Change<? extends String, ? extends GtsXmlProject> change) {
            if (projectId.equals(change.getKey())) {
                if (change.getValueAdded() != null) {
                    GtsExperimentPartsContainer.this.project.setValue(change.getValueAdded());
                } else {
                    GtsExperimentPartsContainer.this.project.setValue(null);
                    model.getProjects().removeListener(this);
                }
            }
        }
    }

}
