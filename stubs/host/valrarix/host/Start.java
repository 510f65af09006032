/*
 * Stand-in for Android's system process: the start command. It runs one component of the app under
 * Robolectric (the host here) the way Android starts it; StartRun does the work inside the sandbox.
 * Usage: see README.md ("Start").
 */
package valrarix.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
	public static void main(String[] args) {
		// The sandbox loads its own copy of every class, so the arguments cross over as a property.
		System.setProperty("start.args", String.join("\u0001", args));
		Result result = new JUnitCore().run(Request.method(StartRun.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
