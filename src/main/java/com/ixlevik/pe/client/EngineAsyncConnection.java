package com.ixlevik.pe.client;

import java.io.IOException;

/**
 * An interface for engine connection which is fully non-blocking / asynchronous
 * 
 *
 */
public interface EngineAsyncConnection extends EngineConnection {

	/**
	 * Send a message
	 * 
	 * @param message - the message to send
	 * @param handler - {@link RTPCallback}
	 * @throws IOException - in case of an error with the communication
	 */
	void sendNewMessage(RTPMessage message, RTPCallback handler) throws IOException;

	/**
	 * Reply to payment
	 * 
	 * @param message - the message to send
	 * @param handler - {@link RTPCallback}
	 * @throws IOException - in case of an error with the communication
	 */
	void replyToPayment(RTPMessage message, RTPCallback handler) throws IOException;

}
