package be.zalbera.ilabt.jfed.experimenter_gui.ui;

/** Receives status messages for the main window's status bar. */
public interface StatusUpdateListener {
    void setStatus(String status);
}
