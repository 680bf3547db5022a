package com.ixlevik.pe.client;

import com.ixlevik.pe.data.ParticipantType;

import java.io.IOException;

public interface EngineConnection {
	enum ParticipantIdType {
		PAPSS_ID,
		BIC,
	}
	/**
	 * Send a message. This is a synchronous call.<br>
	 *   
	 * @param message - the message to send
	 * @throws IOException - in case of an I/O error
	 * @return {@link RTPMessage}
	 */
	RTPMessage sendNewMessage(RTPMessage message) throws IOException;

	/**
	 * Reply to payment. This is a synchronous call.<br>
	 * 
	 * @param message - the message to send
	 * @throws IOException - in case of an I/O error
	 * @return {@link RTPMessage}
	 */
	RTPMessage replyToPayment(RTPMessage message) throws IOException;

	/**
	 * Retrieves messages to be processed.<br>
	 * Uses long polling semantics.<br>
	 * Retrieved messages should be confirmed using 
	 * {@link EngineConnection#confirmMessage} method.
	 * 
	 * @return {@link RTPMessage}
	 * @throws IOException - in case of an I/O error
	 */
	RTPMessage getMessage() throws IOException;

	/**
	 * Confirm processing of a message.<br>
	 * This can be done after the message was processed<br>
	 * Marks the message as it was processed. 
	 * After confirmation the consequent calls of <code>getMessage()</code> method
	 * would never return the same message again.
	 * @throws IOException - in case of an I/O error
	 * @param id - returned with {@link RTPMessage} from a {@link #getMessage()} call
	 */
	void confirmMessage(long id) throws IOException;
	
	/**
	 * Get participant positions, to use if adding to Positions feature
	 * 
	 * @return - the response message as string
	 * @throws IOException - in case of an I/O error
	 */
	String getPositions() throws IOException;
	/**
	 * Get participant indirect positions, to use if adding to Positions feature
	 * 
	 * @return - the response message as string
	 * @throws IOException - in case of an I/O error
	 */
	String getIndirectPositions() throws IOException;

	/**
	 * Set an amount to be used as an account daily overdraft. This is a daily limit that can be used for the account. 
	 * The overdraft will be updated to this amount only for the current day, 
	 * at the beginning of the next day it will be reset according to the default overdraft limit for the account.
	 * 
	 */
	void setAccountOverdraft(RTPMessage message) throws IOException;

	/**
	 * Close the connection.<br>
	 * Should be called when there is no need to use the connection any more.<br>
	 * After it is called the connection should not be used
	 */
	void closeConnection();

	/**
	 * Get FX rate by rate request fields<br>
	 * Either currency pair fields, or from and to accounts needs to be provided<br>
	 * 
	 * @param fromCurrencyPair - currency pair, from
	 * @param toCurrencyPair - currency pair, to
	 * @param rateDate - in format YYYY-MM-DD hh:mm:ss.sss or YYYY-MM-DD for current time
	 * @param rateType - SEND or REC, case insensitive
	 * @param market - the market /corridor
	 * @param channelId - the channel ID
	 * @param fromAccountId - from account
	 * @param needAllRates - flag whether all rates are needed or the best one
	 * @param subregulator - additional field for funds usage methods
	 * @return FX rate response from Payment-Engine as string
	 * @throws IOException in case of an I/O error
	 */
	String getFXRate(String fromCurrencyPair, String toCurrencyPair, String rateDate, String rateType,
					 String market, String channelId, String fromAccountId, boolean needAllRates, String subregulator) throws IOException;

	/**
	 * Get FX rate by rate request fields<br>
	 * 
	 * @param fromCurrencyPair - currency pair, from
	 * @param toCurrencyPair - currency pair, to
	 * @param rateDate - in format YYYY-MM-DD hh:mm:ss.sss or YYYY-MM-DD for current time
	 * @param rateType - SEND or REC, case insensitive
	 * @param market - the market /corridor
	 * @param channelId - the channel ID
	 * @return FX rate response from Payment-Engine as string
	 * @throws IOException in case of an I/O error
	 */
	String getFXRate(String fromCurrencyPair, String toCurrencyPair, String rateDate, String rateType, String market,
					 String channelId) throws IOException;

	/**
	 * Get participant status.
	 * @param participantIdType - signal whether to use PAPSS ID or BIC 
	 * @param participantId - the participant identifier of the given type
	 * @return - participant status
	 * @throws IOException - in case of an I/O error
	 */
	String getParticipantStatus(ParticipantIdType participantIdType, String participantId) throws IOException;
	
	/**
	 * Get participants status. Passing ParticipantType.DIRECT / ParticipantType.FX_PROVIDER.
	 * @param isLong - signal whether to give short status or long/full
	 * @param participantType - ParticipantType.DIRECT / ParticipantType.FX_PROVIDER
	 * @return - Participants status
	 * @throws IOException - in case of an I/O error
	 */
	String getAllParticipantsStatus(Boolean isLong, ParticipantType participantType) throws IOException;
	
	/**
	 * Get escrow transactions related list by the reference
	 * @param reference - the transaction reference
	 * @return - status
	 * @throws IOException - in case of an I/O error
	 */
	String getEscrowTransactions(String reference) throws IOException;
	
	/**
	 * Send test message to PAPSS
	 * @param message - test message to be send to PAPSS
	 * @throws IOException - in case of an I/O error
	 * @return String
	 */
	public String sendTestMessage(String message) throws IOException;
}
