/*
 * Opens a TCP connection to host and port and turns Nagle's algorithm off so small writes go out
 * without delay.
 */
package com.ibm.crossworlds.util;

import java.io.IOException;
import java.net.Socket;

public class UtilSocketCreator
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** Connected TCP socket with Nagle's algorithm off. */
	public static Socket getSocket(String host, int port) throws IOException
	{
		Socket socket = new Socket(host, port);
		socket.setTcpNoDelay(true);
		return socket;
	}
}
