/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a process command line (NUL or white space separated) into its words.
 */
public class ProcUtil {

	private ProcUtil() {
	}

	public static List<String> getProgramCmdList(String commandLine) {
		List<String> list = new ArrayList<String>();
		if (commandLine == null) {
			return list;
		}
		for (String s : commandLine.split("[\\s\\x00]+")) {
			if (!s.isEmpty()) {
				list.add(s);
			}
		}
		return list;
	}
}
