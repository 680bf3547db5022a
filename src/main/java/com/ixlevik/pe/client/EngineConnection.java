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
	 * 
	 * @param senderCurrency - the sender's currency
	 * @param senderCountryCode - the sender's country code
	 * @param receiverCurrency - the receiver's currency
	 * @param receiverCountryCode - the receiver's country code
	 * @param receiverBank - the receiver's bank
	 * @param localInstrument - the local instrument
	 * @param amount - the amount, or null
	 * @param invoicePayment - flag whether this is an invoice payment
	 * @param invoiceCurrency - the invoice currency, or null
	 * @return FX rate response from Payment-Engine as string
	 * @throws IOException in case of an I/O error
	 */
	String getFXRate(String senderCurrency, String senderCountryCode, String receiverCurrency, String receiverCountryCode,
					 String receiverBank, String localInstrument, String amount, boolean invoicePayment, String invoiceCurrency) throws IOException;

	/**
	 * Get FX rate by rate request fields<br>
	 * 
	 * @param senderCurrency - the sender's currency
	 * @param senderCountryCode - the sender's country code
	 * @param receiverCurrency - the receiver's currency
	 * @param receiverCountryCode - the receiver's country code
	 * @param receiverBank - the receiver's bank
	 * @param localInstrument - the local instrument
	 * @return FX rate response from Payment-Engine as string
	 * @throws IOException in case of an I/O error
	 */
	String getFXRate(String senderCurrency, String senderCountryCode, String receiverCurrency, String receiverCountryCode,
					 String receiverBank, String localInstrument) throws IOException;

	/**
	 * Get participant status.
	 * @param participantIdType - signal whether to use PAPSS ID or BIC 
	 * @param participantId - the participant identifier of the given type
	 * @return - participant status
	 * @throws IOException - in case of an I/O error
	 */
	String getParticipantStatus(ParticipantIdType participantIdType, String participantId) throws IOException;
	
	/**
	 * Get participants status, filtered by online state and type.
	 * @param online - only participants online (true) or offline (false); null for all
	 * @param participantType - only participants of this type, such as ParticipantType.BANK; null for all
	 * @return - Participants status
	 * @throws IOException - in case of an I/O error
	 */
	String getAllParticipantsStatus(Boolean online, ParticipantType participantType) throws IOException;
	
	/**
	 * Get escrow transactions related list by the debtor account
	 * @param debtorAccount - the debtor account
	 * @return - status
	 * @throws IOException - in case of an I/O error
	 */
	String getEscrowTransactions(String debtorAccount) throws IOException;
	
	/**
	 * Send test message to PAPSS
	 * @param message - test message to be send to PAPSS
	 * @throws IOException - in case of an I/O error
	 * @return String
	 */
	public String sendTestMessage(String message) throws IOException;
}
