/*
 * Runs a multi-authority stitching test as a chain of steps whose order is fixed by the
 * hardDepends of each ApiTest.Test annotation: create the slice, build the request RSpec, set up a
 * StitchingDirector, ask the stitching computation service for a path, execute the director's
 * actions wave by wave, provision, poll until every sliver is ready, describe for login details,
 * then log in, ping and delete. Steps hand work to each other through shared state: the director,
 * the nodeLoginTesters map keyed by authority, and the toProvision, toWait and toDescribe lists,
 * which move each authority from allocation through readiness to description.
 */
package be.zalbera.ilabt.jfed.lowlevel.api.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api.StitchingComputationService;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.HandleUntrustedCallback;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.lowlevel.stitching.StitchingDirector;
import be.zalbera.ilabt.jfed.lowlevel.stitching.info.Hop;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stitching ping test that drives each authority through the AggregateManagerWrapper, choosing per
 * authority between a single createSliver call and separate allocate and provision calls.
 */
public class StitchingPingTest extends AbstractStitchingPingTest {
    protected final static Logger LOG= LoggerFactory.getLogger(StitchingPingTest.class);
    protected HandleUntrustedCallback handleUntrustedCallback= null;

    /**
     * All injected collaborators are passed unchanged to the superclass, which holds them for the
     * test steps below.
     */
    @Inject
    public StitchingPingTest(be.zalbera.ilabt.jfed.log.Logger logger, TargetAuthority testedAuthority, GeniUser user, JFedConnectionProvider connectionProvider, TestbedInfoSource testbedInfoSource, JFedPreferences jFedPreferences) {
        super(logger, testedAuthority, user, connectionProvider, testbedInfoSource, jFedPreferences);
    }

    /**
     * The only required key is stitchedAuthorityUrns; doStitchActions later uses each authority's
     * position in that list to name the VLAN values it logs.
     */
    @Override
    public List<String> getReqConfKeys() {
        List<String> res=new ArrayList<>();

        res.add("stitchedAuthorityUrns");

        return res;
    }
    @Override
    public List<String> getOptConfKeys() {
        return super.getOptConfKeys();
    }

    @Override
    public String getTestDescription() {
        return "Test Stitching between multiple authorities, including node login and ping test between nodes. " +
                "This version uses the AggregateManagerWrapper, and is thus not limited to AMv2. " +
                "(and will actually prefer AMv3 if available.)";
    }

    @Override
    public void setUp() throws IOException, JFedException {
        super.setUp();
    }

    @Override
    @ApiTest.Test(hardDepends = {"getUserCredentials"}, groups = {"createslice"})
    public void createSlice() throws JFedException, IOException {
        super.createSlice();
    }

    @Override
    @ApiTest.Test(groups = {"init"})
    public void generateRspec() throws JFedException, IOException {
        super.generateRspec();
    }


    @Override
    @ApiTest.Test(hardDepends = {"createSlice", "generateRspec"}, groups={"init"})
    public void initStitching() throws JFedException, NoSuchAlgorithmException, MalformedURLException {
        // The director is built here from the testbed info, the authority finder and the
        // expiration date, because callSCS and doStitchActions use it directly and expect it to
        // exist once this step has passed.
        director=new StitchingDirector(testbedInfoSource, authorityFinder, expirationDate);
        super.initStitching();
    }


    /**
     * Sends the slice URN and the generated request RSpec to the computation service, requires
     * result code 0, and hands the computed path to the director, which from then on decides which
     * calls to make on which authority.
     */
    @ApiTest.Test(hardDepends = {"initStitching"}, groups={"scs"})
    public void callSCS() throws JFedException {
        assertNotNull(sliceInfo);
        assert(rspecXmlStr!=null);

        StitchingComputationService scs= new StitchingComputationService(logger, jFedPreferences);

        // scsServer is the computation service endpoint chosen during setup; the connection is
        // opened per call.
        SfaConnection con= getSCSConnection(scsServer);
        StitchingComputationService.SCSReply<StitchingComputationService.ComputePathResult> scsReply = scs.computePath(con, sliceInfo.urnString, rspecXmlStr, null);
        assertNotNull(scsReply);

        assertEquals(Integer.valueOf(scsReply.getCode()), Integer.valueOf(0), "SCS call Result code is not 0 but " + scsReply.getCode());
        assertNotNull(scsReply.getValue());
        StitchingComputationService.ComputePathResult computePathResult = scsReply.getValue();
        director.setComputePathResult(computePathResult);

        // After the path is set the director must know at least one authority, have at least one
        // hop left and have pending actions, otherwise doStitchActions would have nothing to run.
        assertTrue(director.getAllAuthorities().size()>0);
        assertTrue(director.getHopsLeft().size()>0);
        assertTrue(director.areAnyActionsLeft());
        // Both sizes are cast to Object so the three-argument Object overload of assertEquals is
        // chosen; the check requires exactly as many hops left as authorities known.
        assertEquals((Object)director.getHopsLeft().size(), (Object)director.getAllAuthorities().size(), "director getHopsLeft().size() != getAllAuthorities().size()  -> "+director.getHopsLeft().size()+" != "+director.getAllAuthorities().size());

    }

