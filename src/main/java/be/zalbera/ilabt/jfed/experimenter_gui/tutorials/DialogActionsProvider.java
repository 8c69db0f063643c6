package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

/**
 * Interface that provides actions that can make a Dialog disappear and then make it reappear afterwards.
 */
public interface DialogActionsProvider {
    public void showDialog();
    /**
     * Paired with showDialog: hides this dialog while another window is open, to be shown again
     * once that window closes.
     */
    public void hideDialog();
}
