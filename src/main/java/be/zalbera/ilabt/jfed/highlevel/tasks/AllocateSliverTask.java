/*
 * Allocates resources for a slice on one server through an aggregate manager that separates
 * allocate from provision, then works out which slivers are new and registers them. doTask picks
 * the request RSpec, sets its expiry to the end time and calls allocate in one of three ways: with
 * no start time, with GENI reservation times, or with a NITOS lease RSpec whose manifest is then
 * checked for failed node reservations. Failure flags inherited from CreateTask are reset at the
 * start and set when the matching exceptions pass through. The getters expose the manifest, the
 * raw reply, the failed nodes and the created slivers.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModelAbstractListener;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.highlevel.util.SliceRegistryUtil;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AllocateSliverTask extends CreateTask {
	private static final Logger LOG = LoggerFactory.getLogger(AllocateSliverTask.class);

	private final @Nonnull Slice slice;
	/**
	 * When null, allocate is called without reservation times; when set, the server must have the
	 * GENI or NITOS reservation flag or the task fails.
	 */
	private final @Nullable Instant startTime;
	private final @Nonnull Instant endTime;
	private final @Nonnull List<UserSpec> userSpecs;
	private final @Nullable RequestRspecSource overridingRequestRspecSource;
	private final @Nonnull Server server;

	/**
	 * Taken from the allocate reply; cleared when a resource, terms or reservation failure is
	 * detected, and a null value at the end makes the task fail.
	 */
	private @Nullable String manifestRspec;
	@Nullable
	private Set<Sliver> allocatedSlivers = null;

	private @Nullable AbstractGeniAggregateManager.AggregateManagerReply rawReply;
	/**
	 * Replaced with a fresh list only on the NITOS reservation path.
	 */
	private @Nonnull List<GeniUrn> failedResources = Collections.emptyList();

	private final @Nonnull AggregateManagerWrapperFactory aggregateManagerWrapperFactory;
	private final @Nonnull SliceRegistryUtil sliceRegistryUtil;
	private final @Nonnull SfaModel sfaModel;
	private final @Nonnull HighLevelTaskFactory highLevelTaskFactory;

	public AllocateSliverTask(@Nonnull Slice slice,
									@Nullable Instant startTime,
									@Nonnull Instant endTime,
									@Nonnull List<UserSpec> userSpecs,
									@Nonnull Server server,
									@Nullable RequestRspecSource overridingRequestRspecSource,
									@Nonnull AggregateManagerWrapperFactory aggregateManagerWrapperFactory,
									@Nonnull SliceRegistryUtil sliceRegistryUtil,
									@Nonnull SfaModel sfaModel,
									@Nonnull HighLevelTaskFactory highLevelTaskFactory) {
		super("Allocate Sliver @ " + server.getDefaultComponentManagerUrn());
		this.slice = slice;
		this.startTime = startTime;
		this.endTime = endTime;
		this.userSpecs = userSpecs;
		this.server = server;
		this.overridingRequestRspecSource = overridingRequestRspecSource;
		this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
		this.sliceRegistryUtil = sliceRegistryUtil;
		this.sfaModel = sfaModel;
		this.highLevelTaskFactory = highLevelTaskFactory;
	}

	@Override
	public void doTask(@Nonnull TaskExecution taskExecution) throws JFedException, InterruptedException {
		// Resets the inherited failure flags so that a rerun does not report the cause of an
		// earlier attempt.
		failedDueToNotEnoughFreeResources = false;
		failedDueToTermAndConditionsNotAccepted = false;
		failedDueToReservationProblem = false;
		// Snapshot taken before allocate, so the slivers that already existed at this server can
		// be subtracted at the end.
		List<Sliver> existingSlivers = slice.findSlivers(server);

		ModelRspec.RequestRspecSpecialCases rspecSpecialCase = ModelRspec.RequestRspecSpecialCases.NONE;
		// Servers of the planetlab type, or whose component manager URN has this prefix, get the
		// PLE special case when the RSpec is turned into XML below.
		if (server.isServerType("planetlab")
				|| server.getDefaultComponentManagerUrn().startsWith("urn:publicid:IDN+ple:ibbtple+authority+"))
			rspecSpecialCase = ModelRspec.RequestRspecSpecialCases.PLE;

		AggregateManagerWrapper amWrapper = aggregateManagerWrapperFactory.getAggregateManagerWrapper(taskExecution, server);
		// Checked only when assertions are enabled; the task relies on allocate being a call
		// separate from provision.
		assert amWrapper.hasSeperateAllocateAndProvision();

		// An explicit override takes precedence over the slice's stored request RSpec.
		RequestRspecSource requestRspecSource = overridingRequestRspecSource != null ? overridingRequestRspecSource : slice.getRequestRspec();
		if (requestRspecSource == null)
			throw new RuntimeException("No Request Rspec found. Cannot continue.");
		LOG.trace("HLC.CreateSliverTask request RSpec before modification: expires={}",
				requestRspecSource.getImmutableModelRspec() != null ? requestRspecSource.getImmutableModelRspec().getExpiresString() : null);
		// The result of updateExpires is what is used from here on, so the reassignment matters;
		// the two log lines show the expiry before and after.
		requestRspecSource = updateExpires(server, requestRspecSource, endTime);
		LOG.debug("HLC.CreateSliverTask request RSpec after modification: expires={}",
				requestRspecSource.getImmutableModelRspec() != null ? requestRspecSource.getImmutableModelRspec().getExpiresString() : null);

		String rspec = requestRspecSource.getRspecXmlString(rspecSpecialCase);
		if (rspec == null)
			throw new RuntimeException("No Request Rspec found. Cannot continue.");

		Set<GeniUrn> allocateReplySlivers = new HashSet<>();

		LOG.info("createSlivers @ {}  with user SSH keys: {}", server.getDefaultComponentManagerUrn(), sfaModel.getUserKeys());
		try {
			if (startTime == null) {
				// expiration date workarounds
				Instant usedExpirationDate = amWrapper.isExirationdateSetByCreateSliver() || server.hasFlag(Server.Flag.workaroundForceRenewAfterCreateSliver) ? endTime : null;
				AggregateManagerWrapper.AllocateReply allocateReply = amWrapper.allocate(slice.getUrn(), slice.getCredentials(), rspec, usedExpirationDate != null ? Date.from(usedExpirationDate) : null);

				// Captured right after the call, so getRawReply has it even when the reply object
				// is null.
				rawReply = amWrapper.getLastReply();
				if (allocateReply != null) {
					manifestRspec = allocateReply.getManifest();
				}
			} else {
				// GENI reservations: pass start and end time to allocate
				if (server.hasFlag(Server.Flag.featureReservationsGeni)) {
					AggregateManagerWrapper.AllocateReply allocateReply = amWrapper.allocate(slice.getUrn(), slice.getCredentials(), rspec, Date.from(startTime), Date.from(endTime));
					rawReply = amWrapper.getLastReply();
					if (allocateReply != null) {
						manifestRspec = allocateReply.getManifest();
						// Only this GENI path collects sliver URNs from the reply; the other paths
						// rely on the manifest alone.
						if (allocateReply.getSliverUrns() != null)
							allocateReplySlivers.addAll(allocateReply.getSliverUrns());
					}
				} else if (server.hasFlag(Server.Flag.featureReservationsNitos)) {
					// NITOS: list all nodes that you want to reserve in the RSPEC
					ModelRspec requestWithLease = CreateSliverTask.createRequestWithNitosLease(rspec, server,  startTime, endTime);

					// fix expired
					updateExpires(server, requestWithLease, endTime);

					// The lease request, not the original string, is what gets sent, as GENI v3
					// XML.
					String requestWithLeaseRspecString = requestWithLease.toGeni3Rspec();
					if (requestWithLeaseRspecString == null) {
						throw new RuntimeException("Internal error: requestWithLeaseSource has empty rspec");
					}

					AggregateManagerWrapper.AllocateReply allocateReply = amWrapper.allocate(slice.getUrn(), slice.getCredentials(), requestWithLeaseRspecString, Date.from(startTime), Date.from(endTime));
					rawReply = amWrapper.getLastReply();
					if (allocateReply != null) {
						manifestRspec = allocateReply.getManifest();
					}

					failedResources = new ArrayList<>();

					// After allocate, we need to check if the reservations are made
					if (manifestRspec == null) {
						// A NITOS allocate without a manifest counts as a failed reservation,
						// since there is nothing to check.
						throw new JFedHighLevelException("Reservation call was unsuccessful");
					} else {
						// At least one failed reservation is enough for allocate to fail
						failedResources.addAll(CreateSliverTask.checkForFailedNitosReservations(manifestRspec, server, requestWithLease));
						// A single unreserved node fails the whole allocate; the manifest is
						// cleared first, and the message lists the nodes, e.g. "Could not make a
						// reservation for node(s) urnA, urnB".
						if (!failedResources.isEmpty()) {
							manifestRspec = null;
							throw new JFedHighLevelException("Could not make a reservation for node(s) " + failedResources.stream().map(GeniUrn::toString).collect(Collectors.joining(", ")));
						}
					}
				}  else {
					// A start time on a server with neither reservation flag is rejected instead
					// of being ignored.
					throw new JFedHighLevelException("Allocating a reservation is not supported on this authority!");
				}
			}
		}catch (AggregateManagerWrapper.NotEnoughFreeResourcesException e) {
			// Each known failure kind sets its own flag for callers, clears the manifest and
			// rethrows the exception unchanged.
			failedDueToNotEnoughFreeResources = true;
			manifestRspec = null;
			throw e;
		}catch (AggregateManagerWrapper.TermsAndConditionsException e) {
			failedDueToTermAndConditionsNotAccepted = true;
			manifestRspec = null;
			throw e;
		}catch (AggregateManagerWrapper.ReservationProblemException e) {
			failedDueToReservationProblem = true;
			manifestRspec = null;
			throw e;
		}

		// Reached when allocate gave a null reply or a reply with no manifest.
		if (manifestRspec == null) {
			throw new JFedHighLevelException("Allocate of the sliver failed.");
		}

		allocatedSlivers = new HashSet<>();
		// Not all aggregate managers return sliver info inside allocate. In that case, sliver info is just taken from the manifest
		for(GeniUrn sliverUrn : allocateReplySlivers ) {
			// Each URN from the reply is recorded in the model with the aggregate-manager-status
			// source, and the returned Sliver is kept.
			allocatedSlivers.add(sfaModel.logExistSliver(slice.getUrn(), sliverUrn, Sliver.Source.AGGREGATE_MANAGER_STATUS));
		}

		// cannot rely completely on the aggregate responses to determine which slivers are exactly allocated so look at the manifest
		Collection<Sliver> manifestSlivers = SfaModelAbstractListener.findSliversInManifest(sfaModel, server, slice.getUrn(), new ManifestRspecSource(manifestRspec, ModelRspecType.FX));
		// The manifest can add slivers that the reply did not list; a null result adds nothing.
		if (manifestSlivers != null) allocatedSlivers.addAll(manifestSlivers);
		// Adds every sliver the slice now lists at this server; removing the earlier snapshot then
		// leaves only slivers that appeared in this run, e.g. existing {A} with manifest {A, B}
		// gives {B}.
		allocatedSlivers.addAll(slice.getSliversStream().filter(s -> server.equals(s.getServer())).collect(Collectors.toSet()));
		allocatedSlivers.removeAll(existingSlivers);

		// An empty set is not an error: the new slivers are then expected from the provision call,
		// and only a log line is written.
		if (!allocatedSlivers.isEmpty()) {
			// register the newly allocated slivers
			sliceRegistryUtil.registerSliversAtSATaskExecution(allocatedSlivers, endTime, this);
		} else {
			LOG.info("Could not find any slivers that were newly created during Allocate call! " +
					"This means that all new slivers MUST be created in Provision-call. Pre-existing slivers: " +
					(existingSlivers.isEmpty() ? "none" : existingSlivers.stream().map(Sliver::getUrnString).collect(Collectors.joining(", ")))
			);

		}
	}

	@Override
	public @Nonnull Set<Sliver> getCreatedSlivers() {
		// Read-only view; empty before a run has got past the manifest check.
		return allocatedSlivers != null ? Collections.unmodifiableSet(allocatedSlivers) : Collections.emptySet();
	}

	@Nonnull
	@Override
	public List<Task> initDependsOn() {
		// Only the slice credential is needed; no user credential task is required here.
		return Collections.singletonList(highLevelTaskFactory.getSliceCredential(slice));
	}

	public @Nonnull Slice getSlice() {
		return slice;
	}

	@Override
	public @Nonnull
	Server getServer() {
		return server;
	}

	public @Nullable
	String getManifestRspec() {
		return manifestRspec;
	}

	/** The nodes whose reservation the last run found to have failed (empty when none). */
	public @Nonnull List<GeniUrn> getFailedResources() {
		return failedResources;
	}

	public @Nullable
	AbstractGeniAggregateManager.AggregateManagerReply getRawReply() {
		return rawReply;
	}

}