    public void setInsecure(){
        handleUntrustedCallback=new BasicConnectionBuilder.INSECURE_TRUSTALL_HandleUntrustedCallback();
    }


    /**
     * Authorities whose allocate succeeded but still need a separate provision call; filled by
     * doStitchActions and emptied by provision.
     */
    List<Server> toProvision= new ArrayList<>();
    /**
     * Authorities whose slivers exist but are not yet confirmed ready; waitForAllReady removes
     * each one as its status turns READY.
     */
    List<Server> toWait= new ArrayList<>();
    /**
     * Authorities whose slivers reached READY, for which describeAllResources later fetches the
     * manifest.
     */
    List<Server> toDescribe= new ArrayList<>();

    /**
     * Executes the director's actions in waves until it reports none left: each wave comes from
     * getStitchActions, each action is run and its result fed back, and the director uses that
     * feedback to produce the next wave, for example allocating a downstream hop only after the
     * VLAN of an upstream hop is known.
     */
    @ApiTest.Test(hardDepends = {"callSCS", "createSlice"},
            groups = {"createslivernowait"})
    public void doStitchActions() throws JFedException, URISyntaxException, NoSuchAlgorithmException {
        assertNotNull(sliceInfo.credentials);

        // The three fixed SSH settings are passed unchanged to every NodeLoginTester created for
        // an allocation below.
        String fixedSshPublicKeyFile = getTestConfig().getProperty("fixed_ssh_public_key_file");
        String fixedSshPrivateKeyFile = getTestConfig().getProperty("fixed_ssh_private_key_file");
        String fixedSshPrivateKeyPassword = getTestConfig().getProperty("fixed_ssh_private_key_password");//used as passphrase for private key

        setInsecure();

        while (director.areAnyActionsLeft()){ // do everything until no actions left
            List<StitchingDirector.StitchAction> stitchActions= director.getStitchActions();
            String stitchActionAuthString="";
            for(StitchingDirector.StitchAction stitchAction : stitchActions)
                stitchActionAuthString+=" "+stitchAction.getServer().getDefaultComponentManagerUrn();
            note("Stitch Actions needed "+stitchActions.size()+" on: "+stitchActionAuthString);
            LOG.info("Stitch Actions needed "+stitchActions.size()+" on: "+stitchActionAuthString);

            // A wave with no actions while the director still claims work left would make the loop
            // spin without progress, so it is reported as fatal.
            if (stitchActions.isEmpty())
                errorFatal("No stitch actions left: implementation bug.");

            for(StitchingDirector.StitchAction stitchAction: stitchActions) { // do stitch actions of this wave
                Server auth = stitchAction.getServer();

                note("Handling StitchAction " + stitchAction.getType() + " on " + auth.getDefaultComponentManagerUrn());
                switch (stitchAction.getType()) {

                    case DELETE:
                        // The stitching director now wants to call delete on this authority, so it was probably reported as failed.

                        AggregateManagerWrapper amWrapper= getAMWrapper(auth);
                        // A failing delete is only non-fatal: the finally block still drops the
                        // authority from both pending lists and informs the director, so the
                        // stitching loop can go on even when the delete call itself threw.
                        try {
                            note("Calling Delete on " + auth.getDefaultComponentManagerUrn() + ", as requested by stitching director.");
                            amWrapper.deleteSliver(sliceInfo.urn, sliceInfo.credentials);
                        } catch (JFedException e){
                            errorNonFatal("amWrapper.deleteSliver threw JFedException: " + e.getMessage()+ " for " + e.getXmlRpcResult());
                        }finally {
                            //sliverswaiting and provisioning if any
                            toWait.remove(auth);
                            // List.remove(Object) removes one matching entry and does nothing when
                            // the authority was never added.
                            toProvision.remove(auth);
                            director.processDeleteResult(auth);
                        }
                        break;
                    case LISTRESOURCES:
                        amWrapper= getAMWrapper(auth);

                        String advertisementRspec=null;
                        // The advertisement is passed to the director even when it is null; only
                        // an exception from listResources ends the test.
                        try {
                            advertisementRspec = amWrapper.listResources(getUserCredentialList(), true);
                            note("Called ListResources on " + auth.getDefaultComponentManagerUrn() + ". " + "Got advertisement RSpec of " + (advertisementRspec==null?"null":advertisementRspec.length()) + " chars");
                            director.processListResourcesResult(auth, advertisementRspec);
                        } catch (JFedException e){
                            errorFatal("amWrapper.listResources threw JFedException: " + e.getMessage()+ " for " + e.getXmlRpcResult());
                        }
                        break;
                    case ALLOCATE:
                        String requestRspec = stitchAction.getRequestRspec();

                        note("   CreateSliver call for " + auth.getDefaultComponentManagerUrn());
                        LOG.info("   CreateSliver call for hop="+stitchAction);
                        LOG.info("   CreateSliver call for auth="+auth.getDefaultComponentManagerUrn());

                        // Each allocate gets a fresh login tester, and put replaces any tester
                        // stored earlier for the same authority, so a retried allocation keys its
                        // login data to the newest key pair.
                        NodeLoginTester nodeLoginTester = new NodeLoginTester(this, fixedSshPublicKeyFile, fixedSshPrivateKeyFile, fixedSshPrivateKeyPassword);
                        nodeLoginTesters.put(auth, nodeLoginTester);

                        List users= new ArrayList<>();
                        UserSpec userSpec=new UserSpec(user.getUserUrnString(),nodeLoginTester.getSshKeyHelper().getSshPublicKeyString());
                        users.add(userSpec);

                        amWrapper=getAMWrapper(auth);

                        String manifestRspec = null;
                        AbstractGeniAggregateManager.AggregateManagerReply reply;
                        try {
                            // With separate allocate and provision no users are sent and no
                            // manifest comes back yet; the createSliver path sends the user's
                            // public key and returns the manifest at once.
                            if (amWrapper.hasSeperateAllocateAndProvision()) {
                                //call allocate
                                amWrapper.allocate(sliceInfo.urn, sliceInfo.credentials, requestRspec, expirationDate);
                                reply=amWrapper.getLastReply();
                            } else {
                                // call createsliver --> manifest is present
                                manifestRspec = amWrapper.createSliver(sliceInfo.urn, sliceInfo.credentials, requestRspec, users, expirationDate);
                                reply=amWrapper.getLastReply();
                            }
                        } catch (AggregateManagerWrapper.VlanUnavailableException e) {
                            reply=(AbstractGeniAggregateManager.AggregateManagerReply) e.getSfaReply();
                        } catch (AggregateManagerWrapper.AnyVlanUnsupportedException e) {
                            reply=(AbstractGeniAggregateManager.AggregateManagerReply) e.getSfaReply();
                        } catch (JFedException e) {
                            // Any other JFedException is tolerated only if it carries a reply the
                            // director can judge; without one the allocation is fatal.
                            reply=(AbstractGeniAggregateManager.AggregateManagerReply) e.getSfaReply();
                            if (reply == null)
                                errorFatal("CreateSliver/Allocate call threw JFedException without reply: " + e.getMessage() + " @ " + auth.getDefaultComponentManagerUrn());
                        }

                        LOG.trace("   Processing result of CreateSliver call for "  + auth.getDefaultComponentManagerUrn());
                        // The director records the outcome for this hop and returns a verdict that
                        // decides what the test does next.
                        StitchingDirector.AllocateVerdict verdict= director.processAllocateResult(stitchAction, reply);

                        // Both GIVEUP and CALLER_DELAYED_RETRY count as failure for this test, so
                        // the assertion below stops the step on either verdict.
                        boolean failure=(verdict== StitchingDirector.AllocateVerdict.GIVEUP || verdict== StitchingDirector.AllocateVerdict.CALLER_DELAYED_RETRY);

                        assertFalse(failure, "Stitching director reported failure for call with reply code="+reply.getGeniResponseCode()+" output="+reply.getOutput());
                        if(!failure)
                            note("Overview of hop data after CreateSliver call: \n"+director.getSuggestedAvailableOverviewsString(), true);
                        // Only an OK verdict moves the authority into a pending list; any other
                        // verdict that is not a failure leaves it alone, and the director can
                        // schedule further actions for it.
                        if (verdict == StitchingDirector.AllocateVerdict.OK){

                            // Authorities using separate allocate and provision wait for the
                            // provision step, whereas createSliver authorities already have
                            // slivers and a manifest, so they go straight to toWait and their
                            // login data is parsed now.
                            if (amWrapper.hasSeperateAllocateAndProvision())
                                toProvision.add(auth);
                            else{
                                toWait.add(auth);

                                //here, manifest becomes available
                                assert (manifestRspec!=null);

                                //parse node data
                                assertFalse(nodeLoginTester.hasParsed());
                                // The manifest from createSliver is parsed right away; for the
                                // other path the manifest is parsed in provision.
                                nodeLoginTester.parseSshInfoFromGeni3ManifestRspec(manifestRspec, auth, null);
                            }
                        }
                        break;
                    default:
                        errorFatal("Stitch Action " + stitchAction + " is not supported by this test.");

                }
            }
        }

        // log parsable info
        try {
            //gather vlans
            Map<String, List<Hop>> hopOverview = director.getHopOverview();
            // Logs one parsable VLAN entry per hop of a listed authority; for example a hop whose
            // authority URN is second in stitchedAuthorityUrns gives key STITCH_AUTH1_VLAN, and
            // hops of authorities not in that list (index -1) are skipped.
            for (List<Hop> hops : hopOverview.values()) {
                for (Hop hop : hops) {

                    //get index to make string smaller
                    int authIndex = stitchedAuthorityUrns.indexOf(hop.getAuthUrn());
                    if (authIndex >= 0) {
                        // An unconfirmed VLAN is null and is logged as the text "null" through the
                        // string concatenation.
                        Integer vlan = hop.getConfirmedVlan();
                        commonAMTest.logParsableInfo("STITCH_AUTH" + authIndex + "_VLAN", vlan + "");
                    }


                }
            }
        }catch(Exception t){
            //only informational data, so exceptions are logged and ignored
            note("BUG: Exception while getting hop overview info (ignored because this is only informational data): "+t.getMessage());
            // The full stack trace goes to the logger while the test note keeps only the message,
            // and the step still passes.
            LOG.error("Ignored exception while processing hop overview.", t);
        }

    }


