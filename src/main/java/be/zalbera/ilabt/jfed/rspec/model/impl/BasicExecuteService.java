/*
 * Keeps an execute service's shell, command and finished-file path as mutable strings, compared by
 * value.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;

import java.util.Objects;

public class BasicExecuteService implements ExecuteService {
    private String shell;
    private String command;
    private String finishedFile;

    public BasicExecuteService(String shell, String command) {
        this.shell = shell;
        this.command = command;
    }

    /**
     * The two-argument constructor leaves finishedFile null, so the copy sets it afterwards to
     * carry all three values over.
     */
    public BasicExecuteService(ExecuteService orig) {
        this(orig.getShell(), orig.getCommand());
        this.finishedFile = orig.getFinishedFile();
    }

    @Override public String getShell() { return shell; }
    @Override public void setShell(String shell) { this.shell = shell; }
    @Override public String getCommand() { return command; }
    @Override public void setCommand(String command) { this.command = command; }
    @Override public String getFinishedFile() { return finishedFile; }
    @Override public void setFinishedFile(String finishedFile) { this.finishedFile = finishedFile; }

    @Override
    public boolean equals(Object o) {
        // All three fields count, and the hash changes whenever a setter changes one. An instance
        // kept in a hash-based set or map has to stay unchanged while it is there.
        if (!(o instanceof BasicExecuteService)) return false;
        BasicExecuteService b = (BasicExecuteService) o;
        return Objects.equals(shell, b.shell) && Objects.equals(command, b.command) && Objects.equals(finishedFile, b.finishedFile);
    }

    @Override
    public int hashCode() { return Objects.hash(shell, command, finishedFile); }
}
