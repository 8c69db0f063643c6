/*
 * Read-only access to a playbook source and an output file name.
 */
package be.zalbera.ilabt.jfed.rspec.model;

public interface ExecuteAnsiblePlaybook {
    String getSource();
    String getOutputFilename();
}