    /**
     * Calls provisionAndStart on every authority left in toProvision, reusing the public key of
     * the login tester created for it in doStitchActions, and parses the returned manifest for
     * login data.
     */
    @ApiTest.Test(hardDepends = {"doStitchActions"}, groups = {"createsliver"})
    public void provision() throws Throwable {

        for (Server auth :toProvision) {
            try {
                AggregateManagerWrapper amWrapper = getAMWrapper(auth);
                NodeLoginTester nodeLoginTester=nodeLoginTesters.get(auth);

                List userSpecs = new ArrayList<>();
                UserSpec userSpec=new UserSpec(user.getUserUrnString(),nodeLoginTester.getSshKeyHelper().getSshPublicKeyString());
                userSpecs.add(userSpec);


                String manifestRspec = null;
                AbstractGeniAggregateManager.AggregateManagerReply reply;

                try {
                    // A JFedException is only noted; its carried reply is used so the response
                    // code check below decides what happens.
                    manifestRspec = amWrapper.provisionAndStart(sliceInfo.urn, sliceInfo.credentials, userSpecs, expirationDate);
                    note("Called Provision on " + auth.getDefaultComponentManagerUrn());
                    reply=amWrapper.getLastReply();
                } catch (JFedException e) {
                    note("amWrapper.provisionAndStart threw JFedException: " + e.getMessage()+ " for " + e.getXmlRpcResult());
                    reply= (AbstractGeniAggregateManager.AggregateManagerReply) e.getSfaReply();
                }

                // A non-success code is not an error here: no manifest is parsed, but the
                // authority still goes to toWait, where the status poll reports failure.
                if (reply.getGeniResponseCode().isSuccess()) {
                    // parse manifest for login info
                    assert (manifestRspec != null);
                    assert (nodeLoginTester != null);


                    if (nodeLoginTester != null) {
                        // parse SSH login info from manifest rspec
                        final boolean parseFoundLoginInfo = nodeLoginTester.parseSshInfoFromGeni3ManifestRspec(manifestRspec, auth, null);
                        if (!parseFoundLoginInfo) {
                            note("Found no SSH login info in manifest received at " + auth);
                        }
                    }

                }

            } catch (Exception e) {
                errorNonFatal("Error while calling Provision and PerformOperationalAction on " + auth.getDefaultComponentManagerUrn()+".");
                // Any exception is reported and then rethrown, ending provision for all remaining
                // authorities.
                throw e;//fatal
            }
            // Reached only when no exception escaped, so every authority that completes the loop
            // body is polled for readiness.
            toWait.add(auth);
        }
        // Clearing the list makes each authority get provisioned at most once, even if this step
        // runs again.
        toProvision.clear();
    }

