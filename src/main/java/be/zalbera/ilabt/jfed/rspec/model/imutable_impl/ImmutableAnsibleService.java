/*
 * Read-only snapshot of an Ansible service configuration: the constructor copies the seven values
 * from another AnsibleService in one pass, and the getters return them unchanged. Each setter
 * throws UnsupportedOperationException, so the values seen later are exactly those the source held
 * at construction, and later calls to the source's setters do not show up here.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;

public class ImmutableAnsibleService implements AnsibleService {

    private final String playbookCommand;
    private final String galaxyCommand;
    private final String logfile;
    private final String installRequirements;
    private final String executePlaybook;
    /**
     * Boxed Boolean, so a source with no debug value keeps null here instead of being forced to
     * false.
     */
    private final Boolean debug;
    private final String inventory;

    /**
     * Reads each getter of o once; o must not be null, since the first call would throw
     * NullPointerException.
     */
    public ImmutableAnsibleService(AnsibleService o) {
        playbookCommand = o.getPlaybookCommand();
        galaxyCommand = o.getGalaxyCommand();
        logfile = o.getLogfile();
        installRequirements = o.getInstallRequirements();
        executePlaybook = o.getExecutePlaybook();
        debug = o.getDebug();
        inventory = o.getInventory();
    }

    @Override
    public String getPlaybookCommand() {
        return playbookCommand;
    }

    /**
     * Like every setter in this class, rejects the change outright rather than ignoring it, so
     * code that tries to edit a snapshot fails at the call.
     */
    @Override
    public void setPlaybookCommand(String playbookCommand) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGalaxyCommand() {
        return galaxyCommand;
    }

    @Override
    public void setGalaxyCommand(String galaxyCommand) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLogfile() {
        return logfile;
    }

    @Override
    public void setLogfile(String logfile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getInstallRequirements() {
        return installRequirements;
    }

    @Override
    public void setInstallRequirements(String installRequirements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getExecutePlaybook() {
        return executePlaybook;
    }

    @Override
    public void setExecutePlaybook(String executePlaybook) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean getDebug() {
        return debug;
    }

    @Override
    public void setDebug(Boolean debug) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getInventory() {
        return inventory;
    }

    @Override
    public void setInventory(String inventory) {
        throw new UnsupportedOperationException();
    }
}
