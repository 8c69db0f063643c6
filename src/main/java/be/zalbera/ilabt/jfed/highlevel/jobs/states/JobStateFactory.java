/*
 * Builds the job states that a job runs against an experiment, and wires each one to collaborators
 * supplied by dependency injection. Most methods target one SFA experiment part. They give the
 * state a task factory, or an aggregate manager wrapper factory, fetched from its provider at call
 * time. The sliced states instead cover every part of the job's experiment through the experiment
 * part controller manager. Callers pass only the job, the part and per-call arguments, and get
 * back a fully built state.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartsSlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartController;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One shared instance works because the factory holds only providers and keeps no per-job state.
 */
@Singleton
public class JobStateFactory {
	/**
	 * Each provider is resolved with get() inside the create methods, not in the constructor, so a
	 * bound instance is looked up only when a state is actually built.
	 */
	private final Provider<HighLevelTaskFactory> hltfProvider;
	private final Provider<AggregateManagerWrapperFactory> aggregateManagerWrapperFactoryProvider;
	private final GeniUserProvider geniUserProvider;
	private final Provider<SfaModel> sfaModelProvider;
	private final Provider<ExperimentPartControllerManager> epcManagerProvider;
	private final ProxySocketFactoryProvider proxySocketFactoryProvider;

	@Inject
	public JobStateFactory(Provider<HighLevelTaskFactory> hltfProvider, Provider<AggregateManagerWrapperFactory> aggregateManagerWrapperFactoryProvider, GeniUserProvider geniUserProvider, Provider<SfaModel> sfaModelProvider, Provider<ExperimentPartControllerManager> epcManagerProvider, ProxySocketFactoryProvider proxySocketFactoryProvider) {
		this.hltfProvider = hltfProvider;
		this.aggregateManagerWrapperFactoryProvider = aggregateManagerWrapperFactoryProvider;
		this.geniUserProvider = geniUserProvider;
		this.sfaModelProvider = sfaModelProvider;
		this.epcManagerProvider = epcManagerProvider;
		this.proxySocketFactoryProvider = proxySocketFactoryProvider;
	}

	/**
	 * This variant has no deadline: the state keeps polling status until every resource is ready,
	 * a hard failure occurs, or one of its busy or failure retry limits stops it.
	 */
	public UpdateUntilReadyOrFailTaskState createGetStatusUntilReadyOrFailTaskState(Job<?> job, SfaExperimentPart experimentPart) {
		return new UpdateUntilReadyOrFailTaskState(job, experimentPart, hltfProvider.get());
	}

	/**
	 * As above, but gives up once maxWaitUntilReady has passed (null: no deadline).
	 */
	public UpdateUntilReadyOrFailTaskState createGetStatusUntilReadyOrFailTaskState(Job<?> job, SfaExperimentPart experimentPart, @Nullable java.time.Duration maxWaitUntilReady) {
		return new UpdateUntilReadyOrFailTaskState(job, experimentPart, maxWaitUntilReady, hltfProvider.get());
	}

	/**
	 * The user provider is handed over as is, while the model instance is fetched from its
	 * provider now.
	 */
	public CreateUserSpecListState createCreateUserSpecListState(Experiment experiment) {
		return new CreateUserSpecListState(experiment, geniUserProvider, sfaModelProvider.get());
	}

	/**
	 * A non-null overridingRequestRspecSource is passed straight through to the state; the
	 * overload below passes null.
	 */
	public AllocateSliversOnAuthorityState createAllocateSliversOnAuthorityState(AbstractJob<?> job, SfaExperimentPart experimentPart, List<UserSpec> userSpecs, @Nullable RequestRspecSource overridingRequestRspecSource) {
		return new AllocateSliversOnAuthorityState(job, experimentPart, userSpecs, overridingRequestRspecSource, hltfProvider.get(), aggregateManagerWrapperFactoryProvider.get());
	}

	public AllocateSliversOnAuthorityState createAllocateSliversOnAuthorityState(AbstractJob<?> job, SfaExperimentPart experimentPart, List<UserSpec> userSpecs) {
		return createAllocateSliversOnAuthorityState(job, experimentPart, userSpecs, null);
	}

	public ProvisionSliversOnAuthorityState createProvisionSliversOnAuthorityState(AbstractJob<?> job, SfaExperimentPart experimentPart, List<UserSpec> userSpecs) {
		return new ProvisionSliversOnAuthorityState(experimentPart, userSpecs, hltfProvider.get());
	}

	public StopExperimentAtAuthorityPartState createStopExperimentAtAuthorityPartState(Job<?> job, SfaExperimentPart experimentPart) {
		return new StopExperimentAtAuthorityPartState(job, experimentPart, hltfProvider.get());
	}

	public ShareLanAtAuthorityPartState createShareLanState(Job<?> job, SfaExperimentPart experimentPart, String linkClientId, String sharedLanName) {
		return new ShareLanAtAuthorityPartState(job, experimentPart, hltfProvider.get(), linkClientId, sharedLanName);
	}

	/**
	 * The SSH key and Ansible states both work on the whole job rather than one part, and they
	 * receive the user and proxy socket providers without unwrapping them.
	 */
	public DistributeSshKeysState createDistributeSshKeysState(Job<?> job) {
		return new DistributeSshKeysState(job, geniUserProvider, proxySocketFactoryProvider);
	}

	public ExecuteAnsibleServicesState createExecuteAnsibleServicesState(Job<?> job) {
		return new ExecuteAnsibleServicesState(job, geniUserProvider, proxySocketFactoryProvider);
	}

	/**
	 * The state produces one slice per experiment part. The anonymous subclass asks each part's
	 * controller to edit SSH keys and captures job and userSpecs, so every slice uses the same set
	 * of keys.
	 */
	public ExperimentPartsSlicedState<ExperimentPartStateSlice> createUpdateSshKeysState(Job<?> job, Collection<UserSpec> userSpecs) {
		return new ExperimentPartsSlicedState<ExperimentPartStateSlice>("Update SSH keys on authorities", job.getExperiment(), epcManagerProvider.get()) {
			@Override
			public <EP extends ExperimentPart> ExperimentPartStateSlice createJobSlice(ExperimentPartController<EP> controller, EP experimentPart) {
				return controller.editSshKeys(job, experimentPart, userSpecs);
			}
		};
	}

	/**
	 * The return type is the generic sliced state, so callers depend only on the base class.
	 */
	public ExperimentPartsSlicedState<ExperimentPartStateSlice> createStopExperimentState(Job<?> job) {
		return new StopExperimentState(job);
	}

	/**
	 * This is a named inner class rather than a static one, so its constructor can reach the
	 * enclosing factory's epcManagerProvider. Each part's controller decides how that part is
	 * stopped.
	 */
	public class StopExperimentState extends ExperimentPartsSlicedState<ExperimentPartStateSlice> {
		private final Job<?> job;

		/**
		 * The constructor is private, so instances come only from createStopExperimentState.
		 */
		private StopExperimentState(Job<?> job) {
			super("Delete all resources", job.getExperiment(), epcManagerProvider.get());
			this.job = job;
		}

		@Override
		public <EP extends ExperimentPart> ExperimentPartStateSlice createJobSlice(ExperimentPartController<EP> controller, EP experimentPart) {
			return controller.stop(job, experimentPart);
		}
	}
}
