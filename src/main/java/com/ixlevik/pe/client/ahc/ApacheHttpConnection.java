/*
 * Implements the engine client over Apache HttpClient. The constructor derives every endpoint URI
 * from one base URL, builds a TLS 1.2 context that presents a chosen key alias, and wires a pooled
 * client with a custom DNS resolver, retry handler, service-unavailable strategy and a one-minute
 * keep-alive. Message calls (send, reply, fetch, confirm) each take a per-thread HttpClientContext
 * chosen by request type, and a timeout profile from static RequestConfig fields that
 * initHttpConfig fills. Query calls (positions, FX rates, participants, escrow) build a GET and
 * pass it to internalExecute, which shares the fetch context and timeouts. In the retrying calls,
 * retryHttpRequest drops the failing address from the resolver and either rethrows once
 * ClientConfig.RETRY_COUNT attempts are used or lets the caller's loop resend, sometimes after a
 * delay. Every request carries the channel name header, and response bodies are read as UTF-8 text
 * by readReply.
 */
package com.ixlevik.pe.client.ahc;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.EngineConnection;
import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.data.ParticipantType;
import com.ixlevik.pe.engine.InitializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/** 
 * This class implements the connection to the PE Engine via Apache httpClient API
 *
 */
public class ApacheHttpConnection implements EngineConnection {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Fixed by the constructor from the base URL; getParticipantStatus, getAllParticipantsStatus,
     * getEscrowTransactions and getFXRate extend some of them with a path or query string per
     * call.
     */
    protected URI messageURI, messageAckURI, positionsURI, indirectPositionsURI, fxRateURI,
            participantAPIURI, escrowTranAPIURI, testMessageURI;

    /**
     * Sent as the X-PAPSSRTP-Channel header on every request this class builds, and named in the
     * log when getMessage gets a 403.
     */
    private String channel;

    /**
     * Built once by the constructor and shared by all threads; closeConnection closes it.
     */
    protected CloseableHttpClient httpClient;

    /**
     * This default is replaced in the constructor. The pooling connection manager resolves hosts
     * through it, and handleNetworkError removes failing addresses from it.
     */
    protected FODNSResolver dnsResolver = new FODNSResolver();

    /**
     * Given to the client builder, so this handler acts inside httpClient.execute, beneath the
     * explicit retry loops of this class.
     */
    protected PeClientHttpRequestRetryHandler retryHandler = new PeClientHttpRequestRetryHandler();

    /**
     * Also given to the client builder; it runs inside each execute call, before this class sees
     * the status code.
     */
    protected ServiceUnavailableRetryStrategy retryStrategy = new PeServiceUnavailableRetryStrategy();

    protected PoolingHttpClientConnectionManager conMan;

    /**
     * Key of a context attribute; the error paths read its value as the InetSocketAddress to
     * remove from the resolver.
     */
    public static final String SOCK_ADRESS_KEY = "sock-address";

    /** Holds default HTTP request timeouts */
    protected static RequestConfig HTTP_DEFAULT_CONFIG;

    /** Holds HTTP request timeouts for POST /Message requests */
    protected static RequestConfig HTTP_PAYMENT_REQUEST_CONFIG;

    /** Holds HTTP request timeouts for POST /Message reply requests */
    protected static RequestConfig HTTP_PAYMENT_REPLY_CONFIG;

    /** Holds HTTP request timeouts for GET /Message requests */
    protected static RequestConfig HTTP_MESSAGE_GET_CONFIG;

    /** Holds HTTP context per REQ_TYPE */
    protected ThreadLocal<HttpClientContext[]> httpContexts = new ThreadLocal<>();

    /**
     * Each constant's ordinal indexes a slot in the per-thread array built by getHttpContext. The
     * array is sized from values(), so adding a constant adds a slot with no other change.
     */
    protected static enum REQ_TYPE {
        /**
         * Used by both getMessage and internalExecute, so fetches and query calls on one thread
         * share a single context.
         */
        GET_MESSAGE,
        POST_MESSAGE,
        REPLY_MESSAGE,
        CONFIRM
    }

    /**
     * Input Params depend on the specific connection type.
     * @param myDns Allows creating a custom DNS entry (for debug purposes)
     */

