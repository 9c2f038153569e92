/*
 * Extends the base input with high and low message settings for a digital input, read from an INI
 * section or a cursor row and appended to the base values in toContentValues. The INI constructor
 * joins the two message texts into the pattern Alarm.getInput matches against alarm text.
 */
package com.beldabex.smarcom.entry;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.regex.Pattern;

import org.ini4j.Profile;

/**
 * Entry class for digital inputs
 */
public class InputDigital extends Input {
	public interface Columns {

		public static final String KEY_MESSAGE_HIGH = "messageHigh";

		public static final String KEY_MESSAGE_HIGH_STRING = "messageHighString";

		public static final String KEY_MESSAGE_LOW = "messageLow";

		public static final String KEY_MESSAGE_LOW_STRING = "messageLowString";
	}

	// Receive, if High
	private boolean messageHigh;

	// Message, if High
	private String messageHighString;

	// Receive, if Low
	private boolean messageLow;

	// Message, if Low
	private String messageLowString;

	/**
	 * Runs after the base INI constructor; a missing key or a value without a comma throws inside
	 * the try and leaves the remaining fields unset.
	 */
	public InputDigital(Profile.Section section) {
		super(section);

		try {
			String msgHigh = section.get("MessageHigh");
			String msgLow = section.get("MessageLow");

			// Each value is "flag,text": "true, Door open " gives true and "Door open", since the
			// text is trimmed.
			String msgHighVal[] = msgHigh.split(",");
			String msgLowVal[] = msgLow.split(",");

			setMessageHigh(Boolean.parseBoolean(msgHighVal[0]));
			setMessageHighString(msgHighVal[1].trim());

			setMessageLow(Boolean.parseBoolean(msgLowVal[0]));
			setMessageLowString(msgLowVal[1].trim());

			// Quoting makes each text match literally and | lets either one match, e.g. \QDoor
			// open\E|\QDoor closed\E.
			String msgAll = Pattern.quote(getMessageHighString()) + "|"
					+ Pattern.quote(getMessageLowString());

			setMessages(msgAll);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads only the digital columns; messages is loaded by the base constructor, not rebuilt from
	 * the two strings.
	 */
	public InputDigital(Cursor cur) {
		super(cur);

		try {
			setMessageHigh(cur.getInt(cur
					.getColumnIndex(Columns.KEY_MESSAGE_HIGH)) != 0);
			setMessageHighString(cur.getString(cur
					.getColumnIndex(Columns.KEY_MESSAGE_HIGH_STRING)));
			setMessageLow(cur.getInt(cur
					.getColumnIndex(Columns.KEY_MESSAGE_LOW)) != 0);
			setMessageLowString(cur.getString(cur
					.getColumnIndex(Columns.KEY_MESSAGE_LOW_STRING)));
		} catch (Exception e) {
		}
	}

	public boolean isMessageHigh() {
		return messageHigh;
	}

	public void setMessageHigh(boolean messageHigh) {
		this.messageHigh = messageHigh;
	}

	public String getMessageHighString() {
		return messageHighString;
	}

	public void setMessageHighString(String messageHighString) {
		this.messageHighString = messageHighString;
	}

	public boolean isMessageLow() {
		return messageLow;
	}

	public void setMessageLow(boolean messageLow) {
		this.messageLow = messageLow;
	}

	public String getMessageLowString() {
		return messageLowString;
	}

	public void setMessageLowString(String messageLowString) {
		this.messageLowString = messageLowString;
	}

	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();

		values.put(Columns.KEY_MESSAGE_LOW, isMessageLow());
		values.put(Columns.KEY_MESSAGE_LOW_STRING, getMessageLowString());
		values.put(Columns.KEY_MESSAGE_HIGH, isMessageHigh());
		values.put(Columns.KEY_MESSAGE_HIGH_STRING, getMessageHighString());

		return values;
	}

}
