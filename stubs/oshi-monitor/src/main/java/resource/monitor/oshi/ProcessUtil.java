/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * The step processes that the agent watches (added by CHILD_ADD). getProcess answers
 * "command///pid///resident KB///host///status///step type///label" per process joined by ":::",
 * the sample time last.
 */
public class ProcessUtil {

	private static final ProcessUtil INSTANCE = new ProcessUtil();
	private static final Map<Long, String[]> PROCESSES = new ConcurrentHashMap<Long, String[]>();
	private final OperatingSystem os = new SystemInfo().getOperatingSystem();

	public ProcessUtil() {
	}

	public ProcessUtil(String workingDirectory) {
	}

	public static ProcessUtil getInstance() {
		return INSTANCE;
	}

	public void addProcess(long pid, String stepType, String label) {
		PROCESSES.put(pid, new String[] { stepType, label });
	}

	/**
	 * Forgets the processes that have ended.
	 */
	public void monitorProcess() {
		PROCESSES.keySet().removeIf(pid -> os.getProcess((int) pid.longValue()) == null);
	}

	public String getProcess() {
		StringBuilder sb = new StringBuilder();
		String host = System.getProperty("os.name");
		try {
			host = java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException e) {
			// os name stands in
		}
		for (Map.Entry<Long, String[]> e : PROCESSES.entrySet()) {
			OSProcess p = os.getProcess(e.getKey().intValue());
			if (p == null) {
				continue;
			}
			sb.append(p.getName()).append("///").append(e.getKey()).append("///").append(p.getResidentSetSize() / 1024)
					.append("///").append(host).append("///").append(p.getState()).append("///").append(e.getValue()[0])
					.append("///").append(e.getValue()[1]).append(":::");
		}
		return sb.append(System.currentTimeMillis()).toString();
	}

	public void destroyAllChildProcess(long pid) {
		ProcessHandle.of(pid).ifPresent(p -> p.descendants().forEach(ProcessHandle::destroyForcibly));
	}
}
