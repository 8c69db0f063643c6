/*
 * Runs one ListResources monitoring test against a single testbed and turns the reply into a
 * TestResult. runTestCall gets the testbed from the test parameters and hands the network work to
 * the static callListResources. That method loads the user's key material, builds the jFed
 * wrappers through a Guice injector, calls GetVersion to choose an advertisement RSpec type,
 * fetches a user credential and calls ListResources. runTestCall then pretty-prints and saves the
 * returned RSpec, counts nodes, raw machines, VM slots, OpenFlow datapaths and IPv4 addresses, and
 * maps the node count to a status. Everything logged to the CallReport state ends up in the HTML
 * and XML call logs and in the result text.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testCalls;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.fedmon.origins_service.WebServiceAccess;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestResult;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.Testbed;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.User;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.BasicSshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.stitching.VlanRange;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.jfed.util.XmlRpcPrintUtil;
import be.zalbera.ilabt.jfed.util.XmlUtil;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * This test wraps calling "ListResources" on a single site, using the jFed lowlevel API.
 * 
 * It first calls GetVersion and fetches the user credential, then calls ListResources
 * and counts the resources in the returned advertisement RSpec.
 */
public class ListResourcesWrapper extends TestCall {

	/**
	 * Keeps the authority model, authority finder and call report helpers for runTestCall and
	 * callListResources; the superclass keeps the test instance, definition, testbed and user
	 * maps.
	 */
	public ListResourcesWrapper(final TestInstance test, final TestDefinition testDefinition, final Map<String, Testbed> testbeds, final Map<String, User> users,
			final Properties prop, final boolean isLoadTest, final AuthorityListModel authorityListModel, final AuthorityFinder authorityFinder,
			final CallReportFactory callReportFactory, final CallReportWriter callReportWriter, final WebServiceAccess webServiceAccess) {
		super(test, testDefinition, testbeds, users, prop, isLoadTest, webServiceAccess);
		this.authorityListModel = authorityListModel;
		this.authorityFinder = authorityFinder;
		this.callReportFactory = callReportFactory;
		this.callReportWriter = callReportWriter;
	}

