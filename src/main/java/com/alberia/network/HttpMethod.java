/*
 * HTTP verbs whose toString yields the exact request-method string; for example, GET.toString() is
 * "GET".
 */
package com.alberia.network;

public enum HttpMethod {

	GET("GET"),
	POST("POST");

	private final String label;

	private HttpMethod(String label) {
		this.label = label;
	}

	@Override
	public final String toString() {
		return label;
	}
}
