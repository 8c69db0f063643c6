/*
 * Asks the aggregate manager that hosts one sliver of a slice to create a disk image of it under a
 * given name, passing the global and update-prepare options through unchanged. doTask looks the
 * sliver up in the slice and fails early if its server does not support user disk image functions.
 * It then stores the URL and URN from the reply in result fields that the getters expose. The
 * slice credential task must run first.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateImageTask extends Task {
	private static final Logger LOG = LoggerFactory.getLogger(CreateImageTask.class);
	
	private final @Nonnull Slice slice;
	private final @Nonnull GeniUrn sliverUrn;
	private final @Nonnull String imageName;
	private final boolean global;
	private final boolean updatePrepare;

	/**
	 * Stays null when the reply's URL is malformed, even though the URN may still be set.
	 */
	private URL resultDiskImageUrl = null;
	private GeniUrn resultDiskImageUrn = null;

	private final @Nonnull AggregateManagerWrapperFactory aggregateManagerWrapperFactory;
	private final @Nonnull HighLevelTaskFactory highLevelTaskFactory;

	public CreateImageTask(@Nonnull Slice slice,
						   @Nonnull GeniUrn sliverUrn,
						   @Nonnull String imageName,
						   boolean global,
						   boolean updatePrepare,
						   @Nonnull AggregateManagerWrapperFactory aggregateManagerWrapperFactory,
						   @Nonnull HighLevelTaskFactory highLevelTaskFactory) {
		super("Create Image on node " + sliverUrn);
		this.slice = slice;
		this.sliverUrn = sliverUrn;
		this.imageName = imageName;
		this.global = global;
		this.updatePrepare = updatePrepare;
		this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
		this.highLevelTaskFactory = highLevelTaskFactory;
	}

	@Override
	public void doTask(@Nonnull TaskExecution taskExecution) throws JFedException, InterruptedException {
		Sliver sliver = slice.findSliver(sliverUrn);
		// Checked only when assertions are enabled; without them an unknown sliver URN fails on
		// the next line with a NullPointerException.
		assert(sliver != null);
		
		AggregateManagerWrapper amWrapper = aggregateManagerWrapperFactory.getAggregateManagerWrapper(taskExecution, sliver.getServer());
		
		// Checked before the call so that an unsupported server gives an error naming its
		// component manager URN.
		if (!amWrapper.areUserDiskImageFunctionsSupported())
			throw new JFedHighLevelException("Authority "+sliver.getServer().getDefaultComponentManagerUrn()+" does not support create image.");

		AggregateManagerWrapper.ImageInfo imageInfo = 
				amWrapper.createImage(slice.getUrn(), slice.getCredentials(), sliverUrn, imageName, global, updatePrepare);

		if (imageInfo != null) {
			try {
				// A malformed URL is logged and left null instead of failing the task, and the URN
				// is still parsed afterwards.
				resultDiskImageUrl = new URL(imageInfo.getUrl());
			} catch (MalformedURLException e) {
				LOG.warn("CreateImageTask createImage returned invalid URL: \""+ imageInfo.getUrl() +"\"", e);
				resultDiskImageUrl = null;
			}
			
			resultDiskImageUrn = GeniUrn.parse(imageInfo.getUrn());
			
		} else
			throw new JFedHighLevelException("Did not receive a valid answer on CreateImage-call");
	}

	@Nonnull
	@Override
	public List<Task> initDependsOn() {
		// The image call uses the slice's credentials, so only the slice credential task is
		// needed.
		return Collections.singletonList(highLevelTaskFactory.getSliceCredential(slice));
	}
	
	public @Nullable URL getResultDiskImageUrl() {
		return resultDiskImageUrl;
	}

	public @Nullable GeniUrn getResultDiskImageUrn() {
		return resultDiskImageUrn;
	}	
}
