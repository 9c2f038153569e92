/*
 * Creates the SQLite schema that the relay, input and output providers read: four tables plus a
 * trigger that removes a relay's dependent rows when the relay row is deleted. The relays table
 * takes its column names from Relay.Columns, while the other tables spell their column names out
 * here.
 */
package com.beldabex.smarcom.provider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldabex.smarcom.entry.Relay;

public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "smarcom.db";
	/**
	 * onUpgrade does nothing, so raising this number on an existing database leaves its tables
	 * unchanged, and only a newly created database gets this schema.
	 */
	private static final int DATABASE_VERSION = 4;

	public static final String TABLE_RELAYS = "relays";
	/**
	 * The integer(1) columns hold the boolean flags as numbers.
	 */
	private static final String TABLE_RELAYS_CREATE_STRING = "create table "
			+ TABLE_RELAYS + " ("
			+ Relay.Columns.KEY_ID + " integer primary key autoincrement, "
			+ Relay.Columns.KEY_NAME + " text, "
			+ Relay.Columns.KEY_CONFIG_FILE_PATH + " text, "
			+ Relay.Columns.KEY_PHONE_NUMBER + " text, "
			+ Relay.Columns.KEY_TIME_UPDATED + " integer, "
			+ Relay.Columns.KEY_REMOTE_INQUIRY + " integer(1), "
			+ Relay.Columns.KEY_REMOTE_INQUIRY_STRING + " text, "
			+ Relay.Columns.KEY_STARTUP + " integer(1), "
			+ Relay.Columns.KEY_STARTUP_STRING + " text, "
			+ Relay.Columns.KEY_POWERFAIL + " integer(1), "
			+ Relay.Columns.KEY_POWERFAIL_STRING + " text, "
			+ Relay.Columns.KEY_CYCLIC + " integer(1), "
			+ Relay.Columns.KEY_CYCLIC_STRING + " text "
			+ ");";

	public static final String TABLE_INPUTS = "inputs";
	/**
	 * Relay.ensureInputs queries relayId and analog by these exact literal names, so the two
	 * places must stay equal.
	 */
	private static final String TABLE_INPUTS_CREATE_STRING = "create table "
			+ TABLE_INPUTS + " ("
			+ "id integer primary key autoincrement, "
			+ "relayId integer, "
			+ "analog integer(1), "
			+ "name text, "
			+ "indx integer, "
			+ "value real, "
			+ "confirmation integer(1), "
			+ "inputConfirmation integer(1), "
			+ "inputConfirmationString text, "
			+ "messages text, "
			+ "rangeMin real, "
			+ "rangeMax real, "
			+ "rangeUnit text, "
			+ "format text, "
			+ "message text, "
			+ "messageLow integer(1), "
			+ "messageLowString text, "
			+ "messageHigh integer(1), "
			+ "messageHighString text "
			+ ");";

	public static final String TABLE_OUTPUTS = "outputs";
	private static final String TABLE_OUTPUTS_CREATE_STRING = "create table "
			+ TABLE_OUTPUTS + " ("
			+ "id integer primary key autoincrement, "
			+ "relayId integer, "
			+ "name text, "
			+ "indx integer, "
			+ "value real, "
			+ "onInstruction integer(1), "
			+ "offInstruction integer(1), "
			+ "onConfirmation integer(1), "
			+ "onConfirmationString text, "
			+ "offConfirmation integer(1), "
			+ "offConfirmationString text, "
			+ "timer integer(1) "
			+ ");";
	
	public static final String TABLE_ALARMS = "alarms";
	/**
	 * objectId holds the id of a relay, because the trigger deletes alarms by matching it against
	 * the deleted relay's id.
	 */
	private static final String TABLE_ALARMS_CREATE_STRING = "create table "
			+ TABLE_ALARMS + " ("
			+ "id integer primary key autoincrement, "
			+ "objectId integer, "
			+ "text text, "
			+ "time integer, "
			+ "confirmed integer(1) "
			+ ");";
	
	/**
	 * The inputs and outputs tables declare no foreign keys, so this trigger does the cascading.
	 * Before each relay row is deleted, it removes the input and output rows with that relayId and
	 * the alarm rows with that objectId.
	 */
	private static final String CREATE_TRIGGER_DELETE_RELAY = "CREATE TRIGGER fkd_relay "
		    + "BEFORE DELETE ON " + TABLE_RELAYS + " "
		    + "FOR EACH ROW BEGIN "
		    + " DELETE FROM " + TABLE_INPUTS + " WHERE relayId = OLD." + Relay.Columns.KEY_ID + "; "
		    + " DELETE FROM " + TABLE_OUTPUTS + " WHERE relayId = OLD." + Relay.Columns.KEY_ID + "; "
		    + " DELETE FROM " + TABLE_ALARMS + " WHERE objectId = OLD." + Relay.Columns.KEY_ID + "; "
		    + "END;";
	
	private static final String TRIGGER_RELAY = "fkd_relay";
	
	public Database(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public Database(Context context) {
		// Uses the fixed file name and version, while the other constructor lets the caller choose
		// both.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The relays table must exist before the trigger on it is created, so the trigger comes
		// last.
		db.execSQL(TABLE_RELAYS_CREATE_STRING);
		db.execSQL(TABLE_INPUTS_CREATE_STRING);
		db.execSQL(TABLE_OUTPUTS_CREATE_STRING);
		db.execSQL(TABLE_ALARMS_CREATE_STRING);
		
		db.execSQL(CREATE_TRIGGER_DELETE_RELAY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing at the moment
	}

}
