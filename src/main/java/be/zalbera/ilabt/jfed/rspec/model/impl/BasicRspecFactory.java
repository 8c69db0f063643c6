/*
 * Creates the plain-object parts of a BASIC model: the model itself, nodes, links, interfaces,
 * link settings, services and IPv4 entries. It is a singleton reached through getInstance. The
 * node, link and interface methods cast their model, node and link arguments to the Basic classes,
 * so they expect objects of this model type. Interfaces and link settings are not only built but
 * wired in: BasicRspecInterface registers itself on its node and link, and a link setting is
 * stored on the link. Channels and address pools use the observable FX classes. Channels and GEANT
 * testbed types are copied through copy constructors.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.AbstractRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Factory of the BASIC model. Channels and address pools use the observable bean classes, which need no GUI. */
public class BasicRspecFactory extends AbstractRspecFactory {
    /**
     * Eager static instance; the private constructor below leaves getInstance as the only way to
     * reach it.
     */
    private static final BasicRspecFactory INSTANCE = new BasicRspecFactory();

    public static BasicRspecFactory getInstance() {
        return INSTANCE;
    }

    private BasicRspecFactory() {
    }

    @Nonnull @Override public ModelRspecType getModelRspecType() { return ModelRspecType.BASIC; }

    @Nonnull
    @Override
    public BasicRspecNode createNodeWithClientId(@Nonnull ModelRspec nodeIdSource, @Nullable String clientId) {
        // The node id source must be a BasicModelRspec, because the node is built for that model.
        return new BasicRspecNode((BasicModelRspec) nodeIdSource, clientId);
    }

    @Nonnull
    @Override
    public BasicRspecNode copyNode(@Nonnull ModelRspec linkIdSource, @Nonnull RspecNode node, @Nonnull RspecNode.InterfaceCopyMethod copyMethod) {
        return new BasicRspecNode((BasicModelRspec) linkIdSource, node, copyMethod);
    }

    @Nonnull
    @Override
    public BasicRspecLink createLinkWithClientId(@Nonnull ModelRspec linkIdSource, @Nonnull String clientId, @Nullable String uniqueId) {
        // The link is built knowing its model but is not added to it; callers add it with addLink.
        // Its unique id is derived by BasicRspecLink from its client id and component manager
        // URNs.
        return new BasicRspecLink((BasicModelRspec) linkIdSource, clientId);
    }

    @Nonnull
    @Override
    public RspecInterface createInterface(@Nonnull RspecNode node, @Nullable String clientId) {
        return new BasicRspecInterface((BasicRspecNode) node, clientId);
    }

    @Nonnull
    @Override
    public RspecInterface createInterface(@Nonnull RspecLink link, @Nullable String clientId) {
        // Passing a null node leaves the interface on the link only, so its getRspec comes from
        // the link.
        return new BasicRspecInterface(null, (BasicRspecLink) link, clientId);
    }

    @Nonnull
    @Override
    public RspecInterface createInterface(@Nonnull RspecNode node, @Nonnull RspecLink link, @Nullable String clientId) {
        // The constructor registers the new interface on both node and link, so it is listed there
        // on return.
        return new BasicRspecInterface((BasicRspecNode) node, (BasicRspecLink) link, clientId);
    }

    /** The setting is added to the link of ifaceA. */
    @Nonnull
    @Override
    public LinkSetting createLinkSetting(@Nonnull RspecInterface ifaceA, @Nonnull RspecInterface ifaceB) {
        // Asking twice for the same ordered pair gives the same setting, while (ifaceB, ifaceA) is
        // a separate one. ifaceA must already be bound to a BasicRspecLink.
        return ((BasicRspecLink) ifaceA.getLink()).getOrCreateLinkSetting(ifaceA, ifaceB);
    }

    @Nonnull
    @Override
    public ExecuteService createExecuteService(@Nullable String shell, @Nullable String command) {
        return new BasicExecuteService(shell, command);
    }

    @Nonnull
    @Override
    public InstallService createInstallService(@Nullable String url, @Nullable String path) {
        return new BasicInstallService(url, path);
    }

    @Nonnull @Override public AnsibleService createAnsibleService() { return new BasicAnsibleService(); }
    @Nonnull @Override public ModelRspec createModelRspec(@Nullable String type) { return new BasicModelRspec(type); }
    /**
     * Each call gives a new FXRspecChannel with no link to the model passed in.
     */
    @Nonnull @Override public Channel createChannel(@Nonnull ModelRspec model) { return new FXRspecChannel(); }
    @Nonnull @Override public GeantTestbedType createGeantTestbedType(@Nullable String name) { return new BasicGeantTestbedType(name); }
    @Nonnull @Override public AddressPool createAddressPool(@Nonnull ModelRspec model) { return new FXAddressPool(); }
    @Nonnull @Override public AddressPool copyAddressPool(@Nonnull ModelRspec model, @Nonnull AddressPool pool) { return new FXAddressPool(pool); }
    /**
     * Without values the entry starts with null address and null netmask.
     */
    @Nonnull @Override public IPv4 createIPv4(@Nonnull ModelRspec model) { return new BasicIPv4(null, null); }
    @Nonnull @Override public IPv4 createIPv4(@Nonnull ModelRspec model, @Nullable String address, @Nullable String netmask) { return new BasicIPv4(address, netmask); }
    /**
     * Copies go through copy constructors of the same classes that create these objects, so the
     * copies stay of this model's kind.
     */
    @Override protected Channel copyChannel(Channel channel) { return new FXRspecChannel(channel); }
    @Override protected GeantTestbedType copyGeantTestbedType(GeantTestbedType gtt) { return new BasicGeantTestbedType(gtt); }
}
