// Stand-in for the host platform's base class of operation plug-ins.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

	protected OperationResult operationResult = new OperationResult();

	/** Called by the host before the operation's transaction; the host reads the cancel flag back. */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}
}
