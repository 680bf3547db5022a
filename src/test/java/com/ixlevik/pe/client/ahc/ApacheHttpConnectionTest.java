package com.ixlevik.pe.client.ahc;

import static org.junit.jupiter.api.Assertions.*;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.ConnectionFactory;
import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.client.StandIn;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Failover, and the rules the engine connection rests on: retries, address removal, TLS. */
class ApacheHttpConnectionTest {
	/**
	 * The smallest pacs.008 body the tests send; its content does not matter to the retry logic.
	 */
	private static final String PAYMENT = "<Document><FIToFICstmrCdtTrf/></Document>";

	/**
	 * The ClientConfig retry settings in force before the test, put back in restore.
	 */
	private int retryCount, retryDelay;
	private HttpServer server;
	private ApacheHttpConnection connection;

	@BeforeEach
	void lowRetries() {
		retryCount = ClientConfig.RETRY_COUNT;
		retryDelay = ClientConfig.RETRY_DELAY;
		// Three attempts, 200 ms apart, keep the failing cases short while still showing a retry
		// delay.
		ClientConfig.RETRY_COUNT = 3;
		ClientConfig.RETRY_DELAY = 200;
	}

	@AfterEach
	void restore() {
		ClientConfig.RETRY_COUNT = retryCount;
		ClientConfig.RETRY_DELAY = retryDelay;
		// Tests assign connection and server to fields instead of local variables so that they are
		// closed here even when an assertion fails.
		if (connection != null) {
			connection.closeConnection();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	private static InetAddress ip(String address) throws IOException {
		return InetAddress.getByName(address);
	}

	// 127.0.0.2 refuses (the stand-in listens on 127.0.0.1 only), is dropped, and the call goes through
	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void failsOverToTheNextAddress(String scheme) throws IOException {
		String url = "https".equals(scheme) ? StandIn.httpsUrl() : StandIn.httpUrl();
		connection = (ApacheHttpConnection) ConnectionFactory.getEngineConnection(url,
				Map.of("localhost", List.of("127.0.0.2", "127.0.0.1")), "BANKA", "banka");
		long start = System.nanoTime();
		assertEquals("ACCEPTED", connection.sendNewMessage(new RTPMessage("pacs.008", PAYMENT, 1)).getReportedStatus());
		assertTrue(System.nanoTime() - start >= 200_000_000L, "RETRY_DELAY after a refused connection");
		// After the call, the resolver holds only the address that worked, so later connections go
		// straight to it.
		assertArrayEquals(new InetAddress[] { ip("127.0.0.1") }, connection.dnsResolver.resolve("localhost"));
		assertTrue(connection.getPositions().contains("ACC-A1"));
	}

	@Test
	void resolverHandsOutTheFirstAddressLeftAndRefreshesWhenNoneIsLeft() throws IOException {
		FODNSResolver resolver = new FODNSResolver(Map.of("engine", List.of("127.0.0.2", "127.0.0.1")));
		assertArrayEquals(new InetAddress[] { ip("127.0.0.2") }, resolver.resolve("engine"));
		// Removing an address that is not in the list returns false and leaves the head unchanged.
		assertFalse(resolver.removeAddr("engine", new InetSocketAddress("127.0.0.3", 443)));
		assertEquals(ip("127.0.0.2"), resolver.resolve("engine")[0]);
		assertTrue(resolver.removeAddr("engine", new InetSocketAddress("127.0.0.2", 443)));
		assertEquals(ip("127.0.0.1"), resolver.resolve("engine")[0]);
		// With false, resolveAll still gives both configured addresses although one was removed.
		assertEquals(2, resolver.resolveAll("engine", false).length);
		assertFalse(resolver.removeAddr("engine", null)); // no address known: the first one is dropped
		assertEquals(ip("127.0.0.2"), resolver.resolve("engine")[0]);
		// Without a map, the resolver resolves a literal address as itself.
		assertEquals(ip("127.0.0.1"), new FODNSResolver().resolve("127.0.0.1")[0]);
	}

	/**
	 * Attempts counted by a tiny engine answering the given statuses in turn (the last one repeats; 0
	 * closes the connection unanswered), and the duplicate flag of the last attempt.
	 */
	private final AtomicInteger attempts = new AtomicInteger();
	/**
	 * Written by the test thread and read on the server's handler thread, hence volatile; the same
	 * holds for duplicate.
	 */
	private volatile int[] statuses;
	private volatile String duplicate;

	/**
	 * The server and connection are created on the first call only; later calls in the same test
	 * just replace the script and reset the counter, so they reuse one connection.
	 */
	private ApacheHttpConnection serve(int... answers) throws IOException {
		statuses = answers;
		attempts.set(0);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(ip("127.0.0.1"), 0), 0);
			server.createContext("/pe", ex -> {
				// The counter picks the status for this attempt: with {500, 502, 200}, attempts 1,
				// 2 and 3 read indexes 0, 1 and 2, and attempt 4 reads min(4, 3) - 1 = 2, so the
				// last status repeats.
				int status = statuses[Math.min(attempts.incrementAndGet(), statuses.length) - 1];
				// The request body is consumed before answering, so the client's write completes
				// before the exchange closes.
				ex.getRequestBody().readAllBytes();
				duplicate = ex.getRequestHeaders().getFirst("X-PAPSSRTP-PossibleDuplicate");
				if (status == 0) {
					// Status 0 closes the exchange without sending headers, so the client gets no
					// answer at all.
					ex.close();
					return;
				}
				ex.getResponseHeaders().set("X-PAPSSRTP-ReqSts", status == 200 ? "OK" : "FAILED");
				ex.getResponseHeaders().set("X-PAPSSRTP-ProcessingTime", "7");
				// A length of -1 tells HttpServer that the response has no body; the reply is
				// carried by the headers alone.
				ex.sendResponseHeaders(status, -1);
				ex.close();
			});
			server.start();
			// No address map is given, so this connection has a single fixed target.
			connection = new ApacheHttpConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/pe", null, "BANKA", "banka");
		}
		return connection;
	}

