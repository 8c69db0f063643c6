/*
 * Lets an instruction expose the list of destinations for its eSpec execution logs.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import java.util.List;

public interface EspecLoggingInstruction {

    List<ESpecExecuteLogOutput> getESpecExecuteLogOutputs();
}
