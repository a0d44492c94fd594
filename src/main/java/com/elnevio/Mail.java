/*
 * Holds one list row. Only selected can change after construction; every other value is a server
 * string stored as received, so flags such as read and attachment are compared as text, not as
 * booleans.
 */
package com.elnevio;

/**
 * One row of a message list, as the list parsers build it from a kmlistmessages /
 * kmsearchmessagesextended reply.
 */
public class Mail {

	private String subject;
	private String sender;
	private String date;
	private String flag;
	private String msgid;
	private String attachment;
	private String read;
	/**
	 * Selection state of the row; it starts as the constructor's argument and changes only through
	 * setSelected.
	 */
	private boolean selected;
	private String reply;

	/**
	 * Arguments are stored in this order, with selected second to last and reply last, so callers
	 * must pass them in the same order.
	 */
	public Mail(String subject, String sender, String date, String flag, String msgid, String attachment, String read, boolean selected, String reply) {
		this.subject = subject;
		this.sender = sender;
		this.date = date;
		this.flag = flag;
		this.msgid = msgid;
		this.attachment = attachment;
		this.read = read;
		this.selected = selected;
		this.reply = reply;
	}

	public String getSubject() {
		return subject;
	}

	public String getSender() {
		return sender;
	}

	public String getDate() {
		return date;
	}

	// "red", "orange", "green", "blue", "grey" or "none"
	public String getFlag() {
		return flag;
	}

	public String getMsgid() {
		return msgid;
	}

	// "Y" when the message has files
	public String getAttachment() {
		return attachment;
	}

	// "Y" once read
	public String getRead() {
		return read;
	}

	// "0" when not replied
	public String getReply() {
		return reply;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
