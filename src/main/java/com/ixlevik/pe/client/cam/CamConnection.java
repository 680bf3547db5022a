package com.ixlevik.pe.client.cam;

import com.ixlevik.pe.client.RTPMessage;

import java.io.IOException;

/**
 * A connection that sends CAM messages to the PE engine.
 * Instances are created by {@link CamConnectionFactory}
 */
public interface CamConnection {

	/**
	 * Send a message. This is a synchronous call.
	 * 
	 * @param message - the message to send
	 * @return the reply {@link RTPMessage}
	 * @throws IOException - in case of an I/O error
	 */
	RTPMessage sendMessage(RTPMessage message) throws IOException;
}
