/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

/**
 * Process ids of this JVM and of a started child.
 */
public class JNAProcessUtil {

	public long getProcessId() {
		return ProcessHandle.current().pid();
	}

	public long getProcessId(Process p) {
		try {
			return p.pid();
		} catch (UnsupportedOperationException e) {
			return -1L;
		}
	}
}
