package com.lanmeren.tcprpc;

import com.lanmeren.tcpcmd.CommandSession;
import com.lanmeren.tcpcmd.Invocation;
import com.lanmeren.tcpcmd.InvokeType;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.UnknownHostException;

/**
 * Client side of the RPC server: getService gives an object of the interface whose calls are run
 * by the server, one at a time, over this session's connection.
 *
 * A call is sent as {interface name, instance type, method name, parameter type names, arguments,
 * wait for answer}; the answer is {true, result} or {false, throwable}. An exception thrown by the
 * server's object comes back as a RuntimeException whose cause is that exception.
 */
public class RpcSession extends CommandSession {

	public RpcSession(String ip, int port) throws UnknownHostException, IOException {
		super(ip, port);
	}

	public RpcSession(String ip, int port, int timeout) throws UnknownHostException, IOException {
		super(ip, port, timeout);
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(final Class<T> type, final InstanceType instanceType) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return type.getName() + "@" + socket.getRemoteSocketAddress();
					}
				}
				return call(type, instanceType, method, args);
			}
		});
	}

	private synchronized Object call(Class<?> type, InstanceType instanceType, Method method, Object[] args) throws Throwable {
		Class<?>[] paramTypes = method.getParameterTypes();
		String[] paramNames = new String[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			paramNames[i] = paramTypes[i].getName();
		}
		Invocation invocation = method.getAnnotation(Invocation.class);
		boolean async = invocation != null && invocation.value() == InvokeType.ASYNC;
		writeFrame(out, new Object[] { type.getName(), instanceType, method.getName(), paramNames,
				args == null ? new Object[0] : args, !async });
		if (async) {
			return null;
		}
		Object[] answer = (Object[]) readFrame(in, type.getClassLoader());
		if (Boolean.TRUE.equals(answer[0])) {
			return answer[1];
		}
		Throwable remote = (Throwable) answer[1];
		throw new RuntimeException(remote.getMessage(), remote);
	}
}
