/*
 * Sends gateway messages as HTTP POSTs over a non-blocking Apache client and turns each reply into
 * an RTPMessage for an application callback. The constructor builds the TLS setup, the pooled
 * connection manager and the client, then starts the client, so both send methods can run as soon
 * as construction returns. Each send passes the request to the client along with an
 * HttpAsyncCallback that holds the request message. When the exchange ends, readResponse converts
 * the response or throws, and the outcome reaches the application callback as completed or error.
 */
package com.ixlevik.pe.client.ahc;

import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.EngineAsyncConnection;
import com.ixlevik.pe.client.RTPCallback;
import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.engine.InitializationException;

import java.io.IOException;
import java.net.HttpRetryException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.ManagedNHttpClientConnectionFactory;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.conn.ManagedNHttpClientConnection;
import org.apache.http.nio.conn.NHttpConnectionFactory;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;

public class ApacheHttpAsyncConnection extends ApacheHttpConnection implements EngineAsyncConnection {

    /** Asynchronous client instance. */
    protected CloseableHttpAsyncClient httpAsyncClient;

    public ApacheHttpAsyncConnection(String strUrl, Map<String, List<String>> myDns, String channelName, String sslKeyAlias) {
        super(strUrl, myDns, channelName, sslKeyAlias);

        try {
            // One SSL context backs both the https strategy registered with the pool and the
            // strategy handed to the client builder below.
            final SSLContext sslContext = createSSLContext(sslKeyAlias);

            // Plain http gets no session layering; https is limited to TLSv1.2 and checks that the
            // server certificate matches the host name.
            final Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
                    .register("http", NoopIOSessionStrategy.INSTANCE)
                    .register("https", new SSLIOSessionStrategy(
                            sslContext, new String[] { "TLSv1.2" }, null,
                            new DefaultHostnameVerifier()))
                    .build();

            final ConnectingIOReactor ioReactor =
                    new DefaultConnectingIOReactor();
            NHttpConnectionFactory<ManagedNHttpClientConnection> connFactory = 
                    new ManagedNHttpClientConnectionFactory();

            // The inherited dnsResolver is consulted whenever the pool opens a new connection, in
            // place of the system lookup.
            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(
            		ioReactor, 
            		connFactory,
                    sessionStrategyRegistry,
                    dnsResolver);

            // Total and per-route limits are the same value, so a single route may take the whole
            // pool.
            connectionManager.setMaxTotal(ClientConfig.MAX_CONNECTION_POOL);
            connectionManager.setDefaultMaxPerRoute(ClientConfig.MAX_CONNECTION_POOL);

            SSLIOSessionStrategy sslSessionStrategy = new SSLIOSessionStrategy(
                    sslContext, new String[] { "TLSv1.2" }, null,
                    new DefaultHostnameVerifier());
            httpAsyncClient = HttpAsyncClients.custom()
            		.setConnectionManager(connectionManager)
            		.setSSLStrategy(sslSessionStrategy)
                    .setKeepAliveStrategy(new KeepAliveStrategy())
                    .build();
            // The client must be started before execute is called, or the send methods could not
            // run their requests.
            httpAsyncClient.start();
        }
        catch (Exception ex) {
        	logger.error("Initialization Error", ex);
            // Any setup failure is logged and rethrown as InitializationException built from the
            // original message, so no half-built connection is returned.
            throw new InitializationException(ex.getMessage());
        }
    }

    /**
     * Sends a new message to the gateway; the reply is delivered to the callback.
     */
    @Override
    public void sendNewMessage(RTPMessage rtpMessage, RTPCallback callback) throws IOException {
        // Returns once the request is handed to the client; HTTP and transport errors arrive later
        // through HttpAsyncCallback, not as an exception from this method.
        HttpPost httpPost = new HttpPost(messageURI);
        httpPost.setEntity(createHttpEntity(rtpMessage));
        httpPost.addHeader("X-PAPSSRTP-Channel", getChannel());
        httpPost.setConfig(HTTP_PAYMENT_REQUEST_CONFIG);
        HttpClientContext context = getHttpContext(REQ_TYPE.POST_MESSAGE);
        
        httpAsyncClient.execute(httpPost, context, new HttpAsyncCallback(callback, rtpMessage));
    }

    @Override
    public void replyToPayment(RTPMessage responseMessage, RTPCallback callback) throws IOException {
        // Same steps as sendNewMessage, but with the reply request config and the REPLY_MESSAGE
        // context.
        HttpPost httpPost = new HttpPost(messageURI);
        httpPost.setEntity(createHttpEntity(responseMessage));
        httpPost.addHeader("X-PAPSSRTP-Channel", getChannel());
        httpPost.setConfig(HTTP_PAYMENT_REPLY_CONFIG);
        HttpClientContext context = getHttpContext(REQ_TYPE.REPLY_MESSAGE);
        httpAsyncClient.execute(httpPost, context, new HttpAsyncCallback(callback, responseMessage));
    }
	
