/*
 * Builds the slice-related jobs of the experimenter GUI, each from an experiment plus dependencies
 * taken from injected providers. Only providers are held, so every create method calls get() on
 * them each time it builds a job, and each job receives whatever those providers return at that
 * moment. The connectivity and links jobs take the same seven arguments in the same order. The QoE
 * job needs only the task factory and task thread, plus the experiment parts it will show in its
 * dialog.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestConnectivityJob;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Factory for creating experimenter-specific jobs.
 * 
 * Providers for all needed objects are injected in the constructor.
 */
@Singleton
public class ExperimenterJobFactory {

	/**
	 * Providers are stored instead of resolved objects, so dependencies are looked up when a job
	 * is built rather than when this singleton is constructed.
	 */
	private final Provider<HighLevelTaskFactory> hltfProvider;
	private final Provider<TaskThread> ttProvider;
	private final Provider<GeniUserProvider> geniUserProviderProvider;
	private final Provider<JFedGuiPreferences> jFedPreferencesProvider;
	private final Provider<ProxyPreferencesManager> proxyPreferencesManagerProvider;
	private final Provider<ProxyServiceUtil> proxyServiceUtilProvider;

	@Inject
	public ExperimenterJobFactory(
			Provider<HighLevelTaskFactory> hltfProvider,
			Provider<TaskThread> ttProvider,
			Provider<GeniUserProvider> geniUserProviderProvider,
			Provider<JFedGuiPreferences> jFedPreferencesProvider,
			Provider<ProxyPreferencesManager> proxyPreferencesManagerProvider,
			Provider<ProxyServiceUtil> proxyServiceUtilProvider
	) {
		this.hltfProvider = hltfProvider;
		this.ttProvider = ttProvider;
		this.geniUserProviderProvider = geniUserProviderProvider;
		this.jFedPreferencesProvider = jFedPreferencesProvider;
		this.proxyPreferencesManagerProvider = proxyPreferencesManagerProvider;
		this.proxyServiceUtilProvider = proxyServiceUtilProvider;
	}
	
	/**
	 * QoeJob's constructor is package-private, so code outside this package obtains one through
	 * this method.
	 */
	public QoeJob createQoeJob(Experiment experiment, Collection<SfaExperimentPart> experimentParts) {
		return new QoeJob(experiment, experimentParts, hltfProvider.get(), ttProvider.get());
	}
	
	/**
	 * Receives the task factory, task thread, user provider, GUI preferences, proxy preferences
	 * manager and proxy utility, each from a provider call made at this point.
	 */
	public @Nonnull TestConnectivityJob createTestConnectivityJob(@Nonnull Experiment experiment){
		return new TestConnectivityJob(experiment, hltfProvider.get(), ttProvider.get(),
				geniUserProviderProvider.get(), jFedPreferencesProvider.get(), proxyPreferencesManagerProvider.get(), proxyServiceUtilProvider.get());
	}
	
	/**
	 * Takes the same argument list as the connectivity job, so a change to the dependencies of one
	 * usually has to be mirrored in the other.
	 */
	public @Nonnull TestLinksJob createTestLinksJob(@Nonnull Experiment experiment){
		return new TestLinksJob(experiment, hltfProvider.get(), ttProvider.get(),
				geniUserProviderProvider.get(), jFedPreferencesProvider.get(), proxyPreferencesManagerProvider.get(), proxyServiceUtilProvider.get());
	}
}