	/**
	 * Builds the result in stages: call the AM, count the advertisement, write the call logs, then
	 * build the TestResult. status1 is the outcome that gets reported, and subresults collects
	 * extra key/value output that is attached at the end.
	 */
	@Override
	public TestResult runTestCall() throws InterruptedException {
		
		final HashMap<String, String> subresults = new HashMap<>();
		
		// Every debug, info, warn and error message below goes to this report state, so the order
		// of these calls is the order of lines in the call logs and in the result text.
		final CallReport callReport = callReportFactory.createCallReport("ListResources Call Details", "ListResources");
		final CallReport.State reportState = callReport.getCurState();
		
		reportState.debug("Starting ListResources at " + new Date());
		
		//actual call...
		
		ListResourcesResult listResourcesResult = null;
		
		// The jFed logger forwards the low-level call results to the report state, so the XML-RPC
		// calls made by the wrappers show up in the same call report.
		final be.zalbera.ilabt.jfed.log.Logger logger = new be.zalbera.ilabt.jfed.log.Logger();
		logger.addResultListener(reportState);
		 

	
		// The "testbed" parameter must be a key of the testbeds map, because getUrn is called on
		// the lookup result without a null check.
		final String testbedName = testInstance.getParameter("testbed");
		final Testbed testbed = testbeds.get(testbedName);
		final String testbedUrn = testbed.getUrn();
		
		// A parameter that is missing from both the instance and the definition gives null, which
		// is treated as false, so no proxy is used.
		final Boolean useUserProxyOpt = testInstance.getBooleanParameterOrDefault("use-user-proxy", testDefinition);
		final boolean useUserProxy;
		if (useUserProxyOpt != null){useUserProxy = useUserProxyOpt;}else{useUserProxy = false;}
		
		// The testbed URN must match an authority exactly. Otherwise the test aborts with a
		// RuntimeException before any call report file is written.
		final SfaAuthority targetAuth = authorityListModel.getByUrnExact(testbedUrn);
		if (targetAuth == null) {
			reportState.error("Fatal error: Could not find target authority \"" + testbedUrn + "\"");
			throw new RuntimeException("Fatal error: Could not find target authority \"" + testbedUrn + "\"");
		}
		
		
		
		
		final TestResult.ResultStatus status;
		
		// This flag controls both the available argument passed to ListResources and the way the
		// loop below counts nodes. While it is true, all nodes are requested and unavailable ones
		// are counted only in the totals.
		boolean requestAndCountAll = true; //TODO: SHOULD NOT BE HARDCODED.
		
		
		try {
			if (requestAndCountAll) {
				// The available argument is the negation of requestAndCountAll, so false here asks
				// the AM for the full advertisement rather than only free nodes.
				listResourcesResult = callListResources(testInstance, testDefinition, users, authorityListModel, authorityFinder, reportState, testbedUrn, logger,
				     false,useUserProxy);
			} else {
				listResourcesResult = callListResources(testInstance, testDefinition, users, authorityListModel, authorityFinder, reportState, testbedUrn, logger,
						true,useUserProxy);
			}
		} catch (final JFedException e) {
			status = TestResult.ResultStatus.FAILURE;
			reportState.error("Caught JFedException", e);
		} catch (final IOException e) {
			status = TestResult.ResultStatus.FAILURE;
			reportState.error("Caught IOException", e);
		} catch (final InterruptedException e) {
			// InterruptedException is rethrown so that interrupting the test stops it, instead of
			// turning into a FAILURE result.
			throw e;
		} catch (final Throwable e) {
			status = TestResult.ResultStatus.FAILURE;
			reportState.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
			LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
		}
		
		
		
		
		//test success / fail handling and counting
		
		TestResult.ResultStatus status1;
		
		// A null result means the call threw, which is a FAILURE. A cancelled result means the
		// user credential could not be fetched, which gives CANCELLED.
		if (listResourcesResult == null || listResourcesResult.cancelled) {
			if (listResourcesResult != null && listResourcesResult.cancelled) {
				status1 = TestResult.ResultStatus.CANCELLED;
			}
			else {
				status1 = TestResult.ResultStatus.FAILURE;
			}
		} else {
			//we have results, process them
			try {
				String rspec = listResourcesResult.rspec;
				final TypeAndVersion advRspecTypeAndVersion = listResourcesResult.version;
				
				// -1 means "not counted". The counters that stay negative are reported as "" or
				// "-1" in the subresults below.
				int count = -1;  //number of nodes
				int countTotal = -1; //number of nodes
				int countRaw = -1; //number of raw (exclusive) nodes, availability based
				int countIpv4 = -1; //number of IPV4s, availability based
				int countOpenflow = -1; //number of openflow data paths, availability based
				int countVm = -1; //number of VMs, availability based
				
				int countRawTotal = -1;
				int countVmTotal = -1;
				int countIpv4Total = -1; 
				int countOpenflowTotal = -1; 
				
				
				int skippedCount = -1;
				
				// Only a geni 3 advertisement with content is counted. The comparison goes through
				// TypeAndVersion.equals, so it ignores case.
				if (rspec == null || !advRspecTypeAndVersion.equals(geni3)) {
					if ((rspec == null && advRspecTypeAndVersion.equals(geni3))) {//no RSpec in the reply
						subresults.put("count", "-1");
						status1 = TestResult.ResultStatus.FAILURE;
						reportState.debug("\n\nDid not find Advertisement RSpec in ListResources reply: ListResources " + status1 + "");
					}
					else {// advRspecType was a recognized but unsupported type
						//FIXME may give false-positives
						
						subresults.put("count", "-1");
						// Any other advertisement type that GetVersion offered is reported as
						// SUCCESS with count "-1", because this code cannot parse it.
						status1 = TestResult.ResultStatus.SUCCESS;
                        reportState.debug("\n\nType of Advertisement RSpec in ListResources reply is not supported (" + advRspecTypeAndVersion + ")" +
                        		" -> treating ListResources call as " + status1 + "");
					}
				} else {
					try {
					reportState.debug("Found Advertisement RSpec in ListResources reply. size=" + rspec.length());
					
					//clean rspec (add line breaks) so that it can be easily read when it is downloaded from the webserver
					
					
					
					//pretty print, without XML declaration
					final Document document = XmlUtil.parseXmlFromString(rspec,false);
					DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
				    DOMImplementationLS impl = 
				        (DOMImplementationLS) registry.getDOMImplementation("LS");
				    LSSerializer writer = impl.createLSSerializer();
				    writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
				    writer.getDomConfig().setParameter("xml-declaration", false); 
				    rspec = writer.writeToString(document);
					
					
					//write rspec to file so that it can both be included in result and served by the webserver as seperate file
					final String rspecFilename = makeTestOutputDir() + "rspec.txt";
					subresults.put("rspecFile", rspecFilename);
					final PrintWriter pw = new PrintWriter(rspecFilename, "UTF-8");
					pw.write(rspec);
					pw.close();
					final String rspecUrl = makeTestOutputAbsUrlPath() + "rspec.txt";
					subresults.put("rspecUrl", rspecUrl);
					
					
					

					// These sets only feed the summary log lines. A hardware type name can end up
					// in both the implicit and the counted set if different nodes use it.
					Set<String> explicitSkippedHwTypes = new HashSet<String>();
					Set<String> implicitSkippedHwTypes = new HashSet<String>();
					Set<String> countedHwTypes = new HashSet<String>();
					
					//count nodes
					final RspecSource rspecSource = new AdvertisementRspecSource(rspec, ModelRspecType.BASIC);
					try {
					final ModelRspec modelRspec = rspecSource.getModelRspec();
					if (modelRspec == null)
						throw new RuntimeException("Failed to create modelRspec");
					if (modelRspec.getNodes() == null)
						throw new RuntimeException("Created modelRspec has null node list");
					
					reportState.debug("Advertisement RSpec node count="+modelRspec.getNodes().size()+"  link count="+modelRspec.getLinks().size());
					
					// These flags record whether any node carried the available or exclusive
					// attributes at all. They are logged to help explain the counts.
					boolean debugHasAvailable = false;
					boolean debugExclusive = false;
                    boolean debugExclusiveTrue = false;
                    boolean debugExclusiveFalse = false;
					
					
					try {

						
						// All node counters start at 0 only once parsing has succeeded, so a parse
						// failure leaves them at -1.
						count = 0;
						countTotal = 0;
						skippedCount = 0;
						countRaw = 0;
						countRawTotal = 0;
						countVm = 0;
						countVmTotal = 0;
						
						// Each node starts by counting as one raw machine and zero VMs. Its
						// hardware types can only switch counting off or supply a slot count from
						// type_slots.
						for (RspecNode n : modelRspec.getNodes()) {
							//skip unavailable
							if (!requestAndCountAll) { 
							if (n.getAvailable() == Boolean.FALSE) {
								reportState.warn("We requested only available nodes, but got a node that was not available. The node will be ignored. component_id=" + n.getComponentId());
								countTotal++;
								continue;
							}
							}
							
							if (n.getExclusive() != null) {
								debugExclusive  = true;
								if (n.getExclusive())
									debugExclusiveTrue = true;
								else
									debugExclusiveFalse = true;
							}
							if (n.getAvailable() != null) {
								debugHasAvailable = true;
							}
							
							boolean doCount = true;
							boolean doCountTotal = true;
							
							
							
							Integer curCount = null;
							
							boolean doCountRaw = true;
							boolean doCountRawTotal = true;
							
							boolean doCountVm = true;
							boolean doCountVmTotal = true;
							int curCountRaw = 1;
							int curCountRawTotal = 1;
							int curCountVm = 0;
							int curCountVmTotal = 0;
							
														
							// With a full request, an unavailable node still adds to countTotal,
							// countRawTotal and countVmTotal, but not to the available counts.
							if (requestAndCountAll&& n.getAvailable() == Boolean.FALSE) {
								doCount = false;
								doCountVm = false;
								doCountRaw = false;
							}
							
							// hwTypeNames collects every named type of the node, so the node's
							// whole type set is logged under counted or implicitly skipped.
							final Set<String> hwTypeNames = new HashSet<>();
							if (n.getHardwareTypes() != null) {
								// The checks below only clear flags or overwrite slot counts. When
								// several types carry type_slots, the last one wins and a warning
								// is logged.
								for (HardwareType hwType : n.getHardwareTypes()) {
									String hwTypeName = hwType.getName();
									if (hwTypeName != null)
										hwTypeNames.add(hwTypeName);
									
									//Skip switches and other hardware types that are not nodes
									if (hwTypeName != null && (hwTypeName.equalsIgnoreCase("switch") || hwTypeName.equalsIgnoreCase("SWITCHPORT") ||
											hwTypeName.equalsIgnoreCase("ipv4") ||
											hwTypeName.equalsIgnoreCase("orca-iscsi-luns") ||
											hwTypeName.equalsIgnoreCase("orca-transit-net-vlan") || //TODO: is this needed
											hwTypeName.toLowerCase().startsWith("interconnect"))) {
										// A node with any of these non-node types is excluded from
										// every count and from every total. It is still counted in
										// skippedCount.
										doCount = false;
										doCountTotal = false;
										doCountVm = false;
										doCountRaw = false;
										doCountVmTotal = false;
										doCountRawTotal = false;
										explicitSkippedHwTypes.add(hwTypeName);
									}
									
									
									//shared nodes (exclusive=false): not counted as raw, the VM count comes from the type_slots of the "pcvm" hardware type
									if (n.getExclusive() == Boolean.FALSE) {
										doCountRaw = false;
										doCountRawTotal = false;
										
										if (hwType.hasTypeSlots() && hwType.getTypeSlotsInt() != null && hwTypeName.equalsIgnoreCase("pcvm")) {
											if (curCount != null && hwType.getTypeSlotsInt().intValue() != curCount.intValue()) {
												LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
												reportState.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
											}
											curCount = hwType.getTypeSlotsInt();
											curCountVm = hwType.getTypeSlotsInt();
											curCountVmTotal = curCountVm;
											
											// The VM total is replaced by a fixed maximum for two
											// testbeds chosen by their authority name.
											if (targetAuth.getNameForUrn().equals("wall2.ilabt.zalbera.be") || targetAuth.getNameForUrn().equals("wall1.ilabt.zalbera.be")) {
												curCountVmTotal = 40;//hardcoded VM maximum for these testbeds
											}
											if (targetAuth.isType("instageni")) {
												curCountVmTotal = 100;//hardcoded VM maximum for instageni
											}
											
											// Because doCount and doCountTotal become false, a
											// pcvm node adds nothing to count or countTotal. It is
											// counted under skippedCount and its types are listed
											// as implicitly skipped.
											doCount = false;//already final
											doCountTotal = false;//already final
										}
									}
									
									//exclusive nodes are not counted as VMs
									if (n.getExclusive() == Boolean.TRUE) {
										doCountVm = false;
										doCountVmTotal = false;
									}
									
									
									//orca-vm-cloud: the VM count comes from the type_slots
									if (hwType.hasTypeSlots() && hwType.getTypeSlotsInt() != null && hwTypeName.equalsIgnoreCase("orca-vm-cloud")) {
										if (curCount != null && hwType.getTypeSlotsInt().intValue() != curCount.intValue()) {
											LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
											reportState.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
										}
										curCount = hwType.getTypeSlotsInt();
										curCountVm = hwType.getTypeSlotsInt(); 
										curCountVmTotal = 40; //HARDCODED 40; TODO: FIX this
										
										doCountRaw = false;
										doCountRawTotal = false;
									}
									
								}
							}
							
							//update counts
							
							if (doCountRaw) 
								countRaw += curCountRaw;
							if (doCountRawTotal)
								countRawTotal += curCountRawTotal;
							
							
							// curCountVm is still 0 unless a slot-bearing type was found, so
							// ordinary nodes add nothing to the VM numbers.
							if (doCountVm)
								countVm += curCountVm;
							// If a node offers more VMs than the fixed maximum, the maximum is
							// raised to match. For example, 50 slots against a maximum of 40 adds
							// 50 to countVmTotal.
							if (doCountVmTotal) {
								if (curCountVm > curCountVmTotal) {
									reportState.warn("More VMs available (" + curCountVm + ") than " +
											"supposed maximum (" + curCountVmTotal + ") -> Will fix by updating max");
									curCountVmTotal = curCountVm;
								}
								countVmTotal+=curCountVmTotal;
							}
							
							
							// A node counts as curCount, or as 1 when no slot type was seen. For
							// example, an available exclusive "pc" node adds 1 to count, and an
							// unavailable one adds 0 and raises skippedCount.
							if (doCount) {
								countedHwTypes.addAll(hwTypeNames);
								count += (curCount == null ? 1 : curCount);
							} else {
								implicitSkippedHwTypes.addAll(hwTypeNames);
								skippedCount++;
							}
							
							// countTotal is computed the same way but ignores availability, so it
							// is always at least the node part of count.
							if (doCountTotal) {
								countTotal += (curCount == null ? 1 : curCount);
							}
							
						}
					} catch (Throwable e) {
						LOG.warn("Something went wrong while trying to ignore certain hardware types." +
								" This error can be ignored but it might cause a bad count.", e);
						reportState.warn("Something went wrong while trying to ignore certain hardware types. " +
								"This error can be ignored but it might cause a bad count.", e);
						
						// When the loop fails, count and countTotal fall back to the raw node list
						// size. The raw, VM and skipped counters keep whatever partial values they
						// had reached.
						count = modelRspec.getNodes().size();
						countTotal = modelRspec.getNodes().size();
					}
					
					// These summary lines go into the call report. They are the main aid when a
					// count looks wrong.
					reportState.info("           Counted Hardware Types: " + countedHwTypes);
					reportState.info("Implicitly Skipped Hardware Types: " + implicitSkippedHwTypes);
					reportState.info("Explicitly Skipped Hardware Types: " + explicitSkippedHwTypes);
					reportState.debug("Advertisement RSpec nodes have available: " + debugHasAvailable);
					reportState.debug("Advertisement RSpec nodes have exclusive: " + debugExclusive +
							(debugExclusive ? (" hasTrue="+ debugExclusiveTrue + " hasFalse="+debugExclusiveFalse) : ""));
					reportState.info("Result count=" + count + " countTotal=" + countTotal + " skippedCount=" + skippedCount);
					reportState.info("Result count raw " + countRaw + " of " + countRawTotal);
					reportState.info("Result count  VM " + countVm + " of "  + countVmTotal);
				    
					
					
					//count data paths
					
					countOpenflow = 0;
					countOpenflowTotal = 0;
					// Each OpenFlow datapath with a dpid adds 1 to count as well as to the
					// OpenFlow counters, so an advertisement with only datapaths still gets a
					// positive count.
					final List<? extends OpenflowDataPath> openflowDataPaths = modelRspec.getOpenflowDataPaths();
					for (final OpenflowDataPath dp: openflowDataPaths) {
						if (dp.getDpid() != null) {
							count++;
							countOpenflow++;
							countOpenflowTotal++;
						}
					}
					
					//count ipv4 routable addresses
					
				    countIpv4 = -1;
					countIpv4Total = -1;
					// The IPv4 numbers come straight from the model and stay -1 when the
					// advertisement does not give them.
					if (modelRspec.getRoutableAddressesAvailable() != null) {
						countIpv4 = modelRspec.getRoutableAddressesAvailable();
					}
					if (modelRspec.getRoutableAddressesConfigured() != null) {
						countIpv4Total = modelRspec.getRoutableAddressesConfigured();
					}
					
				
				
				
				
				} catch (final Throwable t) {
					// If the model-based counting throws, count and countTotal are taken instead
					// from the basic node info of the string RSpec, after checking that it is
					// well-formed and valid.
					LOG.error("Error counting in Advertisement RSpec. Falling back to BasicStringRspec method.\n", t);
					reportState.error("\nError counting in Advertisement RSpec (" + t.getMessage() + "). Falling back to BasicStringRspec method.");
					
					try {
					
					final BasicStringRspec stringRspec = rspecSource.getStringRspec();
					if (stringRspec == null)
						throw new RuntimeException("Failed to create stringRspec");

					if (!stringRspec.isWellFormed())
						throw new RuntimeException("RSpec is not well formed XML");
					if (!stringRspec.isValidRspec())
						throw new RuntimeException("RSpec is not valid XML");
					
					final List<BasicStringRspec.BasicNodeInfo> nodeInfos = stringRspec.getBasicNodeInfo();
					if (nodeInfos == null)
						throw new RuntimeException("Created stringRspec has null nodeInfos list");
					
					count = nodeInfos.size();
					countTotal = nodeInfos.size();
					
					} catch (final Throwable t2) {
						LOG.error("Error counting using fallback, in Advertisement RSpec\n", t2);
						reportState.error("\nError counting in Advertisement RSpec (" + t2.getMessage() + "). Both ModelRspec and BasicStringRspec methods failed.");
						// Only count is reset when both methods fail, so the status below becomes
						// FAILURE.
						count = -1;
					}
				}
					reportState.debug("\nCounted " + count + " nodes in Advertisement RSpec");
					// The counts become string subresults. In the else branch, where only
					// available nodes were requested, the totals stay empty because they would not
					// reflect the whole testbed.
					subresults.put("count", "" + count);
					subresults.put("countTotal", "" + countTotal);
					
					if (requestAndCountAll) {
						subresults.put("countRawAvailable", "" + countRaw);
						subresults.put("countRawTotal", "" + countRawTotal);
						
						subresults.put("countVmAvailable", "" + countVm);
						subresults.put("countVmTotal", "" + countVmTotal);
					} else {
						subresults.put("countRawAvailable", "" + countRaw);
						subresults.put("countRawTotal", "");
						
						subresults.put("countVmAvailable", "" + countVm);
						subresults.put("countVmTotal", "");
					}
					// A negative value, meaning "not known", is written as an empty string rather
					// than as a number.
					if (countIpv4 >= 0) 
						subresults.put("countIpv4Available", "" + countIpv4);
					else
						subresults.put("countIpv4Available", "");
					if (countIpv4Total >= 0) 
						subresults.put("countIpv4Total", "" + countIpv4Total);
					else
						subresults.put("countIpv4Total", "");
					
					if (countOpenflow >= 0) 
						subresults.put("countOpenflowAvailable", "" + countOpenflow);
					else
						subresults.put("countOpenflowAvailable", "");
					if (countOpenflowTotal >= 0) 
						subresults.put("countOpenflowTotal", "" + countOpenflowTotal);
					else
						subresults.put("countOpenflowTotal", "");
					
					
					status1 = null;
					
					// Node count to status: above 0 is SUCCESS, 0 is WARNING, below 0 is FAILURE.
					// These cover every int, so status1 is never left null here.
					if (count > 0) {
						 status1 = TestResult.ResultStatus.SUCCESS;
					}
					
				    if (count == 0) {
					     status1 = TestResult.ResultStatus.WARNING;
				    }
					
					if (count < 0) {
					     status1 = TestResult.ResultStatus.FAILURE;
					}
					
					// For the "bristol_openflow" testbed, a count of -1 is forced to SUCCESS after
					// the generic mapping.
					if (count == -1 && testInstance.getParameter("testbed").equalsIgnoreCase("bristol_openflow")) {
						status1 = TestResult.ResultStatus.SUCCESS;
						LOG.warn("HARDCODED SPECIAL CASE: Forcing test to SUCCESS for bristol_openflow if count == -1");
						reportState.debug("HARDCODED SPECIAL CASE: Forcing test to SUCCESS for bristol_openflow if count == -1");
					}
					
					reportState.debug("Interpretted node count as " + status1 + "");
					} catch (final Exception e) {
						// Any exception while processing the advertisement, including an I/O error
						// writing the RSpec file, makes the test a FAILURE. The stack trace is
						// kept in the report.
						LOG.error("Caught exception while processing advertisement", e);
						status1 = TestResult.ResultStatus.FAILURE;
						reportState.debug("Caught exception while processing advertisement:\n" + TextUtil.exceptionToString(e) + "");
					}
				}
			} catch (final Throwable e) {
				// This catches failures outside the inner handler, such as a null version in the
				// branch test above, and turns them into a FAILURE.
				status1 = TestResult.ResultStatus.FAILURE;
				reportState.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
				LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
			}
			
			reportState.debug("Finished ListResources at " + new Date() + "");
		}
		
		
		
		// write the call log files
		
		final String callsOutputXmlFileName = makeTestOutputDir() + "call_log.xml";
		// Both call logs go into the test output directory, and matching URLs are built so the web
		// server can serve them.
		final String callsOutputHtmlFileName = makeTestOutputDir() + "call_log.html";
		
		final String callsOutputXmlUrl = makeTestOutputAbsUrlPath() + "call_log.xml";
		final String callsOutputHtmlUrl = makeTestOutputAbsUrlPath() + "call_log.html";
		
		final File callsOutputXmlFile = new File(callsOutputXmlFileName);
		final File callsOutputHtmlFile = new File(callsOutputHtmlFileName);
		
		
		try {
			// A failed write is only logged, not rethrown. Because the HTML is written first, an
			// HTML error still shows up in the XML log and in the result text.
			callReport.toHtmlFile(callsOutputHtmlFile, false);
		} catch (final Throwable e) {
			reportState.error("Error writing HTML report to \"" + callsOutputHtmlFileName + "\"", e);
		}
				
		
		try {
			callReportWriter.writeCallReport(callReport, callsOutputXmlFile, false);
		} catch (final Throwable e) {
			reportState.error("Error writing XML report to \"" + callsOutputXmlFileName + "\"", e);
		}
		
		
		//compose simplistic textversion from log entries as the "resulttext"
		
		String resultLog = "";
		// The result text is every report line as "TYPE  text", followed by the stack trace when
		// there is one. It is built after the log writes, so write errors are included.
		for (LogOutput.LogEntry logLine: reportState.getLogLines()) {
			resultLog += logLine.getType() + "  " + logLine.getText() + "\n";
			if (logLine.getExceptionStackTrace() != null) {
				resultLog += logLine.getExceptionStackTrace() + "\n";
			}
		}
		
		//return call result
		final TestResult testResult = handleResults(resultLog, 0);
		
		//extra output
		for (Map.Entry<String, String> e: subresults.entrySet()) {
			// All collected subresults are attached first, then the call log locations.
			testResult.addSubResult(e.getKey(), e.getValue());
		}
		testResult.addSubResult("callXmlLogFile", callsOutputXmlFileName);
		testResult.addSubResult("callXmlLogUrl", callsOutputXmlUrl);
		testResult.addSubResult("callHtmlLogFile", callsOutputHtmlFileName);
		testResult.addSubResult("callHtmlLogUrl", callsOutputHtmlUrl);
		
		
		//older names for the call log
		testResult.addSubResult("callLogFile", callsOutputHtmlFileName);
		// The call log also stays available under its older subresult names, pointing to the HTML
		// version.
		testResult.addSubResult("callLogUrl", callsOutputHtmlUrl);
		
		
		//set real status, overrides status set by handleResults()
		testResult.setSummary(status1);
		// The setSummary call just above replaces the status that handleResults derived from exit
		// value 0, so status1 is the real outcome.
		return testResult;
	}
	
