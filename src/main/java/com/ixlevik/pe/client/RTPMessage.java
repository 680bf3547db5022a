package com.ixlevik.pe.client;

/**
 * A message exchanged with the PE engine: its type, its content and its sequence,
 * with what the engine reports about it
 */
public class RTPMessage {
	private String type;
	private String content;
	private long sequence;
	private String reportedStatus;
	private Long processingDuration;
	private int remainingOutputs;
	private boolean potentialDuplicate;

	/**
	 * @param type - the message type
	 * @param content - the message content
	 * @param sequence - the message sequence
	 */
	public RTPMessage(String type, String content, long sequence) {
		this.type = type;
		this.content = content;
		this.sequence = sequence;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public long getSequence() {
		return sequence;
	}

	/**
	 * @return the request status reported by the engine (X-PAPSSRTP-ReqSts)
	 */
	public String getReportedStatus() {
		return reportedStatus;
	}

	public void setReportedStatus(String reportedStatus) {
		this.reportedStatus = reportedStatus;
	}

	/**
	 * @return the processing time reported by the engine, in milliseconds
	 */
	public Long getProcessingDuration() {
		return processingDuration;
	}

	public void setProcessingDuration(Long processingDuration) {
		this.processingDuration = processingDuration;
	}

	/**
	 * @return the number of messages the engine still holds for the channel
	 */
	public int getRemainingOutputs() {
		return remainingOutputs;
	}

	public void setRemainingOutputs(int remainingOutputs) {
		this.remainingOutputs = remainingOutputs;
	}

	/**
	 * @return true when the message is sent again and may be a duplicate
	 */
	public boolean isPotentialDuplicate() {
		return potentialDuplicate;
	}

	public void setPotentialDuplicate(boolean potentialDuplicate) {
		this.potentialDuplicate = potentialDuplicate;
	}
}
