package be.zalbera.ilabt.jfed.rspec.model.controller;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The result of one run of an experiment command on a node: what ran where, its output and when. Saved with JAXB. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExperimentCommandOutput {
    private String nodeID;
    private String nodeHostname;
    private String commandTag;
    private String command;
    private String output;
    private String error;
    private Date startTime;
    private Date stopTime;

    public ExperimentCommandOutput() {
    }

    /** Marks the moment the command started. */
    public void start() { startTime = new Date(); }

    /** Marks the moment the command ended. */
    public void stop() { stopTime = new Date(); }

    public String getNodeID() { return nodeID; }
    public void setNodeID(String nodeID) { this.nodeID = nodeID; }
    public String getNodeHostname() { return nodeHostname; }
    public void setNodeHostname(String nodeHostname) { this.nodeHostname = nodeHostname; }
    public String getCommandTag() { return commandTag; }
    public void setCommandTag(String commandTag) { this.commandTag = commandTag; }
    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public String getOutput() { return output; }
    public void setOutput(String output) { this.output = output; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public Date getStartTime() { return startTime; }
    public Date getStopTime() { return stopTime; }
}
