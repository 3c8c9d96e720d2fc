/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

import java.io.File;

/**
 * Disk use of the comma separated paths, sizes in KB:
 * "mount!@=total!@=used!@=free!@=rate!@=filesystem!@=path" per path ("No_Such_Path" for a path
 * that does not exist) joined by ":::", the sample time last; "No_Path_Input" without paths.
 */
public class Df {

	private static final Df INSTANCE = new Df();

	public static Df getInstance() {
		return INSTANCE;
	}

	public String getDisk(String paths) {
		if (paths == null || paths.trim().isEmpty() || paths.trim().equalsIgnoreCase("none")) {
			return "No_Path_Input";
		}
		StringBuilder sb = new StringBuilder();
		for (String path : paths.split(",")) {
			path = path.trim();
			if (path.isEmpty()) {
				continue;
			}
			File f = new File(path);
			if (!f.exists()) {
				sb.append("No_Such_Path:::");
				continue;
			}
			long total = f.getTotalSpace() / 1024;
			long free = f.getUsableSpace() / 1024;
			long used = total - free;
			long rate = total == 0 ? 0 : Math.round(used * 100.0 / total);
			String mount = f.toPath().getRoot() == null ? path : f.toPath().getRoot().toString();
			String fs = "";
			try {
				fs = java.nio.file.Files.getFileStore(f.toPath()).type();
			} catch (java.io.IOException e) {
				// the type stays empty
			}
			sb.append(mount).append("!@=").append(total).append("!@=").append(used).append("!@=").append(free)
					.append("!@=").append(rate).append("!@=").append(fs).append("!@=").append(path).append(":::");
		}
		return sb.append(System.currentTimeMillis()).toString();
	}
}
