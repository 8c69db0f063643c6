/*
 * Supplies the factory for the read-only RSpec model, shared through one static instance. Copy
 * operations build snapshots: copyModelRspec wraps a whole source model, while the node, link and
 * address pool copies wrap single parts into an ImmutableModelRspec that is already being built.
 * Every create method, and mergeExtra, funnels into one helper that throws. The extra XML hooks
 * are inert: nothing is consumed on read, nothing is written, and finishing a parse does nothing.
 * Equality is by class, so any two instances compare equal.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteAnsiblePlaybook;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.Lease;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLEventWriter;

/**
 * Factory of the IMMUTABLE model. It only copies whole models (copyModelRspec and copyNode into a model being
 * built); everything that would create or change parts throws UnsupportedOperationException.
 */
public class ImmutableRspecFactory implements RspecFactory {
    /**
     * Created eagerly when the class loads. With the private constructor, this is the only
     * instance the shown code creates.
     */
    private static final ImmutableRspecFactory INSTANCE = new ImmutableRspecFactory();

    public static ImmutableRspecFactory getInstance() {
        return INSTANCE;
    }

    private ImmutableRspecFactory() {
    }

    /**
     * Declared generic so it can stand as the return expression of a method of any return type. It
     * never returns normally, so no value is ever produced. Void methods such as mergeExtra use it
     * as a plain statement.
     */
    private static <T> T unsupported() { throw new UnsupportedOperationException("the immutable model can only be copied"); }

    @Nonnull @Override public ModelRspecType getModelRspecType() { return ModelRspecType.IMMUTABLE; }

    @Nonnull
    @Override
    public ImmutableModelRspec copyModelRspec(@Nonnull ModelRspec source, @Nullable String typeOverride) {
        // All of the copy work sits in the ImmutableModelRspec constructor. typeOverride is passed
        // through untouched, null included.
        return new ImmutableModelRspec(source, typeOverride);
    }

