package com.lanmeren.jcs.agent;

import com.lanmeren.jcs.agent.runner.AgentRunner;

/**
 * The main entry class of the JCS agent.
 */
public class JCSAgent {

	/**
	 * All startup is delegated to AgentRunner with the unchanged arguments.
	 */
	public static void main(String[] args) {
		AgentRunner.run(args);
	}
}
