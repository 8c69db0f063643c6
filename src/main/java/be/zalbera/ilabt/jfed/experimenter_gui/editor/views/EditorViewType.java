/*
 * Tells which kind of editor an EditableRspecView is.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

public enum EditorViewType {
    CANVAS,
    RAW,
    CONTROLLER
}
