package be.zalbera.ilabt.jfed.util;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Creates the Guice injector of a program (from modules built lazily) and injects the program object's fields.
 */
public class GuiceContext {
    private final Object contextRoot;
    private final Supplier<? extends Collection<? extends Module>> modules;
    private Injector injector;

    public GuiceContext(Object contextRoot, Supplier<? extends Collection<? extends Module>> modules) {
        this.contextRoot = contextRoot;
        this.modules = modules;
    }

    /** Builds the injector (once) and injects the members of the context root. */
    public synchronized void init() {
        if (injector != null)
            return;
        injector = Guice.createInjector(modules.get());
        injector.injectMembers(contextRoot);
    }

    public synchronized Injector getInjector() {
        if (injector == null)
            throw new IllegalStateException("GuiceContext.init() was not called");
        return injector;
    }

    public <T> T getInstance(Class<T> type) {
        return getInjector().getInstance(type);
    }
}
