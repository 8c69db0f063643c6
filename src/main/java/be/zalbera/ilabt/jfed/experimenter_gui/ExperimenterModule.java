/*
 * Guice module that wires the experimenter GUI together. It binds the given Launch instance and
 * points several interfaces at it or at ExperimenterGUI. It provides a singleton experiment-part
 * controller manager and a factory for config-based RSpec generators. It also builds one shared
 * EventBus: every object Guice injects is registered on it as a subscriber, and the module itself
 * subscribes so that it can log events nobody handled.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experimenter_gui.config.AdvertisementFetchManager;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ExperimentEditorTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.GtsEditorTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.StatusUpdateListener;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.GuiConfigRSpecGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.util.GuiConfigStitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.sfa_parts.SfaExperimentPartController;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGeneratorFactory;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.putty.SshKeyInfoUnlocker;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPart;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPartController;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import javafx.application.HostServices;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimenterModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimenterModule.class);
    private final ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers = FXCollections.observableHashMap();
    /**
     * Named logger used by both the subscriber exception handler and the dead-event handler, so
     * all bus problems appear under one logger name.
     */
    private final Logger eventbusLogger = LoggerFactory.getLogger("Experimenter-EventBus");
    private final Launch launch;

    public ExperimenterModule(Launch launch) {
        this.launch = launch;
    }

    @Provides
    public HostServices provideHostServices(final Launch launch) {
        return launch.getHostServices();
    }

    @Provides
    @Singleton
    public ExperimentPartControllerManager getEpcManager(
            Provider<SfaExperimentPartController> sfaExperimentPartControllerProvider,
            Provider<GtsExperimentPartController> gtsExperimentPartControllerProvider) {
        // Because the method is a singleton, each controller provider is asked exactly once, and
        // the manager keeps the resulting controller for its experiment part class.
        ExperimentPartControllerManager epcManager = new ExperimentPartControllerManager(true);
        epcManager.registerController(SfaExperimentPart.class, sfaExperimentPartControllerProvider.get());
        epcManager.registerController(GtsExperimentPart.class, gtsExperimentPartControllerProvider.get());
        return epcManager;
    }

    @Provides
    @Singleton
    private RSpecGeneratorFactory getRSpecGeneratorFactory(final JFedGuiConfig guiConfig, final AuthorityFinder authorityFinder, final TestbedInfoSource testbedInfoSource) {
        // Each create call returns a new generator. All generators share the config, authority
        // finder and testbed info source captured when this singleton factory was built.
        return new RSpecGeneratorFactory() {
            @Nonnull
            @Override
            public RSpecGenerator createRSpecGenerator() {
                return new GuiConfigRSpecGenerator(guiConfig, authorityFinder, testbedInfoSource);
            }

            @Nonnull
            @Override
            public StitchingTestRSpecGenerator createStitchingTestRSpecGenerator() {
                return new GuiConfigStitchingTestRSpecGenerator(guiConfig, authorityFinder, testbedInfoSource);
            }
        };
    }

    @Override
    protected void configure() {
        bind(Launch.class).toInstance(launch);
        install(new ExperimenterServicesModule());
        // Launch is bound to a single instance, so these linked bindings all resolve to that same
        // object.
        bind(GeniUserProvider.class).to(Launch.class);
        // Launch acts as the Stage provider, so each injection of the named parent stage calls its
        // get method.
        bind(Stage.class).annotatedWith(Names.named("parentStage")).toProvider(Launch.class);
        bind(SshKeyInfoUnlocker.class).to(Launch.class);
        // Four UI-facing interfaces are linked to ExperimenterGUI, so they are created through
        // ExperimenterGUI's own binding.
        bind(StatusUpdateListener.class).to(ExperimenterGUI.class);
        bind(TaskService.class).to(ExperimenterGUI.class);
        bind(ExperimentEditorTabHost.class).to(ExperimenterGUI.class);
        bind(GtsEditorTabHost.class).to(ExperimenterGUI.class);
        bind(DialogsFactory.class).to(DialogsFactoryImpl.class);
        bind(TasksFactory.class).to(TasksFactoryImpl.class);
        bind(JFedGuiConfig.class).to(JFedGuiConfigImpl.class).in(Singleton.class);
        bind(AdvertisementFetchManager.class).in(Singleton.class);
        bind(JFedExperimenterGuiConfigProvider.class).in(Singleton.class);

        // Logs the event, the subscriber class and the subscriber method along with the exception.
        // Subscriber failures therefore show up in the log and do not reach the code that posted
        // the event.
        SubscriberExceptionHandler subscriberExceptionHandler = (exception, context) -> {
            eventbusLogger.error("Error while processing event " + context.getEvent() + " at " + context.getSubscriber().getClass().toGenericString() + "#" + context.getSubscriberMethod().toGenericString(), exception);
        };
        final EventBus eventBus = new EventBus(subscriberExceptionHandler);
        // The module is not created by Guice, so the injection listener below never sees it. It
        // registers itself explicitly so that handleDeadEventBusEvent receives DeadEvents.
        eventBus.register(this);
        bind(EventBus.class).toInstance(eventBus);
        // every instance Guice injects is registered on the event bus
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> typeLiteral, TypeEncounter<I> typeEncounter) {
                // Runs after Guice finishes injecting each instance, so subscribers are registered
                // fully built. Types without @Subscribe methods add nothing to the bus.
                typeEncounter.register((com.google.inject.spi.InjectionListener<I>) eventBus::register);
            }
        });
    }

    @Subscribe
    public void handleDeadEventBusEvent(DeadEvent deadEvent) {
        // The bus wraps any posted event that has no subscribers in a DeadEvent. Logging it as a
        // warning exposes events posted before their subscriber was injected, or events with no
        // handler at all.
        eventbusLogger.warn("Detected a dead event in eventbus: {}. Submitted by {}", deadEvent.getEvent(), deadEvent.getSource());
    }
}
