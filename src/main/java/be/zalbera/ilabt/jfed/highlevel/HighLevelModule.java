package be.zalbera.ilabt.jfed.highlevel;

import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

/**
 * Bindings of the high-level layer (tasks, model, API wrappers used by the tasks). The task thread, the models
 * and the task factory are singletons by their own annotations. The call loggers (log.Logger, util.JavaFXLogger)
 * are bound elsewhere (by the program or test), as one shared instance.
 */
public class HighLevelModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory.class)
                .to(AutomaticAggregateManagerWrapper.BasicAutomaticAggregateManagerWrapperFactory.class);
        bind(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class)
                .to(AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory.class);
    }

    /** One wrapper for the logged in user, so its cached user credentials are shared by all tasks. */
    @Provides
    @Singleton
    UserAndSliceApiWrapper provideUserAndSliceApiWrapper(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory factory) {
        return factory.create();
    }
}