	@Test
	void retriesServerErrorsRetryCountAttemptsInAll() throws IOException {
		RTPMessage message = new RTPMessage("pacs.008", PAYMENT, 42);
		// 500 and 502 are retried and the third attempt succeeds, which uses all three attempts.
		RTPMessage reply = serve(500, 502, 200).sendNewMessage(message);
		assertEquals(3, attempts.get());
		assertEquals("OK", reply.getReportedStatus());
		assertEquals(7L, reply.getProcessingDuration());
		// The reply had no message type header, so the type stays null.
		assertEquals(42, reply.getSequence(), "no X-PAPSSRTP-MessageSeq: the request's sequence");
		assertNull(reply.getType());

		// 503 on every attempt exhausts the three attempts and ends in HttpRetryException;
		// confirmMessage and getPositions behave the same way.
		assertThrows(HttpRetryException.class, () -> serve(503).sendNewMessage(message));
		assertEquals(3, attempts.get());
		assertThrows(HttpRetryException.class, () -> serve(503).confirmMessage(1));
		assertEquals(3, attempts.get());
		assertThrows(HttpRetryException.class, () -> serve(503).getPositions());
		assertEquals(3, attempts.get());
		// getMessage is made exactly once, even on 503.
		assertThrows(HttpRetryException.class, () -> serve(503).getMessage());
		assertEquals(1, attempts.get(), "getMessage is not retried");
		// 401 is not retried, and the IOException comes after one attempt.
		assertThrows(IOException.class, () -> serve(401).sendNewMessage(message));
		assertEquals(1, attempts.get());

		// The first attempt is closed unanswered and the second gets 200; the retry carries the
		// possible-duplicate header with the value "true".
		serve(0, 200).sendNewMessage(message);
		assertEquals(2, attempts.get());
		assertEquals("true", duplicate, "the engine may have taken the post whose answer was lost");
	}

