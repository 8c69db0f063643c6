/*
 * Turns tasks obtained from the Fedmon web API into TestRunner objects. requestTestRunners asks
 * the API to create up to maxCount tasks, loads for each one its test instance, definition,
 * optional frequency and statistics, and hands them to makeTest. makeTest picks the runner
 * subclass from the definition type; the testbed, authority and call-report objects stored here go
 * only to the runners whose constructors take them, and the replay runner also gets the factory
 * itself. copyTest rebuilds a runner from another runner's inputs by the same route.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Builds the TestRunner subclass for a definition's type. Holds the shared testbed, authority and call
 * report objects for runners that need them.
 */
public class TestRunnerFactory {
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final CallReportFactory callReportFactory;
    private final CallReportWriter callReportWriter;
    /**
     * Taken from originsService in the constructor, so it is always the same client the runners
     * reach through their service.
     */
    private final FedmonWebApiClient fedmonWebApiClient;
    /**
     * Handed to every runner built here.
     */
    private final BasicOriginsService originsService;
    private final AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations;

    /**
     * originsService must not be null, since its web API client is fetched here.
     */
    public TestRunnerFactory(TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, CallReportFactory callReportFactory,
                             CallReportWriter callReportWriter, BasicOriginsService originsService,
                             AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations) {
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.callReportFactory = callReportFactory;
        this.callReportWriter = callReportWriter;
        this.fedmonWebApiClient = originsService.getFedmonWebApiClient();
        this.originsService = originsService;
        this.automatedTestExternalExecutableLocations = automatedTestExternalExecutableLocations;
    }

    /**
     * Request testRunners from fedmon web service database
     * @param maxCount how may tests to get (max)
     * @param runInfo  info about us, possibly "origin"
     * @throws FedmonWebApiClient.FedmonWebApiClientException
     */
    public List<TestRunner> requestTestRunners(int maxCount, String runInfo, TestInstanceFilter filter) throws FedmonWebApiClient.FedmonWebApiClientException {
        List<TestRunner> res = new ArrayList<>();

        // The API may return fewer tasks than maxCount; an empty collection gives an empty list.
        Collection<Task> tasks = fedmonWebApiClient.createTasks(maxCount, runInfo, filter);

        for (Task task : tasks) {
            // Instance, definition and statistics are required: if any is missing a
            // RuntimeException aborts the whole batch, and runners already built in this call are
            // not returned.
            Optional<TestInstance> ti = fedmonWebApiClient.getById(TestInstance.class, task.getTestInstanceId());
            if (!ti.isPresent())
                throw new RuntimeException("Got task with TestInstance ID " + task.getTestInstanceId() + " but that test instance doesn't exist.");

            Optional<TestDefinition> td = fedmonWebApiClient.getById(TestDefinition.class, ti.get().getTestDefinitionId());
            if (!td.isPresent())
                throw new RuntimeException("Got task with TestDefinition name " + ti.get().getTestDefinitionId() + " but that test definition doesn't exist.");

            // Frequency is optional: both a null frequency id and an id the API cannot find give a
            // null frequency.
            final Frequency frequency = ti.get().getFrequencyId() == null ? null
                    : fedmonWebApiClient.getById(Frequency.class, ti.get().getFrequencyId()).orElse(null);
            Optional<TestInstanceStatistics> statistics = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(ti.get().getId());
            if (!statistics.isPresent())
                throw new RuntimeException("Got task with TestInstance ID " + task.getTestInstanceId() + " but it has no statistics.");

            res.add(makeTest(task, ti.get(), frequency, statistics.get(), td.get()));
        }

        return res;
    }

    /**
     * Make a TestRunner object from the given testInstance and test definition.
     * Types match case-insensitively; an unknown type throws RuntimeException.
     */
    public TestRunner makeTest(Task task, TestInstance test, Frequency frequency, TestInstanceStatistics statistics, TestDefinition testDefinition) {
        // A null type becomes "" and lands in the default branch, whose message then shows the
        // original null.
        final String type = testDefinition.getType() == null ? "" : testDefinition.getType().toLowerCase();
        // Matching is on the lowercased type, e.g. "ListResources" becomes "listresources" and
        // gets a ListResourcesWrapper with the shared testbed, authority and call-report objects.
        switch (type) {
            case "ping":
                return new PingTestRunner(task, test, frequency, statistics, testDefinition, originsService);
            case "bash":
                return new BashTestRunner(task, test, frequency, statistics, testDefinition, originsService);
            case "aggregatetestbedstatus":
                return new ResultAggregatorTestRunner(task, test, frequency, statistics, testDefinition, originsService);
            case "replayandsummarize":
                return new ReplayAndSummarizeTestRunner(task, test, frequency, statistics, testDefinition, originsService, this);
            case "listresources":
                return new ListResourcesWrapper(task, test, frequency, statistics, testDefinition, originsService,
                        testbedInfoSource, authorityFinder, callReportFactory, callReportWriter);
            case "resourcestotests":
                return new ResourcesToTestInstances(task, test, frequency, statistics, testDefinition, originsService,
                        testbedInfoSource, authorityFinder, callReportFactory, callReportWriter);
            // Both type names build the same runner class.
            case "automatedtester2testcall":
            case "automatedtesterespectestcall":
                return new AutomatedTester2TestRunner(task, test, frequency, statistics, testDefinition, originsService);
            default:
                throw new RuntimeException("Unsupported test type \"" + testDefinition.getType() + "\"");
        }
    }

    /**
     * Decouples an already existing TestRunner.
     *
     * @return TestRunner copy (decoupled from original)
     */
    public TestRunner copyTest(TestRunner c) {
        // The runner class is chosen again from the definition type, using the values the
        // original's getters return.
        return makeTest(c.getTask(), c.getTestInstance(), c.getFrequency(), c.getTestInstanceStatistics(), c.getTestDefinition());
    }
}
