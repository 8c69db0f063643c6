package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.JFedExperimenterGuiConfigResourceTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedXmlResourceTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.JFedExperimenterGuiConfigTest;

import org.junit.Test;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the TestNG tests of the web API (compiled with the main code): server role names of
 * the testbed XML, the GUI config version check, and reading a GUI config that holds unknown properties
 * (fixtures/jfedexperimenterguiconfig-0+unknown.json). Surefire runs JUnit 4 only, so TestNG is started from here.
 */
public class WebApiTestNgTests {
    @Test
    public void testNgTestsPass() {
        final TestNG testNG = new TestNG(false);
        testNG.setTestClasses(new Class[]{TestbedXmlResourceTest.class, JFedExperimenterGuiConfigResourceTest.class,
                JFedExperimenterGuiConfigTest.class});
        testNG.setUseDefaultListeners(false);
        testNG.setVerbose(0);
        final TestListenerAdapter results = new TestListenerAdapter();
        testNG.addListener(results);
        testNG.run();
        assertEquals(String.valueOf(results.getFailedTests()), 0, results.getFailedTests().size());
        assertTrue(results.getPassedTests().size() > 0);
    }
}
