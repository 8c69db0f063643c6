/*
 * A thin layer over the automatic wrapper factory that decides which logger each new wrapper gets:
 * the shared logger, or that logger wrapped for one task execution. Every call creates a new
 * wrapper, and nothing is cached.
 */
package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Makes the wrapper that talks to an aggregate manager; the variant with a task execution logs the calls as made
 * by that execution.
 */
public class AggregateManagerWrapperFactory {
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory factory;
    private final JavaFXLogger logger;

    @Inject
    public AggregateManagerWrapperFactory(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory factory, JavaFXLogger logger) {
        this.factory = factory;
        this.logger = logger;
    }

    /**
     * The calls this wrapper makes are logged under the given execution, which is the variant
     * tasks use in doTask.
     */
    public AggregateManagerWrapper getAggregateManagerWrapper(@Nonnull TaskExecution<?> taskExecution, @Nonnull Server server) {
        return factory.create(JavaFXLogger.wrap(logger, taskExecution), server);
    }

    /**
     * Uses the shared logger, for calls made outside any task execution.
     */
    public AggregateManagerWrapper getAggregateManagerWrapper(@Nonnull Server server) {
        return factory.create(logger, server);
    }

    /**
     * Same shared logger, but the target is an SFA authority rather than a directory server entry.
     */
    public AggregateManagerWrapper getAggregateManagerWrapper(@Nonnull SfaAuthority authority) {
        return factory.create(logger, authority);
    }
}
