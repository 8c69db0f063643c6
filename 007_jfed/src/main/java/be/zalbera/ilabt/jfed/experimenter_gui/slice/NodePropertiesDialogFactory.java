/*
 * Shows a properties dialog for a node in a slice, built around one login service taken from the
 * slice's manifest rspec. The injected user provider supplies the logged-in user's URN, and its
 * resource name is matched against each login service's username. The first match is used, or else
 * the first listed service. When the node has no login services, a warning dialog is shown
 * instead.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.List;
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

	/**
	 * The properties dialog opens only when a login service was found; otherwise the user sees a
	 * warning about the node.
	 */
	public void showSimplePropertiesDialog(Slice slice, FXRspecNode node) {
		Optional<BasicStringRspec.LoginService> loginService = findLoginService(slice, node);

		if (loginService.isPresent()) {
			NodePropertiesDialog npd = new NodePropertiesDialog(slice, node, loginService.get());
			npd.showDialog();
		} else {
			JFDialogs.create()
					.owner(null)
					.message("The selected node doesn't provide any information to perform an interactive login. Is this node ready?")
					.masthead("No information available about this node")
					.showWarning();
		}
	}

	private Optional<BasicStringRspec.LoginService> findLoginService(@Nonnull Slice slice, @Nonnull FXRspecNode node) {
		List<BasicStringRspec.LoginService> loginServices = slice.getManifestRspec().getNodeLoginInfo(node);

		// Prefer the login service that uses the logged-in username,
		// otherwise fall back to the first login service.
		String desiredUsername = (geniUserProvider.getLoggedInGeniUser() != null && geniUserProvider.getLoggedInGeniUser().getUserUrn() != null) ? geniUserProvider.getLoggedInGeniUser().getUserUrn().getResourceName() : null;
		if(desiredUsername != null) {
			Optional<BasicStringRspec.LoginService> desiredLoginService = loginServices.stream()
					.filter(ls -> desiredUsername.equals(ls.getUsername()))
					.findFirst();
			if(desiredLoginService.isPresent()) {
				return desiredLoginService;
			}
		}
		// Gives an empty Optional when the manifest lists no login info for the node.
		return loginServices.stream().findFirst();
	}
}
