/*
 * Drives AutomaticAggregateManagerWrapper against the AM that StandInTestbed runs. Each test opens
 * its own StandInTestbed in try-with-resources so everything closes afterwards. Each test first
 * creates slices at the slice authority and passes a slice URN and its credentials to the AM
 * calls. The v3 test walks the whole lifecycle, the v2 test the one-call create, and the last test
 * the refusal of a foreign credential. Method names are also checked through the list
 * StandInTestbed fills from the logger.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.GeniAMResponseCode;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** GetVersion, Allocate, Provision, Status, Describe and Delete at the stand-in's AM (API v3) over HTTPS with the user's certificate. */
public class AggregateManagerWrapperTest {
    /**
     * Minimal one-node request without component ids, shared by all three tests.
     */
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" exclusive=\"true\"><sliver_type name=\"raw-pc\"/></node></rspec>";

    @Test
    public void allocateProvisionStatusDelete() throws Exception {
        // Passes 300 as the ready delay; the polling loop below tolerates a CHANGING status after
        // provisioning.
        try (StandInTestbed t = new StandInTestbed(300)) {
            UserAndSliceApiWrapper.SliceInfo slice = t.userAndSliceWrapper().createSlice(t.logger, "amtest", null, "standinproject");
            AutomaticAggregateManagerWrapper am = t.amWrapper();

            Hashtable version = am.getVersion();
            assertEquals(3, version.get("geni_api"));
            // On v3 Allocate and Provision are separate calls, which the steps below rely on.
            assertTrue(am.hasSeperateAllocateAndProvision());

            // One hour from now (3 600 000 ms).
            Date end = new Date(System.currentTimeMillis() + 3600_000);
            AggregateManagerWrapper.AllocateReply allocated = am.allocate(slice.getUrn(), slice.getCredentials(), REQUEST, end);
            assertEquals(1, allocated.getSliverUrns().size());
            // The manifest must name the returned sliver URN in a sliver_id attribute.
            assertTrue(allocated.getManifest().contains("sliver_id=\"" + allocated.getSliverUrns().get(0) + "\""));
            // After Allocate alone the sliver is expected to be UNINITIALISED.
            assertEquals(StatusDetails.SliverStatus.UNINITIALISED, am.status(slice.getUrn(), slice.getCredentials()).getGlobalStatus());

            UserSpec me = new UserSpec(t.user.getUserUrnString(), "ssh-rsa AAAA test");
            // provisionAndStart is expected to log both Provision and PerformOperationalAction,
            // checked at the end.
            String manifest = am.provisionAndStart(slice.getUrn(), slice.getCredentials(), Collections.singletonList(me), end);
            assertTrue(manifest.contains("username=\"tester\""));

            StatusDetails status = am.status(slice.getUrn(), slice.getCredentials());
            // Polls at most 50 times, 100 ms apart (about 5 s), only while the status is CHANGING;
            // any other status ends the loop at once and the assert decides.
            for (int i = 0; i < 50 && status.getGlobalStatus() == StatusDetails.SliverStatus.CHANGING; i++) {
                Thread.sleep(100);
                status = am.status(slice.getUrn(), slice.getCredentials());
            }
            assertEquals(StatusDetails.SliverStatus.READY, status.getGlobalStatus());
            assertTrue(status.hasSliverStatus(allocated.getSliverUrns().get(0)));
            assertTrue(am.describe(slice.getUrn(), slice.getCredentials()).contains("type=\"manifest\""));

            assertTrue(am.deleteSliver(slice.getUrn(), slice.getCredentials()));
            // containsAll ignores order and repeats, so it only checks that each method was logged
            // at least once.
            assertTrue(t.loggedCalls.containsAll(List.of("GetVersion", "Allocate", "Provision", "PerformOperationalAction", "Status", "Describe", "Delete")));
        }
    }

    /** An AM that only offers API v2: CreateSliver does allocate and provision in one call. */
    @Test
    public void createSliverOnV2() throws Exception {
        // amVersion 2 makes StandInTestbed build the server itself, listing only an AM v2 service.
        try (StandInTestbed t = new StandInTestbed(0, 2)) {
            UserAndSliceApiWrapper.SliceInfo slice = t.userAndSliceWrapper().createSlice(t.logger, "v2test", null, "standinproject");
            AutomaticAggregateManagerWrapper am = t.amWrapper();
            // No separate provision on v2: createSliver allocates and provisions in one call, and
            // the status is READY at once.
            assertFalse(am.hasSeperateAllocateAndProvision());
            UserSpec me = new UserSpec(t.user.getUserUrnString(), "ssh-rsa AAAA test");
            String manifest = am.createSliver(slice.getUrn(), slice.getCredentials(), REQUEST, Collections.singletonList(me), null);
            assertTrue(manifest.contains("username=\"tester\""));
            assertEquals(StatusDetails.SliverStatus.READY, am.status(slice.getUrn(), slice.getCredentials()).getGlobalStatus());
            assertTrue(am.deleteSliver(slice.getUrn(), slice.getCredentials()));
            // The v2 names differ from v3: SliverStatus and DeleteSliver instead of Status and
            // Delete.
            assertTrue(t.loggedCalls.containsAll(List.of("CreateSliver", "SliverStatus", "DeleteSliver")));
        }
    }

    /** A slice credential only works for its own slice: the AM refuses it, and the wrapper throws with the reply. */
    @Test
    public void credentialOfOtherSliceIsRefused() throws Exception {
        try (StandInTestbed t = new StandInTestbed(0)) {
            UserAndSliceApiWrapper sa = t.userAndSliceWrapper();
            UserAndSliceApiWrapper.SliceInfo a = sa.createSlice(t.logger, "slicea", null, "standinproject");
            UserAndSliceApiWrapper.SliceInfo b = sa.createSlice(t.logger, "sliceb", null, "standinproject");
            AutomaticAggregateManagerWrapper am = t.amWrapper();
            try {
                // Slice a's URN paired with slice b's credentials.
                am.allocate(a.getUrn(), b.getCredentials(), REQUEST, null);
                fail("allocate with the credential of another slice succeeded");
            } catch (JFedException e) {
                // The wrapper throws a JFedException carrying FORBIDDEN, while getLastReply still
                // holds the failed reply.
                assertEquals(GeniAMResponseCode.GENIRESPONSE_FORBIDDEN, e.getGeniResponseCode());
                assertFalse(am.getLastReply().getGeniResponseCode().isSuccess());
            }
        }
    }
}