    /**
     * Wait until the slivers at all authorities are ready
     * @throws JFedException
     */
    @ApiTest.Test(hardDepends = {"provision", "doStitchActions"},
          groups = {"createsliver"})
    public void waitForAllReady() throws JFedException, URISyntaxException {
        // Polls in rounds 30,000 ms apart with a deadline of 1,200,000 ms, i.e. 20 × 60 × 1000,
        // which matches the 20 minutes named in the timeout message.
        final long timeBetweenChecks=30000L;
        long now=System.currentTimeMillis();
        final long deadline=now+1200000L;//wait max 20 mins

        // At least one authority must be pending; with an empty toWait the loop could never reach
        // its success return.
        assertTrue(toWait.size()>0,"There are no authorities to wait for. (Actively involved count = "+director.getActivelyInvolvedAuthorities()+")");

        while (now < deadline) {

            // Each round iterates over a copy because READY authorities are removed from toWait
            // inside the loop, which would break iteration over the list itself.
            final List<Server> sliverAuthsToCheck = new ArrayList<>(toWait);
            assertTrue(sliverAuthsToCheck.size() > 0);
            for (Server auth : sliverAuthsToCheck) {

                // The deadline is only checked at the top of the while loop, so a round that has
                // started always checks every pending authority.
                now = System.currentTimeMillis();

                LOG.info("   Calling SliverStatus on " + auth.getDefaultComponentManagerUrn() + ". Deadline in: " + (deadline - now) + " ms");

                AggregateManagerWrapper amWrapper = getAMWrapper(auth);
                StatusDetails statusDetails = null;
                AbstractGeniAggregateManager.AggregateManagerReply reply;
                try {
                    statusDetails = amWrapper.status(sliceInfo.urn, sliceInfo.credentials);
                    reply=amWrapper.getLastReply();
                } catch (JFedException e){
                    note("amWrapper.status threw JFedException: " + e.getMessage()+ " for " + e.getXmlRpcResult());
                    reply=(AbstractGeniAggregateManager.AggregateManagerReply) e.getSfaReply();
                }
                // A missing reply, a non-success code or missing status details are each fatal for
                // the whole test, not just for this authority.
                if (reply == null)
                    errorFatal("sliver status call failed (reply == null) " + " @ " + auth.getDefaultComponentManagerUrn());
                if (!reply.getGeniResponseCode().isSuccess())
                    errorFatal("sliver status call failed (code=" + reply.getGeniResponseCode() + ")" + " @ " + auth.getDefaultComponentManagerUrn());
                if (statusDetails == null)
                    errorFatal("sliver status call failed (returned StatusDetails == null) " + " @ " + auth.getDefaultComponentManagerUrn());

                // A FAIL status is reported twice: non-fatal with the status text, then fatal to
                // stop polling.
                if (statusDetails.getGlobalStatus().equals(StatusDetails.SliverStatus.FAIL)) {
                    errorNonFatal("testCreatedSliverBecomesReady -> sliver failed instead of becoming ready: " + statusDetails.getGlobalStatus() + "" + " @ " + auth.getDefaultComponentManagerUrn());
                    errorFatal("sliver failed " + " @ " + auth.getDefaultComponentManagerUrn());
                }
                if (statusDetails.getGlobalStatus().equals(StatusDetails.SliverStatus.READY)) {
                    // remove this auth from toWait list
                    note("testCreatedSliverBecomesReady -> sliver ready: " + statusDetails.getGlobalStatus() + " @ " + auth.getDefaultComponentManagerUrn());
                    toWait.remove(auth);
                    // Ready authorities are queued for describe even when a manifest was already
                    // parsed after createSliver.
                    toDescribe.add(auth);//list of auths to call describe() on for login info the manifest (= call even when amv3)
                    // if toWait is now empty, ALL slivers were ready --> success!
                    if (toWait.isEmpty()) {
                        note("testCreatedSliverBecomesReady -> all slivers ready");
                        // Returning as soon as toWait empties skips the remaining sleep; any
                        // authority still pending leads to another round.
                        return; // everything went OK
                    }
                } else {
                    // leave this auth in toWait list and try again later
                    note("testCreatedSliverBecomesReady -> sliver not ready: " + statusDetails.getGlobalStatus() + "" + " @ " + auth.getDefaultComponentManagerUrn());
                    LOG.info("      Sliver not ready: \"" + statusDetails.getGlobalStatus() + "\". Deadline in: " + (deadline - now) + " ms");
                }
            }

            // no return has been called --> at least one sliver was not ready
            now = System.currentTimeMillis();
            note("testCreatedSliverBecomesReady -> At least one sliver still not ready.  Trying again in 30 seconds...");
            LOG.info("   At least one sliver still not ready. Sleeping for 30 seconds. Deadline in: " + (deadline - now) + " ms");
            try {
                // An interrupted sleep is ignored and the loop just begins the next round earlier;
                // the deadline still bounds the total wait.
                Thread.sleep(timeBetweenChecks);
            } catch (InterruptedException ignored) {
            }
            now = System.currentTimeMillis();
        }

        // timeout exceeded
        errorFatal("Some slivers did not become ready within 20 minutes: "+toWait);

    }