    @Nonnull @Override public RspecNode createNode(@Nonnull ModelRspec m) { return unsupported(); }
    @Nonnull @Override public RspecNode createNodeWithClientId(@Nonnull ModelRspec m, @Nullable String c) { return unsupported(); }
    /**
     * The copy method argument is ignored, because the node snapshot always builds its own
     * interface snapshots, so this behaves exactly like copyNodeIncludingInterfaces. The model
     * must be an ImmutableModelRspec, otherwise the cast throws ClassCastException.
     */
    @Nonnull @Override public RspecNode copyNode(@Nonnull ModelRspec m, @Nonnull RspecNode n, @Nonnull RspecNode.InterfaceCopyMethod c) { return new ImmutableRspecNode((ImmutableModelRspec) m, n); }
    @Nonnull @Override public RspecNode copyNodeIncludingInterfaces(@Nonnull ModelRspec m, @Nonnull RspecNode n) { return new ImmutableRspecNode((ImmutableModelRspec) m, n); }
    /**
     * This model has no special node kinds, so the same node object comes back unchanged.
     */
    @Nonnull @Override public RspecNode convertToSpecialNode(@Nonnull RspecNode node) { return node; }
    @Nonnull @Override public RspecLink createLink(@Nonnull ModelRspec m, @Nullable String c) { return unsupported(); }
    @Nonnull @Override public RspecLink createLinkWithClientId(@Nonnull ModelRspec m, @Nonnull String c, @Nullable String u) { return unsupported(); }
    /**
     * As with copyNode, the copy method is ignored and the model must be an ImmutableModelRspec,
     * otherwise the cast fails.
     */
    @Nonnull @Override public RspecLink copyLink(@Nonnull ModelRspec m, @Nonnull RspecLink l, @Nonnull RspecNode.InterfaceCopyMethod c) { return new ImmutableRspecLink((ImmutableModelRspec) m, l); }
    @Nonnull @Override public RspecInterface createInterface(@Nonnull RspecNode n, @Nullable String c) { return unsupported(); }
    @Nonnull @Override public RspecInterface createInterface(@Nonnull RspecLink l, @Nullable String c) { return unsupported(); }
    @Nonnull @Override public RspecInterface createInterface(@Nonnull RspecNode n, @Nonnull RspecLink l, @Nullable String c) { return unsupported(); }
    @Nonnull @Override public RspecInterface createInterface(@Nonnull RspecNode n, @Nonnull RspecLink l) { return unsupported(); }
    @Nonnull @Override public LinkSetting createLinkSetting(@Nonnull RspecInterface a, @Nonnull RspecInterface b) { return unsupported(); }
    @Nonnull @Override public ExecuteService createExecuteService(@Nullable String s, @Nullable String a) { return unsupported(); }
    @Nonnull @Override public InstallService createInstallService(@Nullable String u, @Nullable String p) { return unsupported(); }
    @Nonnull @Override public AnsibleService createAnsibleService() { return unsupported(); }
    @Nonnull @Override public ModelRspec createModelRspec(@Nullable String type) { return unsupported(); }
    /**
     * Returning false reports that the element was not handled here. The FX factory, by contrast,
     * returns true for the elements it consumes.
     */
    @Override public boolean processExtraRspecXml(@Nonnull ModelRspec r, @Nonnull EventListExtraXml x) { return false; }
    @Override public boolean processExtraNodeXml(@Nonnull RspecNode n, @Nonnull EventListExtraXml x) { return false; }
    @Override public boolean processExtraLinkXml(@Nonnull RspecLink l, @Nonnull EventListExtraXml x) { return false; }
    /**
     * Writes nothing, so a model written through this factory carries no factory-specific extra
     * XML at RSpec, node or link level.
     */
    @Override public void writeExtraRspecXml(@Nonnull ModelRspec r, @Nonnull XMLEventWriter w) { }
    @Override public void writeExtraNodeXml(@Nonnull RspecNode n, @Nonnull XMLEventWriter w) { }
    @Override public void writeExtraLinkXml(@Nonnull RspecLink l, @Nonnull XMLEventWriter w) { }
    /**
     * Throws like the create methods, so merging extra data into an immutable model fails instead
     * of doing nothing.
     */
    @Override public void mergeExtra(@Nonnull ModelRspec t, @Nonnull ModelRspec s) { unsupported(); }
    /**
     * Nothing to do after parsing, since none of the processing hooks above keep any state.
     */
    @Override public void finishParsing(@Nonnull ModelRspec r) { }
    @Nonnull @Override public OpenflowDataPath createOpenflowDataPath(@Nonnull ModelRspec m, @Nonnull EventListExtraXml x, @Nullable String n, @Nullable String d, @Nullable String t) { return unsupported(); }
    @Nonnull @Override public Lease createLease(@Nonnull ModelRspec m, @Nullable String i, @Nullable String t, @Nullable Date s, @Nullable Date e, @Nullable String k, @Nullable String v) { return unsupported(); }
    @Nonnull @Override public Lease createLease(@Nonnull ModelRspec m, @Nullable String a, @Nullable String b, @Nullable Date s, @Nullable Date e) { return unsupported(); }
    @Nonnull @Override public Channel createChannel(@Nonnull ModelRspec m) { return unsupported(); }
    @Nonnull @Override public GeantTestbedType createGeantTestbedType(@Nullable String n) { return unsupported(); }
    @Nonnull @Override public AddressPool createAddressPool(@Nonnull ModelRspec m) { return unsupported(); }
    /**
     * The pool snapshot is built from the source pool alone. The model argument is unused.
     */
    @Nonnull @Override public AddressPool copyAddressPool(@Nonnull ModelRspec m, @Nonnull AddressPool p) { return new ImmutableAddressPool(p); }
    @Nonnull @Override public IPv4 createIPv4(@Nonnull ModelRspec m) { return unsupported(); }
    @Nonnull @Override public IPv4 createIPv4(@Nonnull ModelRspec m, @Nullable String a, @Nullable String n) { return unsupported(); }
    @Nonnull @Override public ExecuteAnsiblePlaybook createExecuteAnsibleCookbook(@Nonnull ModelRspec m, @Nullable String w, @Nullable String t) { return unsupported(); }
    @Nonnull @Override public DistributeSshKeypair createDistributeSshKeypair(@Nonnull ModelRspec m, @Nullable String p, @Nullable GeniUrn u) { return unsupported(); }

    /**
     * Any ImmutableRspecFactory equals any other. This matches hashCode below, which depends only
     * on the class object.
     */
    @Override
    public boolean equals(Object obj) { return obj instanceof ImmutableRspecFactory; }

    @Override
    public int hashCode() { return ImmutableRspecFactory.class.hashCode(); }
}
