/*
 * Creates a slice through the user-and-slice API, checks that it shows up in the SfaModel and, if
 * asked to, shares it with other users in the MEMBER role. The expiration date and sub-authority
 * are optional, and nulls are passed on as nulls to the create call. The user credential task is
 * the only dependency, and getSlice returns the created Slice after a successful run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreateSliceTask extends Task {
	private static final Logger LOG = LoggerFactory.getLogger(CreateSliceTask.class);
	
	private final String sliceName;
    private final String subAuthority;
	private final @Nonnull List<GeniUrn> shareWith;
	private final Instant expirationDate;
	/**
	 * Set in doTask from the model lookup; null before the run and when the lookup finds nothing.
	 */
	private Slice slice;

    private final UserAndSliceApiWrapper userAndSliceApiWrapper;
    private final JavaFXLogger logger;
	private final SfaModel sfaModel;
	private final HighLevelTaskFactory hltf;

	/**
	 * CreateSliceTask with pre-calculated expirationDate
	 * @param expirationDate expiration of the slice, can be null, in which case no expiration date is passed to the createSlice call
	 */
	public CreateSliceTask(@Nonnull String sliceName,
								 @Nullable String subAuthority,
								 @Nonnull List<GeniUrn> shareWith,
								 @Nullable Instant expirationDate,
								 @Nonnull UserAndSliceApiWrapper userAndSliceApiWrapper,
								 @Nonnull JavaFXLogger logger,
								 @Nonnull SfaModel sfaModel,
								 @Nonnull HighLevelTaskFactory hltf) {
		super("Create Slice");
		this.sliceName = sliceName;
        this.subAuthority = subAuthority;
        this.shareWith = shareWith;
		this.expirationDate = expirationDate;

		this.userAndSliceApiWrapper = userAndSliceApiWrapper;
		this.logger = logger;
		this.sfaModel = sfaModel;
		this.hltf = hltf;
	}

	/**
	 * Convenience form with no expiration date, so createSlice receives a null date.
	 */
	public CreateSliceTask(@Nonnull String sliceName,
							@Nullable String subAuthority,
						   	@Nonnull List<GeniUrn> shareWith,
						   	@Nonnull UserAndSliceApiWrapper userAndSliceApiWrapper,
						   	@Nonnull JavaFXLogger logger,
						   	@Nonnull SfaModel sfaModel,
						   	@Nonnull HighLevelTaskFactory hltf) {
		this(sliceName, subAuthority, shareWith, null, userAndSliceApiWrapper, logger, sfaModel, hltf);
	}

	@Override
	public void doTask(@Nonnull TaskExecution taskExecution) throws JFedException, InterruptedException {
		LOG.debug("Requesting slice with expiration time {}", expirationDate);
        // The assertion fires only when assertions are enabled; otherwise a missing credential is
        // just logged and the call goes ahead.
        assert userAndSliceApiWrapper.hasUserCredentials() : "There was no valid user credential available.";
        if (!userAndSliceApiWrapper.hasUserCredentials())
            LOG.warn("Register call saw that UserAndSliceApiWrapper does not have a valid credential. The call will most likely fail.");
		// A null expirationDate becomes a null Date; subAuthority is passed as given, possibly
		// null.
		UserAndSliceApiWrapper.SliceInfo sliceInfo = userAndSliceApiWrapper.createSlice(JavaFXLogger.wrap(logger, taskExecution), sliceName,
				expirationDate != null ? Date.from(expirationDate) : null, subAuthority);

		GeniUrn sliceUrn = sliceInfo.getUrn();

		// verify that it arrived (failsafe)
		this.slice = sfaModel.getSlice(sliceUrn);
		if (slice == null) {
			LOG.error("failed: slice was not added to SfaModel sliceUrn={}", sliceUrn);
			throw new JFedHighLevelException("Creation of slice was successful, but Task FAILED because slice was not added to SfaModel. sliceUrn=" + sliceUrn);
		}

		LOG.debug("success: '{}'", sliceUrn.toString());

		// Skipped for an empty list; the share call uses the credentials from the create reply,
		// not those from a separate slice credential task.
		if (!shareWith.isEmpty()) {
			LOG.debug("Also sharing slice with "+shareWith);
			userAndSliceApiWrapper.shareSlice(JavaFXLogger.wrap(logger, taskExecution), sliceUrn, sliceInfo.getCredentials(), shareWith, "MEMBER"); 
		}
	}

	@Nonnull
	@Override
	public List<Task> initDependsOn() {
		// The user credential is enough, because the slice credentials needed for sharing come
		// back in the create reply.
		return Collections.singletonList(hltf.getUserCredential());
	}

	public String getSliceName() {
		return sliceName;
	}

	public Slice getSlice() {
		return slice;
	}
}
