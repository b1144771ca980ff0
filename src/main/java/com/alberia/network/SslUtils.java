/*
 * Static accessors: one returns a new TlsSocketFactory on each call, the other the platform
 * default hostname verifier, which is captured once when the class loads.
 */
package com.alberia.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class SslUtils {

	public static SSLSocketFactory createTlsSocketFactory() {
		return new TlsSocketFactory();
	}

	public static HostnameVerifier getHostnameVerifier() {
		return HOSTNAME_VERIFIER;
	}

	private static final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
}
