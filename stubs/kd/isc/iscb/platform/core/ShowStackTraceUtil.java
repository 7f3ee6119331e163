// Stand-in for another product line's error display helper: the error's message.
package kd.isc.iscb.platform.core;

public class ShowStackTraceUtil {

	public static String getErrorMsg(Throwable error) {
		return error.getMessage() == null ? error.toString() : error.getMessage();
	}
}
