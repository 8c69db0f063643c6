package be.zalbera.ilabt.jfed.testing.shared;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Steps several aggregate manager tests share: naming the slice, choosing the project, binding request nodes to the
 * tested component manager, and comparing the nodes of request and manifest.
 */
public class CommonAMTest {
    /** GENI slice names are at most 19 characters. */
    public static final int MAX_SLICE_NAME_LENGTH = 19;
    /**
     * Node host names are made as node.slice.project.authority; testbeds limit the first labels together, so the slice
     * name gets shorter when the node names are long.
     */
    public static final int MAX_NODE_AND_SLICE_NAME_LENGTH = 32;
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CommonAMTest() {
    }

    /**
     * A new slice name: the prefix followed by random letters and digits (or the base name, shortened when needed),
     * as long as the name length limits allow (at least 2 characters after the prefix).
     *
     * @param componentManagerUrns the component managers the slice will have slivers on (noted)
     */
    @Nonnull
    public static String createSliceName(@Nonnull ApiTest test, @Nullable Server userAuthorityServer,
                                         @Nonnull List<String> componentManagerUrns, @Nonnull String prefix,
                                         int maxNodeNameLength, @Nullable String baseName) {
        int len = Math.min(MAX_SLICE_NAME_LENGTH, MAX_NODE_AND_SLICE_NAME_LENGTH - maxNodeNameLength - 1);
        len = Math.max(len, prefix.length() + 2);
        final String res;
        if (baseName != null) {
            res = baseName.length() > len ? baseName.substring(0, len) : baseName;
        } else {
            StringBuilder sb = new StringBuilder(prefix);
            while (sb.length() < len)
                sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            res = sb.toString();
        }
        test.note("Slice name \"" + res + "\" (at user authority " + (userAuthorityServer == null ? "?" : userAuthorityServer.getName())
                + ", for " + componentManagerUrns + ")");
        return res;
    }

    /**
     * The project to create the slice in: the current one if set, else one of the user's projects (sub-authorities).
     *
     * @param takeFirstOfMany when the user has several projects: take the first (in name order); else none is chosen
     * @return null when none was found or chosen
     */
    @Nullable
    public static String findProject(@Nonnull ApiTest test, @Nullable be.zalbera.ilabt.jfed.log.Logger logger, @Nullable String currentProject,
                                     @Nonnull GeniUser user, @Nonnull GeniUrn userUrn,
                                     @Nonnull UserAndSliceApiWrapper userAndSliceApiWrapper, boolean takeFirstOfMany) {
        if (currentProject != null)
            return currentProject;
        final List<String> projects;
        try {
            projects = new ArrayList<>(userAndSliceApiWrapper.getSubAuthorityNames(logger, userUrn));
        } catch (JFedException e) {
            test.errorFatal("Could not get the projects of " + userUrn + ": " + e.getMessage(), e);
            return null;
        }
        Collections.sort(projects);
        test.note("Projects of " + userUrn + ": " + projects);
        if (projects.isEmpty())
            return null;
        if (projects.size() > 1 && !takeFirstOfMany) {
            test.note("User is member of several projects: none chosen");
            return null;
        }
        return projects.get(0);
    }

    /**
     * Binds each node of the request that names no component manager to the given one.
     *
     * @return the changed request RSpec (unchanged text when all nodes were bound)
     */
    @Nonnull
    public static String bindUnboundTo(@Nonnull ApiTest test, @Nonnull String requestRspec, @Nonnull String componentManagerUrn) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(requestRspec.getBytes(StandardCharsets.UTF_8)));
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            int bound = 0;
            for (int i = 0; i < nodes.getLength(); i++) {
                if (!(nodes.item(i) instanceof Element))
                    continue;
                Element e = (Element) nodes.item(i);
                String name = e.getLocalName() == null ? e.getTagName() : e.getLocalName();
                if (name.equals("node") && e.getAttribute("component_manager_id").isEmpty()) {
                    e.setAttribute("component_manager_id", componentManagerUrn);
                    bound++;
                }
            }
            if (bound == 0)
                return requestRspec;
            test.note("Bound " + bound + " node(s) to " + componentManagerUrn);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            test.errorFatal("Could not bind the request RSpec nodes: " + e.getMessage(), e);
            return requestRspec;
        }
    }

    /** Reports (as errors) the request nodes missing from the manifest and the manifest nodes not requested. */
    public static boolean sameNodesInRequestAndManifest(@Nonnull ApiTest test, @Nonnull String requestRspec, @Nonnull String manifestRspec) {
        Set<String> requested = clientIds(new BasicStringRspec(requestRspec));
        Set<String> manifested = clientIds(new BasicStringRspec(manifestRspec));
        boolean same = true;
        for (String id : requested)
            if (!manifested.contains(id)) {
                test.errorNonFatal("Node \"" + id + "\" of the request is not in the manifest");
                same = false;
            }
        for (String id : manifested)
            if (!requested.contains(id)) {
                test.errorNonFatal("Node \"" + id + "\" of the manifest was not requested");
                same = false;
            }
        if (same)
            test.note("Request and manifest have the same " + requested.size() + " node(s): " + requested);
        return same;
    }

    private static Set<String> clientIds(BasicStringRspec rspec) {
        Set<String> res = new TreeSet<>();
        for (BasicStringRspec.BasicNodeInfo n : rspec.getBasicNodeInfo())
            if (n.getClientId() != null)
                res.add(n.getClientId());
        return res;
    }
}
