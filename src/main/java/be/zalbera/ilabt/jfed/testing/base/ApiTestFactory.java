/*
 * Builds an ApiTest instance by reflection from a test class and its JSON config. createApiTest
 * first gets the class's ApiTestMetaData and parses the config with it. It then picks the public
 * @Inject constructor and fills each parameter by its type, asking fromInjector for anything it
 * cannot supply itself, and finally calls the constructor.
 */
package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import com.google.inject.ConfigurationException;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Qualifier;

/**
 * Makes a test object through the test class's injectable (@Inject) constructor. The call logger, the tested
 * authority and the config (parsed from JSON by the test's {@link ApiTestMetaData}) are the ones given; an
 * {@link Injector} parameter gets the injector this factory came from; every other parameter comes from that
 * injector (or is null when it has no binding and the parameter is @Nullable).
 */
public class ApiTestFactory {
    private final Injector injector;

    @Inject
    public ApiTestFactory(Injector injector) {
        this.injector = injector;
    }

    public static class InvalidApiTestException extends Exception {
        public InvalidApiTestException(String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    @Nonnull
    public ApiTest createApiTest(@Nonnull Logger callLogger,
                                 @Nullable TargetAuthority targetAuthority,
                                 @Nonnull Class<? extends ApiTest> testClass,
                                 @Nonnull String configJson) throws InvalidApiTestException {
        final ApiTestMetaData metaData;
        final ApiTestConfig config;
        try {
            metaData = ApiTest.getMetaData(testClass);
            config = metaData.parseApiTestConfig(configJson);
        } catch (RuntimeException e) {
            // A class without usable meta data and a config that does not parse both end up as the
            // same checked InvalidApiTestException.
            throw new InvalidApiTestException("Invalid test " + testClass.getName() + " or config: " + e.getMessage(), e);
        }

        // Only public constructors are seen, and either the javax or the Guice @Inject counts;
        // when several carry it, the last one in getConstructors order is used.
        Constructor<?> constructor = null;
        for (Constructor<?> c : testClass.getConstructors())
            if (c.isAnnotationPresent(Inject.class) || c.isAnnotationPresent(com.google.inject.Inject.class))
                constructor = c;
        if (constructor == null)
            throw new InvalidApiTestException(testClass.getName() + " has no public @Inject constructor", null);

        final Parameter[] params = constructor.getParameters();
        final Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            final Class<?> type = params[i].getType();
            // Logger and TargetAuthority match by exact class, so a parameter declared as a
            // subtype or supertype goes to the injector instead. The config goes to any parameter
            // of an ApiTestConfig type that the parsed object fits, such as the test's own config
            // class or ApiTestConfig itself.
            if (type == Logger.class)
                args[i] = callLogger;
            else if (type == TargetAuthority.class)
                args[i] = targetAuthority;
            else if (type.isInstance(config) && ApiTestConfig.class.isAssignableFrom(type))
                args[i] = config;
            else if (type == Injector.class)
                args[i] = injector;
            else
                args[i] = fromInjector(testClass, params[i]);
        }
        try {
            // An exception thrown by the constructor is unwrapped, so the InvalidApiTestException
            // carries the test's own cause.
            return (ApiTest) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new InvalidApiTestException("Failed to create " + testClass.getName() + ": " + e.getCause(), e.getCause());
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new InvalidApiTestException("Failed to create " + testClass.getName() + ": " + e, e);
        }
    }

    @Nullable
    private Object fromInjector(Class<?> testClass, Parameter p) throws InvalidApiTestException {
        Annotation qualifier = null;
        boolean nullable = false;
        // A qualifier is any annotation whose type carries javax Qualifier or Guice
        // BindingAnnotation, and the last one found wins; any annotation named Nullable, from any
        // package, makes the parameter optional.
        for (Annotation a : p.getAnnotations()) {
            if (a.annotationType().isAnnotationPresent(Qualifier.class)
                    || a.annotationType().isAnnotationPresent(com.google.inject.BindingAnnotation.class))
                qualifier = a;
            if (a.annotationType().getSimpleName().equals("Nullable"))
                nullable = true;
        }
        // The key uses the generic parameter type, so a List<String> parameter asks the injector
        // for exactly that binding.
        final Key<?> key = qualifier == null ? Key.get(p.getParameterizedType()) : Key.get(p.getParameterizedType(), qualifier);
        try {
            return injector.getInstance(key);
        } catch (ConfigurationException | ProvisionException e) {
            // A missing binding or failed provision gives null only for a Nullable parameter; any
            // other parameter gets an InvalidApiTestException naming the key.
            if (nullable)
                return null;
            throw new InvalidApiTestException("Cannot make " + key + " for " + testClass.getName() + ": " + e.getMessage(), e);
        }
    }
}
