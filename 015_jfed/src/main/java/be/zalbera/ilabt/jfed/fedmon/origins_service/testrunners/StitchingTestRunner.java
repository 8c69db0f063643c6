/*
 * Runs the StitchingPingTest class through the automated tester's command-line arguments, passing
 * the test group taken from the test_group parameter of the instance, or the definition's default.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.lowlevel.api.test.StitchingPingTest;

import java.util.ArrayList;

public class StitchingTestRunner extends AutomatedTesterTestRunner {
    public StitchingTestRunner(Task task, TestInstance test, TestDefinition testDefinition, OriginsService originsService) {
        super(task, test, testDefinition, originsService);
    }

    /**
     * Hook the base class uses to build its argument list, filled in by its two-argument helper.
     */
    @Override
    protected ArrayList<String> getAutomatedTesterCliArguments() {
        String testGroup = testInstance.getParameterOrDefault("test_group", testDefinition);
        return getAutomatedTesterCliArguments(StitchingPingTest.class.getName(), testGroup);
    }
}
