/*
 * Provides the base for jobs that start slivers in a slice before a requested end time. Its
 * prerequisites renew the slice when its expiration is earlier than that time or unknown, fetch
 * the user's SSH keys, and optionally fetch the slice members' SSH keys. Those tasks run through
 * AbstractJob.call before the subclass's execute. Subclasses can call createUserSpecList to build
 * the user and key list from the slice's request RSpec, adding members' keys when the flag is set.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityInfo;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.UserSpecHelper;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StartJob<V> extends AbstractJob<V> {
	private static final Logger LOG = LoggerFactory.getLogger(StartJob.class);

	protected final Slice slice;
	protected final Instant requestedEndTime;
	protected final boolean includeProjectMemberSshKeys;
	protected final boolean requestSla;
	
	private final GeniUserProvider geniUserProvider;
	private final EasyModel easyModel;
	

	public StartJob(String name, 
					Slice slice, 
					Instant requestedEndTime,
					boolean includeProjectMemberSshKeys,
					boolean requestSla,
					HighLevelTaskFactory hltf, 
					TaskThread tt,
					GeniUserProvider geniUserProvider,
					EasyModel easyModel) {
		super(name, null, hltf, tt);
		this.requestedEndTime = requestedEndTime;
		this.slice = slice;
		this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
		this.requestSla = requestSla;
		this.geniUserProvider = geniUserProvider;
		this.easyModel = easyModel;
	}
	
	/**
	 * True when the authority is marked with either the NITOS or the GENI reservation special
	 * case.
	 */
	protected static boolean supportsReservation(AuthorityInfo ai) {
		return ai.getSfaAuthority().hasSpecialCase(SfaAuthority.SpecialCase.SUPPORTS_RESERVATIONS_NITOS) ||
				ai.getSfaAuthority().hasSpecialCase(SfaAuthority.SpecialCase.SUPPORTS_RESERVATIONS_GENI);
	}

	@Override
	@Nonnull
	public Collection<Task> getDependsOn() {
		// Renewal, when needed, is listed first. The user SSH keys task is always added, and
		// AbstractJob.call runs each of these only if it reports needing a new execution.
		List<Task> res = new ArrayList<>();
		if (shouldRenewSlice()) {
			res.add(hltf.renewSlice(slice, requestedEndTime, false));
		}
		res.add(hltf.getUserSSHKeys());
		if (includeProjectMemberSshKeys)
			res.add(hltf.getSliceMembersSSHKeys(slice));

		return res;
	}
	
	/**
	 * Compares the slice expiration with requestedEndTime. For example, a slice expiring at 10:00
	 * with a request for 12:00 gives true. If both instants are equal, isBefore is false, so no
	 * renewal is requested.
	 */
	protected boolean shouldRenewSlice() {
		// Only enforced when assertions are enabled; otherwise a null requestedEndTime would make
		// isBefore throw NullPointerException.
		assert requestedEndTime != null;
		
		//if the slice expires before the requested sliver end time (or has no expiration): renew the slice

		if (slice.getExpirationDate() != null) {
			if (slice.getExpirationDate().isBefore(requestedEndTime)) {
				LOG.info("Slice expires at " + slice.getExpirationDate() + " (= " + RFC3339Util.dateToRFC3339String(Date.from(slice.getExpirationDate()), true, true, true) + " = " + slice.getExpirationDate().toEpochMilli() + ")" +
						" which is before the requested sliver expiration at " + requestedEndTime + " (" + RFC3339Util.dateToRFC3339String(Date.from(requestedEndTime), true, true, true) + " = " + requestedEndTime.toEpochMilli() + "). -> will update slice expiration");
				return true;
			} else {
				LOG.info("Slice expires at " + slice.getExpirationDate() + " (= " + RFC3339Util.dateToRFC3339String(Date.from(slice.getExpirationDate()), true, true, true) + " = " + slice.getExpirationDate().toEpochMilli() + ")" +
						" which is NOT before the requested sliver expiration at " + requestedEndTime + " (" + RFC3339Util.dateToRFC3339String(Date.from(requestedEndTime), true, true, true) + " = " + requestedEndTime.toEpochMilli() + "). -> will NOT update slice expiration");
				return false;
			}
		} else {
			// An unknown expiration is treated as needing renewal, so the renewSlice task is added
			// in that case.
			LOG.warn("Slice does not have an expiration date currently. We are suggesting a renewSlice to rectify this situation.");
			return true;
		}
	}
	
	/**
	 * Starts from the merged user specs for the slice's request model RSpec. When the flag is set,
	 * it merges in the slice members' specs looked up by the slice URN.
	 */
	protected List<UserSpec> createUserSpecList() {
		List<UserSpec> userSpecs = UserSpecHelper.getMergedUserSpecs(geniUserProvider, easyModel, slice.getRequestRspec().getModelRspec());
		
		//append slice member SSH keys if requested
		if (includeProjectMemberSshKeys) {
			userSpecs = UserSpecHelper.mergeUserSpecs(
					userSpecs,
					UserSpecHelper.getSliceMemberUserSpecs(slice.getUrn(), easyModel));
		}
		
		return userSpecs;
	}
}
