package be.zalbera.ilabt.jfed.rspec.convert;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collections;
import java.util.ListIterator;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure rspec conversions, without accesses
 */
public class RspecConverter {
    private final static Logger LOG = LoggerFactory.getLogger(RspecConverter.class);

    /**
     * Builds a request rspec from a manifest by working on a copy typed "request" and clearing the
     * values that only a manifest carries. A source of another type only triggers a warning and is
     * converted the same way.
     */
    public ModelRspec convertManifestToRequest(ModelRspec source, boolean keepNodeBindings, RspecFactory rspecFactory) {
        if (Objects.equals(source.getType(), "request"))
            LOG.warn("convertManifestToRequest was asked to convert a request rspec. This will be ignored, and we will act as if it was a manifest.");
        if (Objects.equals(source.getType(), "advertisement"))
            LOG.warn("convertManifestToRequest was asked to convert an advertisement rspec. This will be ignored, and we will act as if it was a manifest.");

        ModelRspec res = rspecFactory.copyModelRspec(source, "request");

        for (RspecNode node : res.getNodes()) {
            // remove stuff that is in manifest, but not in request
            node.setComponentName(null);
            // The component name is cleared even when keepNodeBindings is true. Only the component
            // id is kept then. The component manager id is never touched here.
            if (!keepNodeBindings)
                node.setComponentId((String)null);

            node.setLoginServices(Collections.emptyList());
            node.setSliverId((String)null);
            node.setHostName(null);

            // The iterator's remove is used so that extra XML can be dropped while walking the
            // list without a ConcurrentModificationException.
            ListIterator<ExtraXml> it = node.getExtraXml().listIterator();
            while (it.hasNext()) {
                ExtraXml extraXml = it.next();
                if (Objects.equals(RspecXmlConstants.Q_NODE_HOST, extraXml.getStartElementName())) {
                    // remove RSPEC(GENI-v3) "host" element
                    it.remove();
                }
                if (Objects.equals(RspecXmlConstants.Q_NODE_VNODE, extraXml.getStartElementName())) {
                    // remove planetlab vnode element
                    it.remove();
                }
            }

            // interfaces
            for (RspecInterface iface : node.getInterfaces()) {
                iface.setSliverId((String)null);
                iface.setMacAddress(null);
                iface.setComponentId(null);
            }
        }

        // Link component manager URNs are kept. Only sliver-specific values and the VLAN tag are
        // cleared.
        for (RspecLink link : res.getLinks()) {
            link.setSliverId((String)null);
            link.setVlanTag(null);

            for (RspecInterface iface : link.getInterfaces()) {
                iface.setSliverId((String)null);
                iface.setComponentId(null);
                iface.setMacAddress(null);
            }
        }

        // remove stitching elements
        ListIterator<ExtraXml> it = res.getExtraXml().listIterator();
        while (it.hasNext()) {
            ExtraXml extraXml = it.next();
            if (Objects.equals(extraXml.getStartElementName(), RspecXmlConstants.Q_STITCHING)) {
                it.remove();
            }
        }

        return res;
    }

    /**
     * Returns a copy of source, but with the component-manager-id's, component-id's and component names removed.
     * @param source the rspec to remove the CM bindings from
     * @param rspecFactory a RspecFactory to create the new copies with
     * @return a copy of source with all CM bindings removed
     */
    public ModelRspec removeComponentManagerBindings(ModelRspec source, RspecFactory rspecFactory) {
        ModelRspec res = rspecFactory.copyModelRspec(source, null);
        for (RspecNode node : res.getNodes()) {
            node.setComponentName(null);
            node.setComponentId((String)null);
            node.setComponentManagerId((String)null);
            for (RspecInterface iface: node.getInterfaces())
                iface.setComponentId(null);
        }

        for (RspecLink link : res.getLinks()) {
            // This empties the copy's own list in place, leaving the link bound to no component
            // manager.
            link.getComponentManagerUrns().clear();
            for (RspecInterface iface: link.getInterfaces())
                iface.setComponentId(null);
        }

        return res;
    }

    /**
     * Returns a copy of source, but with the component-manager-id's changed/set to componentManagerUrn.
     * So all the nodes and links will be bound to componentManagerUrn.
     * Also, any component-id of nodes or interfaces that do not match the authority of the given componentManagerId
     * (or that cannot be parsed) will be removed.
     *
     * @param source the rspec to force the CM bindings for
     * @param rspecFactory a RspecFactory to create the new copies with
     * @param componentManagerUrn the component manager to bind all nodes and links to
     * @return a copy of source with all CM bindings forced
     */
    public ModelRspec forceComponentManagerBindings(ModelRspec source, RspecFactory rspecFactory, GeniUrn componentManagerUrn) {
        // Nodes and links are rebound on the copy. Ids are kept only when their top-level
        // authority matches that of componentManagerUrn.
        ModelRspec res = rspecFactory.copyModelRspec(source, null);
        for (RspecNode node : res.getNodes()) {
            node.setComponentManagerId(componentManagerUrn);
            // A node component id is already a GeniUrn and is compared by top-level authority. On
            // a mismatch, the component name is dropped along with the id, because a name without
            // its id no longer points at the same component.
            if (node.getComponentId()!=null && !Objects.equals(node.getComponentId().getTopLevelAuthority(), componentManagerUrn.getTopLevelAuthority())) {
                node.setComponentId((String)null);
                node.setComponentName(null);
            }

            for (RspecInterface iface: node.getInterfaces()) {
                if (iface.getComponentId()!=null) {
                    // Interface component ids are plain strings, so they must be parsed before
                    // their authority can be compared.
                    GeniUrn ifaceCompIdUrn = GeniUrn.parse(iface.getComponentId());
                    if (ifaceCompIdUrn == null) {
                        iface.setComponentId(null);
                        // An id that cannot be parsed is dropped, and continue skips the authority
                        // check, which would otherwise dereference the null URN.
                        continue;
                    }
                    if (!Objects.equals(ifaceCompIdUrn.getTopLevelAuthority(), componentManagerUrn.getTopLevelAuthority())) {
                        iface.setComponentId(null);
                    }
                }
            }
        }

        for (RspecLink link : res.getLinks()) {
            link.getComponentManagerUrns().clear();
            // After this step every link lists exactly one component manager, the forced one.
            link.getComponentManagerUrns().add(componentManagerUrn);
            for (RspecInterface iface: link.getInterfaces()) {
                if (iface.getComponentId()!=null) {
                    GeniUrn ifaceCompIdUrn = GeniUrn.parse(iface.getComponentId());
                    if (ifaceCompIdUrn == null) {
                        iface.setComponentId(null);
                        continue;
                    }
                    if (!Objects.equals(ifaceCompIdUrn.getTopLevelAuthority(), componentManagerUrn.getTopLevelAuthority())) {
                        iface.setComponentId(null);
                    }
                }
            }
        }

        return res;
    }
}
