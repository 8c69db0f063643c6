/*
 * Decides what happens when a user asks for the simple properties of a node in a slice. It looks
 * up the node's login services in the slice's manifest. With a service found, it opens a
 * NodePropertiesDialog for that one service; otherwise it shows a warning that the node has no
 * login information. The chosen service is the one whose username equals the encoded resource name
 * of the logged-in user's URN, or else the first one listed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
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

    @Inject
    public NodePropertiesDialogFactory(GeniUserProvider geniUserProvider) {
        this.geniUserProvider = geniUserProvider;
    }

    public void showSimplePropertiesDialog(Slice slice, FXRspecNode node) {

        // An empty result covers both a null login list from the manifest and an empty one, and
        // either case leads to the warning branch below.
        Optional<BasicStringRspec.LoginService> loginService = findLoginService(slice, node);

        if (loginService.isPresent()) {

            NodePropertiesDialog npd = new NodePropertiesDialog(slice, node, loginService.get());

            npd.showDialog();
        } else {
            JFDialogs.create()
                    .message("The selected node doesn't provide any information to perform an interactive login. Is this node ready?")
                    .masthead("No information available about this node")
                    .showWarning();
        }
    }

    // Prefers the login service of the logged in user, falls back to the first one available
    private Optional<BasicStringRspec.LoginService> findLoginService(@Nonnull Slice slice, @Nonnull FXRspecNode node) {
        List<BasicStringRspec.LoginService> loginServices = slice.getManifestRspec().getNodeLoginInfo(node);

        if (loginServices == null) {
            return Optional.empty();
        }

        // Null when no user is logged in or that user has no URN; the matching step is then
        // skipped.
        String desiredUsername = geniUserProvider.getLoggedInGeniUser()!=null
                && geniUserProvider.getLoggedInGeniUser().getUserUrn()!=null ? geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedResourceName() : null;
        if (desiredUsername!=null) {
            // Example: with services for users a and b and desired name b, the second entry wins
            // even though a is listed first.
            Optional<BasicStringRspec.LoginService> desiredLoginService = loginServices.stream().filter(ls -> Objects.equals(desiredUsername, ls.getUsername())).findFirst();
            if (desiredLoginService.isPresent()) {
                return desiredLoginService;
            }
        }

        // Reached when there is no logged-in name or no service matches it; an empty list gives an
        // empty Optional.
        return loginServices.stream().findFirst();
    }

}
