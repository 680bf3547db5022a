package com.ixlevik.pe.client;

/**
 * Used as callback function of sending messages to the PE engine<br>
 * Only used with {@link EngineAsyncConnection}
 *
 */
public interface RTPCallback {
	/**
	 * Called once message is processed 
	 * @param message that was received from PE
	 */
	void completed(RTPMessage message);

	/**
	 * Called if an exception happens during send
	 * @param ex - the exception
	 */
	void error(Exception ex);
}
