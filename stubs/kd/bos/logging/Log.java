// Stand-in for the host platform's log: prints to the console, each {} filled from the arguments.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String format, Object... args) {
		StringBuilder text = new StringBuilder(format);
		for (Object arg : args) {
			int at = text.indexOf("{}");
			if (at >= 0) {
				text.replace(at, at + 2, String.valueOf(arg));
			}
		}
		System.out.println("INFO " + name + " - " + text);
	}
}
