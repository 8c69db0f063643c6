/*
 * Models one shell command scheduled for one node, with a tag, a barrier segment order number, a
 * start time and a duration, all exposed as JavaFX properties for binding and read from or written
 * to XML by JAXB through its annotated setters. Calling run asks the SshConnectionProvider for a
 * connection, executes the command, and streams stdout and stderr into the result and err
 * properties through two StreamToStringProperty threads. It then appends an
 * ExperimentCommandOutput record to outputCollection. setSshConnectionProvider must be called
 * before run, because run dereferences the provider without a null check. resetCommand closes any
 * live session and clears the flags and text so the command can run again.
 */
package be.zalbera.ilabt.jfed.rspec.model.controller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With XmlAccessType.NONE only JAXB-annotated members are bound. Barrier segment order number and
 * tag are attributes; command, starting time and duration are elements; the setters marked
 * XmlTransient are left out.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(namespace = "http://jfed.zalbera.be/rspec/ext/jfed-command/1")
public class ExperimentCommand implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ExperimentCommand.class);

    /**
     * Neither constructor sets this, so it stays 0 until setID is called.
     */
    private int ID;
    /**
     * The JAXB constructor leaves this at -1 until the attribute is read; the public constructor
     * asserts it is non-negative.
     */
    private int barrierSegmentOrderNumber;

    private final StringProperty tag;
    private final StringProperty nodeUniqueId;
    private final StringProperty command;
    /**
     * Each Timestamp is mirrored in milliseconds by start or dur; the setters update both together
     * under the lock on this.
     */
    private Timestamp startingTime;
    private Timestamp duration;

    private final DoubleProperty start;
    private final DoubleProperty dur;

    private ExperimentCommand.SshConnectionProvider sshConnectionProvider;
    /**
     * Holds the running SSH command only while run executes it; it is closed and set to null on
     * completion, on failure or by resetCommand.
     */
    private Session.Command currentSession;

    /**
     * Accumulates stdout and stderr text; each reader thread appends while holding the property's
     * own monitor.
     */
    private final StringProperty result;
    private final StringProperty err;
    
    /**
     * Gets one entry when run completes normally or finds no connection; the exception paths in
     * run add nothing.
     */
    private final List<ExperimentCommandOutput> outputCollection = new ArrayList<ExperimentCommandOutput>();

    /**
     * UI state flags; run changes started and finished through Platform.runLater on its normal
     * paths.
     */
    private final BooleanProperty started;
    private final BooleanProperty finished;
    private final BooleanProperty skipped;

    /**
     * startingTime and duration must be non-null, since toMillis is called on them; the asserts
     * run only when assertions are enabled; command is not checked.
     */
    public ExperimentCommand(String tag, String nodeUniqueId, int barrierSegmentID, String command, Timestamp time, Timestamp duration) {
        assert tag != null : "tag may not be null";
        assert !tag.isEmpty() : "tag may not be an empty string";
        assert nodeUniqueId != null : "nodeUniqueId may not be null";
        assert !nodeUniqueId.isEmpty() : "nodeUniqueId may not be an empty string";
        // The '@' test only rejects values that cannot be unique ids; it does not validate their
        // full form.
        assert nodeUniqueId.contains("@") : "nodeUniqueId is probably not a uniqueId: \"" + nodeUniqueId + "\"";
        assert barrierSegmentID >= 0;
        this.tag = new SimpleStringProperty(tag);
        this.nodeUniqueId = new SimpleStringProperty(nodeUniqueId);
        this.barrierSegmentOrderNumber = barrierSegmentID;
        this.command = new SimpleStringProperty(command);
        this.startingTime = time;
        this.duration = duration;
        this.start = new SimpleDoubleProperty(startingTime.toMillis());
        this.dur = new SimpleDoubleProperty(duration.toMillis());

        this.started = new SimpleBooleanProperty(false);
        this.finished = new SimpleBooleanProperty(false);
        this.skipped = new SimpleBooleanProperty(false);
        this.result = new SimpleStringProperty("");
        this.err = new SimpleStringProperty("");
    }

    /*
     * Duplication constructor. Copies given command.
     */
    public ExperimentCommand(ExperimentCommand experimentCommand) {
        // The copy gets the same tag, node, segment, command and Timestamp references, but fresh
        // state: not started, empty result and err, no connection provider, ID 0 and an empty
        // output list.
        this(experimentCommand.getTag(),
                experimentCommand.getNodeUniqueID(),
                experimentCommand.getBarrierSegmentOrderNumber(),
                experimentCommand.getCommand(),
                experimentCommand.getStartingTime(),
                experimentCommand.getDuration());
        assert this.nodeUniqueId.get() != null : "nodeUniqueId may not be null";
        assert !this.nodeUniqueId.get().isEmpty() : "nodeUniqueId may not be an empty string";
        assert this.nodeUniqueId.get().contains("@") : "nodeUniqueId is probably not a uniqueId: \"" + nodeUniqueId + "\"";
    }

    /*
     * Default constructor used by JAXB
     */
    private ExperimentCommand() {
        // JAXB fills these placeholders through the annotated setters after construction; the node
        // id stays null because its setter is XmlTransient.
        this.tag = new SimpleStringProperty(null);
        this.nodeUniqueId = new SimpleStringProperty(null);
        this.barrierSegmentOrderNumber = -1;
        this.command = new SimpleStringProperty(null);
        this.startingTime = new Timestamp(0.0);
        this.duration = new Timestamp(0.0);
        this.start = new SimpleDoubleProperty(0.0);
        this.dur = new SimpleDoubleProperty(0.0);

        this.started = new SimpleBooleanProperty(false);
        this.finished = new SimpleBooleanProperty(false);
        this.skipped = new SimpleBooleanProperty(false);
        this.result = new SimpleStringProperty("");
        this.err = new SimpleStringProperty("");
    }

    /**
     * Copies a stream into a StringProperty line by line, converting each newline to the platform
     * line separator, until the stream ends or reading fails.
     */
    public static class StreamToStringProperty implements Runnable {

        private final InputStream inputStream;
        private final StringProperty output;

        public StreamToStringProperty(InputStream inputStream, StringProperty output) {
            this.inputStream = inputStream;
            this.output = output;
        }

        @Override
        public void run() {
            String outputString;
            byte[] lineOut;
            byte[] finalOutput;
            byte[] pending = new byte[0];

            try {
                // outer loop reads chunks of up to 200 bytes from the input stream
                while (true) {
                    // A fresh buffer is used for every read, and bytes after the last newline are
                    // held back until the rest of their line arrives.
                    lineOut = new byte[200];
                    // A return of -1 means end of stream; any non-positive count ends the loop.
                    int bytesRead = inputStream.read(lineOut);
                    if (bytesRead <= 0) {
                        // A final line without a trailing newline is still flushed, with a
                        // separator added, so non-empty output always ends in a separator.
                        if (pending.length > 0) {
                            synchronized (output) {
                                output.set(output.get() + new String(pending, "UTF-8") + System.lineSeparator());
                            }
                        }
                        break;
                    }
                    // Held-back bytes are prepended to the new chunk. For example, pending "ab"
                    // plus a read of "c\nd" gives "abc\nd" (5 bytes); the scan stops at lineEnd 4,
                    // so "abc\n" is decoded and "d" becomes pending.
                    finalOutput = Arrays.copyOf(pending, pending.length + bytesRead);
                    System.arraycopy(lineOut, 0, finalOutput, pending.length, bytesRead);
                    int lineEnd = finalOutput.length;
                    // Bytes are decoded only up to the last newline. Byte 0x0A never occurs inside
                    // a multi-byte UTF-8 sequence, so a character split across two reads is never
                    // decoded in halves.
                    while (lineEnd > 0 && finalOutput[lineEnd - 1] != '\n') {
                        lineEnd--;
                    }
                    pending = Arrays.copyOfRange(finalOutput, lineEnd, finalOutput.length);
                    // outputString is either empty or ends in "\n", so the inner loop consumes it
                    // completely.
                    outputString = new String(finalOutput, 0, lineEnd, "UTF-8");

                    // append every part before a \n as a separate line,
                    // then continue with the leftover string (if there is any)
                    while (outputString.contains("\n")) {
                        synchronized (output) {
                            // Each newline becomes the platform line separator. For a chunk
                            // "a\nb\nc" this appends "a", then "b", each followed by a separator,
                            // and keeps "c" pending for the next read.
                            output.set(output.get() + outputString.substring(0, outputString.indexOf("\n")) + System.lineSeparator());
                        }
                        outputString = outputString.substring(outputString.indexOf("\n") + 1);
                    }
                }
            } catch (Exception | AssertionError ex) {
                LOG.error("Caught unhandled throwable while reading from InputStream to StringProperty", ex);
            }
        }
    }

    @Override
    public void run() {
        ExperimentCommandOutput output = new ExperimentCommandOutput();
        output.setNodeID(nodeUniqueId.get());
        output.setCommandTag(tag.get());
        output.setCommand(command.get());
        

        // fetch connection (wait if needed)
        SSHClient sshConnection = this.sshConnectionProvider.getConnection(this.nodeUniqueId.get(), BlockingMode.WAIT_FOR_SINGLE);

        // The output record is closed right away with empty stdout and the error text, and both
        // flags are set on the FX thread.
        if (sshConnection == null) {
            Platform.runLater(() -> {
                started.set(true);
                err.set("Unable to execute command: connection is null.\n");
                finished.set(true);
            });
            
            output.setOutput("");
            output.setError("Unable to execute command: connection is null.\n");
            output.stop();
                        
            this.outputCollection.add(output);
            return;
        }

        long newDuration;
        try {
            output.setNodeHostname(nodeUniqueId.get());
            Platform.runLater(() -> {
                started.set(true);
            });

            // output.start and output.stop bracket the remote execution for the record.
            output.start();
            // this is NOT startingTime as startingTime specifies
            // when, in the future, the command should start
            long localStart = System.currentTimeMillis();
            this.currentSession = sshConnection.startSession().exec(this.command.get());

            Thread outputThread = new Thread(new StreamToStringProperty(currentSession.getInputStream(), result));
            Thread errThread = new Thread(new StreamToStringProperty(currentSession.getErrorStream(), err));

            outputThread.start();
            errThread.start();

            // Joining both readers waits until both streams reach end of input, so result and err
            // are complete before they are copied. Neither property is cleared here, so a second
            // run without resetCommand appends to the earlier text.
            outputThread.join();
            errThread.join();

            output.setOutput(result.get());
            output.setError(err.get());

            if (this.currentSession != null) {
                this.currentSession.close();
                this.currentSession = null;
            }
            output.stop();
            this.outputCollection.add(output);

            // The elapsed wall-clock milliseconds, from just before exec until after close,
            // replace the scheduled duration. A run taking 1500 ms leaves dur at 1500.0 once
            // setDuration runs on the FX thread.
            newDuration = System.currentTimeMillis() - localStart;
            Platform.runLater(() -> {
                this.setDuration(new Timestamp(newDuration));
                finished.set(true);
            });
        } catch (InterruptedException iex) {
            // in case this Runnable is canceled, label it as finished
            // and shutdown the thread in an orderly fashion.
            err.set("This command got interrupted before it was completed.\n");
            if (this.currentSession != null) {
                try {
                    this.currentSession.close();
                } catch (TransportException | ConnectionException ex) {
                    // ignored: the session is discarded anyway
                }
                this.currentSession = null;
            }
            finished.set(true);
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
            err.set("Something went wrong while executing the command. Please see the logs for more details.\n");
            if (this.currentSession != null) {
                try {
                    this.currentSession.close();
                } catch (TransportException | ConnectionException ex2) {
                    // ignored: the session is discarded anyway
                }
                this.currentSession = null;
            }
            finished.set(true);
        }
    }

    /**
     * Returns the live list itself, so callers see entries added by later runs.
     */
    public List<ExperimentCommandOutput> getOutputCollection() {
        return this.outputCollection;
    }

    public int getID() {
        return ID;
    }

    @XmlTransient
    public void setID(int ID) {
        this.ID = ID;
    }

    public int getBarrierSegmentOrderNumber() {
        return barrierSegmentOrderNumber;
    }

    @XmlAttribute
    public void setBarrierSegmentOrderNumber(int barrierSegmentOrderNumber) {
        this.barrierSegmentOrderNumber = barrierSegmentOrderNumber;
    }

    public String getTag() {
        return tag.get();
    }

    @XmlAttribute
    public void setTag(String tag) {
        this.tag.set(tag);
    }

    public String getNodeUniqueID() {
        return nodeUniqueId.get();
    }

    /**
     * Excluded from XML, so an unmarshalled command has a null node id until this setter is
     * called.
     */
    @XmlTransient
    public void setNodeUniqueID(String nodeID) {
        this.nodeUniqueId.set(nodeID);
        assert this.nodeUniqueId.get() != null : "nodeUniqueId may not be null";
        assert !this.nodeUniqueId.get().isEmpty() : "nodeUniqueId may not be an empty string";
        assert this.nodeUniqueId.get().contains("@") : "nodeUniqueId is probably not a uniqueId: \"" + nodeUniqueId + "\"";
    }

    public String getCommand() {
        return command.get();
    }

    @XmlElement
    public void setCommand(String comm) {
        this.command.set(comm);
    }

    public SshConnectionProvider getSshConnectionProvider() {
        return sshConnectionProvider;
    }

    @XmlTransient
    public void setSshConnectionProvider(SshConnectionProvider cp) {
        sshConnectionProvider = cp;
    }

    /**
     * Timestamp getters and setters lock on this so a reader never sees a Timestamp without its
     * matching millisecond property.
     */
    public Timestamp getStartingTime() {
        synchronized (this) {
            return startingTime;
        }
    }

    @XmlElement
    public void setStartingTime(Timestamp newStartingTime) {
        synchronized (this) {
            this.startingTime = newStartingTime;
            this.start.set(newStartingTime.toMillis());
        }
    }

    /**
     * run calls this on the FX thread with the measured duration, overwriting the scheduled value.
     */
    @XmlElement
    public void setDuration(Timestamp newDuration) {
        synchronized (this) {
            this.duration = newDuration;
            this.dur.set(newDuration.toMillis());
        }
    }

    public Timestamp getDuration() {
        synchronized (this) {
            return duration;
        }
    }

    public boolean isStarted() {
        synchronized (this) {
            return started.get();
        }
    }

    @XmlTransient
    public void setStarted(boolean started) {
        synchronized (this) {
            this.started.set(started);
        }
    }

    public boolean isFinished() {
        synchronized (this) {
            return finished.get();
        }
    }

    @XmlTransient
    public void setFinished(boolean finished) {
        synchronized (this) {
            this.finished.set(finished);
        }
    }

    public boolean isSkipped() {
        synchronized (this) {
            return skipped.get();
        }
    }

    @XmlTransient
    public void setSkipped(boolean skipped) {
        synchronized (this) {
            this.skipped.set(skipped);
        }
    }

    /**
     * Leaves outputCollection untouched, so records from earlier runs remain after a reset.
     */
    public void resetCommand() {
        if (this.currentSession != null) {
            try {
                this.currentSession.close();
            } catch (TransportException | ConnectionException ex) {
                // ignored: the session is discarded anyway
            }
            this.currentSession = null;
        }
        this.started.set(false);
        this.finished.set(false);
        this.skipped.set(false);
        this.result.set("");
        this.err.set("");

    }

    public StringProperty getTagProperty() {
        return tag;
    }

    public StringProperty getNodeIDProperty() {
        return nodeUniqueId;
    }

    public StringProperty getCommandProperty() {
        return command;
    }

    /**
     * start and dur hold the Timestamps converted to milliseconds as doubles.
     */
    public DoubleProperty getStartingTimeProperty() {
        return start;
    }

    public DoubleProperty getDurationProperty() {
        return dur;
    }

    public BooleanProperty getStartedProperty() {
        return started;
    }

    public BooleanProperty getFinishedProperty() {
        return finished;
    }

    public StringProperty getResultProperty() {
        return result;
    }

    public StringProperty getErrorProperty() {
        return err;
    }

    /**
     * The only source of SSH connections for run, keyed by the node's unique id.
     */
    public interface SshConnectionProvider {

        SSHClient getConnection(String nodeID, BlockingMode blockingMode);
    }

    /**
     * run always requests WAIT_FOR_SINGLE.
     */
    public enum BlockingMode {
        NON_BLOCKING, WAIT_FOR_SINGLE, WAIT_FOR_ALL
    }

}
