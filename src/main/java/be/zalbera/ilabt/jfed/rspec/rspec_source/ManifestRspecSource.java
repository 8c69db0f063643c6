/*
 * Manifest RSpec source that adds a lookup of a node's login services for a given request node.
 * getNodeLoginInfo finds the matching manifest node in the model, first by unique id and then by
 * client id, and converts its login services. When there is no model, no matching node or no login
 * service, it falls back to a text-based lookup by unique id in the XML. Rendering to XML produces
 * the GENI v3 form for the requested special case.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class ManifestRspecSource extends CachingRspecSource {
    private final static Logger LOG = LoggerFactory.getLogger(ManifestRspecSource.class);
    public static final Marker JOIN_MANIFEST_RSPEC_MARKER = MarkerFactory.getMarker("joinManifestRspecs");

    /**
     * Each constructor only delegates to the superclass.
     */
    public ManifestRspecSource(@Nonnull ManifestRspecSource orig) {
        super(orig);
    }

    public ManifestRspecSource(@Nonnull StringRspec stringRspec) {
        super(stringRspec);
    }

    public ManifestRspecSource(@Nonnull ModelRspec modelRspec) {
        super(modelRspec);
    }

    public ManifestRspecSource(@Nonnull String xmlRspecString, @Nonnull ModelRspecType modelRspecType) {
        super(xmlRspecString, modelRspecType);
    }

    @Override
    @Nonnull
    protected String modelToString(@Nonnull ModelRspec modelRspec, @Nonnull ModelRspec.RequestRspecSpecialCases rspecSpecialCase){
        return modelRspec.toGeni3Rspec(rspecSpecialCase);
    }

    @Nonnull
    public List<BasicStringRspec.LoginService> getNodeLoginInfo(@Nonnull RspecNode requestNode){
        String nodeId = requestNode.getUniqueId();

        // When no model can be obtained, only the XML-based lookup is used.
        ModelRspec mRSpec = getAnyModelRspec();
        if (mRSpec==null){
            return getNodeLoginInfoWithoutModel(requestNode);
        }

        RspecNode manifestRspecNode = mRSpec.getNodeByUniqueId(nodeId);

        if (manifestRspecNode == null) {
            LOG.warn("Could not find node with uniqueId {}. Doing fallback to clientId", requestNode.getUniqueId());
            // The client id fallback covers request nodes whose unique id has no match in the
            // manifest model.
            manifestRspecNode = mRSpec.getNodeByClientId(requestNode.getClientId());
        }

        // An empty result from the model is checked against the XML. A non-empty XML result wins
        // and is logged together with the request node and the full RSpec.
        if (manifestRspecNode == null || manifestRspecNode.getLoginServices().size() == 0) {
            // we do not trust the manifest model at this point. Try the StringRspec method, it does not use the model:
            List<BasicStringRspec.LoginService> res = getNodeLoginInfoWithoutModel(requestNode);
            if (!res.isEmpty()) {
                LOG.warn("Possible jFed bug. Could not find login info for RspecNode{id=" + requestNode.getUniqueId() +
                        " clientId=" + requestNode.getClientId() +
                        " compId=" + requestNode.getComponentId() + " compManId=" + requestNode.getComponentManagerId() +
                        "} but did find it using BasicStringRspec#findNodeLoginInfo: " + res +
                        "  rspec=" + getRspecXmlString());
                return res;
            }
        }

        // Both lookups came up empty, so the result is an empty list rather than null.
        if (manifestRspecNode == null || manifestRspecNode.getLoginServices().size() == 0) {
            return Collections.emptyList();
        }

        List<BasicStringRspec.LoginService> res = new ArrayList<>();
        // Authentication, hostname and username are passed through unchanged, and the last
        // constructor argument is left null.
        for (LoginService rspecLoginService : manifestRspecNode.getLoginServices()){
            // A login service without a port gets port 22, as in BasicStringRspec. The port goes
            // through Integer.parseInt, so a non-numeric port throws NumberFormatException.
            BasicStringRspec.LoginService ls = new BasicStringRspec.LoginService(rspecLoginService.getAuthentication(),
                    rspecLoginService.getHostname(),
                    rspecLoginService.getPort() == null ? 22 : Integer.parseInt(rspecLoginService.getPort()),
                    rspecLoginService.getUsername(),
                    null
            );
            res.add(ls);
        }
        return res;
    }

    @Nonnull
    public List<BasicStringRspec.LoginService> getNodeLoginInfoWithoutModel(@Nonnull RspecNode requestNode){
        // Returns an empty list, never null, when no XML is available.
        StringRspec stringRspec = getStringRspec();
        return stringRspec == null ?
                Collections.emptyList()
                :
                stringRspec.findNodeLoginInfoByUniqueId(requestNode.getUniqueId());
    }

}