    public ApacheHttpConnection(String strUrl, Map<String, List<String>> myDns,
            String channelName, String sslKeyAlias) {
        this.channel = channelName;

        try {
            // With no custom map, the resolver is built with no arguments, like the field default.
            if (myDns != null) {
                dnsResolver = new FODNSResolver(myDns);
            } else {
                dnsResolver = new FODNSResolver();
            }

            // The base URL is concatenated as is, so it must not end with a slash: base "B" gives
            // "B/Message", but "B/" would give "B//Message". A malformed result throws here and
            // ends as InitializationException.
            messageURI = new URL(strUrl + "/Message").toURI();
            messageAckURI = new URL(strUrl + "/MessageAck").toURI();
            positionsURI = new URL(strUrl + "/Positions").toURI();
            indirectPositionsURI = new URL(strUrl + "/IndirectPositions").toURI();
            fxRateURI = new URL(strUrl + "/FXRate").toURI();
            participantAPIURI = new URL(strUrl + "/api/participants").toURI();
            escrowTranAPIURI = new URL(strUrl + "/api/escrow").toURI();
            testMessageURI = new URL(strUrl + "/api/test/post").toURI();

            // The context presents the key under sslKeyAlias; see createSSLContext.
            SSLContext sslContext = createSSLContext(sslKeyAlias);
            // Only TLSv1.2 is offered. A null cipher list leaves the default suites, and the host
            // in strUrl is checked by the library's default hostname verifier.
            SSLConnectionSocketFactory sslsf = new PeSSLConnectionSocketFactory(sslContext,
                    new String[] { "TLSv1.2" }, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Maps each URI scheme to a socket factory; the connection manager uses this registry
            // together with dnsResolver to open connections.
            RegistryBuilder regBuilder = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PePlainConnectionSocketFactory())
                    .register("https", sslsf);
            Registry registry = regBuilder.build();

            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry, dnsResolver);

            // Both limits are equal. Every URI shares the host of strUrl, so one route may take
            // the whole pool.
            connectionManager.setMaxTotal(ClientConfig.MAX_CONNECTION_POOL);
            connectionManager.setDefaultMaxPerRoute(ClientConfig.MAX_CONNECTION_POOL);

            // Sent on every request as a default header, asking the engine for gzip-compressed
            // bodies.
            BasicHeader header = new BasicHeader("Accept-Encoding", "gzip");
            List<Header> headers = new ArrayList<>();
            headers.add(header);
            httpClient = HttpClients.custom().setSSLSocketFactory(sslsf)
                    .setConnectionManager(connectionManager)
                    .setRetryHandler(retryHandler)
                    .setServiceUnavailableRetryStrategy(retryStrategy)
                    .setKeepAliveStrategy(new KeepAliveStrategy())
                    .setDefaultHeaders(headers)
                    .build();

            // The timeout profiles are static, so each new instance rebuilds the set that all
            // instances use; the values come only from ClientConfig.
            initHttpConfig();

        } catch (Exception ex) {
            // Any failure (bad URL, keystore access, SSL setup, the key manager cast) is logged
            // with its stack trace and rethrown carrying only the message text, so the cause is
            // seen only in the log.
            logger.error("Initialization Error", ex);
            throw new InitializationException(ex.getMessage());
        }
    }

    /**
     * Builds the TLS context from the keystore, truststore and password held by SecurityConfig.
     * The key managers are built apart from the context builder because the first one is wrapped
     * in a SelectableAliasKeyManager that receives keyAlias. The final init call sets the managers
     * the returned context uses: that wrapper, the trust managers over the truststore, and a new
     * SecureRandom. Any keystore or algorithm failure propagates to the caller.
     */
    public static SSLContext createSSLContext(String keyAlias)
            throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyManagementException {
        // The same password unlocks the keys both in buildKeyManagers and in loadKeyMaterial.
        char[] passwd = SecurityConfig.getInstance().getSSLKeystorePassword();

        KeyStore sslKS = SecurityConfig.getInstance().getSSLKeystore();
        KeyStore trustKS = SecurityConfig.getInstance().getSSLTruststore();

        KeyManager[] keyManagers = buildKeyManagers(sslKS, passwd);

        TrustManager[] trustManagers = buildTrustManagers(trustKS);

        SSLContext sslContext = SSLContexts.custom()
            .loadTrustMaterial(trustKS, SSLTrustStrategy.instance)
            .loadKeyMaterial(sslKS, passwd)
            .build();

        // The cast requires the default key manager algorithm to return an X509ExtendedKeyManager
        // first. Otherwise a ClassCastException is thrown, which the constructor turns into an
        // InitializationException.
        SelectableAliasKeyManager sakm = new SelectableAliasKeyManager(
                (X509ExtendedKeyManager)keyManagers[0], keyAlias);

        sslContext.init(new KeyManager[] {sakm}, trustManagers, new SecureRandom());

        return sslContext;
    }

    /**
     * Uses the platform default algorithm over store; a wrong password throws
     * UnrecoverableKeyException.
     */
    protected static KeyManager[] buildKeyManagers(KeyStore store, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        keyManagerFactory.init(store, password);

        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Uses the platform default algorithm; store supplies the certificates that server chains are
     * checked against.
     */
    protected static TrustManager[] buildTrustManagers(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(store);

        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Converts the ClientConfig seconds into the int milliseconds RequestConfig takes. For
     * example, HTTP_CONNECTION_TIMEOUT 5 gives 5000 ms both for waiting on a pooled connection and
     * for the TCP connect. Only the socket (read) timeout differs between the four profiles.
     */
    protected void initHttpConfig() {
        int connectTimeout =
            (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_CONNECTION_TIMEOUT);
        int requestTimeout =
            (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_REQUEST_TIMEOUT);
        // Payment requests and payment replies are both derived from HTTP_SEND_PAYMENT_TIMEOUT, so
        // their read limits are equal.
        int paymentRequestTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_SEND_PAYMENT_TIMEOUT);
        int paymentReplyTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_SEND_PAYMENT_TIMEOUT);

        int messageGetTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_RECEIVE_MESSAGE_TIMEOUT);

        HTTP_DEFAULT_CONFIG = RequestConfig.custom()
                .setConnectionRequestTimeout(connectTimeout)
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(requestTimeout)
                .build();

        // copy keeps both connect-side timeouts from the default; only the socket timeout is
        // overridden.
        HTTP_PAYMENT_REQUEST_CONFIG = RequestConfig.copy(HTTP_DEFAULT_CONFIG)
                .setSocketTimeout(paymentRequestTimeout).build();

        HTTP_PAYMENT_REPLY_CONFIG = RequestConfig.copy(HTTP_DEFAULT_CONFIG)
                .setSocketTimeout(paymentReplyTimeout).build();

        HTTP_MESSAGE_GET_CONFIG = RequestConfig.copy(HTTP_DEFAULT_CONFIG)
                .setSocketTimeout(messageGetTimeout).build();

        logger.debug("Using HTTP_DEFAULT_CONFIG: \n" + HTTP_DEFAULT_CONFIG);
        logger.debug("Using HTTP_PAYMENT_REQUEST_CONFIG: \n" + HTTP_PAYMENT_REQUEST_CONFIG);
        logger.debug("Using HTTP_PAYMENT_REPLY_CONFIG: \n" + HTTP_PAYMENT_REPLY_CONFIG);
        logger.debug("Using HTTP_MESSGE_GET_CONFIG: \n" + HTTP_MESSAGE_GET_CONFIG);
    }

    /**
     * Handle RTP message from Application.
     * @param rtpMessage The new message
     * @return The reply message
     * @throws IOException For I/O Errors
     */
    @Override
    public RTPMessage sendNewMessage(RTPMessage rtpMessage) throws IOException {
        // The entity is built from a String, so the same POST can be written again on each pass of
        // the retry loop below.
        HttpPost httpPost = new HttpPost(messageURI);

        HttpEntity httpContent = createHttpEntity(rtpMessage);
        httpPost.setEntity(httpContent);

        httpPost.addHeader("X-PAPSSRTP-Channel", channel);
        // The duplicate flag is sent when the message itself is marked as a possible duplicate,
        // and on a resend after a lost answer.
        if (rtpMessage.isPotentialDuplicate()) {
            httpPost.addHeader("X-PAPSSRTP-PossibleDuplicate", "true");
        }

        CloseableHttpResponse response = null;

        // The context comes from this thread's POST_MESSAGE slot, so its attributes persist across
        // sends on this thread.
        HttpClientContext context = getHttpContext(REQ_TYPE.POST_MESSAGE);

        // retryHttpRequest rethrows once the count reaches ClientConfig.RETRY_COUNT. With 3,
        // attempts 1 and 2 fail and resend, and the third failure is thrown, for three attempts in
        // all.
        int retryCount = 1;

        while (true) {
            try {
                // The config is set again on every pass, before each execute.
                httpPost.setConfig(HTTP_PAYMENT_REQUEST_CONFIG);
                response = httpClient.execute(httpPost, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // The engine's status is stored on the sent message here, and copied onto the
                    // reply below.
                    String sts = response.getFirstHeader("X-PAPSSRTP-ReqSts").getValue();
                    rtpMessage.setReportedStatus(sts);

                    // The duration is set on the sent message first, and then copied to the reply
                    // from there.
                    String strProcessingTime = response.getFirstHeader("X-PAPSSRTP-ProcessingTime").getValue();
                    if (strProcessingTime != null) {
                        Long processingTime = Long.parseLong(strProcessingTime);
                        rtpMessage.setProcessingDuration(processingTime);
                    }

                    String replyContent = readReply(response);

                    if (logger.isTraceEnabled()) {
                        logger.trace("ResCode:"+responseCode+", RES: " + replyContent);
                    }

                    // The reply defaults to the sent message's sequence and type, and the response
                    // headers override them when present.
                    long sequence = rtpMessage.getSequence();
                    String type = rtpMessage.getType();

                    try {
                        // If the sequence header parses but the type header is missing, the reply
                        // keeps the header's sequence with a null type. If the sequence header is
                        // missing or not a number, the sent sequence stays and the type becomes
                        // null.
                        String strSeq = response.getFirstHeader("X-PAPSSRTP-MessageSeq").getValue();
                        sequence = Long.parseLong(strSeq);
                        type = response.getFirstHeader("X-PAPSSRTP-MessageType").getValue();
                    } catch (Exception e) {
                        logger.debug("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");

                        type = null;
                    }

                    RTPMessage reply = new RTPMessage(type, replyContent, sequence);
                    reply.setProcessingDuration(rtpMessage.getProcessingDuration());
                    reply.setReportedStatus(sts);
                    return reply;

                } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode
                        || HttpURLConnection.HTTP_BAD_GATEWAY == responseCode
                        || HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode) {
                    // Codes 500, 502 and 503 become HttpRetryException, which the catch below
                    // resends with no delay.
                    throw new HttpRetryException("Node not available. RespCode: " + responseCode,
                            responseCode);
                } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                    // This and the codes in the next branch are plain IOExceptions, which the
                    // generic catch wraps as "Uncaught exception" with no retry.
                    throw new IOException("Received HTTP_UNAUTHORIZED response. "
                            + "Check TLS Certificates");
                } else {
                    throw new IOException("Error HTTP Request: " + responseCode);
                }

            } catch (HttpHostConnectException | ConnectTimeoutException
                    | NoHttpResponseException | NoRouteToHostException
                    | SocketTimeoutException cEx) {
                // The engine may have taken a post whose answer was lost
                if (cEx instanceof NoHttpResponseException || cEx instanceof SocketTimeoutException) {
                    // setHeader replaces any existing value, so the header appears only once even
                    // when it was already added before the loop or on an earlier pass.
                    httpPost.setHeader("X-PAPSSRTP-PossibleDuplicate", "true");
                }
                // These connection-level failures drop the address and resend after
                // ClientConfig.RETRY_DELAY.
                retryHttpRequest(context, httpPost, retryCount, cEx, true);
                retryCount++;
            } catch (HttpRetryException retryException) {
                // A 5xx answer drops the address and resends at once, without sleeping.
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            } catch (Exception ex) {
                // Anything else, including the IOException thrown above for 401 and other codes,
                // is wrapped and ends the call with no retry.
                throw new IOException("Uncaught exception", ex);
            } finally {
                if (response != null) {
                    // Closing the entity's content stream releases the pooled connection before
                    // the next pass or the return; on success readReply has already consumed it.
                    response.getEntity().getContent().close();
                }
            }
        }
    }

    /**
     * Handle RTP reply from Application.
     * @param responseMessage The reply from Application
     * @return The resulting message
     * @throws IOException For I/O Errors
     */
    @Override
    public RTPMessage replyToPayment(RTPMessage responseMessage)
            throws IOException {
        // Same endpoint as sendNewMessage, but no duplicate header is ever set here.
        HttpPost httpPost = new HttpPost(messageURI);

        HttpEntity httpContent = createHttpEntity(responseMessage);
        httpPost.setEntity(httpContent);

        httpPost.addHeader("X-PAPSSRTP-Channel", channel);

        CloseableHttpResponse response = null;

        // Uses this thread's REPLY_MESSAGE context, separate from the one new messages use.
        HttpClientContext context = getHttpContext(REQ_TYPE.REPLY_MESSAGE);

        int retryCount = 1;

        while (true) {
            try {
                httpPost.setConfig(HTTP_PAYMENT_REPLY_CONFIG);
                response = httpClient.execute(httpPost, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // If the sequence or type header is missing, the result keeps type null and
                    // sequence 0, or only the parsed sequence when the type header alone is
                    // missing.
                    String type = null;
                    long sequence = 0;

                    try {
                        String strSeq = response.getFirstHeader("X-PAPSSRTP-MessageSeq").getValue();
                        sequence = Long.parseLong(strSeq);

                        type = response.getFirstHeader("X-PAPSSRTP-MessageType").getValue();
                    } catch (Exception e) {
                        logger.warn("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");

                    }

                    // The body is read before the status headers are applied; the order is free
                    // here because the headers stay available after the entity is consumed.
                    String content = readReply(response);

                    if (logger.isTraceEnabled()) {
                        logger.trace("ResCode:" + responseCode + ", RES: " + content);
                    }

                    RTPMessage result = new RTPMessage(type, content, sequence);

                    String sts = response.getFirstHeader("X-PAPSSRTP-ReqSts").getValue();
                    result.setReportedStatus(sts);

                    String strProcessingTime = response.getFirstHeader("X-PAPSSRTP-ProcessingTime").getValue();
                    if (strProcessingTime != null) {
                        Long processingTime = Long.parseLong(strProcessingTime);
                        result.setProcessingDuration(processingTime);
                    }

                    return result;

                } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode
                        || HttpURLConnection.HTTP_BAD_GATEWAY == responseCode) {
                    // Only 502 and 503 are retried here; a 500 falls to the final branch and fails
                    // at once, unlike in sendNewMessage.
                    throw new HttpRetryException("Node not available", responseCode);
                } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                    throw new IOException("Received HTTP_UNAUTHORIZED response. "
                            + "Check TLS Certificates");
                } else {
                    throw new IOException("Error HTTP Request: " + responseCode);
                }

            } catch (HttpHostConnectException | ConnectTimeoutException
                    | NoHttpResponseException | NoRouteToHostException
                    | SocketTimeoutException | HttpRetryException cEx) {
                // Every failure type here resends with no delay, read timeouts and lost answers
                // included, and none of them sets a duplicate flag.
                retryHttpRequest(context, httpPost, retryCount, cEx, false);
                retryCount++;
            } catch (Exception ex) {
                throw new IOException("Uncaught exception", ex);
            } finally {
                if (response != null) {
                    response.getEntity().getContent().close();
                }
            }
        }
    }

    /**
     * Gets last Message from server.
     * Incoming message contents are in the response, NOT in the request
     * Returns null if no message available
     * @return Message or null of no message available
     * @throws IOException For I/O Errors
     */
    @Override
    public RTPMessage getMessage() throws IOException {
        // Polls the default message endpoint; subclasses can pass another URI to the overload.
        return getMessage(messageURI);
    }

    /**
     * Gets last Message from server.
     * Incoming message contents are in the response, NOT in the request
     * Returns null if no message available
     * @param selectedURI - URI to use for request
     * @return Message or null of no message available
     * @throws IOException For I/O Errors
     */
    protected RTPMessage getMessage(URI selectedURI) throws IOException {
        // A single attempt with no retry loop; a caller that wants to keep fetching calls again.
        HttpGet httpGet = new HttpGet(selectedURI);
        CloseableHttpResponse response = null;

        HttpClientContext context = getHttpContext(REQ_TYPE.GET_MESSAGE);

        try {
            // Uses the receive timeouts and this thread's GET_MESSAGE context.
            httpGet.setConfig(HTTP_MESSAGE_GET_CONFIG);
            httpGet.addHeader("X-PAPSSRTP-Channel", channel);
            response = httpClient.execute(httpGet, context);

            int responseCode = response.getStatusLine().getStatusCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // A ReqSts of "EMPTY" means nothing is queued. Because a missing ReqSts header
                // fails this check, such a response is parsed as a message.
                Header hdr = response.getFirstHeader("X-PAPSSRTP-ReqSts");
                if (hdr != null && "EMPTY".equals(hdr.getValue())) {
                    return null;
                }

                String strSeq = response.getFirstHeader("X-PAPSSRTP-MessageSeq").getValue();
                String type = response.getFirstHeader("X-PAPSSRTP-MessageType").getValue();
                String msgContent = readReply(response);

                // The duplicate mark is only logged; the message is still returned, and the flag
                // is not carried on the result.
                if (response.getFirstHeader("X-PAPSSRTP-PossibleDuplicate") != null) {
                    logger.warn("Received (Possible) Duplicate payment. Seq: " + strSeq);
                }

                long sequence = Long.parseLong(strSeq);

                RTPMessage result = new RTPMessage(type, msgContent, sequence);

                // The remaining count is set only when the engine sends it; otherwise the result
                // keeps whatever RTPMessage holds by default.
                if (response.getFirstHeader("X-PAPSSRTP-RemainingOutputs") != null) {
                    String remainingOutputs = response.getFirstHeader("X-PAPSSRTP-RemainingOutputs").getValue();
                    int remainingOutputsInt = Integer.parseInt(remainingOutputs);
                    result.setRemainingOutputs(remainingOutputsInt);
                }

                return result;
            } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode) {
                // The 503 is thrown as HttpRetryException, which the network catch below handles
                // without retrying.
                throw new HttpRetryException("Node not available", responseCode);
            } else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                // A 403 means the channel is not active: after the 5000 ms sleep the call returns
                // null, so a caller polling in a loop makes at most one such request every five
                // seconds.
                logger.info("Received HTTP_FORBIDDEN. Channel " + channel + " is not active.");
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {}
                return null;
            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                throw new IOException("Received HTTP_UNAUTHORIZED response. "
                        + "Check TLS Certificates");
            } else {
                throw new IOException("Error HTTP Request: " + responseCode);
            }

        } catch (HttpHostConnectException | ConnectTimeoutException
                | HttpRetryException | NoHttpResponseException
                | NoRouteToHostException | SocketTimeoutException cEx) {
            // Drops the failing address and releases the connection, then rethrows the original
            // exception unwrapped, so callers see its specific type.
            handleNetworkError(httpGet.getURI().getHost(),
                    (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY), httpGet);
            throw cEx;
        } catch (Exception ex) {
            // Other failures, including the IOExceptions thrown above for 401 and other codes, are
            // wrapped.
            throw new IOException("Uncaught exception", ex);
        } finally {
            if (response != null) {
                response.getEntity().getContent().close();
            }
        }
    }

    /**
     * Confirms the message with given sequence number
     * @param sequence of message
     */
    @Override
    public void confirmMessage(long sequence) throws IOException {
        // Acknowledges on the MessageAck endpoint; the overload takes another URI.
        confirmMessage(sequence, messageAckURI);
    }

    /**
     * Confirms the message with given sequence number
     * @param sequence of message
     */
    protected void confirmMessage(long sequence, URI selectedURI) throws IOException {
        // The POST has no body; the engine learns which message is acknowledged only from the
        // sequence header.
        HttpPost httpPost = new HttpPost(selectedURI);

        httpPost.addHeader("X-PAPSSRTP-MessageSeq", Long.toString(sequence));
        httpPost.addHeader("X-PAPSSRTP-Channel", channel);

        CloseableHttpResponse response = null;

        HttpClientContext context = getHttpContext(REQ_TYPE.CONFIRM);

        int retryCount = 1;

        while (true) {
            try {
                // Acknowledgements use the payment-request timeouts and this thread's CONFIRM
                // context.
                httpPost.setConfig(HTTP_PAYMENT_REQUEST_CONFIG);
                response = httpClient.execute(httpPost, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // The body is read only so it can be trace-logged; reading it also consumes
                    // the entity before the connection is released.
                    String s = readReply(response);

                    if (logger.isTraceEnabled()) {
                        logger.trace("ResCode:" + responseCode + ", RES: " + s);
                    }

                } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode) {
                    // A 503 is resent with no delay; any other non-200 code fails at once and is
                    // wrapped by the generic catch.
                    throw new HttpRetryException("Node not available", responseCode);
                } else {
                    throw new IOException("Error HTTP Request: " + responseCode);
                }

                return; // no errors - return

            } catch (HttpHostConnectException | ConnectTimeoutException
                    | NoHttpResponseException | NoRouteToHostException
                    | SocketTimeoutException cEx) {
                // Network failures resend the same sequence after ClientConfig.RETRY_DELAY, up to
                // RETRY_COUNT attempts.
                retryHttpRequest(context, httpPost, retryCount, cEx, true);
                retryCount++;
            } catch (HttpRetryException retryException) {
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            } catch (Exception ex) {
                throw new IOException("Uncaught exception", ex);
            } finally {
                if (response != null) {
                    response.getEntity().getContent().close();
                }
            }
        }
    }

    /**
     * Creates both the array and the slot lazily. For example, the first CONFIRM call on a thread
     * makes an array of length 4 and a new context in slot 3; later CONFIRM calls on that thread
     * get the same object, so its attributes persist between them. Other threads never see it.
     */
    protected HttpClientContext getHttpContext(REQ_TYPE requestType) {
        HttpClientContext[] ctxArray = httpContexts.get();
        if (ctxArray == null) {
            ctxArray = new HttpClientContext[REQ_TYPE.values().length];

            httpContexts.set(ctxArray);
        }

        HttpClientContext ctx = ctxArray[requestType.ordinal()];
        if (ctx == null) {
            ctx = new HttpClientContext();
            ctxArray[requestType.ordinal()] = ctx;
        }

        return ctx;
    }

    /**
     * Closes the connections and perform resource cleanup
     */
    @Override
    public void closeConnection() {
        // Closing the client also shuts its pooled connections; an IOException is only logged, so
        // the method never throws.
        try {
            httpClient.close();
            logger.info("RTP Connection closed");
        } catch (IOException e) {
            logger.error("Error closingConnection", e);
        }
    }

    /**
     * Executes the request, reads the result as string
     * Also applies retry logic
     * @param httpRequest The GET or POST request
     * @return The reponse string
     * @throws IOException for I/O errors
     */
    protected String internalExecute(HttpRequestBase httpRequest)
            throws IOException {
        // All query calls share the receive-message timeouts and this thread's GET_MESSAGE context
        // with getMessage.
        httpRequest.setConfig(HTTP_MESSAGE_GET_CONFIG);

        HttpClientContext context = getHttpContext(REQ_TYPE.GET_MESSAGE);

        int retryCount = 1;

        while (true) {
            // Declared inside the loop, so each pass's finally closes only the response from that
            // pass.
            CloseableHttpResponse response = null;
            try {
                response = httpClient.execute(httpRequest, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    return readReply(response);
                } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode) {
                    throw new HttpRetryException("Node not available", responseCode);
                }

                // For a non-200, non-503 code, ReqSts becomes the error code, or stays empty if
                // absent: a 404 with ReqSts "X" gives "Error HTTP Request: 404. ErrorCode: X",
                // which the generic catch then wraps.
                Header hdr = response.getFirstHeader("X-PAPSSRTP-ReqSts");
                String errorCode = "";
                if (hdr != null) {
                    errorCode = hdr.getValue();
                }

                throw new IOException("Error HTTP Request: " + responseCode
                        + ". ErrorCode: " + errorCode);

            } catch (HttpHostConnectException connectException) {
                // The four connection failures and a 503 all resend with no delay.
                // SocketTimeoutException is not among them, so a read timeout reaches the generic
                // catch and is not retried.
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            } catch (ConnectTimeoutException connectException) {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            } catch (NoHttpResponseException connectException) {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            } catch (NoRouteToHostException connectException) {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            } catch (HttpRetryException retryException) {
                retryHttpRequest(context, httpRequest, retryCount, retryException, false);
                retryCount++;
            } catch (Exception ex) {
                // Logged here as well as wrapped, unlike the message calls, which only wrap.
                logger.error("Uncaught exception", ex);
                throw new IOException("Uncaught exception", ex);
            } finally {
                if (response != null) {
                    response.getEntity().getContent().close();
                }
            }
        }

    }

    /** Reads the http response into String */
    protected String readReply(HttpResponse response) throws IOException {
        // Sizes the buffer to the declared length: Content-Length 1500 starts at 1500 bytes, while
        // an unknown length (-1) starts at 4096 and grows as the body is written.
        int contentLength = (int)response.getEntity().getContentLength();
        if (contentLength < 0) {
            // if unknown length - initialize to 4K JIC
            contentLength = 4 * 1024;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength);

        response.getEntity().writeTo(baos);

        // The body is always decoded as UTF-8, whatever charset the response declares.
        return baos.toString("UTF-8");
    }

    /** Called on network error to manage removing defective address */
    protected void handleNetworkError(String hostname,
            InetSocketAddress inetSocketAddress, HttpRequestBase httpReq) {
        // Removes the address from the resolver; the boolean result is only logged.
        boolean removed = dnsResolver.removeAddr(hostname, inetSocketAddress);

        // Resets the request, so the connection it holds is not reused for the next attempt.
        httpReq.releaseConnection(); // release connection so we close and abort

        logger.warn("Removing IP Addr " + inetSocketAddress
                + " due to Network Error. Hostname: " + hostname + ". Result: " + removed);
    }

    /**
     * Performs common logic for all network errors.
     * Removes the defective address, aborts once the retry count is exceeded
     * and optionally sleeps for recovery
     * @param context
     * @param exception
     * @param wait true if need to wait a bit (in case of same servers)
     * @throws IOException When the retry count is exceeded
     */
    protected void retryHttpRequest(HttpClientContext context,
            HttpRequestBase httpRequest, int retryCount,
            IOException exception, boolean wait) throws IOException {
        // The address is dropped on every failure, the last one included, before the retry count
        // is checked.
        handleNetworkError(httpRequest.getURI().getHost(),
                (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY), httpRequest);

        // Rethrows the caller's exception unchanged once the attempts are used up; below that the
        // method returns, and the caller's loop sends again.
        if (retryCount >= ClientConfig.RETRY_COUNT) {
            logger.info("Retry count exceeded " + ClientConfig.RETRY_COUNT + ". Aborting");
            throw exception;
        }

        if (wait) {
            try {
                // ClientConfig.RETRY_DELAY is in milliseconds; if interrupted, the wait ends early
                // and the retry goes ahead.
                Thread.sleep(ClientConfig.RETRY_DELAY);
            } catch (InterruptedException e) {}
        }
    }

    @Override
    public String getPositions() throws IOException {
        // Returns the engine's raw response body; retry and error handling come from
        // internalExecute.
        HttpGet httpGet = new HttpGet(positionsURI);

        httpGet.addHeader("X-PAPSSRTP-Channel", channel);
        return internalExecute(httpGet);
    }

    @Override
    public String getFXRate(String senderCurrency, String senderCountryCode,
            String receiverCurrency, String receiverCountryCode,
            String receiverBank, String localInstrument)
            throws IOException {

        // Delegates with no amount and no invoice currency, so the query carries isInvoice=false
        // and neither of those parameters.
        return getFXRate(senderCurrency, senderCountryCode, receiverCurrency,
                receiverCountryCode, receiverBank, localInstrument, null, false,
                null);
    }

    @Override
    public String getIndirectPositions() throws IOException {
        // Same pattern as getPositions, on the indirect positions endpoint.
        HttpGet httpGet = new HttpGet(indirectPositionsURI);

        httpGet.addHeader("X-PAPSSRTP-Channel", channel);
        return internalExecute(httpGet);
    }

    @Override
    public void setAccountOverdraft(RTPMessage rtpMessage) throws IOException {
        // Posts to the same URI that getIndirectPositions reads with GET.
        HttpPost httpPost = new HttpPost(indirectPositionsURI);

        httpPost.addHeader("X-PAPSSRTP-Channel", channel);
        httpPost.setEntity(createHttpEntity(rtpMessage));

        CloseableHttpResponse response = null;

        HttpClientContext context = HttpClientContext.create(); // no need to tie up to thread

        int retryCount = 1;

        while (true) {
            try {
                // Uses the default timeouts and a fresh context on every call, so no attributes
                // carry over between calls.
                httpPost.setConfig(HTTP_DEFAULT_CONFIG);
                response = httpClient.execute(httpPost, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    String s = readReply(response);

                    if (logger.isTraceEnabled()) {
                        logger.trace("ResCode:" + responseCode + ", RES: " + s);
                    }

                } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode) {
                    throw new HttpRetryException("Node not available", responseCode);
                } else {
                    // On rejection, ReqSts is copied onto the message so the caller can read it
                    // after catching; it is also put into the exception text, which the generic
                    // catch then wraps.
                    Header hdr = response.getFirstHeader("X-PAPSSRTP-ReqSts");
                    String errorCode = "";
                    if (hdr != null) {
                        errorCode = hdr.getValue();

                        rtpMessage.setReportedStatus(hdr.getValue());
                    }

                    throw new IOException("Error HTTP Request: " + responseCode
                            + ". ErrorCode: " + errorCode);
                }

                return; // no errors - return

            } catch (HttpHostConnectException connectException) {
                // Connection failures resend after ClientConfig.RETRY_DELAY and a 503 resends at
                // once. A SocketTimeoutException is not caught here, so it is wrapped and not
                // retried.
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            } catch (ConnectTimeoutException connectException) {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            } catch (NoHttpResponseException connectException) {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            } catch (NoRouteToHostException connectException) {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            } catch (HttpRetryException retryException) {
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            } catch (Exception ex) {
                throw new IOException("Uncaught exception", ex);
            } finally {
                if (response != null) {
                    // Closes the whole response, not just its content stream as the message calls
                    // do.
                    response.close();
                }
            }
        }
    }
    
    @Override
	public String getParticipantStatus(ParticipantIdType idType, String id) throws IOException {
    	// Null arguments are rejected before any URI is built or request sent.
    	if (idType==null || id==null) {
    		throw new IOException("Invalid input; params should not be null");
    	}
		URI partStatusURI;
		// Any idType other than BIC uses the PAPSSID prefix; for example BIC with id "X1" gives
		// the participants URI followed by "/BIC/X1".
		String prefix = idType.equals(ParticipantIdType.BIC) ? 
				"BIC" : "PAPSSID";
    	try {
			// The id is appended to the path without encoding. A MalformedURLException is an
			// IOException, so it passes straight out to the caller; only URISyntaxException is
			// wrapped.
			partStatusURI = new URL(participantAPIURI.toString() 
			        + "/" + prefix + "/" + id).toURI();
		} catch (URISyntaxException e) {
			throw new IOException("Could not form URI", e);
		}
        HttpGet httpGet = new HttpGet(partStatusURI);
        httpGet.addHeader("X-PAPSSRTP-Channel", channel);
        return internalExecute(httpGet);
	}

	@Override
	public String getAllParticipantsStatus(Boolean online, ParticipantType type) throws IOException {
		// Each filter is optional; with both null the list is empty and the URI ends in a bare
		// "?".
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (online != null) {
        	nvps.add(new BasicNameValuePair("online", online.toString()));
        }
        if (type != null) {
        	nvps.add(new BasicNameValuePair("type", type.toString()));
        }
		
        // URLEncodedUtils.format percent-encodes each value as UTF-8 and joins the pairs with "&",
        // for example "?online=true&type=...".
        HttpGet httpGet = new HttpGet(participantAPIURI + "?" + URLEncodedUtils.format(nvps, "utf-8"));
        httpGet.addHeader("X-PAPSSRTP-Channel", channel);
		return internalExecute(httpGet);
	}

	@Override
	public String getEscrowTransactions(String debtorAccount) throws IOException {
		// Without a debtor account, the request asks for the escrow endpoint with an empty query.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (debtorAccount != null) {
        	nvps.add(new BasicNameValuePair("dbtrAccount", debtorAccount));
        }
		
        HttpGet httpGet = new HttpGet(escrowTranAPIURI + "?" + URLEncodedUtils.format(nvps, "utf-8"));
        httpGet.addHeader("X-PAPSSRTP-Channel", channel);
		return internalExecute(httpGet);
	}

	/**
	 * Only the message's content string becomes the body.
	 */
	protected HttpEntity createHttpEntity(RTPMessage rtpMessage) {
        return createHttpEntity(rtpMessage.getContent());
    }

    protected HttpEntity createHttpEntity(String textContent) {
        // Sends the text as text/plain with a UTF-8 charset, and also sets a Content-Encoding
        // header of "UTF-8".
        return EntityBuilder.create()
                .setContentEncoding("UTF-8")
                .setContentType(ContentType.create("text/plain", Charset.forName("UTF-8")))
                .setText(textContent)
                .build();
    }

	@Override
	public String sendTestMessage(String message) throws IOException {
        // A single attempt with no retry loop, using the payment-reply timeouts and a fresh
        // context.
        HttpPost httpPost = new HttpPost(testMessageURI);

        HttpEntity httpContent = createHttpEntity(message);
        httpPost.setEntity(httpContent);

        httpPost.addHeader("X-PAPSSRTP-Channel", channel);

        CloseableHttpResponse response = null;

        HttpClientContext context = HttpClientContext.create(); // no need to tie up to thread

        try {
            // Every exception, including the HttpRetryException thrown for 502 and 503 and network
            // errors, ends in the single catch below and is wrapped; no address is removed from
            // the resolver.
            httpPost.setConfig(HTTP_PAYMENT_REPLY_CONFIG);
            response = httpClient.execute(httpPost, context);

            int responseCode = response.getStatusLine().getStatusCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                String content = readReply(response);

                if (logger.isTraceEnabled()) {
                    logger.trace("ResCode:" + responseCode + ", RES: " + content);
                }

                return content;

            } else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode
                    || HttpURLConnection.HTTP_BAD_GATEWAY == responseCode) {
                throw new HttpRetryException("Node not available", responseCode);
            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                throw new IOException("Received HTTP_UNAUTHORIZED response. "
                        + "Check TLS Certificates");
            } else {
                throw new IOException("Error HTTP Request: " + responseCode);
            }

        } catch (Exception ex) {
            throw new IOException("Uncaught exception", ex);
        } finally {
           if (httpPost != null) {
               // The request's connection is released before the response is closed, on both
               // success and failure.
               httpPost.releaseConnection();
           }
            if (response != null) {
               response.close();
           }
        }

    }

    @Override
    public String getFXRate(String senderCurrency, String senderCountryCode, String receiverCurrency,
            String receiverCountryCode, String receiverBank, String localInstrument, String amount,
            boolean invoicePayment, String invoiceCurrency) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The six rate parameters are always sent; when an argument is null, URLEncodedUtils
        // writes the bare parameter name with no "=".
        nvps.add(new BasicNameValuePair("SenderCountry", senderCountryCode));
        nvps.add(new BasicNameValuePair("SenderCurrency", senderCurrency));
        nvps.add(new BasicNameValuePair("ReceiverCountry", receiverCountryCode));
        nvps.add(new BasicNameValuePair("ReceiverCurrency", receiverCurrency));
        nvps.add(new BasicNameValuePair("ReceiverBank", receiverBank));
        nvps.add(new BasicNameValuePair("LclInstrm", localInstrument));

        if (invoiceCurrency != null) {
            nvps.add(new BasicNameValuePair("InvoiceCurrency", invoiceCurrency));
        }

        if (amount != null) {
            nvps.add(new BasicNameValuePair("amount", amount));
        }

        // isInvoice is always present, as the text "true" or "false".
        nvps.add(new BasicNameValuePair("isInvoice", "" + invoicePayment));

        HttpGet httpGet = new HttpGet(fxRateURI + "?" + URLEncodedUtils.format(nvps, "utf-8"));

        httpGet.addHeader("X-PAPSSRTP-Channel", channel);
        return internalExecute(httpGet);
    }

	/**
	 * @return the channel
	 */
	public String getChannel() {
		return channel;
	}
	
    // Turn on keep-alive parameter. This will make the client reuse connections
    static class KeepAliveStrategy implements ConnectionKeepAliveStrategy {
        @Override
        public long getKeepAliveDuration(HttpResponse response,
                HttpContext context) {
            // Every response is kept alive for 60000 ms, whatever keep-alive header it carries, so
            // pooled connections are reused for up to a minute.
            return TimeUnit.MINUTES.toMillis(1);
        }
    }

}
