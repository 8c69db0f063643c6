package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the automated tests. A test is a class with public methods annotated {@link Test}, run in dependency
 * order by the {@link AutomatedTestRunner} after {@link #setUp()}. While a method runs, {@link #currentTestResult}
 * is its result: the note/warn/error methods add log lines to it. An error is fatal by default: it ends the method
 * (FAILED); {@link #setErrorsNotFatal()} makes errors only mark the method FAILED and let it go on.
 * Each subclass offers its {@link ApiTestMetaData} through a static {@code getMetaData()} method.
 */
public abstract class ApiTest<C extends ApiTestConfig> {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ApiTest.class);

    /**
     * Marks a test method.
     * groups: the groups it belongs to (a run may be limited to one group);
     * hardDepends: methods that must have succeeded (or warned) before it runs, else it is skipped;
     * softDepends: methods that run before it when they are run at all, whatever their result.
     */
    @Target(value = {ElementType.METHOD})
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface Test {
        String[] groups() default {};

        String[] hardDepends() default {};

        String[] softDepends() default {};
    }

    /** Thrown by a fatal error or failed assertion to end the current test method. */
    public static class FatalTestErrorException extends RuntimeException {
        public FatalTestErrorException(String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    @Nonnull
    protected final Logger logger;
    @Nullable
    protected final TargetAuthority testedAuthority;
    @Nullable
    protected final GeniUserProvider geniUserProvider;
    /** The logged in user, or null when there is none. */
    @Nullable
    protected final GeniUser user;
    @Nonnull
    protected final C testConfig;

    /** The result of the test method that runs now (set by the runner). */
    protected volatile ApiTestResult.ApiTestMethodResult currentTestResult;

    private volatile boolean errorsFatal = true;

    protected ApiTest(@Nonnull Logger logger,
                      @Nullable TargetAuthority testedAuthority,
                      @Nullable GeniUserProvider geniUserProvider,
                      @Nonnull C testConfig) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.testedAuthority = testedAuthority;
        this.geniUserProvider = geniUserProvider;
        this.user = geniUserProvider != null && geniUserProvider.isUserLoggedIn() ? geniUserProvider.getLoggedInGeniUser() : null;
        this.testConfig = Objects.requireNonNull(testConfig, "testConfig");
    }

    /**
     * The meta data of a test class, from its static getMetaData() method.
     *
     * @throws IllegalArgumentException when the class has no such method
     */
    @Nonnull
    public static ApiTestMetaData getMetaData(@Nonnull Class<? extends ApiTest> testClass) {
        try {
            Method m = testClass.getMethod("getMetaData");
            Object res = m.invoke(null);
            if (!(res instanceof ApiTestMetaData))
                throw new IllegalArgumentException(testClass.getName() + ".getMetaData() returned no ApiTestMetaData");
            return (ApiTestMetaData) res;
        } catch (NoSuchMethodException | IllegalAccessException | NullPointerException e) {
            throw new IllegalArgumentException(testClass.getName() + " has no public static getMetaData() method", e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(testClass.getName() + ".getMetaData() failed: " + e.getCause(), e.getCause());
        }
    }

    /** Runs before the test methods; when it fails, they are all skipped. */
    public void setUp() throws Exception {
    }

    @Nonnull
    public Logger getLogger() {
        return logger;
    }

    @Nullable
    public TargetAuthority getTestedAuthority() {
        return testedAuthority;
    }

    @Nullable
    public GeniUser getUser() {
        return user;
    }

    @Nonnull
    public C getTestConfig() {
        return testConfig;
    }

    void setCurrentTestResult(@Nullable ApiTestResult.ApiTestMethodResult currentTestResult) {
        this.currentTestResult = currentTestResult;
        this.errorsFatal = true;
    }

    /** From now on errors in this method only mark it failed. */
    public void setErrorsNotFatal() {
        errorsFatal = false;
    }

    /** From now on an error ends this method (the default). */
    public void setErrorsFatal() {
        errorsFatal = true;
    }

    private void log(LogOutput.LogLineType type, String text, @Nullable Throwable t) {
        ApiTestResult.ApiTestMethodResult r = currentTestResult;
        if (r == null) {
            LOG.info("(no test method running) " + type + " " + text, t);
            return;
        }
        r.addLogLine(type, text, t);
    }

    public void note(String message) {
        log(LogOutput.LogLineType.NOTE, message, null);
    }

    public void note(String message, @Nullable Throwable t) {
        log(LogOutput.LogLineType.NOTE, message, t);
    }

    /** @param formatAsCode show the text preformatted (e.g. an RSpec or command output) */
    public void note(String message, boolean formatAsCode) {
        ApiTestResult.ApiTestMethodResult r = currentTestResult;
        if (r == null)
            LOG.info("(no test method running) NOTE " + message);
        else
            r.addLogLine(LogOutput.LogLineType.NOTE, message, formatAsCode);
    }

    /** Marks the running method SKIPPED (the caller then returns); a later error still makes it FAILED. */
    public void skip(String reason) {
        log(LogOutput.LogLineType.NOTE, reason, null);
        ApiTestResult.ApiTestMethodResult r = currentTestResult;
        if (r != null)
            r.degradeState(LogOutput.TestResultState.SKIPPED);
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, @Nullable Throwable t) {
        log(LogOutput.LogLineType.WARN, message, t);
        ApiTestResult.ApiTestMethodResult r = currentTestResult;
        if (r != null)
            r.degradeState(LogOutput.TestResultState.WARN);
    }

    public void errorNonFatal(String message) {
        errorNonFatal(message, null);
    }

    public void errorNonFatal(String message, @Nullable Throwable t) {
        log(LogOutput.LogLineType.ERROR, message, t);
        ApiTestResult.ApiTestMethodResult r = currentTestResult;
        if (r != null)
            r.degradeState(LogOutput.TestResultState.FAILED);
    }

    /** Marks the method failed and, unless errors are set not fatal, ends it. */
    public void errorFatal(String message) {
        errorFatal(message, null);
    }

    public void errorFatal(String message, @Nullable Throwable t) {
        errorNonFatal(message, t);
        if (errorsFatal)
            throw new FatalTestErrorException(message, t);
    }

    public void fatalError(String message) {
        errorFatal(message, null);
    }

    public void fatalError(String message, @Nullable Throwable t) {
        errorFatal(message, t);
    }

    public void addExtraResult(@Nonnull ApiTestResult.ApiTestMethodResult.FedmonResultExtraBuilder builder) {
        ApiTestResult.ApiTestMethodResult r = currentTestResult;
        if (r == null)
            throw new IllegalStateException("addExtraResult called while no test method runs");
        r.addExtraResult(builder);
    }

    public void assertTrue(boolean value) {
        assertTrue(value, "expected true");
    }

    public void assertTrue(boolean value, String message) {
        if (!value)
            errorFatal("Assertion failed: " + message);
    }

    public void assertFalse(boolean value) {
        assertFalse(value, "expected false");
    }

    public void assertFalse(boolean value, String message) {
        if (value)
            errorFatal("Assertion failed: " + message);
    }

    public void assertNotNull(@Nullable Object o) {
        assertNotNull(o, "expected not null");
    }

    public void assertNotNull(@Nullable Object o, String message) {
        if (o == null)
            errorFatal("Assertion failed: " + message);
    }

    public void assertNotEmpty(@Nullable Collection<?> c, String message) {
        if (c == null || c.isEmpty())
            errorFatal("Assertion failed: " + message);
    }

    public void assertEquals(@Nullable Object actual, @Nullable Object expected, String message) {
        if (!Objects.equals(actual, expected))
            errorFatal("Assertion failed: " + message);
    }
}
