/*
 * Holds an execution step's shell, command and finished-file strings in JavaFX string properties,
 * so UI code can bind to or observe them while the ExecuteService getters read the current values.
 * Setters and property accessors act on the same property objects, so a change made through either
 * is seen by both.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FXExecuteService implements ExecuteService {
    
    /**
     * Each property starts with a null value, and the no-argument constructor leaves all three
     * null until set.
     */
    private final StringProperty shell = new SimpleStringProperty();
    private final StringProperty command = new SimpleStringProperty();
    private final StringProperty finishedFile = new SimpleStringProperty();
    
    public FXExecuteService() {
    }
    
    public FXExecuteService(String shell, String command) {
        this.shell.setValue(shell);
        this.command.setValue(command);
    }
    
    /**
     * Copies all three values from any ExecuteService: shell and command go through the
     * two-argument constructor, and finishedFile is set afterwards because that constructor leaves
     * it null.
     */
    public FXExecuteService(ExecuteService es) {
        this(es.getShell(), es.getCommand());
        this.finishedFile.setValue(es.getFinishedFile());
    }
    
    @java.lang.Override
    public String getShell() {
        return shell.get();
    }
    
    /**
     * Returns the field's own property object, so bindings made on it follow later setShell calls.
     */
    public StringProperty shellProperty() {
        return this.shell;
    }
    
    public void setShell(String shell) {
        this.shell.set(shell);
    }
    
    @java.lang.Override
    public String getCommand() {
        return command.get();
    }
    
    public StringProperty commandProperty() {
        return this.command;
    }
    
    public void setCommand(String command) {
        this.command.set(command);
    }
    
    @java.lang.Override
    public String getFinishedFile() {
        return finishedFile.get();
    }
    
    public StringProperty finishedFileProperty() {
        return this.finishedFile;
    }
    
    public void setFinishedFile(String finishedFile) {
        this.finishedFile.set(finishedFile);
    }
}
