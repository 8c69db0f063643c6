package be.zalbera.ilabt.jfed.rspec.model;

/** An execute service of a node: a command run on the node after it booted. */
public interface ExecuteService {
    String getShell();
    void setShell(String shell);
    String getCommand();
    void setCommand(String command);
    String getFinishedFile();
    void setFinishedFile(String finishedFile);
}
