/*
 * Shows facts about one node and its login service in an information alert, one read-only row per
 * fact. An extra button opens an SSH terminal through SSHTerminalUtil. The constructor only stores
 * its four arguments, and showDialog builds and shows a new alert on each call.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Information on one node of a running experiment: its ids, the host and user to log in with and the ssh command,
 * with a button that opens an SSH terminal to it.
 */
public class NodePropertiesDialog {
    /**
     * A single shared instance. showDialog compares the pressed button against it by identity to
     * tell it apart from Close. ButtonData.OTHER keeps it apart from the standard buttons in the
     * bar.
     */
    private static final ButtonType OPEN_TERMINAL = new ButtonType("Open SSH terminal", ButtonBar.ButtonData.OTHER);

    private final Slice slice;
    private final FXRspecNode node;
    private final BasicStringRspec.LoginService loginService;
    private final SSHTerminalUtil sshTerminal;

    public NodePropertiesDialog(Slice slice, FXRspecNode node, BasicStringRspec.LoginService loginService, SSHTerminalUtil sshTerminal) {
        this.slice = slice;
        this.node = node;
        this.loginService = loginService;
        this.sshTerminal = sshTerminal;
    }

    public void showDialog() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        // addRow returns the next free row index, so rows fill in order from 0. The result of the
        // last call is not needed.
        int row = 0;
        row = addRow(grid, row, "Experiment", slice.getName());
        row = addRow(grid, row, "Node", node.getClientId());
        // The component and sliver ids can be absent. In that case null is passed, and addRow
        // shows it as an empty field.
        row = addRow(grid, row, "Component", node.getComponentId() == null ? null : node.getComponentId().getValue());
        row = addRow(grid, row, "Sliver", node.getSliverId() == null ? null : node.getSliverId().getValue());
        row = addRow(grid, row, "Hostname", loginService.getHostname());
        row = addRow(grid, row, "Port", String.valueOf(loginService.getPort()));
        row = addRow(grid, row, "Username", loginService.getUsername());
        addRow(grid, row, "SSH command", SSHTerminalUtil.buildSshCommand(loginService));

        Alert alert = new Alert(Alert.AlertType.INFORMATION, null, OPEN_TERMINAL, ButtonType.CLOSE);
        alert.setTitle("Node info");
        alert.setHeaderText("Node " + node.getClientId());
        alert.getDialogPane().setContent(grid);
        // showAndWait blocks until the alert closes. Only the Open SSH terminal button launches a
        // terminal; Close or dismissing the window does nothing.
        alert.showAndWait().filter(b -> b == OPEN_TERMINAL).ifPresent(b -> sshTerminal.launchSSHTerminal(loginService));
    }

    private static int addRow(GridPane grid, int row, String name, String value) {
        // read-only text fields, so values can be copied
        TextField field = new TextField(value == null ? "" : value);
        field.setEditable(false);
        // 40 columns leaves room for long ids and the full ssh command in one field.
        field.setPrefColumnCount(40);
        grid.addRow(row, new Label(name + ":"), field);
        return row + 1;
    }
}
