/*
 * Holds one alarm record for a relay, built from a provider cursor row or from a Relay plus
 * message text, and written back with toContentValues. On construction it sets power-down,
 * power-up and cyclic flags by searching the text for the relay's marker strings. The relay and
 * the matching input are looked up lazily through content providers and cached in fields, so later
 * calls reuse them. compareTo orders alarms newest first.
 */
package com.beldabex.smarcom.entry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alarm entry
 */
public class Alarm implements Comparable<Alarm> {
	public interface Columns {
		public static final String KEY_ID = "id";

		public static final String KEY_RELAY_ID = "objectId";

		public static final String KEY_TEXT = "text";

		public static final String KEY_TIME = "time";

		public static final String KEY_CONFIRMED = "confirmed";
	}

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smarcom.smarcom.alarm";

	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.smarcom.smarcom.alarm";
	
	/**
	 * Provider row id; alarms built from a Relay keep 0 until setId is called.
	 */
	private long id;

	/**
	 * Row id of the owning relay; getRelay and getInput both query by it.
	 */
	private long relayId;
	
	// Relay entry
	private Relay relay;

	// Description
	private String text;

	// Occurrence time
	private long time;

	// Whether the alarm has been acknowledged
	private boolean confirmed;

	/**
	 * Set once in a constructor from the text and relay markers; setText does not recompute these
	 * flags.
	 */
	private boolean isPowerUpAlarm;

	private boolean isPowerDownAlarm;

	private boolean isCyclicAlarm;

	// alarm input
	private Input input;

	/**
	 * Columns are read in order inside one try, so the first read that throws ends construction
	 * silently, leaving later fields at defaults and the flags false.
	 */
	public Alarm(Context c, Cursor cur) {
		try {
			setId(cur.getLong(cur.getColumnIndex(Columns.KEY_ID)));
			setRelayId(cur.getLong(cur.getColumnIndex(Columns.KEY_RELAY_ID)));
			setText(cur.getString(cur.getColumnIndex(Columns.KEY_TEXT)));
			setTime(cur.getLong(cur.getColumnIndex(Columns.KEY_TIME)));
			setConfirmed(cur.getInt(cur.getColumnIndex(Columns.KEY_CONFIRMED)) != 0);
			// Runs only after relayId and text are set, because getRelay queries by relay id and
			// the flag checks search the text.
			relay = getRelay(c);
			if (relay != null) {
				// A flag is set when the alarm text contains the relay's marker string anywhere,
				// so one text can set several flags. An empty marker sets none.
				isPowerDownAlarm = contains(relay.getPowerfailString());
				isPowerUpAlarm = contains(relay.getStartupString());
				isCyclicAlarm = contains(relay.getCyclicString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the relay directly, so getRelay never queries for it; relay must be non-null because
	 * its id and markers are read here.
	 */
	public Alarm(Relay relay, String text, long time, boolean confirmed) {
		relayId = relay.getId();
		this.text = text;
		this.time = time;
		this.confirmed = confirmed;
		this.relay = relay;
		isPowerDownAlarm = contains(relay.getPowerfailString());
		isPowerUpAlarm = contains(relay.getStartupString());
		isCyclicAlarm = contains(relay.getCyclicString());
	}

	private boolean contains(String marker) {
		return !TextUtils.isEmpty(marker) && text.contains(marker);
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * Leaves out KEY_ID; only the relay id, text, time and confirmed flag are written, with
	 * confirmed stored as a Boolean.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(Columns.KEY_RELAY_ID, getRelayId());
		values.put(Columns.KEY_TEXT, getText());
		values.put(Columns.KEY_TIME, getTime());
		values.put(Columns.KEY_CONFIRMED, isConfirmed());

		return values;
	}

	public boolean isPowerUpAlarm() {
		return isPowerUpAlarm;
	}

	public boolean isPowerDownAlarm() {
		return isPowerDownAlarm;
	}

	public boolean isCyclicAlarm() {
		return isCyclicAlarm;
	}

	/**
	 * Caches the first input whose messages occur in the text; if none matches, input stays null
	 * and the next call queries again.
	 */
	public Input getInput(Context context) {

		// if no input specified
		if (input == null) {

			try (Cursor c = context.getContentResolver()
						.query(InputProvider.CONTENT_URI, null,
								"relayId=" + getRelayId(), null, null)) {

				if (c != null && c.moveToFirst()) {

					do { // loop through all inputs
						Input i = null;

						// check input type
						boolean isAnalog = c.getInt(c
								.getColumnIndex(Input.Columns.KEY_ANALOG)) != 0;

						// create new digital or analog input based on type
						if (isAnalog) {
							i = new InputAnalog(c);
						} else {
							i = new InputDigital(c);
						}

						// create regexp pattern which is containing all input
						// messages
						Pattern pattern = Pattern.compile("("
								+ i.getMessages() + ")", Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
						// Example: messages \QDoor open\E|\QDoor shut\E give the group (\QDoor
						// open\E|\QDoor shut\E), and find succeeds on "ALARM door OPEN" because
						// case is ignored and the quoted parts match literally.
						Matcher matcher = pattern.matcher(getText());

						// is this message regexp matching to input detected?
						if (matcher.find()) {
							// its match, so save and break loop
							this.input = i;
							break;
						}
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return input;
	}

	/**
	 * Loads the relay row by appending relayId to the provider URI and keeps it once found.
	 */
	public Relay getRelay(Context context) {

		if (relay == null) {

			try {
				Cursor c = context.getContentResolver().query(
						ContentUris.withAppendedId(RelayProvider.CONTENT_URI,
								getRelayId()), null, null, null, null);
				if (c != null && c.moveToFirst()) {
					relay = new Relay(c);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return relay;
	}

	@Override
	public int compareTo(Alarm another) {
		// Descending by time: this=100 and another=200 gives signum(100)=1, so the later alarm
		// sorts first.
		return Long.signum(another.getTime() - this.getTime());
	}
}