    /**
     * Fetches the manifest of each ready authority that hosts nodes and parses SSH login data from
     * it; one authority's failure is reported non-fatally and the rest still run.
     */
    @ApiTest.Test(hardDepends = {"waitForAllReady"},
            groups = {"createsliver", "nodelogin"})
    public void describeAllResources() throws JFedException {
        for (Server auth : toDescribe) {
            // Authorities that only provide stitched links, not nodes, have no login data and are
            // skipped.
            if (isNodeAuth(auth)) {
                try{
                    final AggregateManagerWrapper amWrapper= getAMWrapper(auth);
                    String manifestRspec = null;

                    AbstractGeniAggregateManager.AggregateManagerReply reply;
                    try {
                        manifestRspec = amWrapper.describe(sliceInfo.urn, sliceInfo.credentials);
                        note("Called describe on " + auth.getDefaultComponentManagerUrn());
                        reply=amWrapper.getLastReply();
                    }
                    catch (JFedException e){
                        note("amWrapper.describe threw JFedException: " + e.getMessage()+ " for " + e.getXmlRpcResult(), true);
                        reply=(AbstractGeniAggregateManager.AggregateManagerReply) e.getSfaReply();
                    }

                    // On a non-success code nothing is parsed, so login data for that authority
                    // comes only from any earlier parse.
                    if (reply.getGeniResponseCode().isSuccess()){
                        assert(manifestRspec!=null);
                        final NodeLoginTester nodeLoginTester=nodeLoginTesters.get(auth);
                        assert(nodeLoginTester!=null);

                        if (nodeLoginTester != null) {
                            // parse SSH login info from manifest rspec
                            final boolean parseFoundLoginInfo=nodeLoginTester.parseSshInfoFromGeni3ManifestRspec(manifestRspec, auth, null);
                            if (!parseFoundLoginInfo){
                                warn("Found no SSH login info in manifest received at "+auth);
                            }
                        }

                    }
                }catch(Exception e){
                    errorNonFatal("Error while calling describe on " + auth.getDefaultComponentManagerUrn() + ". Will continue with others.");
                }
            }
        }
    }

    /**
     * Runs after describeAllResources when that step ran, so the login tester can use manifests
     * parsed there.
     */
    @Override
    @ApiTest.Test(hardDepends = {"waitForAllReady"}, softDepends = {"describeAllResources"}, groups = {"nodelogin"})
    public void loginAndPing() throws JFedException, IOException {
        super.loginAndPing();
    }

    /**
     * Only createSlice is a hard dependency; the later steps appear only as soft dependencies, so
     * deletes can still be ordered after them when they ran.
     */
    @Override
    @ApiTest.Test(hardDepends = {"createSlice"}, softDepends = {"loginAndPing", "doStitchActions", "waitForAllReady", "describeAllResources"}, groups = {"createsliver", "nodelogin"})
    public void callDeletes() throws JFedException {
        super.callDeletes();
    }
}
