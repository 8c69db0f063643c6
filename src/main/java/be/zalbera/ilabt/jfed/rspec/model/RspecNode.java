package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * One node of a ModelRspec. getUniqueId is the internal key and is never null, while client_id is
 * the user-facing name. Editor and FLACK coordinates read 0 when not set, so an explicit 0 looks
 * the same as unset. Exclusive and available are Booleans in which null means not specified.
 */
public interface RspecNode {

	/**
	 * Tells RspecFactory.copyNode and copyLink how to treat the interfaces of the element being
	 * copied.
	 */
	public enum InterfaceCopyMethod {
		NO_COPY,
		CREATE_NEW_INTERFACE,
		STEAL_INTERFACE
	} ;

	/**
	 * @return ModelRspec who this node depends on
	 */
	ModelRspec getRspec();

	/**
	 * @return unique id (not needed for the user!)
	 */
	@Nonnull
	String getUniqueId();

	/**
	 * @return client_id
	 */
	String getClientId();

	/**
	 * @param clientId client_id
	 */
	void setClientId(String clientId);

	/**
	 * X coordinate of node that graph editors can use
	 *
	 * @return X coordinate (0 when not set)
	 */
	double getEditorX();

	/**
	 * Set the x coordinate
	 *
	 * @param x The position
	 */
	void setEditorX(double x);

	/**
	 * Y coordinate of node that graph editors can use
	 *
	 * @return Y coordinate (0 when not set)
	 */
	double getEditorY();

	/**
	 * Set the Y coordinate
	 *
	 * @param y The position
	 */
	void setEditorY(double y);

	/**
	 * X coordinate of node that FLACK graph editors can use
	 *
	 * @return X coordinate (0 when not set)
	 */
	double getFlackEditorX();

	/**
	 * Set the X coordinate for FLACK editor
	 *
	 * @param flackEditorX flackEditorX
	 */
	void setFlackEditorX(double flackEditorX);

	/**
	 * Y coordinate of node that FLACK graph editors can use
	 *
	 * @return Y coordinate (0 when not set)
	 */
	double getFlackEditorY();

	/**
	 * Set the FLACK Y coordinate
	 *
	 * @param flackEditorY flackEditorY
	 */
	void setFlackEditorY(double flackEditorY);

	/**
	 * Hardware types.
	 *
	 * @return List of hardware types
	 */
	List<HardwareType> getHardwareTypes();

	/**
	 * Get exclusive value, might be none (null)
	 *
	 * @return exclusive
	 */
	Boolean getExclusive();

	/**
	 * Set exclusive
	 *
	 * @param exclusive exclusive value or null when not specified
	 */
	void setExclusive(Boolean exclusive);

	/**
	 * Get available value, might be none (null)
	 *
	 * @return available
	 */
	Boolean getAvailable();

	/**
	 * Set available
	 *
	 * @param available available value or null when not specified
	 */
	void setAvailable(Boolean available);

	String getSliverTypeName();

	void setSliverTypeName(String sliverType);

	void setSliverTypeDiskImage(String diskImage);

	/**
	 * Single sliver type accessor. getSliverTypes returns the raw list as read from the RSpec.
	 */
	SliverType getSliverType();

	void setSliverType(SliverType sliverType);

	String getOsImageUrn();

	/**
	 * Get the raw list of sliver types as read from the RSpec
	 *
	 * @return the list
	 */
	List<SliverType> getSliverTypes();

	NodeLocation getLocation();

	void setLocation(NodeLocation location);

	/**
	 * The String setter silently skips invalid URNs. A caller that must detect a bad value should
	 * parse it and use the GeniUrn setter.
	 */
	GeniUrn getComponentManagerId();

	/**
	 * Set component manager id of this node
	 */
	void setComponentManagerId(GeniUrn urn);

	/**
	 * Note: will silently skip invalid URN AND convert it to GeniUrn
	 *
	 * @param componentManagerId The component manager id
	 */
	void setComponentManagerId(String componentManagerId);

	GeniUrn getComponentId();

	void setComponentId(GeniUrn urn);

