/*
 * Stands in for the experimenter API in tests without contacting any testbed.
 * createSliceAndSlivers and recoverSlice look up a prepared Experiment in an
 * ExperimentTestCollection and store it as the active one. The slice getters and both status
 * methods then read from that stored experiment. Collaborators such as the logger, user and trust
 * store come back as fresh Mockito mocks. Renew, delete, refresh and collector registration do
 * nothing.
 */
package be.zalbera.ilabt.jfed.restapi.jfedclient;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.restapi.debugdata.ClientApiCallDDCollector;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentTestCollection;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * replaces JFedExperimenterApi and removes the connection with the actual back-end.
 * It still allows partially to be configured to be in another state.
 * By default, it has 1 active project and 1 active slice.
 */
public class MockJFedExperimenterApi implements JFedExperimenterApi {

    private final ExperimentTestCollection experimentTestCollection;
    /**
     * Stays null until createSliceAndSlivers or recoverSlice runs, so those calls must come before
     * any getter or status method that reads it.
     */
    private Experiment activeExperiment = null;

    public MockJFedExperimenterApi() throws Exception {
        experimentTestCollection = new ExperimentTestCollection();
    }

    public void createSliceAndSlivers(String sliceName, String project, String rspec, Instant expire) {
        // Only the slice name selects the experiment; project, rspec and expire are ignored, so
        // they cannot change what the getters later return.
        activeExperiment = experimentTestCollection.getBySliceName(sliceName);
    }

    public void createSliceAndSlivers(String sliceName, String project, be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle bundle, Instant expire) {
        activeExperiment = experimentTestCollection.getBySliceName(sliceName);
    }

    public void recoverSlice(GeniUrn sliceUrn) {
        // Replaces any experiment chosen earlier, so later getters report the recovered slice
        // instead.
        activeExperiment = experimentTestCollection.getBySliceUrn(sliceUrn);
    }

    @Override
    public Logger getLogger() {
        // Each call builds a new unstubbed mock, so stubbing set on one returned logger is not
        // seen by the next caller; the other collaborator getters behave the same way.
        return mock(Logger.class);
    }

    public GeniUser getUser() {
        return mock(GeniUser.class);
    }

    public TestbedInfoSource getTestbedInfoSource() {
        return mock(TestbedInfoSource.class);
    }

    public AuthorityFinder getAuthorityFinder() {
        return mock(AuthorityFinder.class);
    }

    public JFedTrustStore getJFedTrustStore() {
        return mock(JFedTrustStore.class);
    }

    public boolean removeClientApiCallDDCollector(ClientApiCallDDCollector clientApiCallDDCollector) {
        return false;
    }

    public void addClientApiCallDDCollector(ClientApiCallDDCollector clientApiCallDDCollector) {

    }

    public void setClientApiCallDDCollector(ClientApiCallDDCollector clientApiCallDDCollector) {

    }

    public List<GeniUrn> getProjectsForUser(GeniUrn user) {
        // Returns the same single project URN for every user, including null, which matches the
        // one active project the class starts with.
        return Arrays.asList(GeniUrn.parse("urn:publicid:IDN+testbed.example+project+test"));
    }

    public List<GeniUrn> getSlicesForUser(GeniUrn user) {
        return Arrays.asList(GeniUrn.parse("urn:publicid:IDN+testbed.example:test+slice+slice1"));
    }

    public void refreshStatusIfNeeded() {

    }

    /**
     * Does nothing, so getExpire keeps returning the active experiment's original expiry after a
     * renew.
     */
    public void renewSlice(Timestamp newExpire) {

    }

    public void deleteSlice() {

    }

    public String getProject() {
        return activeExperiment.getProject();
    }

    public String getSliceName() {
        return activeExperiment.getSliceName();
    }

    public GeniUrn getSliceUrn() {
        return activeExperiment.getSliceUrn();
    }

    public Timestamp getExpire() {
        return activeExperiment.getExpire();
    }

    public String getManifestRspec() {
        return activeExperiment.getManifestRspec();
    }

    public Slice getExperimentSlice() {
        return mock(Slice.class);
    }

    public StatusDetails getExperimentSliceStatus() {
        // Maps the test status to the status string a caller would see. For example, STARTING
        // yields "CHANGING" and NONEXISTING yields "UNALLOCATED". Any other status throws.
        switch (activeExperiment.getStatus()) {
            case FAILED:
                return new StatusDetails("FAIL");
            case NONEXISTING:
                return new StatusDetails("UNALLOCATED");
            case READY:
                return new StatusDetails("READY");
            case STARTING:
                return new StatusDetails("CHANGING");
            default:
                throw new RuntimeException("Unhandled status: "+activeExperiment.getStatus());
        }
    }

    public be.zalbera.ilabt.jfed.experiment.Experiment getExperiment() {
        be.zalbera.ilabt.jfed.experiment.Experiment res = mock(be.zalbera.ilabt.jfed.experiment.Experiment.class);
        // thenAnswer defers the lookup until the mock is called, so getName reports whichever
        // experiment is active at that moment, even after a later recoverSlice call.
        when(res.getSlice()).thenAnswer(m -> getExperimentSlice());
        when(res.getName()).thenAnswer(m -> activeExperiment.getSliceName());
        return res;
    }

    public ExperimentState getExperimentState() {
        // Uses the same four cases as getExperimentSliceStatus. A status added to one switch must
        // be added to the other, or the two methods will disagree.
        switch (activeExperiment.getStatus()) {
            case FAILED:
                return ExperimentState.FAILED;
            case NONEXISTING:
                return ExperimentState.EMPTY;
            case READY:
                return ExperimentState.READY;
            case STARTING:
                return ExperimentState.PROVISIONING;
            default:
                throw new RuntimeException("Unhandled status: "+activeExperiment.getStatus());
        }
    }

    public ExperimentController getExperimentController() {
        return mock(ExperimentController.class);
    }
}
