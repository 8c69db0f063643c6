/*
 * Builds the jobs that the experimenter GUI starts for an experiment, with one factory method per
 * job type. It is injected as a singleton. It holds providers rather than instances for most
 * collaborators, so each create call looks up the task factory, task thread, user provider,
 * preferences and proxy helpers at the moment the job is built. The job-state factory and the
 * proxy socket factory provider are held directly and passed on unchanged.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestConnectivityJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@SuppressWarnings("CdiInjectionPointsInspection")
@Singleton
public class ExperimenterJobFactory {

    /**
     * Providers are resolved on every create call, not in the constructor, so each job receives
     * whatever the injector supplies at that time.
     */
    @Nonnull
    private final Provider<HighLevelTaskFactory> hltfProvider;
    @Nonnull
    private final Provider<TaskThread> ttProvider;
    @Nonnull
    private final Provider<GeniUserProvider> geniUserProviderProvider;
    @Nonnull
    private final Provider<JFedGuiPreferences> jFedPreferencesProvider;
    @Nonnull
    private final Provider<ProxyPreferencesManager> proxyPreferencesManagerProvider;
    @Nonnull
    private final Provider<ProxyServiceUtil> proxyServiceUtilProvider;
    /**
     * Unlike the fields above, these two are held as plain instances and handed to every
     * TestLinksJob as they are.
     */
    @Nonnull
    private final JobStateFactory jobStateFactory;
    @Nonnull
    private final ProxySocketFactoryProvider proxySocketFactoryProvider;

    /**
     * All arguments come from the injector, and nothing beyond the annotations checks them for
     * null here.
     */
    @Inject
    public ExperimenterJobFactory(@Nonnull Provider<HighLevelTaskFactory> hltfProvider, @Nonnull Provider<TaskThread> ttProvider, @Nonnull Provider<GeniUserProvider> geniUserProviderProvider, @Nonnull Provider<JFedGuiPreferences> jFedPreferencesProvider, @Nonnull Provider<ProxyPreferencesManager> proxyPreferencesManagerProvider, @Nonnull Provider<ProxyServiceUtil> proxyServiceUtilProvider, @Nonnull JobStateFactory jobStateFactory, @Nonnull ProxySocketFactoryProvider proxySocketFactoryProvider) {
        this.hltfProvider = hltfProvider;
        this.ttProvider = ttProvider;
        this.geniUserProviderProvider = geniUserProviderProvider;
        this.jFedPreferencesProvider = jFedPreferencesProvider;
        this.proxyPreferencesManagerProvider = proxyPreferencesManagerProvider;
        this.proxyServiceUtilProvider = proxyServiceUtilProvider;
        this.jobStateFactory = jobStateFactory;
        this.proxySocketFactoryProvider = proxySocketFactoryProvider;
    }

    /**
     * QoE jobs need only the task factory and the task thread. The parts collection is passed
     * through to the job, which hands it to the feedback dialog.
     */
    public QoeJob createQoeJob(Experiment experiment, Collection<SfaExperimentPart> experimentParts) {
        return new QoeJob(experiment, experimentParts, hltfProvider.get(), ttProvider.get());
    }

    @Nonnull
    public TestConnectivityJob createTestConnectivityJob(@Nonnull Experiment experiment) {
        // Connectivity tests also get the user provider, GUI preferences and proxy helpers. Unlike
        // the link test, they get no job-state factory or socket-factory provider.
        return new TestConnectivityJob(experiment, hltfProvider.get(), ttProvider.get(), geniUserProviderProvider.get(), jFedPreferencesProvider.get(), proxyPreferencesManagerProvider.get(), proxyServiceUtilProvider.get());
    }

    @Nonnull
    public TestLinksJob createTestLinksJob(@Nonnull Experiment experiment) {
        // Takes the same dependencies as the connectivity test plus the shared job-state factory
        // and socket-factory provider. The argument order must match the TestLinksJob constructor.
        return new TestLinksJob(
                experiment,
                hltfProvider.get(), ttProvider.get(),
                geniUserProviderProvider.get(),
                jFedPreferencesProvider.get(),
                proxyPreferencesManagerProvider.get(),
                proxyServiceUtilProvider.get(),
                jobStateFactory,
                proxySocketFactoryProvider
        );
    }
}
