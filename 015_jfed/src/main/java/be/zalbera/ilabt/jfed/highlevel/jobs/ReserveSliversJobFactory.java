/*
 * Creates ReserveSliversJob instances from injected providers. Each create call takes a fresh
 * value from every provider at that moment and passes it, together with the caller's slice, end
 * time and two flags, to the job's constructor. The factory keeps no other state.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import java.time.Instant;

import javax.inject.Inject;
import javax.inject.Provider;

public final class ReserveSliversJobFactory {
	private final Provider<HighLevelTaskFactory> hltfProvider;
	private final Provider<TaskThread> ttProvider;
	private final Provider<AuthorityList> authorityListProvider; 
	private final Provider<GeniUserProvider> geniUserProviderProvider;
	private final Provider<EasyModel> easyModelProvider;
	
	@Inject
	public ReserveSliversJobFactory(
			Provider<HighLevelTaskFactory> hltfProvider,
			Provider<TaskThread> ttProvider,
			Provider<AuthorityList> authorityListProvider,
			Provider<GeniUserProvider> geniUserProviderProvider,
			Provider<EasyModel> easyModelProvider) {
		this.hltfProvider = hltfProvider;
		this.ttProvider = ttProvider;
		this.authorityListProvider = authorityListProvider;
		this.geniUserProviderProvider = geniUserProviderProvider;
		this.easyModelProvider = easyModelProvider;
	}
	
	/**
	 * Each provider is queried once per call, in the order the constructor arguments are listed,
	 * so each job gets whatever instance the provider returns at that time.
	 */
	public ReserveSliversJob create(
			Slice slice,
			Instant requestedEndTime,
			boolean includeProjectMemberSshKeys,
			boolean requestSla) {
		return new ReserveSliversJob(slice, requestedEndTime, includeProjectMemberSshKeys, requestSla,
				hltfProvider.get(), ttProvider.get(),
				authorityListProvider.get(),
				geniUserProviderProvider.get(), easyModelProvider.get()
				);
	}
}