	/**
	 * Note: will silently skip invalid URN AND convert it to GeniUrn
	 *
	 * @param componentId The component id
	 */
	void setComponentId(String componentId);

	String getComponentName();

	/**
	 * @param componentName The component name
	 */
	void setComponentName(String componentName);

	GeniUrn getSliverId();

	void setSliverId(GeniUrn sliverId);

	void setSliverId(String sliverId);

	String getHostName();

	/**
	 * @param hostName The host name
	 */
	void setHostName(String hostName);

	/**
	 * Primitive boolean, so unlike exclusive and available it has no "not specified" state.
	 */
	boolean getRoutableControlIp();

	void setRoutableControlIp(boolean routableControlIp);

	List<? extends ExecuteService> getExecuteServices();

	/**
	 * Set all execute services
	 *
	 * @param services the services
	 */
	void setExecuteServices(List<? extends ExecuteService> services);

	void addExecuteService(ExecuteService service);

	List<? extends InstallService> getInstallServices();

	/**
	 * Set all install services
	 *
	 * @param services the services
	 */
	void setInstallServices(List<? extends InstallService> services);

	void addInstallService(InstallService service);

	/**
	 * @return all login services
	 */
	List<LoginService> getLoginServices();

	/**
	 * Set all login services
	 *
	 * @param services the services
	 */
	void setLoginServices(List<LoginService> services);

	List<ProxyService> getProxyServices();


	/**
	 * Set all proxy services
	 */
	void setProxyServices(List<ProxyService> proxyServices);

	/**
	 * @return all Ansible services (cookbook, recipes,...)
	 */
	List<? extends AnsibleService> getAnsibleServices();

	/**
	 * Set all Ansible services (cookbook, recipes,...)
	 *
	 * @param services The services
	 */
	void setAnsibleServices(List<? extends AnsibleService> services);

	/**
	 * Adds a service
	 *
	 * @param service The service to add
	 */
	void addAnsibleService(AnsibleService service);

	/**
	 * An interface belongs to this node and may also be a member of a link. getLinks is the set of
	 * links reached that way.
	 */
	List<? extends RspecInterface> getInterfaces();

	/**
	 * Find an interface by clientId
	 *
	 * @param clientId The client id
	 *
	 * @return Returns the iface or null if no present
	 */
	RspecInterface getInterfaceByClientId(String clientId);

	/**
	 * get an interface given its uniqueId.
	 *
	 * @param uniqueId Interface's uniqueId
	 *
	 * @return Returns the iface or null is no iface present with that uniqueId
	 */
	RspecInterface getInterfaceByUniqueId(String uniqueId);

	List<? extends RspecLink> getLinks();

	/**
	 * Stored as plain id strings. Nothing here checks that a lease with the id exists in the
	 * rspec.
	 */
	void addLeaseIdRef(String ref);
	List<String> getLeaseIdRefs();

	List<String> getAnsibleGroups();

	/**
	 * Get unparsed XML elements
	 *
	 * @return The elements
	 */
	@Nonnull List<ExtraXml> getExtraXml();

	/**
	 * Unparsed XML from inside the services element, kept apart from getExtraXml.
	 */
	List<ExtraXml> getExtraServicesXml();

	/**
	 * Add an empty tag that occurs when the node has no children in the XML
	 * For example: "<services/>"
	 * @param t The type
	 */
	void addEmptyTag(EmptyTag t);

	/**
	 * Check if the node is flagged as having an empty tag
	 * @param t The type of empty tag
	 * @return Indicates whether it has or not
	 */
	boolean hasEmptyTag(EmptyTag t);

	Collection<EmptyTag> getEmptyTags();

	/**
	 * Overwrite all properties with ones from other node
	 * References to own Rspec is not changed
	 *
	 * @param other         The other node
	 * @param withInterfaces When true, will clear all own interfaces first, then add interfaces with same client ids as in the other node
	 */
	void overwritePropertiesWith(RspecNode other, boolean withInterfaces);


	/**
	 * Marks an element that was written empty, such as "<services/>", so the XML output can
	 * reproduce it. SERVICES is the only kind.
	 */
	enum EmptyTag { SERVICES }
}
