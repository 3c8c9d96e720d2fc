/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

/**
 * The agent's load for choosing among agents: "cpu rate///memory rate".
 */
public class LoadBalance {

	public String getLoadBalanceInfo() {
		String cpu = CpuInfo.getInstance().getCpu();
		String[] entries = cpu.split(":::");
		long sum = 0;
		for (int i = 0; i < entries.length - 1; i++) {
			sum += Long.parseLong(entries[i].split("///")[1]);
		}
		long cpuRate = entries.length > 1 ? sum / (entries.length - 1) : 0;
		String memRate = Free.getInstance().getMem().split(":::")[0].split("///")[3];
		return cpuRate + "///" + memRate;
	}
}
