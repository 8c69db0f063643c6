package be.zalbera.ilabt.jfed.experimenter_gui.tabs;

/** A tab that may refuse to be closed (e.g. to save unsaved work first). */
public interface AskOnCloseRequest {
    /** @return true if the tab may close */
    boolean onTabCloseRequest();
}
