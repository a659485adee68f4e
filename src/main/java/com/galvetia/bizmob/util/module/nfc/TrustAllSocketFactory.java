/*
 * Supplies sockets for Apache HttpClient from a TLS context built on the platform's default trust
 * managers, in place of the parent's own context. The truststore given to the constructor goes
 * only to the parent constructor; sockets made here come from the separate sslContext. The layered
 * createSocket wraps an existing socket for the given host, then runs the parent's hostname
 * verifier on it before returning it.
 */
package com.galvetia.bizmob.util.module.nfc;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {
	/**
	 * Created at field initialization, before the constructor body calls init on it; getInstance
	 * may throw NoSuchAlgorithmException, which the constructor declares.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		
		super(truststore);
		
		// Server certificates are validated against the platform's default trust store.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);

		// No key managers are passed, so no client certificate is offered; a null SecureRandom
		// lets the provider use its default source.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket()
	 */
	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket, which the caller connects afterwards.
		return sslContext.getSocketFactory().createSocket();
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,autoClose);
		// The parent's host name check, which building the socket here would otherwise skip.
		getHostnameVerifier().verify(host, sslSocket);
		// If verify throws for a host name mismatch, the exception reaches the caller and the
		// socket is not returned.
		return sslSocket;
	}

}
