/*
 * Defines the read/write properties of an Ansible service as getter and setter pairs: the playbook
 * and galaxy commands, log file, install-requirements and execute-playbook settings, inventory,
 * and a debug flag. The debug flag is a boxed Boolean, so it can be null as well as true or false.
 */
package be.zalbera.ilabt.jfed.rspec.model;

public interface AnsibleService {
    public String getPlaybookCommand() ;

    public void setPlaybookCommand(String playbookCommand) ;

    public String getGalaxyCommand() ;

    public void setGalaxyCommand(String galaxyCommand) ;

    public String getLogfile() ;

    public void setLogfile(String logfile) ;

    public String getInstallRequirements() ;

    public void setInstallRequirements(String installRequirements) ;

    public String getExecutePlaybook() ;

    public void setExecutePlaybook(String executePlaybook) ;

    public Boolean getDebug() ;

    public void setDebug(Boolean debug) ;

    public String getInventory() ;

    public void setInventory(String inventory) ;
}
