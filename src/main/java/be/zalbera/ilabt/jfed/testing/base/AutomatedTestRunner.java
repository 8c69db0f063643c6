package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.log.ResultListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an {@link ApiTest}: first setUp(), then the {@link ApiTest.Test} methods (of one group, plus the methods
 * they hard-depend on, or all of them) in dependency order; methods that do not depend on each other run in name
 * order. A method whose hard dependency did not succeed (or warn) is SKIPPED; when setUp fails, all are skipped.
 * The API calls the test's logger reports while a method runs are kept in that method's result.
 */
public class AutomatedTestRunner {
    private static final Logger LOG = LoggerFactory.getLogger(AutomatedTestRunner.class);
    public static final String SETUP_METHOD_NAME = "setUp";

    /** Follows a run; called on the thread that runs the test. */
    public interface TestListener {
        void onStart(String testname, int testNr, int testCount);

        void onResult(ApiTestResult.ApiTestMethodResult result, int testNr, int testCount);

        void onAllTestDone(ApiTestResult result, int testCount);
    }

    private final SerializableApiCallDetailsFactory callDetailsFactory = new SerializableApiCallDetailsFactory();

    /** A test method with its annotation (found on the method or on the method it overrides). */
    public static class TestMethod {
        private final Method method;
        private final ApiTest.Test annotation;

        TestMethod(Method method, ApiTest.Test annotation) {
            this.method = method;
            this.annotation = annotation;
        }

        public String getName() {
            return method.getName();
        }

        public List<String> getGroups() {
            return Arrays.asList(annotation.groups());
        }

        public List<String> getHardDepends() {
            return Arrays.asList(annotation.hardDepends());
        }

        public List<String> getSoftDepends() {
            return Arrays.asList(annotation.softDepends());
        }
    }