	@Override
	protected TestResult handleResults(final String consoleOutput, final int returnValue) {
		// There is no process output to interpret, so the basic result from the superclass is used
		// and its status is overwritten afterwards.
		return createBasicTestResult(consoleOutput, returnValue);
	}
	

	
	
	private final static Logger LOG = LoggerFactory.getLogger(ListResourcesWrapper.class);
	
	/**
	 * Holds what callListResources got from the AM. The two-argument constructor marks a completed
	 * call, and the no-argument one marks a cancelled call with no RSpec or version.
	 */
	public static class ListResourcesResult {
		public final String rspec;
		public final TypeAndVersion version;
		public final boolean cancelled;
		public ListResourcesResult(final String rspec, final TypeAndVersion version) {
			this.rspec = rspec;
			this.version = version;
			this.cancelled = false;
		}
		public ListResourcesResult() {
			this.rspec = null;
			this.version = null;
			this.cancelled = true;
		}
	}
	
	/**
	 * The authority model resolves the testbed and user authority URNs. The finder lets the user's
	 * URN and authority be derived from the certificate.
	 */
	private final AuthorityListModel authorityListModel;
	private final AuthorityFinder authorityFinder;
	private final CallReportFactory callReportFactory;
	private final CallReportWriter callReportWriter;
	
