/*
 * Extends the base input with an analog range, unit, display format and a separate message, read
 * from an INI section or a cursor row and appended to the base values in toContentValues. The INI
 * constructor also builds the match pattern from Message1 to Message5.
 */
package com.beldabex.smarcom.entry;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.regex.Pattern;

import org.ini4j.Profile;

/**
 * Entry class for Analog inputs
 */
public class InputAnalog extends Input {
	public interface Columns {
		public static final String KEY_RANGE_MAX = "rangeMax";

		public static final String KEY_RANGE_MIN = "rangeMin";

		public static final String KEY_RANGE_UNIT = "rangeUnit";

		public static final String KEY_FORMAT = "format";

		public static final String KEY_MESSAGE = "message";
	}

	// Range
	private float rangeMin;

	// Range
	private float rangeMax;

	private String rangeUnit;

	// Display format
	private String format;

	private String message;

	/**
	 * Runs after the base INI constructor; one try covers every read, so a missing key or a short
	 * Range stops the rest silently.
	 */
	public InputAnalog(Profile.Section section) {
		super(section);
		
		try {

			String rangeAll = section.get("Range");
			// Range is "min,max,unit": "0,100,V" gives 0.0, 100.0 and "V"; fewer than three parts
			// throws on the missing index.
			String rangeStr[] = rangeAll.split(",");

			setRangeMin(Float.parseFloat(rangeStr[0]));
			setRangeMax(Float.parseFloat(rangeStr[1]));
			setRangeUnit(rangeStr[2].trim());
			setFormat(section.get("Format").trim());
			// Message7 is stored apart and is not part of the match pattern built below.
			setMessage(section.get("Message7"));

			// Each text is quoted so regex characters match literally, then joined with | so any
			// one can match; "Low" and "High" become \QLow\E|\QHigh\E and so on.
			String msgAll = Pattern.quote(section.get("Message1")) + "|"
					+ Pattern.quote(section.get("Message2")) + "|"
					+ Pattern.quote(section.get("Message3")) + "|"
					+ Pattern.quote(section.get("Message4")) + "|"
					+ Pattern.quote(section.get("Message5"));

			setMessages(msgAll);
		} catch (Exception e) {}
	}

	/**
	 * messages is already loaded by the base cursor constructor, so only the analog columns are
	 * read here.
	 */
	public InputAnalog(Cursor cur) {
		super(cur);

		try {
		setRangeMin(cur.getFloat(cur.getColumnIndex(Columns.KEY_RANGE_MIN)));
		setRangeMax(cur.getFloat(cur.getColumnIndex(Columns.KEY_RANGE_MAX)));

		setRangeUnit(cur
				.getString(cur.getColumnIndex(Columns.KEY_RANGE_UNIT)));
		setFormat(cur.getString(cur.getColumnIndex(Columns.KEY_FORMAT)));
		setMessage(cur.getString(cur.getColumnIndex(Columns.KEY_MESSAGE)));
		} catch (Exception e) {}
	}

	public float getRangeMin() {
		return rangeMin;
	}

	public void setRangeMin(float rangeMin) {
		this.rangeMin = rangeMin;
	}

	public float getRangeMax() {
		return rangeMax;
	}

	public void setRangeMax(float rangeMax) {
		this.rangeMax = rangeMax;
	}

	public String getRangeUnit() {
		return rangeUnit;
	}

	public void setRangeUnit(String rangeUnit) {
		this.rangeUnit = rangeUnit;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();

		values.put(Columns.KEY_RANGE_MAX, getRangeMax());
		values.put(Columns.KEY_RANGE_MIN, getRangeMin());
		values.put(Columns.KEY_RANGE_UNIT, getRangeUnit());
		values.put(Columns.KEY_FORMAT, getFormat());
		values.put(Columns.KEY_MESSAGE, getMessage());

		return values;
	}

}
