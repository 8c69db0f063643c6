/*
 * Decides how to show a node's properties from the slice's manifest RSpec. It picks one login
 * service for the node and, if there is one, opens a NodePropertiesDialog with it and the injected
 * SSH terminal helper; otherwise it shows a warning that the node may not be ready. The singleton
 * keeps no state between calls beyond its two injected collaborators.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NodePropertiesDialogFactory {
    private final GeniUserProvider geniUserProvider;
    private final SSHTerminalUtil externalSshTerminal;

    @Inject
    public NodePropertiesDialogFactory(GeniUserProvider geniUserProvider, SSHTerminalUtil externalSshTerminal) {
        this.geniUserProvider = geniUserProvider;
        this.externalSshTerminal = externalSshTerminal;
    }

    public void showSimplePropertiesDialog(@Nonnull Slice slice, @Nonnull FXRspecNode node) {
        Optional<BasicStringRspec.LoginService> loginService = findLoginService(slice, node);

        if (loginService.isPresent()) {
            NodePropertiesDialog npd = new NodePropertiesDialog(slice, node, loginService.get(), externalSshTerminal);
            npd.showDialog();
        } else {
            JFDialogs.create()
                    .message("The selected node doesn't provide any information to perform an interactive login. Is this node ready?")
                    .masthead("No information available about this node")
                    .showWarning();
        }
    }

    /**
     * Returns empty when the slice has no manifest or the manifest gives a null list for the node;
     * an empty list also ends in empty through the final findFirst.
     */
    private Optional<BasicStringRspec.LoginService> findLoginService(@Nonnull Slice slice, @Nonnull FXRspecNode node) {
        ManifestRspecSource manifestRspecSource = slice.getManifestRspec();
        List<BasicStringRspec.LoginService> loginServices = manifestRspecSource != null ? manifestRspecSource.getNodeLoginInfo(node) : null;

        if (loginServices == null){
            return Optional.empty();
        }

        // prefer the username of the logged in user
        GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
        // A logged-in user is taken to carry a URN; the assert checks this only when assertions
        // are enabled.
        assert (geniUser == null || geniUser.getUserUrn() != null);
        String desiredUsername = geniUser != null ? geniUser.getUserUrn().getEncodedResourceName() : null;

        // find login service for desired username
        // if not found -> pick the first one
        if (desiredUsername != null) {
            // Example: if the logged-in user's encoded resource name is a and the services have
            // usernames b then a, the a service is chosen; with no match, or with no logged-in
            // user, the first service (b) is returned.
            Optional<BasicStringRspec.LoginService> desiredLoginService = loginServices.stream()
                    .filter(ls -> Objects.equals(desiredUsername, ls.getUsername()))
                    .findFirst();

            if (desiredLoginService.isPresent()) {
                return desiredLoginService;
            }
        }

        return loginServices.stream().findFirst();
    }
}
