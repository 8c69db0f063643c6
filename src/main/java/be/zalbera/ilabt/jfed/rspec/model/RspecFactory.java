package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLEventWriter;

/**
 * Creates model objects for one ModelRspecType. Everything created from a factory should share
 * that type. A ModelRspec passed as nodeIdSource or linkIdSource is where unique ids and names are
 * taken from, so an element should be created against the model it will join. The three-argument
 * createInterface adds the new interface to both the node and the link. The one-link and one-node
 * forms add it to only one side. processExtra*Xml return true only when they took data from the
 * extra XML, and the matching writeExtra*Xml methods write that data back out. mergeExtra copies
 * only extra data from source into target and never merges sliver data such as sliver_type or the
 * login, execute and install services. finishParsing runs once a parser has filled a model and
 * before it is handed to the caller, so it may still change that model. copyModelRspec adds
 * nameSuffix to node names only when the suffix is non-blank.
 */
public interface RspecFactory {

	/**
	 * @return type of RSpec (request, advertisement,...) from factory
	 * it has no use in itself, but whatever is created from this should have the same RspecType
	 */
	@Nonnull ModelRspecType getModelRspecType();

	/**
	 * Create RSpec node
	 *
	 * @param nodeIdSource object used to determine uniqueIds
	 *
	 * @return instance
	 */
	@Nonnull RspecNode createNode(@Nonnull ModelRspec nodeIdSource);

	/**
	 * Create RSpec node with specified client_id
	 *
	 * @param nodeIdSource object used to determine uniqueIds
	 * @param clientId     RSPec client_id
	 *
	 * @return instance
	 */
	@Nonnull RspecNode createNodeWithClientId(@Nonnull ModelRspec nodeIdSource,
	                                          @Nullable String clientId);

	/**
	 * @param linkIdSource object used to determine link and iface uniqueIds
	 * @param node         original node
	 * @param copyMethod   how to handle the interfaces
	 *
	 * @return copy
	 */
	@Nonnull
	RspecNode copyNode(@Nonnull ModelRspec linkIdSource,
	                   @Nonnull RspecNode node,
	                   @Nonnull RspecNode.InterfaceCopyMethod copyMethod);

	/**
	 * Make copy of to node, including it interfaces
	 *
	 * @param linkIdSource object used to determine link and iface uniqueIds
	 * @param node         node to copy
	 *
	 * @return copy
	 */
	@Nonnull
	RspecNode copyNodeIncludingInterfaces(@Nonnull ModelRspec linkIdSource,
	                                      @Nonnull RspecNode node);

	/**
	 * Converts the node to a special node.
	 * For example, converts a node to a PLE node.
	 *
	 * @param node The node
	 *
	 * @return The converted node
	 *
	 * @throws RspecParseException If a special node is of a known type (raw PC, PLE, NITOS,...) but the information could not be parsed
	 */
	@Nonnull
	RspecNode convertToSpecialNode(@Nonnull RspecNode node) throws RspecParseException;

	/**
	 * Create Link
	 *
	 * @param linkIdSource object used to determine link and iface uniqueIds
	 * @param clientId     link's clientId
	 *
	 * @return instance
	 */
	@Nonnull
	RspecLink createLink(@Nonnull ModelRspec linkIdSource,
	                     @Nullable String clientId);

	/**
	 * Create Link with specified client_id
	 *
	 * @param linkIdSource object used to determine link and iface uniqueIds
	 * @param clientId     link's clientId
	 * @param uniqueId     link's uniqueId
	 *
	 * @return instance
	 */
	@Nonnull
	RspecLink createLinkWithClientId(@Nonnull ModelRspec linkIdSource,
	                                 @Nonnull String clientId,
	                                 @Nullable String uniqueId);

	/**
	 * Make a copy of a link.
	 *
	 * @param linkIdSource object used to determine link and iface IDs
	 * @param link         link to copy
	 * @param copyMethod   How to handle interfaces
	 *
	 * @return the copy
	 */
	@Nonnull
	RspecLink copyLink(@Nonnull ModelRspec linkIdSource,
	                   @Nonnull RspecLink link,
	                   @Nonnull RspecNode.InterfaceCopyMethod copyMethod);

	/**
	 * Create Interface and add it to node
	 *
	 * @param node     owner node
	 * @param clientId interface's clientId
	 *
	 * @return instance
	 */
	@Nonnull
	RspecInterface createInterface(@Nonnull RspecNode node,
	                               @Nullable String clientId);

