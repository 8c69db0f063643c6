/*
 * Gathers the web API's DAO, JSON and route test classes into one JUnit suite that runs against
 * the local fedmon_test database. Before any listed class runs, a class-level check looks for the
 * testing configuration one folder up from the working directory. When that check fails, Assume
 * makes JUnit report the suite as skipped instead of failing each test on a missing file.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GraphDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseMapperTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.jFedUserStatisticsDaoTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LinkedTestbedDataJsonTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.AdminIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FrequencyIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.GraphIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.JFedExperimenterGuiConfigIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.JFedUserStatisticsIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.LogIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.OrganisationIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResourceIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResourceMappingIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResultIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.RootIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServerGlimpseIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServerIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ServiceIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TaskIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestDefinitionIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstanceIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstanceStatisticsIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedCategoriesIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedIntegrationTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserIntegrationTest;

import java.io.File;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the database and route tests of the web API (compiled with the main code, in fedmon.webapi.service.*)
 * against the local PostgreSQL database fedmon_test (role fedmon/fedmon). They start the service with
 * "../fedmon-webapi-service-TESTING.yml", a path relative to the working directory, so this suite runs in its own
 * surefire execution whose working directory is one folder below target/test-classes (where that file lands from
 * src/test/resources). Their data: be/zalbera/ilabt/jfed/fedmon/webapi/service/test/clear_tables.sql and
 * fill_tables.sql (the rows of the test collections) and fixtures/*.json.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
        // Two classes are named LinkedTestbedDataJsonTest, one in service.json and one in
        // service.json_test; the second is written fully qualified because a second import of that
        // simple name would clash.
        FederationTestbedMappingDaoTest.class, FrequencyDaoTest.class, GraphDaoTest.class, GuiConfigSetDaoTest.class,
        JFedExperimenterGuiConfigDaoTest.class, LogDaoTest.class, OrganisationDaoTest.class, ResourceClassDaoTest.class,
        ResourceDaoTest.class, ResultDaoTest.class, ServerDaoTest.class, ServerGlimpseMapperTest.class, ServiceDaoTest.class,
        TaskDaoTest.class, TestDefinitionDaoTest.class, TestInstanceDaoTest.class, TestInstanceStatisticsDaoTest.class,
        TestbedCategoryDaoTest.class, TestbedDaoTest.class, UserConfigSetMappingDaoTest.class, jFedUserStatisticsDaoTest.class,
        LinkedTestbedDataJsonTest.class, be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test.LinkedTestbedDataJsonTest.class,
        AdminIntegrationTest.class, FrequencyIntegrationTest.class, GraphIntegrationTest.class,
        JFedExperimenterGuiConfigIntegrationTest.class, JFedUserStatisticsIntegrationTest.class, LogIntegrationTest.class,
        OrganisationIntegrationTest.class, ResourceIntegrationTest.class, ResourceMappingIntegrationTest.class,
        ResultIntegrationTest.class, RootIntegrationTest.class, ServerGlimpseIntegrationTest.class, ServerIntegrationTest.class,
        ServiceIntegrationTest.class, TaskIntegrationTest.class, TestDefinitionIntegrationTest.class,
        TestInstanceIntegrationTest.class, TestInstanceStatisticsIntegrationTest.class, TestbedCategoriesIntegrationTest.class,
        TestbedIntegrationTest.class, UserIntegrationTest.class})
public class WebApiServiceDbTests {
    /** Skipped (not failed) when run from another working directory, e.g. by the default surefire execution. */
    @BeforeClass
    public static void testingConfigurationReachable() {
        // The relative path resolves against the working directory, and new
        // File("").getAbsolutePath() puts that directory in the message, so a skip shows where the
        // suite ran from.
        Assume.assumeTrue("../fedmon-webapi-service-TESTING.yml is not reachable from " + new File("").getAbsolutePath(),
                new File("../fedmon-webapi-service-TESTING.yml").isFile());
    }
}
