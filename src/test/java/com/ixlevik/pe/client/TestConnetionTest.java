package com.ixlevik.pe.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TestConnetionTest {
	/**
	 * Channel and key alias handed to main as name=value arguments; the same pair is used below to
	 * open an engine connection directly.
	 */
	private static final String[] ARGS = { "channel=BANKA", "keyAlias=banka" };

	private final List<String> logged = new ArrayList<>();
	private final Logger logger = Logger.getLogger(TestConnetion.class.getName());
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Only the raw message is kept, with no parameters filled in, so the assertions must
			// match the exact message text.
			logged.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	private String baseUrl;

	@BeforeEach
	void captureLog() {
		baseUrl = ClientConfig.BASE_URL;
		// Attached per test and removed in restore, so handlers do not pile up on the shared
		// logger across tests.
		logger.addHandler(handler);
	}

	@AfterEach
	void restore() {
		ClientConfig.BASE_URL = baseUrl;
		logger.removeHandler(handler);
	}

	@Test
	void checksConnectionAndEngineSignature() throws Exception {
		ClientConfig.BASE_URL = StandIn.httpsUrl();
		TestConnetion.main(ARGS);
		assertTrue(logged.contains("PAPSS connection succesfull"), logged.toString());
		assertTrue(logged.contains("Succesfull validate signature from server"), logged.toString());
		String signed = new XMLSignatureUtils().generateSignature("<test>C\u00f4te d\u2019Ivoire<Sgntr></Sgntr></test>");
		EngineConnection connection = ConnectionFactory.getEngineConnection("BANKA", "banka");
		try {
			assertTrue(connection.sendTestMessage(signed).contains("<Received>C\u00f4te d\u2019Ivoire</Received>"));
		} finally {
			// Closed in finally so the connection is released even when the assertion fails.
			connection.closeConnection();
		}
	}

	@Test
	void reportsFailureWhenNoEngineListens() throws IOException {
		int port;
		// Binds a free port on loopback and closes it again at once, so the URL below points at a
		// port that most likely refuses the connection.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		ClientConfig.BASE_URL = "https://localhost:" + port + "/pe";
		TestConnetion.main(ARGS);
		assertTrue(logged.contains("Failed to connect to PAPSS"), logged.toString());
		assertFalse(logged.contains("PAPSS connection succesfull"), logged.toString());
	}
}
