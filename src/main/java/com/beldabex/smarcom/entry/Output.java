/*
 * Holds a relay output's name, on and off instructions, delivery-confirmation flags with their
 * texts, and a timer flag. It is filled from an INI section or from a provider cursor row, and
 * toContentValues turns it back into column values. Unlike inputs, it has no relay lookup or
 * ordering, and the INI path sets no id, relay id, index or value.
 */
package com.beldabex.smarcom.entry;

import android.content.ContentValues;
import android.database.Cursor;

import org.ini4j.Profile;

/**
 * Entry class for outputs
 */
public class Output {

	/**
	 * Column names read by the cursor constructor and written by toContentValues.
	 */
	public interface Columns {
		public static final String KEY_ID = "id";

		public static final String KEY_RELAY_ID = "relayId";

		// Output name
		public static final String KEY_NAME = "name";

		public static final String KEY_INDEX = "indx";

		// Output value
		public static final String KEY_VALUE = "value";

		// Output set instruction
		public static final String KEY_ON_INSTRUCTION = "onInstruction";

		// Output reset instruction
		public static final String KEY_OFF_INSTRUCTION = "offInstruction";

		// Enable On: Delivery Confirmation
		public static final String KEY_ON_CONFIRMATION = "onConfirmation";

		// Message, if On Confirmed
		public static final String KEY_ON_CONFIRMATION_STRING = "onConfirmationString";

		// Enable Off: Delivery Confirmation
		public static final String KEY_OFF_CONFIRMATION = "offConfirmation";

		// Message, If Off Confirmed
		public static final String KEY_OFF_CONFIRMATION_STRING = "offConfirmationString";

		// Output is timer
		public static final String KEY_TIMER = "timer";
	}

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smarcom.smarcom.output";

	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.smarcom.smarcom.output";

	private long id;

	private long relayId;

	private String name;

	private int index;

	private float value;

	/**
	 * Instruction text for switching on, taken unchanged from OnInstruction or its column.
	 */
	private String onInstruction;

	private String offInstruction;

	// Enable On: Delivery Confirmation
	private boolean onConfirmation;

	// Message, if On Confirmed
	private String onConfirmationString;

	// Enable Off: Delivery Confirmation
	private boolean offConfirmation;

	// Message, If Off Confirmed
	private String offConfirmationString;

	// Output is timer
	private boolean timer;

	/**
	 * All three values are fetched and split before any setter runs, so if one key is missing the
	 * split throws and every field keeps its default.
	 */
	public Output(Profile.Section section) {

		try {
			String onConf = section.get("OnConfirmation");
			String offConf = section.get("OffConfirmation");
			String timer = section.get("Timer");

			// Each value is expected as "flag,text". For example, "true,Switched on" gives true
			// and "Switched on", and the text is not trimmed; "false," gives an empty text. Without
			// a comma, the split leaves one element and parsing stops at the first [1] access.
			String onConfVal[] = onConf.split(",", -1);
			String offConfVal[] = offConf.split(",", -1);
			// Split without a limit and only element 0 is used, so "true,5" and "true" both give
			// true; anything after the comma is ignored.
			String timerVal[] = timer.split(",");

			// The section name becomes the output name; relayId, index and value are not set here
			// and stay 0.
			setName(section.getName());
			setOnInstruction(section.get("OnInstruction"));
			setOffInstruction(section.get("OffInstruction"));

			// Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
			// gives false.
			setOnConfirmation(Boolean.parseBoolean(onConfVal[0]));
			setOnConfirmationString(onConfVal[1]);

			setOffConfirmation(Boolean.parseBoolean(offConfVal[0]));
			setOffConfirmationString(offConfVal[1]);

			setTimer(Boolean.parseBoolean(timerVal[0]));
		} catch (Exception e) {
		}

	}

	/**
	 * Columns are read in order inside one try; the first read that throws ends construction
	 * silently, leaving later fields at defaults.
	 */
	public Output(Cursor cur) {
		
		try {
			setId(cur.getLong(cur.getColumnIndex(Columns.KEY_ID)));
			setRelayId(cur.getLong(cur.getColumnIndex(Columns.KEY_RELAY_ID)));
			setName(cur.getString(cur.getColumnIndex(Columns.KEY_NAME)));
			setIndex(cur.getInt(cur.getColumnIndex(Columns.KEY_INDEX)));
			setValue(cur.getFloat(cur.getColumnIndex(Columns.KEY_VALUE)));
			setOnInstruction(cur.getString(cur
					.getColumnIndex(Columns.KEY_ON_INSTRUCTION)));
			setOffInstruction(cur.getString(cur
					.getColumnIndex(Columns.KEY_OFF_INSTRUCTION)));
			// Integer flag columns map any non-zero value to true.
			setOnConfirmation(cur.getInt(cur
					.getColumnIndex(Columns.KEY_ON_CONFIRMATION)) != 0);
			setOnConfirmationString(cur.getString(cur
					.getColumnIndex(Columns.KEY_ON_CONFIRMATION_STRING)));
			setOffConfirmation(cur.getInt(cur
					.getColumnIndex(Columns.KEY_OFF_CONFIRMATION)) != 0);
			setOffConfirmationString(cur
					.getString(cur
							.getColumnIndex(Columns.KEY_OFF_CONFIRMATION_STRING)));
			setTimer(cur.getInt(cur.getColumnIndex(Columns.KEY_TIMER)) != 0);
		} catch (Exception e) {

		}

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

	public String getOnInstruction() {
		return onInstruction;
	}

	public void setOnInstruction(String onInstruction) {
		this.onInstruction = onInstruction;
	}

	public String getOffInstruction() {
		return offInstruction;
	}

	public void setOffInstruction(String offInstruction) {
		this.offInstruction = offInstruction;
	}

	public boolean isOnConfirmation() {
		return onConfirmation;
	}

	public void setOnConfirmation(boolean onConfirmation) {
		this.onConfirmation = onConfirmation;
	}

	public String getOnConfirmationString() {
		return onConfirmationString;
	}

	public void setOnConfirmationString(String onConfirmationString) {
		this.onConfirmationString = onConfirmationString;
	}

	public boolean isOffConfirmation() {
		return offConfirmation;
	}

	public void setOffConfirmation(boolean offConfirmation) {
		this.offConfirmation = offConfirmation;
	}

	public String getOffConfirmationString() {
		return offConfirmationString;
	}

	public void setOffConfirmationString(String offConfirmationString) {
		this.offConfirmationString = offConfirmationString;
	}

	public boolean isTimer() {
		return timer;
	}

	public void setTimer(boolean timer) {
		this.timer = timer;
	}

	/**
	 * Leaves out KEY_ID; flags go in as Booleans and value as a Float.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(Columns.KEY_RELAY_ID, getRelayId());
		values.put(Columns.KEY_NAME, getName());
		values.put(Columns.KEY_INDEX, getIndex());
		values.put(Columns.KEY_VALUE, getValue());
		values.put(Columns.KEY_ON_INSTRUCTION, getOnInstruction());
		values.put(Columns.KEY_OFF_INSTRUCTION, getOffInstruction());
		values.put(Columns.KEY_ON_CONFIRMATION, isOnConfirmation());
		values.put(Columns.KEY_ON_CONFIRMATION_STRING,
				getOnConfirmationString());
		values.put(Columns.KEY_OFF_CONFIRMATION, isOffConfirmation());
		values.put(Columns.KEY_OFF_CONFIRMATION_STRING,
				getOffConfirmationString());
		values.put(Columns.KEY_TIMER, isTimer());

		return values;
	}
}
