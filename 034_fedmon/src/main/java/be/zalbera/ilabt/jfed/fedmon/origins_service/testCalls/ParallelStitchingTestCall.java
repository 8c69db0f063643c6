/*
 * Builds an automated-tester test call that runs the parallel stitching ping test class, taking
 * its test group from the "test_group" parameter with the test definition supplied for the default
 * lookup.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testCalls;

import be.zalbera.ilabt.jfed.fedmon.origins_service.WebServiceAccess;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.Testbed;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.User;
import be.zalbera.ilabt.jfed.highlevel.stitcher.automated_test.ParallelStitchingPingTest;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class ParallelStitchingTestCall extends AutomatedTesterTestCall {
    public ParallelStitchingTestCall(TestInstance test, TestDefinition testDefinition, Map<String, Testbed> testbeds, Map<String, User> users, Properties prop, boolean isLoadTest, WebServiceAccess webServiceAccess) {
        super(test, testDefinition, testbeds, users, prop, isLoadTest, webServiceAccess);
    }

    @Override
    protected ArrayList<String> getAutomatedTesterCliArguments() {
        // Passing the test definition lets the group fall back to a value from it when the
        // instance has none.
        String testGroup = testInstance.getParameterOrDefault("test_group", testDefinition);

        // The class name is read from the imported class itself, so a rename or move of that class
        // carries through to this argument.
        return getAutomatedTesterCliArguments(ParallelStitchingPingTest.class.getName(), testGroup);
    }

    @Override
    protected String getAutomatedTestName() {
        // This fixed name is returned for every parallel stitching call.
        return "Parallel Stitching Login And Ping Test";
    }
}
