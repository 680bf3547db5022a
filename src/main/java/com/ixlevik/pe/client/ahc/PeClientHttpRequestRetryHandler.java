package com.ixlevik.pe.client.ahc;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Retries nothing: the connections retry failed requests themselves,
 * {@link com.ixlevik.pe.client.ClientConfig#RETRY_COUNT} attempts in all
 */
public class PeClientHttpRequestRetryHandler implements HttpRequestRetryHandler {

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		return false;
	}
}
