/*
 * Holds the Ansible service settings as a plain mutable bean: each getter returns exactly what its
 * setter stored, with no validation, defaults or derived values. Every field starts as null after
 * the no-argument constructor, including debug.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;

public class BasicAnsibleService implements AnsibleService {
    private String playbookCommand;
    private String galaxyCommand;
    private String logfile;
    private String installRequirements;
    private String executePlaybook;
    /**
     * Boxed so that null can mean not set, which is distinct from false; callers that unbox
     * getDebug() must handle null.
     */
    private Boolean debug;
    private String inventory;

    public BasicAnsibleService() {
    }

    /**
     * Copy constructor that reads all seven properties from any AnsibleService implementation
     * through its getters. Strings and Boolean are immutable, so the copy shares no mutable state
     * with o. A null o throws NullPointerException.
     */
    public BasicAnsibleService(final AnsibleService o) {
        this.playbookCommand = o.getPlaybookCommand();
        this.galaxyCommand = o.getGalaxyCommand();
        this.logfile = o.getLogfile();
        this.installRequirements = o.getInstallRequirements();
        this.executePlaybook = o.getExecutePlaybook();
        this.debug = o.getDebug();
        this.inventory = o.getInventory();
    }

    @Override
    public String getPlaybookCommand() {
        return playbookCommand;
    }

    @Override
    public void setPlaybookCommand(String playbookCommand) {
        this.playbookCommand = playbookCommand;
    }

    @Override
    public String getGalaxyCommand() {
        return galaxyCommand;
    }

    @Override
    public void setGalaxyCommand(String galaxyCommand) {
        this.galaxyCommand = galaxyCommand;
    }

    @Override
    public String getLogfile() {
        return logfile;
    }

    @Override
    public void setLogfile(String logfile) {
        this.logfile = logfile;
    }

    @Override
    public String getInstallRequirements() {
        return installRequirements;
    }

    @Override
    public void setInstallRequirements(String installRequirements) {
        this.installRequirements = installRequirements;
    }

    @Override
    public String getExecutePlaybook() {
        return executePlaybook;
    }

    @Override
    public void setExecutePlaybook(String executePlaybook) {
        this.executePlaybook = executePlaybook;
    }

    @Override
    public Boolean getDebug() {
        return debug;
    }

    @Override
    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    @Override
    public String getInventory() {
        return inventory;
    }

    @Override
    public void setInventory(String inventory) {
        this.inventory = inventory;
    }
}