	/**
	 * Create Interface and add it to a link interface list
	 *
	 * @param link     member link
	 * @param clientId interface's clientId
	 *
	 * @return instance
	 */
	@Nonnull
	RspecInterface createInterface(@Nonnull RspecLink link,
	                               @Nullable String clientId);

	/**
	 * Create Interface and add it to node and link
	 *
	 * @param node     owner node
	 * @param link     member link
	 * @param clientId interface's clientId
	 *
	 * @return interface
	 */
	@Nonnull
	RspecInterface createInterface(@Nonnull RspecNode node,
	                               @Nonnull RspecLink link,
	                               @Nullable String clientId);

	/**
	 * Create Interface and add it to node and link
	 *
	 * @param node owner node
	 * @param link member link
	 *
	 * @return interface
	 */
	@Nonnull
	RspecInterface createInterface(@Nonnull RspecNode node,
	                               @Nonnull RspecLink link);

	/**
	 * Create LinkSetting
	 *
	 * @param ifaceA interface A
	 * @param ifaceB interface B
	 *
	 * @return instance
	 */
	@Nonnull
	LinkSetting createLinkSetting(@Nonnull RspecInterface ifaceA,
	                              @Nonnull RspecInterface ifaceB);

	/**
	 * Create an ExecuteService
	 *
	 * @param shell command
	 * @param argument (can be multiple arguments, space-seperated)
	 *
	 * @return service
	 */
	@Nonnull
	ExecuteService createExecuteService(@Nullable String shell,
	                                    @Nullable String argument);

	/**
	 * Create an InstallService
	 *
	 * @param url entire url
	 * @param path unpack path
	 *
	 * @return service
	 */
	@Nonnull
	InstallService createInstallService(@Nullable String url,
	                                    @Nullable String path);

	/**
	 * @return Create an empty AnsibleService (so no data is needed for this)
	 */
	@Nonnull
	AnsibleService createAnsibleService();

	/**
	 * Creates an empty model rspec of this RSpecFactory its type
	 *
	 * @param type The type
	 *
	 * @return rspec
	 */
	@Nonnull
	ModelRspec createModelRspec(@Nullable String type);

	/**
	 * Make copy of the given rspec by its contents (excluding extra-xml, as far as no type must be enforced) to this type of Rspec
	 *
	 * @param source   Base rspec
	 * @param nameSuffix if not null but non-blank: suffix to add to each node name/id
	 * @return new rspec
	 */
	@Nonnull
	ModelRspec copyModelRspec(@Nonnull ModelRspec source, @Nullable String nameSuffix);

	/**
	 * Parse data from a EventListExtraXml
	 *
	 * @param rspec     Add this data here
	 * @param extraData The data
	 *
	 * @return Return true if data was parsed
	 *
	 * @throws RspecParseException When XML contains an error
	 */
	boolean processExtraRspecXml(@Nonnull ModelRspec rspec,
	                             @Nonnull EventListExtraXml extraData) throws RspecParseException;

	/**
	 * Parse data from a EventListExtraXml
	 *
	 * @param node      Add this data here
	 * @param extraData The data
	 *
	 * @return Return true if data was parsed
	 *
	 * @throws RspecParseException When XML contains an error
	 */
	boolean processExtraNodeXml(@Nonnull RspecNode node,
	                            @Nonnull EventListExtraXml extraData) throws RspecParseException;

	/**
	 * Parse data from a EventListExtraXml
	 *
	 * @param link      Add this data here
	 * @param extraData The data
	 *
	 * @return Return true if data was parsed
	 *
	 * @throws RspecParseException When XML contains an error
	 */
	boolean processExtraLinkXml(@Nonnull RspecLink link,
	                            @Nonnull EventListExtraXml extraData) throws RspecParseException;

	/**
	 * Write extra rspec data to XML
	 *
	 * @param rspec The rspec
	 * @param w     The writer
	 */
	void writeExtraRspecXml(@Nonnull ModelRspec rspec,
	                        @Nonnull XMLEventWriter w);

	/**
	 * Write extra node data to XML
	 *
	 * @param node The node
	 * @param w    The writer
	 */
	void writeExtraNodeXml(@Nonnull RspecNode node,
	                       @Nonnull XMLEventWriter w);

	/**
	 * Write extra link data to XML
	 *
	 * @param link The link
	 * @param w    The writer
	 */
	void writeExtraLinkXml(@Nonnull RspecLink link,
	                       @Nonnull XMLEventWriter w);

