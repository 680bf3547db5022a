package com.ixlevik.pe.client.cam;

import static org.junit.jupiter.api.Assertions.*;

import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.client.StandIn;

import java.io.IOException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CamConnectionTest {

	// POST /CAM/message behind HTTP basic auth guest/guest
	@ParameterizedTest
	@ValueSource(strings = { "http", "https" })
	void sendsCamMessage(String scheme) throws IOException {
		String url = "https".equals(scheme) ? StandIn.httpsUrl() : StandIn.httpUrl();
		CamConnection connection = CamConnectionFactory.getCamConnection(url, null, "BANKA", "banka");
		RTPMessage message = new RTPMessage("camt.056", "<Document><FIToFIPmtCxlReq/></Document>", 3);
		RTPMessage reply = connection.sendMessage(message);
		assertEquals("ACCEPTED", reply.getReportedStatus());
		assertEquals("Document", reply.getType());
		assertTrue(reply.getContent().contains("<MessageSeq>" + reply.getSequence() + "</MessageSeq><MessageType>Document</MessageType>"
				+ "<Channel>BANKA</Channel>"), reply.getContent());
		// Sending records the processing duration on the request message itself, not only on the
		// reply.
		assertNotNull(message.getProcessingDuration());
		IOException refused = assertThrows(IOException.class,
				() -> CamConnectionFactory.getCamConnection(url, null, "NOSUCH", "banka").sendMessage(message));
		assertTrue(refused.getCause().getMessage().contains("HTTP_UNAUTHORIZED"), refused.getCause().getMessage());
	}
}
