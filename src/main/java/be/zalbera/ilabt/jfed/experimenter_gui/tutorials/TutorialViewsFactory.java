/*
 * A singleton that builds every tutorial view and owns the EventBus they need. It passes itself
 * into the list and description views so they can create detail views later. Only detail views get
 * the EventBus, which they use to post file-open requests.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import com.google.common.eventbus.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for tutorial views.
 */
@Singleton
public class TutorialViewsFactory {
    private final EventBus eventBus;

    @Inject
    public TutorialViewsFactory(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public TutorialDescriptionView createTutorialDescriptionView(Tutorial tutorial, DialogActionsProvider dialogActionsProvider) {
        return new TutorialDescriptionView(tutorial, this, dialogActionsProvider);
    }

    public TutorialDetailView createTutorialDetailView(Tutorial tutorial) {
        return new TutorialDetailView(tutorial, eventBus);
    }

    public TutorialsView createTutorialsView(Tutorials tutorials) {
        return new TutorialsView(tutorials, this);
    }
}