	/**
	 * geni 3 is both the preferred advertisement version for GetVersion and the only format
	 * runTestCall counts.
	 */
	public static final TypeAndVersion geni3 = new TypeAndVersion("geni", "3");
	
	/**
	 * Performs GetVersion, credential retrieval and ListResources as the user named by the test
	 * parameters. It returns a cancelled result only when the credential fetch throws a
	 * JFedException. Other JFedException, IOException and InterruptedException cases propagate to
	 * the caller.
	 */
	public static ListResourcesResult callListResources(final TestInstance testInstance, final TestDefinition testDefinition, 
			final Map<String, User> users, 
			final AuthorityListModel authorityListModel, final AuthorityFinder authorityFinder, 
			final CallReport.State reportState, final String testbedUrn, final be.zalbera.ilabt.jfed.log.Logger logger, boolean available, boolean useUserProxy)
					throws JFedException, IOException, InterruptedException {
		// These preconditions are checked only when assertions are enabled. Without them, a
		// missing user or authority shows up later as an exception.
		assert testInstance != null;
		assert users != null;
		assert authorityListModel != null;
		assert reportState != null;
		assert testbedUrn != null;
		assert logger != null;

		// The lookup is repeated here because this method is static and callable on its own. The
		// same rule applies: an unknown URN aborts the test.
		final SfaAuthority targetAuth = authorityListModel.getByUrnExact(testbedUrn);
		if (targetAuth == null) {
			reportState.error("Fatal error: Could not find target authority \"" + testbedUrn + "\"");
			throw new RuntimeException("Fatal error: Could not find target authority \"" + testbedUrn + "\"");
		}

		
		// The "user" parameter, or the definition's default, must be a key of users.
		final String username = testInstance.getParameterOrDefault("user",testDefinition);
		assert username != null;
		
		//get user
		final User dbUser = users.get(username);
		assert dbUser != null : "User not found: \"" + username + "\"";
		assert dbUser.getUserauthorityurn() != null : "No authority for user \"" + username + "\"";
		SfaAuthority userAuthority = authorityListModel.getByUrnExact(dbUser.getUserauthorityurn());
		// The user's URN starts unset and is filled in from the certificate by
		// deriveUserAndAuthFromPemContent, which must run before getUserUrn is used.
		final GeniUrn userUrn = null; //null: not known yet, derived from the certificate below
		
		// One PEM file holds both the certificate and the private key, so the same File is passed
		// for both.
		File certificateKeyFile = new File(dbUser.getPemkeyandcertfilename());
		File privateKeyFile = certificateKeyFile;
		
		String keyCertContent = IOUtils.fileToString(certificateKeyFile);
		// The whole content of the password file, including any trailing newline, becomes the key
		// password.
		char[] keyPass = IOUtils.fileToString(new File(dbUser.getPasswordfilename())).toCharArray();
		
		
		// The SimpleGeniUser is put into the injector through DirectUserModule, so every wrapper
		// created below acts as this user.
		SimpleGeniUser user = new SimpleGeniUser(userAuthority , userUrn, keyCertContent, keyPass, certificateKeyFile, privateKeyFile);
		//Derive URN from cert
		user.deriveUserAndAuthFromPemContent(authorityFinder);

		
		//TODO: inject from factory

		//Construct Guice injector for manual injection
		
		Injector injector= Guice.createInjector(new BasicAuthoritiesModule(), new DirectUserModule(user), new PreLoginCoreModule(), 
				new PostLoginCoreModule(), new CorePreferencesModule());

		// The AM wrapper is bound to the target authority and the credential wrapper to the user's
		// authority. Both report through the same jFed logger.
		AggregateManagerWrapper amWrapper = injector.getInstance(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory.class).create(logger, targetAuth);
		
		AutomaticUserAndSliceApiWrapper credWrapper = injector.getInstance(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class).create(logger);
		
		// When a proxy is requested but the user's authority lists none, only a warning is logged
		// and the connections stay direct.
		if (useUserProxy) {
			SfaAuthority userAuth = user.getUserAuthority();
			if (userAuth.getProxies().isEmpty()) {
				reportState.warn("This logged in user's authority does not have a proxy that jFed can use.");
			} else {
				// The first proxy of the user authority is used, with the first port of its port
				// range.
				SfaAuthority.ProxyInfo authProxyInfo = userAuth.getProxies().get(0);
				VlanRange portRange = new VlanRange(authProxyInfo.getPortRange());
				Integer port = portRange.getFirst();
				
		        SshKeyInfo userSshKeyInfo = new BasicSshKeyInfo(user.getPublicKey(), user.getPrivateKey());
		        
		        // The SSH proxy logs in with the user's URN resource name and key pair, and checks
		        // the proxy's host key.
		        JFedConnection.ProxyInfo proxyInfo = new JFedConnection.SshProxyInfo(
		        	authProxyInfo.getHostname(), 
		        	port,
		        	user.getUserUrn().getEncodedResourceName(), 
		        	userSshKeyInfo, 
		        	authProxyInfo.getHostKey(),
	        		true);
		        reportState.info("Using proxy for SA and AM connections: " + proxyInfo);
		        // The proxy is set on the injector's connection pool before any call is made, so
		        // GetVersion, the credential call and ListResources all go through it.
		        injector.getInstance(SfaConnectionPool.class).setDefaultProxy(proxyInfo);
			}
		}
		
		//
		// GetVersion
		//
		reportState.debug("Will call GetVersion");
		
		// The raw XML-RPC reply is parsed only for its advertisement RSpec versions.
		final Hashtable getVersionRes = amWrapper.getVersion();
		final TypeAndVersion advRspecTypeAndVersion = getBestSupportedAdvertismentVersion(getVersionRes, geni3);
		
		assert advRspecTypeAndVersion != null;
		reportState.debug("  GetVersion geni_ad_rspec_versions parsing -> best matching advertisement RSpec type is: "
				+ advRspecTypeAndVersion + ". It will be used in the ListResources call.");
			
		
		
		
		
		//
		// Request (and get) temporary credential
		//
		reportState.debug("Will get User Credential form user authority");
		// The credential fetch retries inside the wrapper. A JFedException that still escapes
		// becomes a cancelled result, not a failure.
		final List<AnyCredential> cred;
		try {
			cred = credWrapper.getUserCredentialsWithRetry(logger, user.getUserUrn());
			reportState.debug("  Got " + cred.size() + " credential(s) from user authority");
		} catch (final JFedException e) {
			LOG.error("Error while fetching credential. Will CANCEL this result.",e);
			reportState.error("Error while fetching credential. Will CANCEL this result.",e);
			return new ListResourcesResult();
		}

		reportState.debug("Will call ListResources on \"" + targetAuth.getUrn() + "\"");
		// call ListResources
		
		final String rspec;
		// The advertisement is requested in the type and version chosen from GetVersion. The
		// returned string is handed back unchanged.
		rspec = amWrapper.listResources(cred, available, advRspecTypeAndVersion.getType(), advRspecTypeAndVersion.getVersion());
		
		//we have a result, pass it on:
		return new ListResourcesResult(rspec, advRspecTypeAndVersion);
	}
	
	

