package com.lanmeren.tcpcmd;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A command sent to a server, or the server's answer: the command name and the values that go
 * with it, each optionally named.
 */
public class CommandVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final CommandVO OK = new CommandVO("ok");
	public static final CommandVO EXCEPTION = new CommandVO("exception");
	public static final CommandVO CLOSE_SESSION = new CommandVO("close-session");

	private final String command;
	private final LinkedList<Object[]> values = new LinkedList<Object[]>();

	public CommandVO(String command) {
		this.command = command;
	}

	public CommandVO(String command, Serializable[] args) {
		this(command);
		if (args != null) {
			for (Serializable arg : args) {
				put(arg);
			}
		}
	}

	public String getCommand() {
		return command;
	}

	public void put(Object value) {
		put(null, value);
	}

	public void put(String name, Object value) {
		values.add(new Object[] { name, value });
	}

	/** Takes out the first value of the given type, or null. */
	public Object pop(Class<?> type) {
		return pop(null, type);
	}

	/** Takes out the first value with that name (any name when null) and type, or null. */
	public Object pop(String name, Class<?> type) {
		for (Iterator<Object[]> it = values.iterator(); it.hasNext();) {
			Object[] entry = it.next();
			if ((name == null || name.equals(entry[0])) && type.isInstance(entry[1])) {
				it.remove();
				return entry[1];
			}
		}
		return null;
	}

	public boolean isCommand(CommandVO other) {
		return other != null && command.equals(other.command);
	}

	public boolean isCommand(String name) {
		return command.equals(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(command).append('[');
		for (Object[] entry : values) {
			if (sb.charAt(sb.length() - 1) != '[')
				sb.append(", ");
			if (entry[0] != null)
				sb.append(entry[0]).append('=');
			sb.append(entry[1]);
		}
		return sb.append(']').toString();
	}
}
