/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

/**
 * Ends a process and its descendants; answers "Kill-pid" or "-ERROR(reason)".
 */
public class KillProcess {

	public String kill(String pid) {
		try {
			long id = Long.parseLong(pid.trim());
			ProcessHandle p = ProcessHandle.of(id).orElse(null);
			if (p == null) {
				return "-ERROR(No such process " + id + ")";
			}
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
			return "Kill-" + id;
		} catch (NumberFormatException e) {
			return "-ERROR(Bad process id " + pid + ")";
		}
	}
}
