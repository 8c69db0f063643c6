/*
 * Keeps the nodes and links of a BASIC-typed RSpec model in two plain lists, which the getters
 * hand out live. Adding accepts only the Basic node and link classes, so the casts in the delete
 * methods hold. Deleting a node deletes each of its interfaces, and deletes any link left with
 * fewer than two interfaces. Deleting a link removes all its interfaces from their nodes. The
 * other shared state, such as ssh keys, lives in AbstractModelRspec.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.AbstractModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Mutable RSpec model of plain Java objects (BASIC model type). */
public class BasicModelRspec extends AbstractModelRspec {
    private final List<BasicRspecNode> nodes = new ArrayList<>();
    private final List<BasicRspecLink> links = new ArrayList<>();

    public BasicModelRspec(String type) {
        // The factory comes from RspecFactoryFactory for the BASIC type rather than from the
        // caller.
        super(type, RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC));
    }

    @Nonnull @Override public ModelRspecType getModelRspecType() { return ModelRspecType.BASIC; }
    @Nonnull @Override public List<BasicRspecNode> getNodes() { return nodes; }
    @Nonnull @Override public List<BasicRspecLink> getLinks() { return links; }

    @Override
    public void addNode(@Nonnull RspecNode node) {
        // A foreign node class would break the BasicRspecNode cast in deleteNode and the typed
        // node list, so it is refused with IllegalArgumentException.
        if (!(node instanceof BasicRspecNode))
            throw new IllegalArgumentException("may only add BasicRspecNode, not " + node.getClass().getName());
        nodes.add((BasicRspecNode) node);
    }

    @Override
    public void addLink(@Nonnull RspecLink link) {
        if (!(link instanceof BasicRspecLink))
            throw new IllegalArgumentException("may only add BasicRspecLink, not " + link.getClass().getName());
        links.add((BasicRspecLink) link);
    }

    /** Removes the node with its interfaces; links left with fewer than two interfaces go too. */
    @Override
    public void deleteNode(@Nonnull RspecNode node) {
        // Iterates a copy because iface.delete removes the interface from the node's own list
        // during the loop.
        for (BasicRspecInterface iface : new ArrayList<>(((BasicRspecNode) node).getInterfaces())) {
            // The link is read before delete, because delete clears it. Example: a two-interface
            // link loses one here, leaving 1, so the link is deleted as well.
            BasicRspecLink link = iface.getLink();
            iface.delete();
            if (link != null && link.getInterfaces().size() < 2)
                deleteLink(link);
        }
        nodes.remove(node);
    }

    @Override
    public void deleteLink(@Nonnull RspecLink link) {
        // A copy again, because each delete removes that interface from this link's list while the
        // loop runs.
        for (BasicRspecInterface iface : new ArrayList<>(((BasicRspecLink) link).getInterfaces()))
            iface.delete();
        links.remove(link);
    }

    @Nonnull
    @Override
    public List<BasicRspecNode> getNodesByAuthority(@Nonnull Server authority) {
        List<BasicRspecNode> res = new ArrayList<>();
        for (BasicRspecNode node : nodes)
            if (sameAuthority(authority, node))
                res.add(node);
        return res;
    }

    @Override
    public void setSshKeys(@Nonnull List<UserSpec> sshKeys) {
        // Copying first keeps the result right when the caller passes this model's own sshKeys
        // list; clear would otherwise empty it before addAll.
        List<UserSpec> newKeys = new ArrayList<>(sshKeys);
        this.sshKeys.clear();
        this.sshKeys.addAll(newKeys);
    }
}
