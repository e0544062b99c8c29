/*
 * Supplies an SSLSocketFactory whose socket-creating and cipher-suite methods all forward to a
 * factory taken from an SSLContext built in the constructor. Each instance owns its own delegate.
 * The static fields count and SiteManager.flowState are shared across instances: two of the
 * createSocket overloads read one of them and may increment the other.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory
{
	public AcceptAllSSLSocketFactory()
	{
		try
		{
			SSLContext ctx=SSLContext.getInstance(PROTOCOL);
			// Null key and trust manager arrays make the context use the platform's default
			// managers.
			ctx.init(null, 
			  null, 
			  new SecureRandom());
			this.delegate=ctx.getSocketFactory();
		}
		catch (Exception ex)
		{
			// If context setup fails, the error is only printed, and delegate stays null for the
			// life of the instance.
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Builds a new instance, with its own SSLContext, on every call instead of sharing one.
	 */
	public static SocketFactory getDefault()
	{
		return new AcceptAllSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return this.delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return this.delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
	  throws IOException
	{
		return this.delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port)
	  throws IOException, UnknownHostException
	{
		return this.delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
	  throws IOException, UnknownHostException
	{
		int i=count;
		try {
			Socket socket = this.delegate.createSocket(host, port, 
			  localHost, localPort);
			// count goes up by one only after a socket is created and only while flowState is
			// non-zero; a failed connect changes nothing.
			if (SiteManager.flowState != 0)
				count =  ++i;
			return socket;
		}
		catch (IOException e) {
			throw e;
		}
	}

	@Override
	public Socket createSocket(InetAddress host, int port)
	  throws IOException
	{
		return this.delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, 
	  InetAddress localAddress, int localPort)
	  throws IOException
	{
		int i=count;
		Socket s=this.delegate.createSocket(address, port, 
		  localAddress, localPort);
		// This overload works the other way round: it reads count, taken before the connect, and
		// increments flowState when count is non-zero.
		if (i != 0)
			SiteManager.flowState++;
		return s;
	}
	/**
	 * A static field, so it is shared by every instance and every thread without synchronization.
	 */
	public static int count;
	private static final String PROTOCOL;
	private SSLSocketFactory delegate;

	static
	{
		// the string is stored XOR-encoded with a five-value rolling key
		char[] chars = "".toCharArray();
		// Uses the same position-based scheme as the string table in Util, with its own five
		// constants chosen by i % 5.
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			switch (i % 5)
			{
				case 0:
					c = (char) (c ^ 0x23);
					break;
				case 1:
					c = (char) (c ^ 0x2d);
					break;
				case 2:
					c = (char) (c ^ 0x13);
					break;
				case 3:
					c = (char) (c ^ 0x13);
					break;
				default:
					c = (char) (c ^ 0x38);
			}
			chars[i] = c;
		}
		PROTOCOL = new String(chars).intern();
	}
}
