/*
 * Wraps a real XAConnection in a dynamic proxy whose handler logs each call's signature,
 * arguments, and result or thrown exception through one SpyLoggerForDataSource; the class's own
 * methods just forward to that proxy. Any non-null result whose declared type is a java.sql
 * interface or XAResource is wrapped by the same handler, so every object reached from the
 * connection logs to the same logger. Proxies passed back in as arguments are swapped for the
 * objects they wrap before the real call.
 */
package com.ibm.crossworlds.jdbcspy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * XAConnection that logs each call with its arguments and its result or exception. The
 * XAResource, Connection and other JDBC objects it hands out are logged the same way.
 */
public class SpyXAConnection implements XAConnection
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * Every method below forwards here, so each one is logged by the handler.
	 */
	private XAConnection spy;

	public SpyXAConnection(XAConnection realConnection, SpyLoggerForDataSource logger)
	{
		spy = (XAConnection)spy(realConnection, XAConnection.class, logger);
	}

	public XAResource getXAResource() throws SQLException
	{
		return spy.getXAResource();
	}

	public Connection getConnection() throws SQLException
	{
		return spy.getConnection();
	}

	public void close() throws SQLException
	{
		spy.close();
	}

	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		spy.addConnectionEventListener(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		spy.removeConnectionEventListener(listener);
	}

	public void addStatementEventListener(StatementEventListener listener)
	{
		spy.addStatementEventListener(listener);
	}

	public void removeStatementEventListener(StatementEventListener listener)
	{
		spy.removeStatementEventListener(listener);
	}

	/** A proxy of the interface type over real that logs every call through logger. */
	public static Object spy(Object real, Class type, SpyLoggerForDataSource logger)
	{
		// The type must be an interface, as Proxy requires; the proxy implements only that one
		// interface.
		return Proxy.newProxyInstance(SpyXAConnection.class.getClassLoader(), new Class[] {type}, new Spy(real, type.getSimpleName(), logger));
	}

	private static class Spy implements InvocationHandler
	{
		private Object real;
		private String typeName;
		private SpyLoggerForDataSource logger;

		Spy(Object real, String typeName, SpyLoggerForDataSource logger)
		{
			this.real = real;
			this.typeName = typeName;
			this.logger = logger;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// The real objects take the real objects as arguments (BaseXAResource.isSameRM).
			for (int i = 0; args != null && i < args.length; i++)
				if (args[i] != null && Proxy.isProxyClass(args[i].getClass()) && Proxy.getInvocationHandler(args[i]) instanceof Spy)
					args[i] = ((Spy)Proxy.getInvocationHandler(args[i])).real;
			// Methods declared by Object, such as toString, go straight to the real object
			// unlogged, so printing a spy (as the "OK (...)" lines do) adds no log lines.
			if (method.getDeclaringClass() == Object.class)
				return method.invoke(real, args);
			Class[] types = method.getParameterTypes();
			// For example, prepareStatement(String) on a Connection logs a blank line and then
			// "Connection.prepareStatement(String)".
			StringBuffer call = new StringBuffer("\n").append(typeName).append('.').append(method.getName()).append('(');
			for (int i = 0; i < types.length; i++)
				call.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
			logger.println(call.append(')').toString());
			for (int i = 0; i < types.length; i++)
				logger.println("arg" + (i + 1) + " = " + args[i]);
			Object result;
			try
			{
				result = method.invoke(real, args);
			}
			catch (InvocationTargetException exception)
			{
				// The driver's own exception is logged and rethrown unwrapped, so callers see it
				// and not the reflection wrapper.
				logger.println(exception.getTargetException());
				throw exception.getTargetException();
			}
			Class type = method.getReturnType();
			if (type == void.class)
			{
				logger.println("OK");
				return null;
			}
			logger.println("OK (" + result + ")");
			// The declared return type, not the runtime class, picks the proxy interface; for
			// example, getXAResource returns an XAResource spy, while strings and numbers pass
			// through as they are.
			if (result != null && type.isInterface() && (type.getName().startsWith("java.sql.") || type == XAResource.class))
				return spy(result, type, logger);
			return result;
		}
	}
}
