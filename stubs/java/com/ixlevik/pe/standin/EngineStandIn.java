// Stand-in for the payment engine (PE), which cannot be had here: not part of the library.
package com.ixlevik.pe.standin;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.client.SignatureValidationException;
import com.ixlevik.pe.client.XMLSignatureUtils;
import com.ixlevik.xml.GenericBlockDOM;
import com.ixlevik.xml.ParserXML;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the payment engine (PE), which cannot be had here; it is not part of the library.
 * Serves on 127.0.0.1 only, under /pe, over HTTP and over HTTPS (TLSv1.2, client certificate
 * required; key pair and truststore from the SecurityConfig of -Dcom.ixlevik.config.dir). It
 * answers from the request and from its data file (stubs/engine-data.properties).<br>
 * Arguments: http=&lt;port&gt; https=&lt;port&gt; data=&lt;file&gt; (port 0 takes a free port).
 * Once listening it prints "PE stand-in listening http=&lt;port&gt; https=&lt;port&gt;".<br>
 * Every request names its channel in X-PAPSSRTP-Channel: an unknown channel gets 401, an
 * unavailable one 503. Refusals carry an X-PAPSSRTP-ReqSts code. POST /IndirectPositions takes
 * &lt;Account&gt; and &lt;Amount&gt; elements; GET /api/escrow matches the text under
 * &lt;DbtrAcct&gt; of the accepted messages of the channel. POST /CAM/message needs HTTP basic
 * auth guest/guest.
 */
public class EngineStandIn implements HttpHandler {
	private static Log logger = LogFactory.getLog(EngineStandIn.class);

	private final Properties data = new Properties();
	private final Map<String, String[]> accounts = new TreeMap<>();
	private final List<String[]> participants = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final XMLSignatureUtils signatures = new XMLSignatureUtils();
	private long lastSequence;
	private long started;

	/** A message accepted from a channel, queued back to that channel until confirmed. */
	static class Message {
		long sequence;
		String channel, type, content;
		boolean duplicate, confirmed;
		Set<String> debtorAccounts = new HashSet<>();
	}