    @Nullable
    private static ApiTest.Test findAnnotation(Class<?> c, Method m) {
        for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            try {
                ApiTest.Test t = cur.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(ApiTest.Test.class);
                if (t != null)
                    return t;
            } catch (NoSuchMethodException e) {
                //not declared here
            }
        }
        return null;
    }

    /** All test methods of the class, by name. */
    @Nonnull
    public static Map<String, TestMethod> getTestMethods(@Nonnull Class<? extends ApiTest> testClass) {
        Map<String, TestMethod> res = new TreeMap<>();
        for (Method m : testClass.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0)
                continue;
            ApiTest.Test t = findAnnotation(testClass, m);
            if (t != null)
                res.put(m.getName(), new TestMethod(m, t));
        }
        return res;
    }

    /** The groups the test methods of the class name, sorted. */
    @Nonnull
    public static List<String> getGroups(@Nonnull Class<? extends ApiTest> testClass) {
        Set<String> res = new TreeSet<>();
        for (TestMethod m : getTestMethods(testClass).values())
            res.addAll(m.getGroups());
        return new ArrayList<>(res);
    }

    /**
     * The methods a run of the group runs, in run order.
     *
     * @param group null for all methods
     * @throws IllegalArgumentException when a method depends on one that does not exist, when dependencies form a
     *                                  cycle, or when no method is in the group
     */
    @Nonnull
    public static List<TestMethod> getMethodsToRun(@Nonnull Class<? extends ApiTest> testClass, @Nullable String group) {
        Map<String, TestMethod> all = getTestMethods(testClass);
        for (TestMethod m : all.values())
            for (String dep : concat(m.getHardDepends(), m.getSoftDepends()))
                if (!all.containsKey(dep))
                    throw new IllegalArgumentException("Test method " + m.getName() + " depends on unknown method \"" + dep + "\"");

        //selection: group members and, recursively, their hard dependencies
        Set<String> selected = new TreeSet<>();
        List<String> todo = new ArrayList<>();
        for (TestMethod m : all.values())
            if (group == null || m.getGroups().contains(group))
                todo.add(m.getName());
        if (todo.isEmpty())
            throw new IllegalArgumentException("No test methods in group \"" + group + "\" of " + testClass.getName()
                    + " (groups: " + getGroups(testClass) + ")");
        while (!todo.isEmpty()) {
            String name = todo.remove(todo.size() - 1);
            if (selected.add(name))
                todo.addAll(all.get(name).getHardDepends());
        }

        //order: a method after all selected methods it hard or soft depends on; ties by name
        List<TestMethod> res = new ArrayList<>();
        Set<String> placed = new LinkedHashSet<>();
        while (placed.size() < selected.size()) {
            String next = null;
            for (String name : selected) {
                if (placed.contains(name))
                    continue;
                boolean ready = true;
                for (String dep : concat(all.get(name).getHardDepends(), all.get(name).getSoftDepends()))
                    if (selected.contains(dep) && !placed.contains(dep))
                        ready = false;
                if (ready) {
                    next = name;
                    break;
                }
            }
            if (next == null) {
                Set<String> left = new TreeSet<>(selected);
                left.removeAll(placed);
                throw new IllegalArgumentException("Test methods depend on each other in a cycle: " + left);
            }
            placed.add(next);
            res.add(all.get(next));
        }
        return res;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> res = new ArrayList<>(a);
        res.addAll(b);
        return res;
    }

    /**
     * @param testGroup          only run the methods of this group (and those they hard-depend on); null runs all
     * @param listener           may be null
     * @param ignoreDependencies run every selected method, even when a hard dependency did not succeed
     */
    @Nonnull
    public ApiTestResult runTest(@Nonnull ApiTest test, @Nullable String testGroup, @Nullable TestListener listener, boolean ignoreDependencies) {
        final List<TestMethod> methods = getMethodsToRun(test.getClass(), testGroup);
        final ApiTestResult result = new ApiTestResult(test.getClass().getName(), testGroup);
        final int testCount = methods.size() + 1;
        final Map<String, LogOutput.TestResultState> states = new HashMap<>();

        ApiTestResult.ApiTestMethodResult setUpResult = runMethod(test, result, SETUP_METHOD_NAME, "Set up the test", null, null, 1, testCount, listener);
        final boolean setUpOk = setUpResult.getState() != LogOutput.TestResultState.FAILED;

        int nr = 1;
        for (TestMethod m : methods) {
            nr++;
            String skipReason = null;
            if (!setUpOk && !ignoreDependencies)
                skipReason = "setUp failed";
            else if (!ignoreDependencies)
                for (String dep : m.getHardDepends()) {
                    LogOutput.TestResultState depState = states.get(dep);
                    if (depState != LogOutput.TestResultState.SUCCESS && depState != LogOutput.TestResultState.WARN) {
                        skipReason = "dependency \"" + dep + "\" " + (depState == null ? "did not run" : "ended " + depState);
                        break;
                    }
                }
            ApiTestResult.ApiTestMethodResult r = runMethod(test, result, m.getName(), "groups " + m.getGroups(), m.method, skipReason,
                    nr, testCount, listener);
            states.put(m.getName(), r.getState());
        }
        result.setDone();
        if (listener != null)
            listener.onAllTestDone(result, testCount);
        return result;
    }

    /**
     * Runs one method (setUp when method is null), or marks it SKIPPED when there is a skip reason, and reports it to
     * the listener.
     */
    private ApiTestResult.ApiTestMethodResult runMethod(ApiTest test, ApiTestResult result, String name, String description,
                                                        @Nullable Method method, @Nullable String skipReason,
                                                        int nr, int count, @Nullable TestListener listener) {
        final ApiTestResult.ApiTestMethodResult r = new ApiTestResult.ApiTestMethodResult(name, description);
        result.addMethodResult(r);
        if (listener != null)
            listener.onStart(name, nr, count);
        if (skipReason != null) {
            r.addLogLine(LogOutput.LogLineType.NOTE, "Skipped because " + skipReason);
            r.degradeState(LogOutput.TestResultState.SKIPPED);
        } else {
            final ResultListener callCollector = details -> {
                try {
                    r.addCall(callDetailsFactory.createFromApiCallDetails(details));
                } catch (RuntimeException e) {
                    LOG.warn("Could not keep details of call #" + details.getId() + " in test result", e);
                }
            };
            test.getLogger().addResultListener(callCollector);
            test.setCurrentTestResult(r);
            try {
                if (method == null)
                    test.setUp();
                else
                    method.invoke(test);
            } catch (InvocationTargetException e) {
                handleThrowable(r, name, e.getCause());
            } catch (Exception | AssertionError e) {
                handleThrowable(r, name, e);
            } finally {
                test.setCurrentTestResult(null);
                test.getLogger().removeResultListener(callCollector);
            }
        }
        r.setDone();
        if (listener != null)
            listener.onResult(r, nr, count);
        return r;
    }

    private static void handleThrowable(ApiTestResult.ApiTestMethodResult r, String name, Throwable t) {
        if (t instanceof ApiTest.FatalTestErrorException) {
            //already logged as error
            r.degradeState(LogOutput.TestResultState.FAILED);
            return;
        }
        LOG.info("Test method " + name + " threw", t);
        r.addLogLine(LogOutput.LogLineType.ERROR, "Test method threw " + t, t);
        r.degradeState(LogOutput.TestResultState.FAILED);
    }
}
