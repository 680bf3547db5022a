/*
 * Answers false to every retry check and asks for no wait, so the HTTP client returns each
 * response after its first execution.
 */
package com.ixlevik.pe.client.ahc;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Retries nothing: the connections retry 500, 502 and 503 responses themselves
 */
public class PeServiceUnavailableRetryStrategy implements ServiceUnavailableRetryStrategy {

	@Override
	public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
		return false;
	}

	@Override
	public long getRetryInterval() {
		// Zero means no pause, which matches the refusal in retryRequest.
		return 0;
	}
}