	/** A refused request: the HTTP status and the X-PAPSSRTP-ReqSts code. */
	static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String code) {
			super(code);
			this.status = status;
		}
	}

	public EngineStandIn(String dataFile) throws IOException {
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			String[] values = data.getProperty(key).split(",");
			if (key.startsWith("account.")) {
				accounts.put(key.substring(8), values);
			} else if (key.startsWith("participant.")) {
				participants.add(new String[] { key.substring(12), values[0], values[1], values[2] });
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<>();
		for (String arg : args) {
			String[] split = arg.split("=", 2);
			params.put(split[0], split[1]);
		}
		EngineStandIn standIn = new EngineStandIn(params.getOrDefault("data", "stubs/engine-data.properties"));
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(
				new InetSocketAddress(loopback, Integer.parseInt(params.getOrDefault("http", "8080"))), 0);
		HttpsServer https = HttpsServer.create(
				new InetSocketAddress(loopback, Integer.parseInt(params.getOrDefault("https", "8443"))), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(createSSLContext()) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				sslParams.setProtocols(new String[] { "TLSv1.2" });
				params.setSSLParameters(sslParams);
			}
		});
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/pe", standIn);
			server.createContext("/pe/CAM/message", standIn).setAuthenticator(new BasicAuthenticator("PE stand-in") {
				@Override
				public boolean checkCredentials(String user, String password) {
					return "guest".equals(user) && "guest".equals(password);
				}
			});
			server.start();
		}
		System.out.println("PE stand-in listening http=" + http.getAddress().getPort()
				+ " https=" + https.getAddress().getPort());
	}

	/** TLS context from the stand-in's own SSL keystore and truststore. */
	private static SSLContext createSSLContext() throws Exception {
		SecurityConfig config = SecurityConfig.getInstance();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(config.getSSLKeystore(), config.getSSLKeystorePassword());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(config.getSSLTruststore());
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		started = System.nanoTime();
		try {
			String channel = ex.getRequestHeaders().getFirst("X-PAPSSRTP-Channel");
			String state = channel == null ? null : data.getProperty("channel." + channel);
			if (state == null) {
				throw new Refusal(401, "UNKNOWN_CHANNEL");
			} else if (!"active".equals(state)) {
				throw new Refusal(503, "CHANNEL_UNAVAILABLE");
			}
			String path = ex.getRequestURI().getPath().substring("/pe".length());
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			switch (ex.getRequestMethod() + " " + path) {
			case "POST /Message":
			case "POST /CAM/message":
				acceptMessage(ex, channel);
				break;
			case "GET /Message":
				nextMessage(ex, channel);
				break;
			case "POST /MessageAck":
				confirmMessage(ex, channel);
				break;
			case "GET /Positions":
				reply(ex, 200, "OK", positions("Positions", channel, "direct"));
				break;
			case "GET /IndirectPositions":
				reply(ex, 200, "OK", positions("IndirectPositions", channel, "indirect"));
				break;
			case "POST /IndirectPositions":
				setOverdraft(ex, channel);
				break;
			case "GET /FXRate":
				reply(ex, 200, "OK", fxRate(query));
				break;
			case "GET /api/participants":
				reply(ex, 200, "OK", participants(query));
				break;
			case "GET /api/escrow":
				reply(ex, 200, "OK", escrow(channel, query.get("dbtrAccount")));
				break;
			case "POST /api/test/post":
				testMessage(ex, channel);
				break;
			default:
				if (ex.getRequestMethod().equals("GET") && path.startsWith("/api/participants/")) {
					reply(ex, 200, "OK", participant(path.substring(18).split("/", 2)));
				} else {
					throw new Refusal(404, "UNKNOWN_REQUEST");
				}
			}
		} catch (Refusal refusal) {
			reply(ex, refusal.status, refusal.getMessage(), "");
		} catch (NumberFormatException e) {
			reply(ex, 400, "INVALID_REQUEST", "");
		} catch (Exception e) {
			logger.error("Failed to answer " + ex.getRequestURI(), e);
			reply(ex, 500, "ERROR", "");
		}
	}

	/** POST /Message: queues a well-formed message for its channel and acknowledges it. */
	private void acceptMessage(HttpExchange ex, String channel) throws Exception {
		String content = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Document doc = parse(content);
		Message message = new Message();
		message.sequence = ++lastSequence;
		message.channel = channel;
		message.type = doc.getDocumentElement().getNodeName();
		message.content = content;
		message.duplicate = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-PAPSSRTP-PossibleDuplicate"));
		NodeList debtorAccounts = doc.getElementsByTagNameNS("*", "DbtrAcct");
		for (int i = 0; i < debtorAccounts.getLength(); i++) {
			Element account = (Element) debtorAccounts.item(i);
			message.debtorAccounts.add(account.getTextContent().trim());
			NodeList inner = account.getElementsByTagName("*");
			for (int j = 0; j < inner.getLength(); j++) {
				message.debtorAccounts.add(inner.item(j).getTextContent().trim());
			}
		}
		messages.add(message);
		ex.getResponseHeaders().set("X-PAPSSRTP-MessageSeq", Long.toString(message.sequence));
		ex.getResponseHeaders().set("X-PAPSSRTP-MessageType", message.type);
		reply(ex, 200, "ACCEPTED", "<MessageAck>" + element("MessageSeq", message.sequence)
				+ element("MessageType", message.type) + element("Channel", channel)
				+ element("PossibleDuplicate", message.duplicate) + "</MessageAck>");
	}

	/** GET /Message: the oldest unconfirmed message of the channel, or ReqSts EMPTY. */
	private void nextMessage(HttpExchange ex, String channel) throws IOException {
		List<Message> open = new ArrayList<>();
		for (Message message : messages) {
			if (message.channel.equals(channel) && !message.confirmed) {
				open.add(message);
			}
		}
		if (open.isEmpty()) {
			reply(ex, 200, "EMPTY", "");
			return;
		}
		Message message = open.get(0);
		ex.getResponseHeaders().set("X-PAPSSRTP-MessageSeq", Long.toString(message.sequence));
		ex.getResponseHeaders().set("X-PAPSSRTP-MessageType", message.type);
		ex.getResponseHeaders().set("X-PAPSSRTP-RemainingOutputs", Integer.toString(open.size() - 1));
		if (message.duplicate) {
			ex.getResponseHeaders().set("X-PAPSSRTP-PossibleDuplicate", "true");
		}
		reply(ex, 200, "OK", message.content);
	}

	/** POST /MessageAck: marks the message of X-PAPSSRTP-MessageSeq as confirmed. */
	private void confirmMessage(HttpExchange ex, String channel) throws Exception {
		long sequence = Long.parseLong(String.valueOf(ex.getRequestHeaders().getFirst("X-PAPSSRTP-MessageSeq")));
		for (Message message : messages) {
			if (message.sequence == sequence && message.channel.equals(channel)) {
				message.confirmed = true;
				reply(ex, 200, "OK", "");
				return;
			}
		}
		throw new Refusal(404, "UNKNOWN_MESSAGE");
	}

	private String positions(String root, String channel, String kind) {
		StringBuilder xml = new StringBuilder("<" + root + " channel=\"" + escape(channel) + "\">");
		for (Map.Entry<String, String[]> account : accounts.entrySet()) {
			String[] values = account.getValue();
			if (values[0].equals(channel) && values[1].equals(kind)) {
				xml.append("<Account>").append(element("Id", account.getKey())).append(element("Balance", values[2]))
						.append(element("Overdraft", values[3])).append("</Account>");
			}
		}
		return xml.append("</" + root + ">").toString();
	}

	/** POST /IndirectPositions: sets the daily overdraft of an account of the channel. */
	private void setOverdraft(HttpExchange ex, String channel) throws Exception {
		Document doc = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] account = accounts.get(text(doc, "Account"));
		if (account == null || !account[0].equals(channel)) {
			throw new Refusal(404, "UNKNOWN_ACCOUNT");
		}
		account[3] = new BigDecimal(text(doc, "Amount")).toPlainString();
		reply(ex, 200, "OK", "");
	}

	/**
	 * GET /FXRate: the rate of the pair; with an amount also the converted amount. An invoice
	 * amount in the receiver currency is converted back to the sender currency.
	 */
	private String fxRate(Map<String, String> query) throws Refusal {
		String from = query.get("SenderCurrency");
		String to = query.get("ReceiverCurrency");
		String rate = data.getProperty("fx." + from + "." + to);
		if (rate == null) {
			throw new Refusal(404, "UNKNOWN_RATE");
		}
		StringBuilder xml = new StringBuilder("<FXRate>").append(element("SenderCurrency", from))
				.append(element("ReceiverCurrency", to)).append(element("Rate", rate));
		String amount = query.get("amount");
		if (amount != null && !amount.isEmpty()) {
			BigDecimal value = new BigDecimal(amount);
			boolean inReceiverCurrency = "true".equals(query.get("isInvoice")) && to.equals(query.get("InvoiceCurrency"));
			BigDecimal converted = inReceiverCurrency ? value.divide(new BigDecimal(rate), 2, RoundingMode.HALF_UP)
					: value.multiply(new BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP);
			xml.append("<Amount currency=\"" + escape(inReceiverCurrency ? to : from) + "\">")
					.append(escape(amount)).append("</Amount>")
					.append("<ConvertedAmount currency=\"" + escape(inReceiverCurrency ? from : to) + "\">")
					.append(converted.toPlainString()).append("</ConvertedAmount>");
		}
		return xml.append("</FXRate>").toString();
	}

	/** GET /api/participants: all participants, filtered by online and type when given. */
	private String participants(Map<String, String> query) {
		String online = query.get("online");
		String type = query.get("type");
		StringBuilder xml = new StringBuilder("<Participants>");
		for (String[] participant : participants) {
			if ((online == null || online.equals(participant[3])) && (type == null || type.equals(participant[2]))) {
				xml.append(participantXml(participant));
			}
		}
		return xml.append("</Participants>").toString();
	}

	/** GET /api/participants/BIC/{id} and /api/participants/PAPSSID/{id}. */
	private String participant(String[] typeAndId) throws Refusal {
		int field = "BIC".equals(typeAndId[0]) ? 0 : "PAPSSID".equals(typeAndId[0]) ? 1 : -1;
		for (String[] participant : participants) {
			if (field >= 0 && typeAndId.length == 2 && participant[field].equals(typeAndId[1])) {
				return participantXml(participant);
			}
		}
		throw new Refusal(404, "UNKNOWN_PARTICIPANT");
	}

	private static String participantXml(String[] participant) {
		return "<Participant>" + element("BIC", participant[0]) + element("PAPSSID", participant[1])
				+ element("Type", participant[2]) + element("Online", participant[3]) + "</Participant>";
	}

	/** GET /api/escrow: the accepted messages of the channel that name the debtor account. */
	private String escrow(String channel, String debtorAccount) throws Refusal {
		if (debtorAccount == null || debtorAccount.isEmpty()) {
			throw new Refusal(400, "INVALID_REQUEST");
		}
		StringBuilder xml = new StringBuilder("<EscrowTransactions dbtrAccount=\"" + escape(debtorAccount) + "\">");
		for (Message message : messages) {
			if (message.channel.equals(channel) && message.debtorAccounts.contains(debtorAccount)) {
				xml.append("<Transaction>").append(element("MessageSeq", message.sequence))
						.append(element("MessageType", message.type)).append("</Transaction>");
			}
		}
		return xml.append("</EscrowTransactions>").toString();
	}

	/** POST /api/test/post: checks the signature of the test message and answers signed. */
	private void testMessage(HttpExchange ex, String channel) throws Exception {
		Document doc = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try {
			signatures.validateSignature(doc);
		} catch (SignatureValidationException e) {
			logger.warn("Test message refused: " + e.getMessage());
			throw new Refusal(400, "INVALID_SIGNATURE");
		}
		StringBuilder received = new StringBuilder();
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Text) {
				received.append(children.item(i).getNodeValue());
			}
		}
		reply(ex, 200, "OK", signatures.generateSignature("<testResponse>" + element("Channel", channel)
				+ element("Received", received.toString().trim()) + "<Sgntr></Sgntr></testResponse>"));
	}

	/** Parses with the project's parser; a malformed document is refused. */
	private static Document parse(String xml) throws Refusal {
		ParserXML parser = new ParserXML();
		parser.setUseSchemaValidation(false);
		if (!parser.parse(xml)) {
			throw new Refusal(400, "INVALID_XML");
		}
		return ((GenericBlockDOM) parser.getRootBlock()).getDocument();
	}

	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] split = pair.split("=", 2);
				query.put(URLDecoder.decode(split[0], StandardCharsets.UTF_8),
						split.length == 2 ? URLDecoder.decode(split[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static String element(String name, Object value) {
		return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void reply(HttpExchange ex, int status, String code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("X-PAPSSRTP-ReqSts", code);
		ex.getResponseHeaders().set("X-PAPSSRTP-ProcessingTime", Long.toString((System.nanoTime() - started) / 1000000));
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}
}
