/*
 * Runs EngineConnection and EngineAsyncConnection against the engine process that StandIn starts,
 * with most tests run once over http and once over https. Connections come from ConnectionFactory
 * with a channel name and a key alias. Each one opened is recorded and closed after the test. The
 * tests cover payments and replies, polling and confirming received messages, positions and
 * overdraft, rates, participant status, escrow, asynchronous calls bridged to a CompletableFuture,
 * and choice of client certificate. Expected balances, rates and participants come from the
 * engine's data file.
 */
package com.ixlevik.pe.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ixlevik.pe.client.EngineConnection.ParticipantIdType;
import com.ixlevik.pe.data.ParticipantType;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The engine calls against the engine stand-in, over http and over https with the client certificate. */
class EngineConnectionTest {
	/**
	 * Every connection a test opens, closed after each test even when an assertion failed.
	 */
	private final List<EngineConnection> opened = new ArrayList<>();

	@AfterEach
	void close() {
		opened.forEach(EngineConnection::closeConnection);
	}

	/**
	 * Opens a connection on the chosen scheme for the channel with key alias banka and registers
	 * it for closing.
	 */
	private EngineConnection connect(String scheme, String channel) {
		String url = "https".equals(scheme) ? StandIn.httpsUrl() : StandIn.httpUrl();
		EngineConnection connection = ConnectionFactory.getEngineConnection(url, null, channel, "banka");
		opened.add(connection);
		return connection;
	}

	/**
	 * A minimal payment whose debtor account lets tests pick accounts with known positions or a
	 * new escrow account.
	 */
	static String payment(String debtorAccount, String name) {
		return "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pacs.008.001.08\"><FIToFICstmrCdtTrf><CdtTrfTxInf>"
				+ "<Dbtr><Nm>" + name + "</Nm></Dbtr><DbtrAcct><Id><Othr><Id>" + debtorAccount + "</Id></Othr></Id></DbtrAcct>"
				+ "</CdtTrfTxInf></FIToFICstmrCdtTrf></Document>";
	}

	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void sendsPaymentMessage(String scheme) throws IOException {
		EngineConnection connection = connect(scheme, "BANKA");
		// Marked as a possible duplicate, so the reply must echo true, while the next, unmarked
		// message is echoed with false.
		RTPMessage message = new RTPMessage("pacs.008", payment("ACC-A1", "Awa"), 17);
		message.setPotentialDuplicate(true);
		RTPMessage reply = connection.sendNewMessage(message);
		// The reply's status is also written back into the sent message.
		assertEquals("ACCEPTED", reply.getReportedStatus());
		assertEquals("Document", reply.getType());
		assertNotNull(reply.getProcessingDuration());
		assertEquals("ACCEPTED", message.getReportedStatus());
		assertTrue(reply.getContent().contains("<MessageSeq>" + reply.getSequence() + "</MessageSeq>"), reply.getContent());
		assertTrue(reply.getContent().contains("<PossibleDuplicate>true</PossibleDuplicate>"), reply.getContent());
		assertTrue(connection.sendNewMessage(new RTPMessage("pacs.008", payment("ACC-A1", "Awa"), 18)).getContent()
				.contains("<PossibleDuplicate>false</PossibleDuplicate>"));

		// For an unclosed document the engine answers 400, which arrives as the cause of the
		// IOException.
		IOException malformed = assertThrows(IOException.class, () -> connection.sendNewMessage(new RTPMessage("pacs.008", "<Document>", 19)));
		assertTrue(malformed.getCause().getMessage().contains("400"), malformed.getCause().getMessage());
		// An unknown channel fails with an IOException.
		assertThrows(IOException.class, () -> connect(scheme, "NOSUCH").sendNewMessage(message));
		// RETRY_COUNT is shared static state, lowered to keep the BANKC call short and restored in
		// finally; the call ends in HttpRetryException.
		int retries = ClientConfig.RETRY_COUNT;
		ClientConfig.RETRY_COUNT = 2;
		try {
			assertThrows(HttpRetryException.class, () -> connect(scheme, "BANKC").sendNewMessage(message));
		} finally {
			ClientConfig.RETRY_COUNT = retries;
		}
		// After closeConnection further sends fail.
		connection.closeConnection();
		assertThrows(IOException.class, () -> connection.sendNewMessage(message));
	}

