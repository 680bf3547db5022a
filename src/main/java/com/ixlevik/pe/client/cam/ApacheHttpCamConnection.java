/*
 * Sends message text to a CAM endpoint as an HTTP POST and turns the response into an RTPMessage.
 * The constructor builds a pooled Apache HttpClient with a TLSv1.2 socket factory, basic
 * credentials and a DNS resolver made from the optional host map. sendMessage then loops: it
 * executes the request, reads the status headers and body on a 200, and on connection failures or
 * 500, 502 and 503 replies hands off to retryHttpRequest. Each retry first calls
 * handleNetworkError, which removes the address that failed from the resolver, so a later attempt
 * can connect elsewhere. Timeouts come from a static RequestConfig that every constructor call
 * rebuilds.
 */
package com.ixlevik.pe.client.cam;

import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.client.ahc.ApacheHttpConnection;
import com.ixlevik.pe.client.ahc.FODNSResolver;
import com.ixlevik.pe.client.ahc.PeClientHttpRequestRetryHandler;
import com.ixlevik.pe.client.ahc.PePlainConnectionSocketFactory;
import com.ixlevik.pe.client.ahc.PeSSLConnectionSocketFactory;
import com.ixlevik.pe.client.ahc.PeServiceUnavailableRetryStrategy;
import com.ixlevik.pe.engine.InitializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpRetryException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ApacheHttpCamConnection implements CamConnection {
	protected Log logger = LogFactory.getLog(ApacheHttpCamConnection.class); 
	private URI messageURI;
	private String channel;
	protected CloseableHttpClient httpClient;
	protected FODNSResolver dnsResolver = new FODNSResolver();
	protected PeClientHttpRequestRetryHandler retryHandler = new PeClientHttpRequestRetryHandler();
	protected ServiceUnavailableRetryStrategy retryStrategy = new PeServiceUnavailableRetryStrategy();
	/**
	 * Pool used by every request of this connection; the constructor caps it at 10 connections in
	 * total and 10 per route.
	 */
	protected PoolingHttpClientConnectionManager conMan;
	
	public static final String SOCK_ADRESS_KEY = "sock-address";
	
	/**
	 * Static, so one config is shared by all instances; each constructor call overwrites it
	 * through initHttpConfig, and sendMessage reads it again on every attempt.
	 */
	protected static RequestConfig HTTP_DEFAULT_CONFIG;
	
	/**
	 * Any failure while building the client, such as a malformed URL or an SSL context error, is
	 * logged and rethrown as InitializationException carrying only the message.
	 */
	public ApacheHttpCamConnection(String strUrl, Map<String, List<String>> myDns, String channelName, String sslKeyAlias) {				
		channel = channelName;
		try {
			if (myDns != null){
				dnsResolver = new FODNSResolver(myDns);
			} else {
				dnsResolver = new FODNSResolver();
			}
		    messageURI = new URL(strUrl + "/CAM/message").toURI();

			SSLContext sslContext = ApacheHttpConnection.createSSLContext(sslKeyAlias);
		    // Allows only TLSv1.2 handshakes, passes null for the cipher suites and uses the
		    // library's default hostname verifier.
		    SSLConnectionSocketFactory sslsf = new PeSSLConnectionSocketFactory(
	            sslContext, 
	            new String[] { "TLSv1.2" }, 
	            null,
	            SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		    CredentialsProvider credsProvider = new BasicCredentialsProvider();
		    // The credentials are scoped to the endpoint host and port; getPort returns -1 when
		    // the URL has no explicit port, and AuthScope treats -1 as any port.
		    credsProvider.setCredentials(new AuthScope(messageURI.getHost(), messageURI.getPort()), new UsernamePasswordCredentials("guest", "guest"));
		    RegistryBuilder<ConnectionSocketFactory> regBuilder = RegistryBuilder.<ConnectionSocketFactory>create()
					 .register("http", new PePlainConnectionSocketFactory())
					 .register("https", sslsf);
		    Registry<ConnectionSocketFactory> registry = regBuilder.build();
				
			// The pool receives the resolver, so each new connection is resolved through it, and
			// handleNetworkError's removals affect later connects.
			conMan = new PoolingHttpClientConnectionManager(registry, dnsResolver);
			conMan.setMaxTotal(10);
			conMan.setDefaultMaxPerRoute(10);
						
			httpClient = HttpClients.custom()
					.setConnectionManager(conMan)
					.setSSLSocketFactory(sslsf)
					.setDefaultCredentialsProvider(credsProvider)
					.setRetryHandler(retryHandler)
					.setServiceUnavailableRetryStrategy(retryStrategy)
					.build();
			
			initHttpConfig();	            
	    } catch (Exception ex) {	    
	    	logger.error("Initialization Error", ex);
	        throw new InitializationException(ex.getMessage());
	    }
	}
	
	/**
	 * Config values are seconds, e.g. an HTTP_CONNECTION_TIMEOUT of 10 gives 10000 ms. That value
	 * is used both for waiting on a pooled connection and for the TCP connect, while
	 * HTTP_REQUEST_TIMEOUT sets the socket read timeout.
	 */
	protected void initHttpConfig() {
		int connectTimeout = (int) TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_CONNECTION_TIMEOUT);
		int requestTimeout = (int) TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_REQUEST_TIMEOUT);
		HTTP_DEFAULT_CONFIG = RequestConfig.custom()
	      .setConnectionRequestTimeout(connectTimeout)
	      .setConnectTimeout(connectTimeout)
	      .setSocketTimeout(requestTimeout)
	      .build();
		logger.debug("Using HTTP_DEFAULT_CONFIG: \n" + HTTP_DEFAULT_CONFIG);
	}
	
	/**
	 * Only a 200 counts as success. A 401 or any other unhandled code raises an IOException, which
	 * the generic catch wraps as "Uncaught exception". A 200 that lacks the status header or has
	 * an unparsable processing time is wrapped the same way.
	 */
	@Override
	public RTPMessage sendMessage(final RTPMessage message) throws IOException {		
		HttpEntity content = EntityBuilder.create()
				.setContentEncoding("UTF-8")
				.setContentType(ContentType.create("text/plain", Charset.forName("UTF-8")))
				.setText(message.getContent())
				.build();		
		HttpPost httpPost = new HttpPost(messageURI);
		httpPost.setEntity(content);	            
		httpPost.addHeader("X-PAPSSRTP-Channel", channel);

		CloseableHttpResponse response = null;
		HttpClientContext context = HttpClientContext.create();
		// Attempts are counted from 1, so with a RETRY_COUNT of 3 the third failure is rethrown
		// and at most three requests are sent.
		int retryCount = 1;
		while (true) {
			try {
				// Set on every attempt so the current static config applies.
				httpPost.setConfig(HTTP_DEFAULT_CONFIG);
				response = httpClient.execute(httpPost, context);
				int responseCode = response.getStatusLine().getStatusCode();
				String sts;
				if (HttpStatus.SC_OK == responseCode) {
					// If a 200 lacks X-PAPSSRTP-ReqSts, getFirstHeader returns null and a
					// NullPointerException is thrown here, which ends the loop through the generic
					// catch.
					sts = response.getFirstHeader("X-PAPSSRTP-ReqSts").getValue();				
					message.setReportedStatus(sts);
					Header processingTimeHeader = response.getFirstHeader("X-PAPSSRTP-ProcessingTime");
					// The processing-time header is optional; when present it must parse as a
					// long, e.g. "125".
					String strProcessingTime = processingTimeHeader != null ? processingTimeHeader.getValue() : null;
					if (strProcessingTime != null) {
						Long processingTime = Long.parseLong(strProcessingTime);
						message.setProcessingDuration(processingTime);
					}
				} else if (HttpStatus.SC_SERVICE_UNAVAILABLE == responseCode || HttpStatus.SC_BAD_GATEWAY == responseCode
						|| HttpStatus.SC_INTERNAL_SERVER_ERROR == responseCode) {
					// Thrown inside the try so the HttpRetryException catch below retries it,
					// without the pause used for connection errors.
					throw new HttpRetryException("Node not available. RespCode: " + responseCode, responseCode);
				}  else if (HttpStatus.SC_UNAUTHORIZED == responseCode) {
					throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
				}  else {
					throw new IOException("Error HTTP Request: " + responseCode);
				}
				String replyContent = readReply(response);
				if (logger.isTraceEnabled())
					logger.trace("ResCode:" + responseCode + ", RES: " + replyContent);
				
				//parse reply headers
				long sequence = message.getSequence(); 
				// The request's sequence is the fallback. If the sequence header is missing or
				// unparsable, the type becomes null and the sequence stays the request's; if only
				// the type header is missing, the parsed sequence is kept with a null type.
				String type = message.getType();
				try {
					String strSeq = response.getFirstHeader("X-PAPSSRTP-MessageSeq").getValue();
					sequence = Long.parseLong(strSeq);
					type = response.getFirstHeader("X-PAPSSRTP-MessageType").getValue();
				} catch (Exception e) {
					logger.debug("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");
					type = null;
				}

				RTPMessage reply = new RTPMessage(type, replyContent, sequence);						
				// Copies the duration just read from the header, or the value the request message
				// already held if the header was absent.
				reply.setProcessingDuration(message.getProcessingDuration());
				reply.setReportedStatus(sts);
				return reply; 
				
			} catch (HttpHostConnectException connectException) {
				// ignore exception and retry
				retryHttpRequest(context, httpPost, retryCount, connectException, true);
				// retryHttpRequest either returns, after an optional pause, so the loop tries
				// again, or throws the caught exception. An exception thrown from a catch block
				// leaves the loop as it is, without the generic wrapping.
				retryCount++;			            	
			} catch (ConnectTimeoutException connectException) {
				// ignore exception and retry 	        	
				retryHttpRequest(context, httpPost, retryCount, connectException, true);	
				retryCount++;					
			} catch (NoHttpResponseException connectException) {
				// ignore exception and retry 	        	
				retryHttpRequest(context, httpPost, retryCount, connectException, true);	
				retryCount++;					
			} catch (NoRouteToHostException connectException) {
				// ignore exception and retry 	        	
				retryHttpRequest(context, httpPost, retryCount, connectException, true);	
				retryCount++;					
			} catch (HttpRetryException retryException) {
				// ignore exception and retry 	        	
				retryHttpRequest(context, httpPost, retryCount, retryException, false);	
				// Server errors are retried at once: the wait flag is false only here.
				retryCount++;					
			} catch (Exception ex) {
				// Anything else, including the IOExceptions raised above for 401 and other codes,
				// is wrapped instead of retried.
				throw new IOException("Uncaught exception", ex);
			} finally {
				// Runs after every attempt, retried ones included, so the pooled connection is
				// returned before the next execute.
				if (httpPost != null) 
					httpPost.releaseConnection();
				if (response != null) 
					response.close();
			}
		} 
	}
	
	/**
	 * The failed address is dropped from the resolver before the retry limit is checked, so the
	 * final failing attempt also removes its address.
	 */
	protected void retryHttpRequest(HttpClientContext context, HttpRequestBase httpRequest, 
			int retryCount, IOException exception, boolean wait) throws IOException {
		handleNetworkError(
    			httpRequest.getURI().getHost(), 
    			(InetSocketAddress) context.getAttribute(SOCK_ADRESS_KEY));
		if (retryCount >= ClientConfig.RETRY_COUNT) {
			// abort because of too many retries
			logger.info("Retry count exceeded " + ClientConfig.RETRY_COUNT + ". Aborting");
			throw exception;			
		}
		if (wait) {
			try {
				// An interrupt during the pause is swallowed, and the retry goes ahead at once.
				Thread.sleep(ClientConfig.RETRY_DELAY);
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}
	
	protected void handleNetworkError(String hostname, InetSocketAddress inetSocketAddress) {
		 boolean removed = dnsResolver.removeAddr(hostname, inetSocketAddress);
		 logger.warn("Removing IP Addr " + inetSocketAddress + " due to Network Error. Hostname: " + hostname + ". Result: " + removed);
	}			


	protected String readReply(CloseableHttpResponse response)
			throws IOException {
		// getContentLength returns -1 when the length is unknown, so a 4096-byte starting buffer
		// is used instead; either way the buffer grows as needed.
		int contentLength = (int) response.getEntity().getContentLength();
		if (contentLength < 0)
			contentLength = 4096;							
		ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength);
		response.getEntity().writeTo(baos);
		// Decodes the body as UTF-8 whatever charset the response declares.
		return baos.toString("UTF-8");
	}
	

	
}
