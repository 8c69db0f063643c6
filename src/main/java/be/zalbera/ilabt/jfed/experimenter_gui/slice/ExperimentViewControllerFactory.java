/*
 * Turns an Experiment into an ExperimentViewController. createExperimentViewController first gets
 * a controller from the injected ExperimentControllerFactory. It then installs a factory that
 * builds a TestLinksJob for the experiment, and finally wraps the controller in a new
 * ExperimentViewController with the dependencies this singleton holds. The services in the fields
 * are shared by every view it makes. ErrorDialogs is taken from its provider on each call, while
 * ErrorsView is handed on as a provider.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorDialogs;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.errors.ErrorsView;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs.ExperimenterJobFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Makes the view of an experiment: a controller for it (from the injected, possibly functionality-blocking
 * ExperimentControllerFactory), with the link test job of its TESTING_LINKS step, and the ExperimentViewController
 * around it, which starts that controller.
 */
@Singleton
public class ExperimentViewControllerFactory {
    private final ExperimentControllerFactory experimentControllerFactory;
    private final ExperimentViewsFactory experimentViewsFactory;
    private final Provider<ErrorsView> errorsViewProvider;
    private final Provider<ErrorDialogs> errorDialogsProvider;
    private final TasksWindow tasksWindow;
    private final JFedGuiPreferences jFedPreferences;
    private final JFedGuiConfig jFedGuiConfig;
    private final EventBus eventBus;
    private final ProgressItemCustomDetailsViews progressItemCustomDetailsViews;
    private final BrowserUtil browserUtil;
    private final ExperimenterJobFactory experimenterJobFactory;
    /**
     * The injector is used only inside the link tester lambda, to resolve the dependencies of
     * TestLinksJob.
     */
    private final Injector injector;

    @Inject
    public ExperimentViewControllerFactory(ExperimentControllerFactory experimentControllerFactory,
                                           ExperimentViewsFactory experimentViewsFactory,
                                           Provider<ErrorsView> errorsViewProvider,
                                           Provider<ErrorDialogs> errorDialogsProvider,
                                           TasksWindow tasksWindow,
                                           JFedGuiPreferences jFedPreferences,
                                           JFedGuiConfig jFedGuiConfig,
                                           EventBus eventBus,
                                           ProgressItemCustomDetailsViews progressItemCustomDetailsViews,
                                           BrowserUtil browserUtil,
                                           ExperimenterJobFactory experimenterJobFactory,
                                           Injector injector) {
        this.experimentControllerFactory = experimentControllerFactory;
        this.experimentViewsFactory = experimentViewsFactory;
        this.errorsViewProvider = errorsViewProvider;
        this.errorDialogsProvider = errorDialogsProvider;
        this.tasksWindow = tasksWindow;
        this.jFedPreferences = jFedPreferences;
        this.jFedGuiConfig = jFedGuiConfig;
        this.eventBus = eventBus;
        this.progressItemCustomDetailsViews = progressItemCustomDetailsViews;
        this.browserUtil = browserUtil;
        this.experimenterJobFactory = experimenterJobFactory;
        this.injector = injector;
    }

    public ExperimentViewController createExperimentViewController(Experiment experiment) {
        // createExperimentController is called once per view made here. The link tester factory is
        // set on the controller before the ExperimentViewController exists. Its lambda asks the
        // injector for eight dependencies each time a link test job is built, not once here, so
        // each job gets what the injector's bindings give at that moment. Note that it fetches
        // JFedPreferences from the injector, not the JFedGuiPreferences field.
        ExperimentController experimentController = experimentControllerFactory.createExperimentController(experiment);
        // the same link test job as ExperimentSetupHelper gives the command-line runs
        experimentController.setExperimentLinkTesterFactory(exp -> new TestLinksJob(exp,
                injector.getInstance(HighLevelTaskFactory.class), injector.getInstance(TaskThread.class),
                injector.getInstance(GeniUserProvider.class), injector.getInstance(JFedPreferences.class),
                injector.getInstance(ProxyPreferencesManager.class), injector.getInstance(ProxyServiceUtil.class),
                injector.getInstance(JobStateFactory.class), injector.getInstance(ProxySocketFactoryProvider.class)));
        // errorDialogsProvider.get() runs here, so the view gets the instance the provider returns
        // at this call. errorsViewProvider is passed on as is, leaving it to the view to ask for
        // ErrorsView instances when it needs them.
        return new ExperimentViewController(experimentController,
                experimentViewsFactory, errorsViewProvider, errorDialogsProvider.get(), tasksWindow, jFedPreferences,
                jFedGuiConfig, eventBus, progressItemCustomDetailsViews, browserUtil, experimenterJobFactory);
    }
}
