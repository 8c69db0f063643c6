/*
 * Uses one AutomaticUserAndSliceApiWrapper from StandInTestbed to fetch the user credential, query
 * sub-authority support, create a slice in standinproject and find it in the user's slice list.
 * The calls share state through that wrapper: hasUserCredentials is checked only after
 * getLocalUserCredentials has run.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.SfaCredential;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** User credential, create slice (with its slice credential) and list slices at the stand-in's member and slice authority. */
public class UserAndSliceApiWrapperTest {
    @Test
    public void createAndListSlices() throws Exception {
        try (StandInTestbed t = new StandInTestbed(0)) {
            AutomaticUserAndSliceApiWrapper w = t.userAndSliceWrapper();
            List<AnyCredential> userCreds = w.getLocalUserCredentials(t.logger);
            assertTrue(w.hasUserCredentials());
            // The first user credential must be owned by the logged-in user.
            assertEquals(t.user.getUserUrnString(), ((SfaCredential) userCreds.get(0)).getOwnerUrn());

            // A sub-authority is mandatory here, which is why createSlice is given standinproject.
            assertEquals(UserAndSliceApiWrapper.SubAuthoritySupport.SUB_AUTHORITY_MANDATORY, w.getSubAuthoritySupport(t.logger));
            assertTrue(w.getSubAuthorityNames(t.logger, t.user.getUserUrn()).contains("standinproject"));

            UserAndSliceApiWrapper.SliceInfo slice = w.createSlice(t.logger, "satest", null, "standinproject");
            assertEquals("satest", slice.getUrn().getResourceName());
            // The first slice credential must target the new slice's URN.
            assertEquals(slice.getUrn().toString(), ((SfaCredential) slice.getCredentials().get(0)).getTargetUrn());
            assertTrue(w.getSlicesForUser(t.logger, t.user.getUserUrn()).contains(slice.getUrn()));
        }
    }
}
