/*
 * Creates InstantStartSliversJob instances from injected providers. It works like the
 * reserve-slivers factory but also supplies an AggregateManagerWrapperFactory. Each create call
 * fetches the current value of all six providers and hands them, with the caller's slice,
 * requested end time and flags, to the job's constructor. The factory keeps no other state.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import java.time.Instant;

import javax.inject.Inject;
import javax.inject.Provider;

public final class InstantStartSliversJobFactory {
	private final Provider<HighLevelTaskFactory> hltfProvider;
	private final Provider<TaskThread> ttProvider;
	private final Provider<AuthorityList> authorityListProvider; 
	private final Provider<AggregateManagerWrapperFactory> aggregateManagerWrapperFactoryProvider; 
	private final Provider<GeniUserProvider> geniUserProviderProvider;
	private final Provider<EasyModel> easyModelProvider;
	
	@Inject
	public InstantStartSliversJobFactory(
			Provider<HighLevelTaskFactory> hltfProvider,
			Provider<TaskThread> ttProvider,
			Provider<AuthorityList> authorityListProvider,
			Provider<AggregateManagerWrapperFactory> aggregateManagerWrapperFactoryProvider,
			Provider<GeniUserProvider> geniUserProviderProvider,
			Provider<EasyModel> easyModelProvider) {
		this.hltfProvider = hltfProvider;
		this.ttProvider = ttProvider;
		this.authorityListProvider = authorityListProvider;
		this.aggregateManagerWrapperFactoryProvider = aggregateManagerWrapperFactoryProvider;
		this.geniUserProviderProvider = geniUserProviderProvider;
		this.easyModelProvider = easyModelProvider;
	}
	
	/**
	 * Called once per job. The flags are passed through unchanged, so includeProjectMemberSshKeys
	 * later decides whether slice member keys are fetched and merged.
	 */
	public InstantStartSliversJob create(
			Slice slice,
			Instant requestedEndTime,
			boolean includeProjectMemberSshKeys,
			boolean requestSla) {
		return new InstantStartSliversJob(slice, requestedEndTime, includeProjectMemberSshKeys, requestSla,
				hltfProvider.get(), ttProvider.get(),
				authorityListProvider.get(),
				aggregateManagerWrapperFactoryProvider.get(), 
				geniUserProviderProvider.get(), easyModelProvider.get()
				);
	}
}
