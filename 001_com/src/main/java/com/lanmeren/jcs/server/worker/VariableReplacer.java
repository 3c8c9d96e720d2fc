/*
 * Resolves a variable name against three tiers of VariableStorage maps under one lock, first the
 * job map keyed by jobType, then the flow map keyed by titleFlow, then the global map, also keyed
 * by jobType. The first non-null value wins. With no hit, the bare name is returned, so "${HOME}"
 * with nothing stored yields "HOME".
 */
package com.lanmeren.jcs.server.worker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VariableReplacer {

	private Map globalVars = Collections.synchronizedMap(new HashMap());
	private Map flowVars = Collections.synchronizedMap(new HashMap());
	private Map jobVars = Collections.synchronizedMap(new HashMap());

	private Object lock = new Object();

	public String resolveVariable(String titleFlow, String titleItem, String jobType, String var) {
		if (var == null) {
			return null;
		} else {
			// remove ${ and } if exists
			if (var.startsWith("${") && var.endsWith("}")) {
				var = var.substring(2, var.length() - 1);
			}

			// One shared lock keeps the three tier lookups together as one step against other
			// callers of this method.
			synchronized (lock) {
				VariableStorage item = null;
				String value = null;
				item = (VariableStorage) this.jobVars.get(jobType);

				if (item != null) {
					value = item.get(var);
					if (value != null) {
						return value;
					}
				}

				item = (VariableStorage) this.flowVars.get(titleFlow);

				if (item != null) {
					value = item.get(var);
					if (value != null) {
						return value;
					}
				}

				item = (VariableStorage) this.globalVars.get(jobType);

				if (item != null) {
					value = item.get(var);
					if (value != null) {
						return value;
					}
				}

				// Fallback: the name, already stripped of any ${...} wrapper, stands in for the
				// value.
				return var;
			}
		}
	}
}
