package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Builds the TestRunner subclass for a definition's type. Holds the shared authority and call
 * report objects for runners that need them.
 */
public class TestRunnerFactory {
    private final AuthorityListModel authorityListModel;
    private final AuthorityFinder authorityFinder;
    private final CallReportFactory callReportFactory;
    private final CallReportWriter callReportWriter;
    private final FedmonWebApiClient fedmonWebApiClient;
    private final OriginsService originsService;

    public TestRunnerFactory(AuthorityListModel authorityListModel, AuthorityFinder authorityFinder, CallReportFactory callReportFactory, CallReportWriter callReportWriter, OriginsService originsService) {
        this.authorityListModel = authorityListModel;
        this.authorityFinder = authorityFinder;
        this.callReportFactory = callReportFactory;
        this.callReportWriter = callReportWriter;
        // The web API client is taken from originsService once, at construction.
        this.fedmonWebApiClient = originsService.getFedmonWebApiClient();
        this.originsService = originsService;
    }

    /**
     * Request testRunners from fedmon web service database
     * @param maxCount how may tests to get (max)
     * @param runInfo  info about us, possibly "origin"
     * @throws FedmonWebApiClient.FedmonWebApiClientException
     */
    public List<TestRunner> requestTestRunners(int maxCount, String runInfo, TestInstanceFilter filter) throws FedmonWebApiClient.FedmonWebApiClientException {
        Collection<Task> tasks = null;

        List<TestRunner> res = new ArrayList<>();

        // Tasks are created on the web service before their instances are looked up. A missing
        // instance or definition throws, discarding the runners built so far in this call.
        tasks = fedmonWebApiClient.createTasks(maxCount, runInfo, filter);

        for (Task task : tasks) {
            Optional<TestInstance> ti = fedmonWebApiClient.getTestInstance(task.getTestInstanceId());
            if (!ti.isPresent())
                throw new RuntimeException("Got task with TestInstance ID " + task.getTestInstanceId() + " but that test instance doesn't exist.");

            Optional<TestDefinition> td = fedmonWebApiClient.getTestDefinition(ti.get().getTestDefinitionName());
            if (!td.isPresent())
                throw new RuntimeException("Got task with TestDefinition name " + ti.get().getTestDefinitionName() + " but that test definition doesn't exist.");

            TestRunner testRunner = makeTest(task, ti.get(), td.get());
            res.add(testRunner);
        }

        return res;
    }

    /**
     * Make a TestRunner object from the given testInstance and test definition.
     */
    public TestRunner makeTest(Task task, TestInstance testInstance, TestDefinition testDefinition) {
        return makeTest(task, testInstance, testDefinition, this.originsService);
    }

    /**
     * Make a TestRunner object from the given testInstance and test definition.
     */
    private TestRunner makeTest(Task task, TestInstance test, TestDefinition testDefinition, OriginsService originsService) {
        TestRunner ret;

        // Types match case-insensitively, so "SelfTest" becomes "selftest". An unknown type throws
        // RuntimeException, and a null type throws NullPointerException from toLowerCase.
        switch (testDefinition.getType().toLowerCase()) {
            case "ping":
                ret = new PingTestRunner(task, test, testDefinition, originsService);
                break;
            case "aggregatetestbedstatus":
                ret = new ResultAggregatorTestRunner(task, test, testDefinition, originsService);
                break;
            case "resourcestotests":
                ret = new ResourcesToTestInstances(task, test, testDefinition, originsService, authorityListModel, authorityFinder, callReportFactory, callReportWriter);
                break;
            case "login2":
                ret = new Login2TestRunner(task, test, testDefinition, originsService);
                break;
            case "login3":
                ret = new Login3TestRunner(task, test, testDefinition, originsService);
                break;
            case "nodelogin":
                ret = new NodeLoginTestRunner(task, test, testDefinition, originsService);
                break;
            case "replayandsummarize":
                // This runner is the only one that receives this factory itself.
                ret = new ReplayAndSummarizeTestRunner(task, test, testDefinition, originsService, this);
                break;
            case "multinodeping":
                ret = new MultiNodePingTestRunner(task, test, testDefinition, originsService);
                break;
            case "stitch":
                ret = new StitchingTestRunner(task, test, testDefinition, originsService);
                break;
            case "parallelstitch":
                ret = new ParallelStitchingTestRunner(task, test, testDefinition, originsService);
                break;
            case "automatedtestertestcall":
                ret = new AutomatedTesterTestRunner(task, test, testDefinition, originsService);
                break;
            case "getversion2":
                ret = new GetVersion2TestRunner(task, test, testDefinition, originsService);
                break;
            case "getversion3":
                ret = new GetVersion3TestRunner(task, test, testDefinition, originsService);
                break;
            case "anygetversion":
                ret = new GetVersionTestRunner(task, test, testDefinition, originsService);
                break;
            case "listresources":
                ret = new ListResourcesWrapper(task, test, testDefinition, originsService, authorityListModel, authorityFinder, callReportFactory, callReportWriter);
                break;
            case "selftest":
                ret = new SelfTest(task, test, testDefinition, originsService, authorityListModel, authorityFinder, callReportFactory, callReportWriter);
                break;
            default:
                throw new RuntimeException("Unsupported test type \"" + testDefinition.getType() + "\"");
        }
        // Every case either assigns or throws, so ret is never null here.
        assert ret != null;
        return ret;
    }

    /**
     * Decouples an already existing TestRunner.
     *
     * @return TestRunner copy (decoupled from original)
     */
    public TestRunner copyTest(TestRunner c) {
        FedmonWebApiClient fedmonWebApiClient = null;
        if (c instanceof ResultAggregatorTestRunner) {
            fedmonWebApiClient = ((ResultAggregatorTestRunner) c).getFedmonWebApiClient();
        }
        return makeTest(c.getTask(), c.getTestInstance(), c.getTestDefinition(), originsService);
    }
}