	@Test
	void retriesRefusedConnectionsRetryDelayApart() throws IOException {
		int port;
		// Same free-and-closed port trick as in TestConnetionTest, so every attempt is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, ip("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		connection = new ApacheHttpConnection("http://127.0.0.1:" + port + "/pe", null, "BANKA", "banka");
		long start = System.nanoTime();
		assertThrows(HttpHostConnectException.class, () -> connection.sendNewMessage(new RTPMessage("pacs.008", PAYMENT, 1)));
		long elapsed = System.nanoTime() - start;
		// Three refused attempts with two 200 ms gaps between them take at least 400 ms; the 3 s
		// upper bound checks that no extra attempts or long waits are added.
		assertTrue(elapsed >= 400_000_000L && elapsed < 3_000_000_000L, "3 attempts, 200 ms apart: " + elapsed);
	}

	@Test
	void offersOnlyTheCertificateOfTheKeyAlias() throws Exception {
		// Builds key managers from the SSL keystore and wraps the first one, cast to
		// X509ExtendedKeyManager, in SelectableAliasKeyManager for each alias.
		KeyStore keystore = SecurityConfig.getInstance().getSSLKeystore();
		X509ExtendedKeyManager keys = (X509ExtendedKeyManager) ApacheHttpConnection.buildKeyManagers(keystore,
				SecurityConfig.getInstance().getSSLKeystorePassword())[0];
		String[] types = { "RSA" };
		for (String alias : new String[] { "banka", "bankb" }) {
			SelectableAliasKeyManager selected = new SelectableAliasKeyManager(keys, alias);
			// With no issuer list, the wrapper returns its own alias for both socket and engine
			// connections.
			assertEquals(alias, selected.chooseClientAlias(types, null, null));
			assertEquals(alias, selected.chooseEngineClientAlias(types, null, null));
		}
		Principal[] bankaIssuer = { ((X509Certificate) keystore.getCertificate("banka")).getIssuerX500Principal() };
		assertEquals("banka", new SelectableAliasKeyManager(keys, "banka").chooseClientAlias(types, bankaIssuer, null));
		// When the server accepts only banka's issuer, bankb is not offered and the result is
		// null, so that issuer does not match bankb's certificate.
		assertNull(new SelectableAliasKeyManager(keys, "bankb").chooseClientAlias(types, bankaIssuer, null));
		// An alias that is not in the keystore gives null instead of another key.
		assertNull(new SelectableAliasKeyManager(keys, "nosuch").chooseClientAlias(types, null, null));
	}

	@Test
	void refusesAnUntrustedServerCertificateAndAnotherHostName() throws Exception {
		// a server presenting a bank's certificate, which is not in the SSL truststore
		HttpsServer https = HttpsServer.create(new InetSocketAddress(ip("127.0.0.1"), 0), 0);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(SecurityConfig.getInstance().getSSLKeystore(), SecurityConfig.getInstance().getSSLKeystorePassword());
		// The server presents a certificate from the client's own SSL keystore; passing null trust
		// managers makes init use the default ones. The client's SSL truststore lacks this
		// certificate, so the handshake fails.
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/pe", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server = https;
		https.start();
		connection = new ApacheHttpConnection("https://localhost:" + https.getAddress().getPort() + "/pe", null, "BANKA", "banka");
		// getPositions wraps the handshake failure in an IOException, and its cause is
		// SSLHandshakeException.
		assertInstanceOf(SSLHandshakeException.class, assertThrows(IOException.class, connection::getPositions).getCause());
		connection.closeConnection();

		// the stand-in's trusted certificate, reached under a name it was not issued for
		connection = new ApacheHttpConnection("https://engine.test:" + StandIn.httpsPort() + "/pe",
				Map.of("engine.test", List.of("127.0.0.1")), "BANKA", "banka");
		assertInstanceOf(SSLPeerUnverifiedException.class, assertThrows(IOException.class, connection::getPositions).getCause());
	}
}