    @Override
    public void closeConnection() {
        // Inherited resources are released before the async client; an IOException from closing
        // the client is only logged.
        super.closeConnection();

        try {
            httpAsyncClient.close();
            logger.info("RTP Connection closed");
        }
        catch (IOException e) {
        	logger.error("Error closingConnection", e);
        }
    }

    /**
     * Links one HTTP exchange to one application callback and keeps the request message so reply
     * headers can update it and supply the default sequence.
     */
    class HttpAsyncCallback implements FutureCallback<HttpResponse> {
    	private RTPCallback appCallback;
		private RTPMessage msgRequest;
		HttpAsyncCallback(RTPCallback callback, RTPMessage messageRequest) {
			appCallback = callback;
			msgRequest = messageRequest;
		}
		
		@Override
		public void cancelled() {
	        // Cancellation is only logged; the application callback gets neither completed nor
	        // error here.
	        logger.debug("HTTP Request cancelled");
		}

		@Override
		public void completed(HttpResponse resp) {
	        logger.debug("HTTP Request completed");
			// Every exception from reading the reply, including the status exceptions from
			// readResponse, goes to appCallback.error instead of back into the client.
			try {
				RTPMessage reply = readResponse(resp);
				appCallback.completed(reply);
			} catch (Exception ioex) {
				logger.warn("Error processing RTP reply.", ioex);
				appCallback.error(ioex);
			} finally {
            	try {
                    // Closing the content stream in finally releases the response whether
                    // conversion succeeded or failed.
                    resp.getEntity().getContent().close();
				} catch (IOException ioex) {
					logger.error("Error closing response", ioex);
				}
			}
		}

		@Override
		public void failed(Exception ex) {
	        logger.warn("HTTP Request failed", ex);
			// Called when no HTTP response was received at all, for example on a connect error or
			// timeout.
			appCallback.error(ex);
		}

        /**
         * Reads the incoming message from the reply
         * @param response
         * @return the reply message
         * @throws Exception
         */
        protected RTPMessage readResponse(HttpResponse response) throws Exception {
            int responseCode = response.getStatusLine().getStatusCode();
            RTPMessage reply;
            if (HttpStatus.SC_OK == responseCode) {
            	// The status header is required on a 200 reply; if it is missing, getFirstHeader
            	// returns null and the resulting exception ends in appCallback.error.
            	String sts = response.getFirstHeader("X-PAPSSRTP-ReqSts").getValue();
            	msgRequest.setReportedStatus(sts);
                Header processingTimeHeader = response.getFirstHeader("X-PAPSSRTP-ProcessingTime");
                String strProcessingTime = processingTimeHeader == null ? null : processingTimeHeader.getValue();
                if (strProcessingTime != null) {
                	// A non-numeric processing time throws NumberFormatException, which also ends
                	// in appCallback.error.
                	Long processingTime = Long.parseLong(strProcessingTime);
                	msgRequest.setProcessingDuration(processingTime);
                }
                
                String replyContent = readReply(response);
                if (logger.isTraceEnabled()) {
                	logger.trace("ResCode:" + responseCode +", RES: " + replyContent);
                }

                long sequence = msgRequest.getSequence();
                String type = msgRequest.getType();
                
                // Sequence starts from the request and is replaced only when the sequence header
                // parses, while type ends up as the header value or null. For a request with
                // sequence 7, a reply with sequence header 12 and no type header gives sequence 12
                // and type null; a reply with neither header gives sequence 7 and type null.
                try {
                    String strSeq = response.getFirstHeader("X-PAPSSRTP-MessageSeq").getValue();
                    sequence = Long.parseLong(strSeq);
                    type = response.getFirstHeader("X-PAPSSRTP-MessageType").getValue();
                } catch (Exception e) {
                	logger.debug("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");
                	type = null;
                }

                reply = new RTPMessage(type, replyContent, sequence);
                reply.setProcessingDuration(msgRequest.getProcessingDuration());
                reply.setReportedStatus(sts);
                
            } else if (HttpStatus.SC_SERVICE_UNAVAILABLE == responseCode ||
            		HttpStatus.SC_BAD_GATEWAY == responseCode ||
            		HttpStatus.SC_INTERNAL_SERVER_ERROR == responseCode) {
                // Codes 503, 502 and 500 raise HttpRetryException, an IOException subtype that
                // carries the code, unlike the 401 and other cases below.
                throw new HttpRetryException("Node not available. RespCode: " + responseCode, responseCode);
            } else if (HttpStatus.SC_UNAUTHORIZED == responseCode) {
                throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
            }
            else {
                throw new IOException("Error HTTP Request: " + responseCode);
            }
            return reply;
        }
        
    }

}
