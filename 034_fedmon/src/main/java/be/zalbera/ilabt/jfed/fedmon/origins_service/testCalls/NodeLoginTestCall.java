/*
 * Builds an automated-tester test call that runs the node login test class, passing a test group
 * read from the "test_group" parameter with the test definition supplied for the default lookup.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testCalls;

import be.zalbera.ilabt.jfed.fedmon.origins_service.WebServiceAccess;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.Testbed;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.User;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class NodeLoginTestCall extends AutomatedTesterTestCall {
    public NodeLoginTestCall(TestInstance test, TestDefinition testDefinition, Map<String, Testbed> testbeds, Map<String, User> users, Properties prop, boolean isLoadTest, WebServiceAccess webServiceAccess) {
        super(test, testDefinition, testbeds, users, prop, isLoadTest, webServiceAccess);
    }

    @Override
    protected ArrayList<String> getAutomatedTesterCliArguments() {
        // The lookup receives the test definition as well as the key, so a value can come from
        // there when the instance itself gives none.
        String testGroup = testInstance.getParameterOrDefault("test_group", testDefinition);

        // The test class is named by a string literal, so nothing here checks at compile time that
        // the class exists.
        return getAutomatedTesterCliArguments("be.zalbera.ilabt.jfed.lowlevel.api.test.TestNodeLogin", testGroup);
    }

    @Override
    protected String getAutomatedTestName() {
        // This fixed name is returned for every node login call, whatever its instance or group.
        return "Node Login Test";
    }
}
