package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ModelRspec {

	/**
	 * Get rspec "type": this is request/ad/manifest
	 *
	 * @return type of rspec
	 */
	@Nonnull ModelRspecType getModelRspecType();

	/**
	 * Set parse data.
	 * <p>
	 * If any are null: ignore that argument/value
	 * <p>
	 * SchemaLocation(s) will be used when writing this structure back to XML
	 * <p>
	 * DefaultNamespace(s) will be used when writing this structure back to XML
	 * <p>
	 * NameSpaceInfo will be used when writing this structure back to XML
	 *
	 * @param schemaLocation location of schema
	 * @param origDefaultNamespace original default namespace
	 * @param nameSpaceInfo Namespace info
	 */
	void setParseData(@Nullable String schemaLocation, @Nullable String origDefaultNamespace, @Nonnull Map<String, String> nameSpaceInfo);

	/**
	 * schemaLocation(s) that was originally in the rspec
	 *
	 * @return schemaLocation of null if not parsed from XML
	 */
	@Nullable String getSchemaLocation();

	/**
	 * @return defaultNamespace that was originally in the rspec
	 */
	@Nullable String getOrigDefaultNamespace();

	/**
	 * Get namespace info as was originally in the rspec
	 *
	 * @return namespace info
	 */
	@Nonnull Map<String, String> getNameSpaceInfo();

	/**
	 * Get all unique component manager URNs
	 *
	 * @return List of component manager URNs
	 */
	@Nonnull List<GeniUrn> getAllComponentManagerUrns();

	/**
	 * Add RSpec node. Must NOT be added to a Link yet.
	 *
	 * @param node RSpec node to add
	 */
	void addNode(@Nonnull RspecNode node);

	/**
	 * remove node. if not in this rspec: do nothing
	 *
	 * @param node RSpec node to remove
	 */
	void deleteNode(@Nonnull RspecNode node);

	/**
	 * get List of nodes
	 *
	 * @return list of nodes
	 */
	@Nonnull List<? extends RspecNode> getNodes();

	/**
	 * get nodes of an Authority, identified with component_manager_id
	 * This only returns NODES! Links that connect to this authority might also exist!
	 *
	 * @param authority The authorty
	 * @return The list of nodes
	 */
	@Nonnull List<? extends RspecNode> getNodesByAuthority(@Nonnull Server authority);

	/**
	 * Get a specific node
	 *
	 * @param uniqueId The uniqueId
	 * @return The node (null if not present)
	 */
	@Nullable RspecNode getNodeByUniqueId(@Nonnull String uniqueId);

	/**
	 * Get a specific node by its client_id
	 *
	 * @param clientId The clientId
	 * @return The node (null if not present)
	 */
	@Nullable RspecNode getNodeByClientId(@Nonnull String clientId);

	/**
	 * Get a specific node by its component_id
	 *
	 * @param componentId The node's componentId
	 * @return The node (null if not present)
	 */
	@Nullable RspecNode getNodeByComponentId(@Nonnull String componentId);

	/**
	 * Add a link to this RSpec. Member interfaces must be added to it yet!
	 *
	 * @param link RSpecLink to add
	 */
	void addLink(@Nonnull RspecLink link);

	/**
	 * remove link. if not in this rspec: do nothing
	 *
	 * @param link RSPecLink to remove
	 */
	void deleteLink(@Nonnull RspecLink link);

	/**
	 * get a list of all links this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends RspecLink> getLinks();

	/**
	 * get a specific link
	 *
	 * @param clientId client_id
	 * @return link
	 */
	@Nullable RspecLink getLinkByClientId(@Nonnull String clientId);

	/**
	 * get a specific link
	 *
	 * @param uniqueId link's uniqueId
	 * @return link
	 */
	@Nullable RspecLink getLinkByUniqueId(@Nonnull String uniqueId);

	/**
	 * get an interface given its uniqueId.
	 *
	 * @param uniqueId Interface's uniqueId
	 * @return Returns the iface or null is no iface present with that uniqueId
	 */
	@Nullable RspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId);

	/**
	 * get an interface given its clientId.
	 *
	 * @param clientId Interface's client_id
	 * @return Returns the iface or null is no iface present with that clientId
	 */
	@Nullable RspecInterface getInterfaceByClientId(@Nonnull String clientId);

	/**
	 * Add an Openflow data path
	 *
	 * @param dataPath The data path
	 */
	void addOpenflowDataPath(@Nonnull OpenflowDataPath dataPath);

	/**
	 * get a list of all data paths this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends OpenflowDataPath> getOpenflowDataPaths();

	/**
	 * Add an Openflow sliver
	 *
	 * @param sliver The sliver
	 */
	void addOpenflowSliver(@Nonnull OpenflowSliver sliver);

	/**
	 * get a list of all slivers this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends OpenflowSliver> getOpenflowSlivers();

	/**
	 * Add a lease
	 *
	 * @param lease The lease
	 */
	void addLease(@Nonnull Lease lease);

	/**
	 * get a list of all leases this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends Lease> getLeases();

	/**
	 * Add a Channel
	 *
	 * @param lease The channel
	 */
	void addChannel(@Nonnull Channel lease);

	/**
	 * Delete a channel
	 *
	 * @param lease The channel
	 * @return Return true if removed or false if not present
	 */
	boolean deleteChannel(@Nonnull Channel lease);

	/**
	 * get a list of all channels this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends Channel> getChannels();

	/**
	 * Get a channel by the component id
	 *
	 * @param componentId The channel's componentId
	 * @return The channel (null if not present)
	 */
	@Nullable Channel getChannelByComponentId(@Nonnull GeniUrn componentId);


	/**
	 * Add a Geant testbed type configuration (does not actually create a testbed..)
	 *
	 * @param geantTestbedType The Geant testbed type configuration
	 */
	void addGeantTestbedType(@Nonnull GeantTestbedType geantTestbedType);

	/**
	 * get a list of all Geant testbed type instances this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends GeantTestbedType> getGeantTestbedTypes();


	/**
	 * Add an addressPool
	 *
	 * @param addressPool the addressPool
	 */
	void addAddressPool(@Nonnull AddressPool addressPool);

	/**
	 * Delete an addressPool
	 *
	 * @param addressPool The addressPool
	 * @return Return true if removed or false if not present
	 */
	boolean deleteAddressPool(@Nonnull AddressPool addressPool);

	/**
	 * get a list of all addressPools this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends AddressPool> getAddressPools();

	/**
	 * Get a specific addressPool
	 *
	 * @param clientId client_id of addressPool
	 * @return addressPool with that id
	 */
	AddressPool getAddressPoolByClientId(@Nonnull String clientId);

	/**
	 * Add an execute Ansible playbook
	 *
	 * @param executeAnsiblePlaybook the execute Ansible playbook
	 */
	void addExecuteAnsiblePlaybook(@Nonnull ExecuteAnsiblePlaybook executeAnsiblePlaybook);

	/**
	 * Delete an ExecuteAnsiblePlaybook
	 *
	 * @param executeAnsiblePlaybook The execute Ansible playbook
	 * @return Return true if removed or false if not present
	 */
	boolean deleteExecuteAnsiblePlaybook(@Nonnull ExecuteAnsiblePlaybook executeAnsiblePlaybook);

	/**
	 * get a list of all ExecuteAnsiblePlaybook this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends ExecuteAnsiblePlaybook> getExecuteAnsiblePlaybooks();

	/**
	 * Add an distribute SSH keypair
	 *
	 * @param distributeSshKeypair the distribute SSH keypair
	 */
	void addDistributeSshKeypair(@Nonnull DistributeSshKeypair distributeSshKeypair);

	/**
	 * Delete an DistributeSshKeypair
	 *
	 * @param distributeSshKeypair The distribute SSH keypair
	 * @return Return true if removed or false if not present
	 */
	boolean deleteDistributeSshKeypair(@Nonnull DistributeSshKeypair distributeSshKeypair);

	/**
	 * get a list of all DistributeSshKeypair this RSpec contains
	 *
	 * @return list
	 */
	@Nonnull List<? extends DistributeSshKeypair> getDistributeSshKeypairs();

	/**
	 * get ssh keys (from distributeSshKeypairs)
	 *
	 * @return ssh keys
	 */
	@Nonnull List<UserSpec> getSshKeys();

	/**
	 * Convert to DistributeSshKeypairs (even if it wasn't originally. No effect when called twice)
	 * @param sshKeys The SSH keys
	 */
	void setSshKeys(@Nonnull List<UserSpec> sshKeys);

	/**
	 * get unique name for a new link
	 *
	 * @return name
	 */
	@Nonnull String nextLinkName();

	/**
	 * get unique name for a new node
	 *
	 * @return name
	 */
	@Nonnull String nextNodeName();

	/**
	 * Get type of RSpec (request, advertisement,...)
	 *
	 * @return type   ("request", "advertisement", "manifest", ...)
	 */
	@Nullable String getType();

	/**
	 * Get unique interface name. Is unique for the whole ModelRspec, regardless of the RspecNode they're in.
	 *
	 * @param belongingTo The node this interface belongs to.
	 * @return Returns the unique interface name
	 */
	@Nonnull String nextIfaceName(@Nonnull RspecNode belongingTo);

	/**
	 * Get extra XML tags
	 *
	 * @return extra XML tags
	 */
	@Nonnull List<ExtraXml> getExtraXml();

	/**
	 * Set extra XML tags
	 *
	 * @param extraXml extra XML tags
	 */
	void setExtraXml(@Nonnull List<ExtraXml> extraXml);

	/**
	 * Writes this model as a GENI 3 RSpec XML string. The specialCase argument selects one of the
	 * RequestRspecSpecialCases variants for the output.
	 */
	@Nonnull
	String toGeni3Rspec(@Nonnull RequestRspecSpecialCases specialCase);

	/**
	 * Get as GENI 3 RSpec XML string.
	 *
	 * @return string (GENI 3 rspec format)
	 */
	@Nonnull
	String toGeni3Rspec();

	/**
	 * Gets Rspec "expires" attribute, if present (otherwise return null)
	 *
	 * @return date object of expires, or null
	 * @throws ParseException if expires value is not parsable as W3C date/time
	 */
	@Nullable Date getExpires() throws ParseException;

	/**
	 * Sets Rspec "expires" attribute. Can remove the expires by calling with null
	 *
	 * @param expires date object of expires, or null
	 */
	void setExpires(@Nullable Date expires);

	/**
	 * Gets Rspec "expires" attribute, if present (otherwise return null)
	 *
	 * @return date String of expires (as found in XML), or null
	 */
	@Nullable String getExpiresString();

	/**
	 * Sets Rspec "expires" attribute. Can remove the expires by calling with null.
	 * No verification is made for parsability to a date by this method.
	 *
	 * @param expires date String of expires (as would be found in XML)
	 */
	void setExpires(@Nullable String expires);

	/**
	 * Returns the number of available routable addresses in the rspec
	 * <p>
	 * This value can be set in the rspec, but you could also count the available
	 * addresses and set the appropriate configuration.
	 *
	 * @return Number of routable addresses (null if not specified in rspec)
	 */
	@Nullable Integer getRoutableAddressesAvailable();

	/**
	 * Returns the number of configured routable addresses in the rspec
	 * <p>
	 * This value can be set in the rspec, but you could also count the configured
	 * addresses and set the appropriate configuration.
	 *
	 * @return Number of routable addresses (null if not specified in rspec)
	 */
	@Nullable Integer getRoutableAddressesConfigured();

	/**
	 * sets the number of available routable addresses
	 *
	 * @param val number of available routable addresses
	 */
	void setRoutableAddressesAvailable(@Nullable Integer val);

	/**
	 * sets the number of confugured addresses
	 *
	 * @param val number of configured addresses
	 */
	void setRoutableAddressesConfigured(@Nullable Integer val);

	/**
	 * Return the GeantTestbedType within this Rspec that has the
	 * requested name.
	 *
	 * @param name The name of the type
	 * @return The GEANT testbedType or null
	 */
	@Nullable GeantTestbedType getGeantTestbedTypeByName(@Nonnull String name);


	/**
	 * Get the multiplex factor
	 *
	 * @return Return the multiplex factor
	 */
	@Nullable Integer getMultiplexFactor();

	/**
	 * Set the multiplexFactor
	 *
	 * @param multiplexFactor The multiplex factor
	 */
	void setMultiplexFactor(@Nullable Integer multiplexFactor);

	/**
	 * Returns a deep copy of this model structure.
	 *
	 * @return The copy
	 */
	@Nonnull ModelRspec copy();

	/**
	 * The hardware type descriptions a testbed adds to its advertisement (kept in the extra XML).
	 *
	 * @return the hardware type info, or null if the RSpec has none
	 */
	@Nullable
	default HardwareTypeInfo getHardwareTypeInfo() {
		return HardwareTypeInfo.fromExtraXml(getExtraXml());
	}

	/**
	 * Output variants accepted by toGeni3Rspec(RequestRspecSpecialCases). NONE selects none of the
	 * other variants.
	 */
	enum RequestRspecSpecialCases {NONE, PLE, NITOS, NITOS_NO_E_NODE_B_HACK}


}
