package com.ixlevik.pe.client.ahc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Plain socket factory that records the remote address of each connection in the
 * HttpContext, under {@link ApacheHttpConnection#SOCK_ADRESS_KEY}, so that a failed
 * address can be dropped from the {@link FODNSResolver}
 */
public class PePlainConnectionSocketFactory extends PlainConnectionSocketFactory {

	@Override
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		context.setAttribute(ApacheHttpConnection.SOCK_ADRESS_KEY, remoteAddress);
		return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
	}
}
