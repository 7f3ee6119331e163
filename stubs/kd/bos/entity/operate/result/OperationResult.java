// Stand-in for the host platform's result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {

	private String message;

	private boolean showMessage = true;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}
}