	/**
	 * Redeclared so that implementations define equality. Object already supplies a default, so
	 * the redeclaration does not force an override.
	 */
	@Override
	boolean equals(Object obj);

	/**
	 * Must stay consistent with equals: equal factories must return equal hash codes.
	 */
	@Override
	int hashCode();

	/**
	 * Merges only the fields of extra things
	 * Data on slivers (sliver_type, login_service, execute_service, install_service) is NOT merged, even not with extra data
	 * when source has info but target not.
	 *
	 * @param target Merge data into this rspec
	 * @param source Use data from this rspec
	 */
	void mergeExtra(@Nonnull ModelRspec target,
	                @Nonnull ModelRspec source);

	/**
	 * Called when the rspec is filled with all it's data from a parser and called before it is returned to the caller
	 * The implementation can use this hood to alter existing things, merge things, add data, ...
	 *
	 * @param rspec The rspec that has just been filled
	 */
	void finishParsing(@Nonnull ModelRspec rspec);

	/**
	 * Add an Openflow data path
	 *
	 * @param originalExtraXml The original extra XML
	 * @param dpid             Data path identifier
	 * @param type             Type
	 * @param model            Add it to this rspec
	 */
	@Nonnull OpenflowDataPath createOpenflowDataPath(@Nonnull ModelRspec model,
	                                                 @Nonnull EventListExtraXml originalExtraXml,
	                                                 @Nullable String name,
	                                                 @Nullable String dpid,
	                                                 @Nullable String type);

	/**
	 * Add a lease
	 *
	 * @param type  Lease type
	 * @param start Lease start time
	 * @param end   Lease end time
	 * @param key   Lease key
	 * @param value Lease value
	 * @param model Add it to this rspec
	 */
	@Nonnull Lease createLease(@Nonnull ModelRspec model,
	                           @Nullable String id,
	                           @Nullable String type,
	                           @Nullable Date start,
	                           @Nullable Date end,
	                           @Nullable String key,
	                           @Nullable String value);

	/**
	 * Add a lease
	 *
	 * @param a     Lease overlaps other lease a
	 * @param b     Lease overlaps other lease b
	 * @param start Lease start time
	 * @param end   Lease end time
	 * @param model Add it to this rspec
	 */
	@Nonnull Lease createLease(@Nonnull ModelRspec model,
	                           @Nullable String a,
	                           @Nullable String b,
	                           @Nullable Date start,
	                           @Nullable Date end);

	/**
	 * Add a Channel
	 *
	 * @param model Add it to this rspec
	 */
	@Nonnull Channel createChannel(@Nonnull ModelRspec model);

	/**
	 * Add a Geant testbed type configuration (does not actually create a testbed...)
	 *
	 * @param name Model name
	 */
	@Nonnull GeantTestbedType createGeantTestbedType(@Nullable String name);


	/**
	 * Add an addressPool
	 *
	 * @param model Add it to this rspec
	 */
	@Nonnull AddressPool createAddressPool(@Nonnull ModelRspec model);

	/**
	 * Make a copy of an addressPool
	 *
	 * @param model Add it to this rspec
	 */
	@Nonnull AddressPool copyAddressPool(@Nonnull ModelRspec model, @Nonnull AddressPool pool);

	/**
	 * Add an IPv4 address range record
	 *
	 * @param model Add it to this rspec
	 */
	@Nonnull IPv4 createIPv4(@Nonnull ModelRspec model);

	/**
	 * Add an IPv4 address range record
	 *
	 * @param address original address
	 * @param netmask / sign and number (CIDR). In future: netmask
	 */
	@Nonnull IPv4 createIPv4(@Nonnull ModelRspec model,
	                         @Nullable String address,
	                         @Nullable String netmask);

	/**
	 * Add an ExecuteAnsiblePlaybook
	 *
	 * @param model Add it to this rspec
	 */
	@Nonnull ExecuteAnsiblePlaybook createExecuteAnsibleCookbook(@Nonnull ModelRspec model,
	                                                             @Nullable String executeWhen,
	                                                             @Nullable String type);

	/**
	 * Add an DistributeSshKeypair
	 *
	 * @param model Add it to this rspec
	 */
	@Nonnull DistributeSshKeypair createDistributeSshKeypair(@Nonnull ModelRspec model,
	                                                         @Nullable String privateKey,
	                                                         @Nullable GeniUrn publicKey);
}