	/**
	 * An RSpec type and version pair whose comparison ignores case, such as "GENI" "3" and "geni"
	 * "3".
	 */
	public static class TypeAndVersion {
		private final String type;
		private final String version;
		
		public TypeAndVersion(final String type, final String version) {
			this.type = type;
			this.version = version;
		}

		public String getType() {
			return type;
		}

		public String getVersion() {
			return version;
		}
		
		@Override
		public String toString() {
			return "\"" + type + "\" \"" + version + "\"";
		}
		
		/**
		 * Case-insensitive and null-tolerant: two null types or two null versions count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			TypeAndVersion that = (TypeAndVersion) o;

			if (type != null ? !type.equalsIgnoreCase(that.type) : that.type != null) return false;
			if (version != null ? !version.equalsIgnoreCase(that.version) : that.version != null) return false;

			return true;
		}

		/**
		 * Lower-casing before hashing keeps hashCode consistent with the case-insensitive equals.
		 */
		@Override
		public int hashCode() {
			int result = type != null ? type.toLowerCase().hashCode() : 0;
			result = 31 * result + (version != null ? version.toLowerCase().hashCode() : 0);
			return result;
		}
	}

	/**
	 * Parses the result of GetVersion and returns the best supported advertisement RSpec type and version.
	 * 
	 * @param getVersionReply result of GetVersion call
	 * @param preferred A type and version which is should be returned if it exists
	 * @return the preferred type and version if advertised, otherwise the last valid advertised one, otherwise the preferred one
	 */
	private static TypeAndVersion getBestSupportedAdvertismentVersion(Hashtable getVersionReply, TypeAndVersion preferred) {
		LOG.debug("getBestSupportedAdvertismentVersion getVersionReply");
		final TypeAndVersion fallback = preferred;
		
		if (getVersionReply == null) {
			LOG.debug("   RET getVersionReply == null");
			return fallback;
		}
		// Each structural check that fails returns the preferred version, so the result is never
		// null. A missing or malformed reply therefore still leads to asking for geni 3.
		final Object valueO = getVersionReply.get("value");
		if (valueO == null) {
			LOG.debug("   RET valueO == null   -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		if (!(valueO instanceof Hashtable)) {
			LOG.debug("   RET  ! (valueO instanceof Hashtable) -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		final Hashtable valueHt = (Hashtable)valueO;

		final Object adRspecVersions = valueHt.get("geni_ad_rspec_versions");
		if (adRspecVersions == null) {
			LOG.debug("   RET adRspecVersions == null   -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		
		if (!(adRspecVersions instanceof Vector)) {
			LOG.debug("   RET  ! (adRspecVersions instanceof Vector) -> " + XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
			return fallback;
		}
		final Vector adRspecVersionsV = (Vector)adRspecVersions;

		LOG.debug("    -> " + adRspecVersionsV.size() + " advertised");
		if (adRspecVersionsV.size() == 0) {
			return fallback;
		}
		
		TypeAndVersion valid = null;
		
		// Entries that are null, not a Hashtable, or lack a type or version are skipped. A match
		// with preferred returns at once, otherwise the last valid entry is remembered.
		for (Object o: adRspecVersionsV) {
			if (o == null) continue;
			if (!(o instanceof Hashtable)) continue;
			final Hashtable e = (Hashtable)o;
			
			// String concatenation turns a missing value into "null", which is why the null check
			// below uses e.get and not these strings.
			final String type = e.get("type") + "";
			final String namespace = e.get("namespace") + "";
			final String version = e.get("version") + "";
			LOG.debug("     -> type=" + type + " version=" + version);
			if (e.get("type") != null
					&& e.get("version") != null
					) {
				LOG.debug("     -> found valid");
				valid = new TypeAndVersion(type, version);
				if (valid.equals(preferred)) {
					LOG.debug("     -> returning matched preferred");
					return preferred;
				}
			} else {
				LOG.debug("     -> found invalid");
			}
		}
		
		// For example, offers of ProtoGENI 2 then OTHER 1 with no geni 3 return OTHER 1. If no
		// entry is valid, the preferred version is returned.
		if (valid != null) {
			LOG.debug("   -> returning valid");
			return valid;
		} else {
			LOG.debug("   -> returning fallback");
			return fallback;
		}
	}
}
