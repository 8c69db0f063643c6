/*
 * Runs a four-method ApiTest through AutomatedTestRunner and checks three views of one run: the
 * listener's start and result callbacks, the method bodies that actually executed, and the
 * returned ApiTestResult. Each test builds a fresh SampleTest, so its ran list starts empty.
 */
package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput.TestResultState;
import be.zalbera.ilabt.jfed.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The runner's rules: dependency order, a group run pulls in the hard dependencies of its methods, a method whose
 * hard dependency failed is skipped while one that only soft-depends on it runs, and a fatal error ends a method.
 */
public class AutomatedTestRunnerTest {
    public static class Config implements ApiTestConfig {
    }

    public static class SampleTest extends ApiTest<Config> {
        /**
         * Records which method bodies really ran, in order, including the text after errorFatal if
         * the method does not stop there.
         */
        final List<String> ran = new ArrayList<>();

        public SampleTest() {
            super(new Logger(), null, null, new Config());
        }

        @ApiTest.Test(groups = "init")
        public void create() {
            ran.add("create");
        }

        @ApiTest.Test(groups = "run", hardDepends = "create")
        public void use() {
            ran.add("use");
            // errorFatal must end the method here, so the test expects "after fatal error" never
            // to appear in ran.
            errorFatal("use broke");
            ran.add("after fatal error");
        }

        @ApiTest.Test(groups = "run", hardDepends = "use")
        public void check() {
            ran.add("check");
        }

        /**
         * delete is in both groups; its only hard dependency, create, succeeds, so use failing and
         * check being skipped do not stop it.
         */
        @ApiTest.Test(groups = {"run", "cleanup"}, hardDepends = "create", softDepends = {"use", "check"})
        public void delete() {
            ran.add("delete");
        }
    }

    @Test
    public void groupRunOrdersSkipsAndEndsOnFatalError() {
        SampleTest test = new SampleTest();
        List<String> started = new ArrayList<>();
        List<String> reported = new ArrayList<>();
        ApiTestResult result = new AutomatedTestRunner().runTest(test, "run", new AutomatedTestRunner.TestListener() {
            @Override
            public void onStart(String testname, int testNr, int testCount) {
                started.add(testNr + "/" + testCount + " " + testname);
            }

            @Override
            public void onResult(ApiTestResult.ApiTestMethodResult r, int testNr, int testCount) {
                reported.add(r.toString());
            }

            @Override
            public void onAllTestDone(ApiTestResult r, int testCount) {
            }
        }, false);

        // Five starts, with testCount 5 on each: setUp, which the runner puts first, then create,
        // pulled in by the hard dependencies of use and delete, then the run group in dependency
        // order.
        assertEquals("[1/5 setUp, 2/5 create, 3/5 use, 4/5 check, 5/5 delete]", started.toString());
        assertEquals("[create, use, delete]", test.ran.toString());
        assertEquals("[setUp: SUCCESS, create: SUCCESS, use: FAILED, check: SKIPPED, delete: SUCCESS]",
                result.getMethodResults().stream().map(Object::toString).collect(Collectors.toList()).toString());
        assertEquals("states as the listener got them", "[setUp: SUCCESS, create: SUCCESS, use: FAILED, check: SKIPPED, delete: SUCCESS]",
                reported.toString());
        // A single FAILED method makes the overall state FAILED, even though delete succeeds
        // later.
        assertEquals(TestResultState.FAILED, result.getOverallState());
    }

    @Test
    public void cleanupGroupOnlyPullsInHardDependencies() {
        SampleTest test = new SampleTest();
        // A null listener is accepted. The cleanup group holds only delete, which pulls in create
        // through hardDepends but not use or check, since it only soft-depends on them.
        new AutomatedTestRunner().runTest(test, "cleanup", null, false);
        assertEquals("[create, delete]", test.ran.toString());
    }
}
