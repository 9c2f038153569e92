/*
 * Abstract base for a relay's digital or analog input, filled from an INI section or a provider
 * cursor row and written back with toContentValues. Subclass constructors call these first and
 * then read their own fields. The subclass INI constructors also build messages, a regex
 * alternation of quoted texts that Alarm.getInput searches alarm text with. getRelay loads the
 * owning relay on demand and caches it, and compareTo orders inputs by index.
 */
package com.beldabex.smarcom.entry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.beldabex.smarcom.provider.RelayProvider;

import org.ini4j.Profile;

/**
 * Base entry class (Digital/Analog input)
 */
public abstract class Input implements Comparable<Input> {
	/**
	 * Columns shared by both input kinds; subclasses add their own, and the analog column decides
	 * which subclass a reader builds.
	 */
	public interface Columns {
		public static final String KEY_ID = "id";

		public static final String KEY_RELAY_ID = "relayId";

		// Digital (0) or Analog (1)
		public static final String KEY_ANALOG = "analog";

		// Label/description of input
		public static final String KEY_NAME = "name";

		// Input number
		public static final String KEY_INDEX = "indx";

		// Point measured value
		public static final String KEY_VALUE = "value";

		// Enable Delivery Confirmation
		public static final String KEY_CONFIRMATION = "confirmation";

		// Input Confirmation (if set => input for confirmation)
		public static final String KEY_INPUT_CONFIRMATION = "inputConfirmation";

		// Input confirmation message
		public static final String KEY_INPUT_CONFIRMATION_STRING = "inputConfirmationString";

		public static final String KEY_MESSAGES = "messages";
	}
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smarcom.smarcom.input";

	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.smarcom.smarcom.input";
	
	public enum Type {
		ANALOG, DIGITAL
	}

	private long id;

	private long relayId;

	/**
	 * Set from AnalogMode in INI or the analog column in a cursor; toContentValues writes true
	 * only for ANALOG.
	 */
	private Type type;

	// Label/description of input
	private String name;

	// Input number
	private int index;

	// Point measured value
	private float value;

	// Enable Delivery Confirmation
	private boolean confirmation;

	// Input Confirmation (if set => input for confirmation)
	private boolean inputConfirmation;

	// Input confirmation message
	private String inputConfirmationString;

	/**
	 * Regex alternation of quoted message texts; Alarm.getInput wraps it in a group and matches it
	 * case-insensitively against alarm text.
	 */
	private String messages;
	
	private Relay relay;

	/**
	 * All reads sit in one try, so a throw stops the rest; because InputConfirmation is split
	 * first, a failure there leaves every field at its default.
	 */
	public Input(Profile.Section section) {
		
		try {
		String inputConfirmation = section.get("InputConfirmation");
		// Expects "flag,text": "true,Input on" gives true and "Input on", untrimmed; "false,"
		// splits to one element since trailing empty strings are dropped, so index 1 throws and
		// the string stays null.
		String inputConfValues[] = inputConfirmation.split(",");

		setType((Boolean.parseBoolean(section.get("AnalogMode"))) ? Type.ANALOG
				: Type.DIGITAL);
		// The section name becomes the input name; id, relayId, index and value are not set from
		// INI and stay 0.
		setName(section.getName());
		setConfirmation(Boolean.parseBoolean(section.get("Confirmation")));
		setInputConfirmation(Boolean.parseBoolean(inputConfValues[0]));
		setInputConfirmationString(inputConfValues[1]);
		} catch (Exception e) {}
	}

	/**
	 * Columns are read in order inside one try; the first read that throws silently ends
	 * construction, leaving later fields at defaults.
	 */
	public Input(Cursor cur) {
		
		try {
	
		setId(cur.getLong(cur.getColumnIndex(Columns.KEY_ID)));
		setRelayId(cur.getLong(cur.getColumnIndex(Columns.KEY_RELAY_ID)));

		// Any non-zero analog value maps to ANALOG.
		setType(cur
				.getInt(cur.getColumnIndex(Columns.KEY_ANALOG)) == 0 ? Type.DIGITAL
				: Type.ANALOG);

		setName(cur
				.getString(cur.getColumnIndex(Columns.KEY_NAME)));
		setIndex(cur.getInt(cur.getColumnIndex(Columns.KEY_INDEX)));
		setValue(cur.getFloat(cur.getColumnIndex(Columns.KEY_VALUE)));

		setConfirmation(cur.getInt(cur
				.getColumnIndex(Columns.KEY_CONFIRMATION)) != 0);
		setInputConfirmation(cur.getInt(cur
				.getColumnIndex(Columns.KEY_INPUT_CONFIRMATION)) != 0);
		setInputConfirmationString(cur
				.getString(cur.getColumnIndex(Columns.KEY_INPUT_CONFIRMATION_STRING)));
		
		setMessages(cur
				.getString(cur.getColumnIndex(Columns.KEY_MESSAGES)));
		} catch (Exception e) {}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRelayId() {
		return relayId;
	}

	public void setRelayId(long relayId) {
		this.relayId = relayId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public boolean isConfirmation() {
		return confirmation;
	}

	public void setConfirmation(boolean confirmation) {
		this.confirmation = confirmation;
	}

	public boolean isInputConfirmation() {
		return inputConfirmation;
	}

	public void setInputConfirmation(boolean inputConfirmation) {
		this.inputConfirmation = inputConfirmation;
	}

	public String getInputConfirmationString() {
		return inputConfirmationString;
	}

	public void setInputConfirmationString(String inputConfirmationString) {
		this.inputConfirmationString = inputConfirmationString;
	}

	public String getMessages() {
		return messages;
	}

	public void setMessages(String messages) {
		this.messages = messages;
	}


	/**
	 * Queries only while relay is null, so when no relay row exists the query runs again on each
	 * call.
	 */
	public Relay getRelay(Context context) {

		if (relay == null) {
			Cursor c = context.getContentResolver().query(
					ContentUris.withAppendedId(RelayProvider.CONTENT_URI,
							getRelayId()), null, null, null, null);
			if (c != null && c.moveToFirst()) {
				relay = new Relay(c);
			}
			if (c != null) {
				c.close();
			}
		}

		return relay;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(Columns.KEY_RELAY_ID, getRelayId());
		// Stored as a Boolean; readers treat any non-zero value as analog.
		values.put(Columns.KEY_ANALOG, getType() == Type.ANALOG);
		values.put(Columns.KEY_NAME, getName());
		values.put(Columns.KEY_INDEX, getIndex());
		values.put(Columns.KEY_VALUE, getValue());
		values.put(Columns.KEY_CONFIRMATION, isConfirmation());
		values.put(Columns.KEY_INPUT_CONFIRMATION, isInputConfirmation());
		values.put(Columns.KEY_INPUT_CONFIRMATION_STRING,
				getInputConfirmationString());
		values.put(Columns.KEY_MESSAGES, getMessages());

		return values;
	}

	@Override
	public int compareTo(Input another) {
		// Ascending by index: 2 against 5 gives -1, 5 against 2 gives 1, equal indexes give 0.
		int aIndx = this.getIndex();
		int bIndx = another.getIndex();

		int ret = 0;
		if (aIndx > bIndx) {
			ret = 1;
		} else if (aIndx < bIndx) {
			ret = -1;
		}

		return ret;
	}
}