	// The reply is queued back to the channel as sent (UTF-8), confirmed messages are not returned again
	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void repliesReceivesAndConfirms(String scheme) throws IOException {
		EngineConnection connection = connect(scheme, "BANKA");
		// Drains and confirms messages left on this channel by earlier tests, so the checks below
		// see only what is sent here.
		for (RTPMessage old = connection.getMessage(); old != null; old = connection.getMessage()) {
			connection.confirmMessage(old.getSequence());
		}
		// Collects records logged under the Apache HTTP connection's logger, to check the
		// duplicate warning on receipt.
		List<String> warnings = new ArrayList<>();
		Logger logger = Logger.getLogger("com.ixlevik.pe.client.ahc.ApacheHttpConnection");
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			RTPMessage payment = new RTPMessage("pacs.008", payment("ACC-A1", "Kofi"), 1);
			payment.setPotentialDuplicate(true);
			// Sequence given to the payment; the reply to it must get the next one.
			long first = connection.sendNewMessage(payment).getSequence();
			// Several scripts and combining marks, to check the reply comes back unchanged in
			// UTF-8.
			String replyContent = "<Document><FIToFIPmtStsRpt><OrgnlNm>محمد Ngozi Adébáyọ̀</OrgnlNm></FIToFIPmtStsRpt></Document>";
			RTPMessage reply = connection.replyToPayment(new RTPMessage("pacs.002", replyContent, first));
			assertEquals("ACCEPTED", reply.getReportedStatus());
			assertEquals(first + 1, reply.getSequence());
			assertNotNull(reply.getProcessingDuration());

			// First comes the payment itself with one more output waiting; its duplicate flag
			// makes the connection log a warning.
			RTPMessage received = connection.getMessage();
			assertEquals(first, received.getSequence());
			assertEquals("Document", received.getType());
			assertEquals(1, received.getRemainingOutputs());
			assertEquals(payment.getContent(), received.getContent());
			assertTrue(warnings.contains("Received (Possible) Duplicate payment. Seq: " + first), warnings.toString());
			// Until it is confirmed, the same message is returned again.
			assertEquals(first, connection.getMessage().getSequence(), "not confirmed yet");
			connection.confirmMessage(first);

			// Next comes the reply, with nothing after it and no duplicate warning.
			received = connection.getMessage();
			assertEquals(reply.getSequence(), received.getSequence());
			assertEquals(0, received.getRemainingOutputs());
			assertEquals(replyContent, received.getContent());
			assertFalse(warnings.contains("Received (Possible) Duplicate payment. Seq: " + received.getSequence()));
			connection.confirmMessage(received.getSequence());
			assertNull(connection.getMessage());
		} finally {
			logger.removeHandler(handler);
		}
		// Confirming an unknown sequence fails.
		assertThrows(IOException.class, () -> connection.confirmMessage(Long.MAX_VALUE));
		assertThrows(IOException.class, () -> connect(scheme, "NOSUCH").getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void readsPositionsAndSetsOverdraft(String scheme) throws IOException {
		EngineConnection connection = connect(scheme, "BANKA");
		// Positions list only the channel's direct accounts; ACC-A2 appears in the indirect ones.
		String positions = connection.getPositions();
		assertTrue(positions.contains("<Id>ACC-A1</Id><Balance>150000.00</Balance>"), positions);
		assertFalse(positions.contains("ACC-A2"), positions);
		// The amount differs per scheme, 400.25 over http and 500.25 over https, so each run
		// checks its own write and not one left by the other run.
		String amount = scheme.length() + "00.25";
		connection.setAccountOverdraft(new RTPMessage("overdraft",
				"<Overdraft><Account>ACC-A3</Account><Amount>" + amount + "</Amount></Overdraft>", 0));
		String indirect = connection.getIndirectPositions();
		assertTrue(indirect.contains("<Id>ACC-A2</Id><Balance>4200.50</Balance>"), indirect);
		assertTrue(indirect.contains("<Id>ACC-A3</Id><Balance>980.00</Balance><Overdraft>" + amount + "</Overdraft>"), indirect);

		// An account of another participant: the message gets status UNKNOWN_ACCOUNT and the cause
		// carries a 404.
		RTPMessage foreign = new RTPMessage("overdraft", "<Overdraft><Account>ACC-B1</Account><Amount>1</Amount></Overdraft>", 0);
		IOException refused = assertThrows(IOException.class, () -> connection.setAccountOverdraft(foreign));
		assertEquals("UNKNOWN_ACCOUNT", foreign.getReportedStatus());
		assertTrue(refused.getCause().getMessage().contains("404"), refused.getCause().getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void readsRatesParticipantsAndEscrow(String scheme) throws IOException {
		EngineConnection connection = connect(scheme, "BANKA");
		// Without an amount only the rate is returned. An amount of 1000 at rate 2.55 gives
		// 2550.00 NGN. With true and NGN as the last arguments, 5100 is taken as NGN and gives
		// 2000.00 XOF.
		String rate = connection.getFXRate("XOF", "SN", "NGN", "NG", "BKAANGLA", "CRED");
		assertTrue(rate.contains("<Rate>2.55</Rate>") && !rate.contains("Amount"), rate);
		rate = connection.getFXRate("XOF", "SN", "NGN", "NG", "BKAANGLA", "CRED", "1000", false, null);
		assertTrue(rate.contains("<ConvertedAmount currency=\"NGN\">2550.00</ConvertedAmount>"), rate);
		rate = connection.getFXRate("XOF", "SN", "NGN", "NG", "BKAANGLA", "CRED", "5100", true, "NGN");
		assertTrue(rate.contains("<ConvertedAmount currency=\"XOF\">2000.00</ConvertedAmount>"), rate);
		// An unknown currency pair fails, with UNKNOWN_RATE at the end of the cause message.
		IOException unknown = assertThrows(IOException.class, () -> connection.getFXRate("USD", "US", "NGN", "NG", "B", "CRED"));
		assertTrue(unknown.getCause().getMessage().endsWith("ErrorCode: UNKNOWN_RATE"), unknown.getCause().getMessage());

		// Lookup works by BIC or by PAPSS_ID; a null type or a null id fails.
		assertTrue(connection.getParticipantStatus(ParticipantIdType.BIC, "BKAANGLA").contains("<PAPSSID>PA0001</PAPSSID>"));
		assertTrue(connection.getParticipantStatus(ParticipantIdType.PAPSS_ID, "PA0004").contains("<BIC>MNOKKENA</BIC>"));
		assertThrows(IOException.class, () -> connection.getParticipantStatus(null, "BKAANGLA"));
		assertThrows(IOException.class, () -> connection.getParticipantStatus(ParticipantIdType.BIC, null));
		// Splitting on the tag gives one more part than there are tags, hence minus one: four
		// participants in all.
		assertEquals(4, connection.getAllParticipantsStatus(null, null).split("<Participant>").length - 1);
		// Filtered to online banks only, so the other participants checked must be absent.
		String online = connection.getAllParticipantsStatus(true, ParticipantType.BANK);
		assertTrue(online.contains("BKAANGLA") && !online.contains("BKBBGHAC") && !online.contains("CBNGNGLA"), online);

		// A new account per run, so escrow starts empty even though the engine keeps state across
		// tests and schemes.
		String account = "ACC-" + System.nanoTime();
		assertFalse(connection.getEscrowTransactions(account).contains("<Transaction>"));
		long sequence = connection.sendNewMessage(new RTPMessage("pacs.008", payment(account, "Ama"), 1)).getSequence();
		String escrow = connection.getEscrowTransactions(account);
		// After one payment from the account there is exactly one escrow transaction, carrying
		// that payment's sequence.
		assertEquals(1, escrow.split("<Transaction>").length - 1, escrow);
		assertTrue(escrow.contains("<MessageSeq>" + sequence + "</MessageSeq>"), escrow);
	}

	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void sendsAndRepliesAsynchronously(String scheme) throws Exception {
		// Each asynchronous call hands its outcome to an RTPCallback, which callback turns into a
		// future awaited for up to ten seconds.
		String url = "https".equals(scheme) ? StandIn.httpsUrl() : StandIn.httpUrl();
		EngineAsyncConnection connection = ConnectionFactory.getEngineAsyncConnection(url, null, "BANKA", "banka");
		opened.add(connection);
		RTPMessage message = new RTPMessage("pacs.008", payment("ACC-A1", "Yaw"), 5);
		RTPMessage reply = callback(cb -> connection.sendNewMessage(message, cb)).get(10, TimeUnit.SECONDS);
		assertEquals("ACCEPTED", reply.getReportedStatus());
		assertEquals("Document", reply.getType());
		assertTrue(reply.getContent().contains("<MessageSeq>" + reply.getSequence() + "</MessageSeq>"));
		assertEquals("ACCEPTED", message.getReportedStatus());
		RTPMessage replied = callback(cb -> connection.replyToPayment(new RTPMessage("pacs.002", "<Document/>", 6), cb))
				.get(10, TimeUnit.SECONDS);
		assertEquals(reply.getSequence() + 1, replied.getSequence());

		// Non-XML content fails asynchronously, and the future's exception has an IOException as
		// its cause.
		CompletableFuture<RTPMessage> refused = callback(cb -> connection.sendNewMessage(new RTPMessage("pacs.008", "no xml", 7), cb));
		assertTrue(assertThrows(Exception.class, () -> refused.get(10, TimeUnit.SECONDS)).getCause() instanceof IOException);
		// A reply on an unknown channel fails, with HTTP_UNAUTHORIZED in the message of the cause.
		EngineAsyncConnection unknown = ConnectionFactory.getEngineAsyncConnection(url, null, "NOSUCH", "banka");
		opened.add(unknown);
		CompletableFuture<RTPMessage> unauthorized = callback(cb -> unknown.replyToPayment(message, cb));
		assertTrue(assertThrows(Exception.class, () -> unauthorized.get(10, TimeUnit.SECONDS)).getCause().getMessage()
				.contains("HTTP_UNAUTHORIZED"));
	}

	/**
	 * A call that takes a callback, so that callback can wrap any asynchronous method.
	 */
	interface Send {
		void send(RTPCallback callback) throws IOException;
	}

	/**
	 * Bridges the callback API to a future: completed completes it with the message and error
	 * completes it exceptionally. An IOException thrown by the call itself, before any callback,
	 * propagates directly.
	 */
	private static CompletableFuture<RTPMessage> callback(Send send) throws IOException {
		CompletableFuture<RTPMessage> result = new CompletableFuture<>();
		send.send(new RTPCallback() {
			@Override
			public void completed(RTPMessage message) {
				result.complete(message);
			}

			@Override
			public void error(Exception ex) {
				result.completeExceptionally(ex);
			}
		});
		return result;
	}

	// The factory's key alias is the lower-case channel name ('banka', trusted); 'bankb' is refused
	@Test
	void offersTheClientCertificateOfTheKeyAlias() throws IOException {
		// BASE_URL is shared static state, pointed at the https endpoint so the factory overloads
		// without a URL use it, and restored in finally.
		String baseUrl = ClientConfig.BASE_URL;
		ClientConfig.BASE_URL = StandIn.httpsUrl();
		try {
			EngineConnection banka = ConnectionFactory.getEngineConnection("BANKA");
			opened.add(banka);
			assertTrue(banka.getPositions().contains("ACC-A1"));
			// With alias bankb the https handshake is refused; either SSLHandshakeException or
			// SocketException is accepted as the cause.
			EngineConnection bankb = ConnectionFactory.getEngineConnection("BANKA", "bankb");
			opened.add(bankb);
			Throwable refused = assertThrows(IOException.class, bankb::getPositions).getCause();
			assertTrue(refused instanceof SSLHandshakeException || refused instanceof SocketException, refused.toString());
		} finally {
			ClientConfig.BASE_URL = baseUrl;
		}
	}
}
