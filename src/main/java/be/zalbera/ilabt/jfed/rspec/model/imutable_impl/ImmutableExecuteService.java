/*
 * Holds the shell, command and finished-file values copied from another ExecuteService at
 * construction. Its fields are not final, and the setters overwrite them in place, so an edit
 * changes only this copy and not the source.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;

public class ImmutableExecuteService implements ExecuteService {
    private String shell;
    private String command;
    private String finishedFile;

    /**
     * Reads each of the three getters of orig once, so later changes to orig are not seen here.
     */
    public ImmutableExecuteService(ExecuteService orig) {
        shell = orig.getShell();
        command = orig.getCommand();
        finishedFile = orig.getFinishedFile();
    }

    @Override
    public String getShell() {
        return shell;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public void setShell(String shell) {
        this.shell = shell;
    }

    @Override
    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String getFinishedFile() {
        return finishedFile;
    }

    @Override
    public void setFinishedFile(String finishedFile) {
        this.finishedFile = finishedFile;
    }

}
