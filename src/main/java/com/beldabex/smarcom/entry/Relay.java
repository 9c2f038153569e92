/*
 * Represents one relay together with its ordered lists of inputs and outputs, and moves that data
 * between three forms: a row of the relays table read from a Cursor, an INI configuration file,
 * and ContentValues for writing. The Cursor constructor reads only the relay's own columns, so the
 * inputs and outputs must then be loaded through ensureInputs and ensureOutputs, which query the
 * input and output providers by this relay's id. The INI constructor builds inputs and outputs
 * directly from numbered sections but leaves id at 0. Calling setId afterwards stamps the id onto
 * every child already in the lists.
 */
package com.beldabex.smarcom.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;

import java.util.ArrayList;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Entry class for a smarCOM relay.
 */
public class Relay {
	
	/**
	 * MIME type for relays. 
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smarcom.smarcom.relay";
	
	/**
	 * MIME type for an individual relay.
	 */
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.smarcom.smarcom.relay";
	
	/**
	 * Table column names.
	 */
	public static interface Columns {
		/**
		 * These keys also name the columns of the relays table in Database, so renaming one
		 * changes the schema and the reads and writes here together.
		 */
		String KEY_ID = "id";
		String KEY_NAME = "name";
		String KEY_CONFIG_FILE_PATH = "configFilePath";
		String KEY_PHONE_NUMBER = "phoneNumber";
		String KEY_TIME_UPDATED = "timeUpdated";
		String KEY_REMOTE_INQUIRY = "remoteInquiry";
		String KEY_REMOTE_INQUIRY_STRING = "remoteInquiryString";
		String KEY_STARTUP = "startup";
		String KEY_STARTUP_STRING = "startupString";
		String KEY_POWERFAIL = "powerfail";
		String KEY_POWERFAIL_STRING = "powerfailString";
		String KEY_CYCLIC = "cyclic";
		String KEY_CYCLIC_STRING = "cyclicString";
	}

	/**
	 * Stays 0 until set from a Cursor or through setId, and toContentValues never writes it.
	 */
	private long id;
	private String name;
	private String configFilePath;
	private String phoneNumber;
	private long timeUpdated;
	/**
	 * Each boolean flag is paired with the text field that follows it, and both come from one
	 * "flag,text" INI value.
	 */
	private boolean remoteInquiry;
	private String remoteInquiryString;
	private boolean startup;
	private String startupString;
	private boolean powerfail;
	private String powerfailString;
	private boolean cyclic;
	private String cyclicString;
	
	/**
	 * Inputs and outputs are kept in the order they were added; 6 and 4 are only starting
	 * capacities, and the lists grow past them.
	 */
	private List<Input> inputs = new ArrayList<Input>(6);
	private List<Output> outputs = new ArrayList<Output>(4);

	public Relay() {
		super();
	}
	
	/**
	 * Reads the cursor's current row. A null cursor leaves every field at its default. Any
	 * exception is swallowed without a trace, so a missing column leaves the fields after it
	 * unset.
	 */
	public Relay(Cursor c) {
		this();
		
		try {
			if (c == null) {
				return;
			}
			
			setId(c.getLong(c.getColumnIndex(Columns.KEY_ID)));
			setName(c.getString(c.getColumnIndex(Columns.KEY_NAME)));
			setConfigFilePath(c.getString(c.getColumnIndex(Columns.KEY_CONFIG_FILE_PATH)));
			setPhoneNumber(c.getString(c.getColumnIndex(Columns.KEY_PHONE_NUMBER)));
			setTimeUpdated(c.getLong(c.getColumnIndex(Columns.KEY_TIME_UPDATED)));
			// Flags are stored as integers, and any nonzero value reads as true.
			setRemoteInquiry(c.getInt(c.getColumnIndex(Columns.KEY_REMOTE_INQUIRY)) != 0);
			setRemoteInquiryString(c.getString(c.getColumnIndex(Columns.KEY_REMOTE_INQUIRY_STRING)));
			setStartup(c.getInt(c.getColumnIndex(Columns.KEY_STARTUP)) != 0);
			setStartupString(c.getString(c.getColumnIndex(Columns.KEY_STARTUP_STRING)));
			setPowerfail(c.getInt(c.getColumnIndex(Columns.KEY_POWERFAIL)) != 0);
			setPowerfailString(c.getString(c.getColumnIndex(Columns.KEY_POWERFAIL_STRING)));
			setCyclic(c.getInt(c.getColumnIndex(Columns.KEY_CYCLIC)) != 0);
			setCyclicString(c.getString(c.getColumnIndex(Columns.KEY_CYCLIC_STRING)));

		} catch (Exception e) { }
	}
	
	/**
	 * Fills attribute's values from a loaded inifile.
	 * @param ini The loaded inifile of the relay
	 */
	public Relay(Ini ini) {
		// Calls super() instead of this(), but the field initializers still create the empty input
		// and output lists.
		super();
				
		// All four splits run before any setter, so a missing message key makes trim() throw and
		// leaves every field unset. The outer catch prints the exception and the object is still
		// returned.
		try {	
			// Each message key holds "flag,text". For example, "true,Hello" gives true and
			// "Hello". Only the whole value is trimmed, so "true , Hello" gives false
			// (parseBoolean needs exactly "true", any case) and " Hello". A value without a comma
			// throws at index 1, and "false," gives an empty text. Only the text up to a second
			// comma is kept.
			String[] remoteInquiry = ini.get("General_Settings").get("RemoteInquiry").trim().split(",", -1);
			String[] startup = ini.get("General_Settings").get("StartupMessage").trim().split(",", -1);
			String[] powerfail = ini.get("General_Settings").get("PowerFailMessage").trim().split(",", -1);
			String[] cyclic = ini.get("General_Settings").get("CyclicMessage").trim().split(",", -1);
			
			setName(ini.get("General_Settings").get("DeviceDescription").trim());
			setConfigFilePath(ini.getFile().getPath().trim());
			// No phone number is read from the file, so phoneNumber stays null here.
			setTimeUpdated(0);
			setRemoteInquiry(Boolean.parseBoolean(remoteInquiry[0]));
			setRemoteInquiryString(remoteInquiry[1]);
			setStartup(Boolean.parseBoolean(startup[0]));
			setStartupString(startup[1]);
			setPowerfail(Boolean.parseBoolean(powerfail[0]));
			setPowerfailString(powerfail[1]);
			setCyclic(Boolean.parseBoolean(cyclic[0]));
			setCyclicString(cyclic[1]);
			
			int index;
		
			// set message inputs
			try {
				// Reads sections Input_1, Input_2 and so on until the first number that has no
				// section. With Input_1 and Input_3, only Input_1 is read. An exception ends the
				// loop silently, and the inputs added so far are kept.
				index = 1;
				Input input;
				Profile.Section section;
				boolean analog;
	
	            while ((section = ini.get(String.format("Input_%d", index))) != null) {
	            	// If AnalogMode is absent, parseBoolean(null) gives false and the input is
	            	// digital.
	            	analog = Boolean.parseBoolean(section.get("AnalogMode"));
	            	
	                if (analog) {
	                	input = new InputAnalog(section);
	                } else {
	                	input = new InputDigital(section);
	                }
	                // The stored index is the 1-based section number, for example 2 for Input_2.
	                input.setIndex(index);
	                addInput(input);
	                
	                index++;
	            }
            
			} catch (Exception e) { }
		
            // set message outputs
			try {
				// Outputs use the same numbering and stop rule, but an exception here is printed
				// instead of being ignored.
				index = 1;
				Output output;
				Profile.Section section;
	
	            while ((section = ini.get(String.format("Output_%d", index))) != null) {
	                output = new Output(section);
	                output.setIndex(index);
	                addOutput(output);
	                
	                index++;
	            }
            
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Only children already in the lists receive the id, and children added later keep whatever
	 * relay id they had. An INI-built relay starts at id 0, so calling setId after the lists are
	 * filled gives every input and output the real relay id.
	 */
	public void setId(long id) {
		this.id = id;

		// set correct relay id for all inputs and outputs
		for (Input input : inputs) {
			input.setRelayId(id);
		}
		for (Output output : outputs) {
			output.setRelayId(id);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getConfigFilePath() {
		return configFilePath;
	}
	
	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public long getTimeUpdated() {
		return timeUpdated;
	}
	
	public void setTimeUpdated(long timeUpdated) {
		this.timeUpdated = timeUpdated;
	}
	
	/**
	 * Returns the live list, so caller changes affect this relay; after ensureInputs replaces the
	 * field, a previously held list no longer belongs to it.
	 */
	public List<Input> getInputs() {
		return inputs;
	}
		
	public List<Output> getOutputs() {
		return outputs;
	}
	
	public boolean isRemoteInquiry() {
		return remoteInquiry;
	}
	
	public void setRemoteInquiry(boolean remoteInquiry) {
		this.remoteInquiry = remoteInquiry;
	}
	
	public String getRemoteInquiryString() {
		return remoteInquiryString;
	}
	
	public void setRemoteInquiryString(String remoteInquiryString) {
		this.remoteInquiryString = remoteInquiryString;
	}
	
	public boolean isStartup() {
		return startup;
	}
	
	public void setStartup(boolean startup) {
		this.startup = startup;
	}
	
	public String getStartupString() {
		return startupString;
	}
	
	public void setStartupString(String startupString) {
		this.startupString = startupString;
	}
	
	public boolean isPowerfail() {
		return powerfail;
	}
	
	public void setPowerfail(boolean powerfail) {
		this.powerfail = powerfail;
	}
	
	public String getPowerfailString() {
		return powerfailString;
	}
	
	public void setPowerfailString(String powerfailString) {
		this.powerfailString = powerfailString;
	}
	
	public boolean isCyclic() {
		return cyclic;
	}
	
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}
	
	public String getCyclicString() {
		return cyclicString;
	}
	
	public void setCyclicString(String cyclicString) {
		this.cyclicString = cyclicString;
	}
	
	public boolean addInput(Input input) {
		return inputs.add(input);
	}
	
	public boolean addOutput(Output output) {
		return outputs.add(output);
	}
	
	/**
	 * The id is omitted so that the autoincrement key picks it on insert. The flags go into the
	 * integer(1) columns and are read back as nonzero in the Cursor constructor.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(Columns.KEY_NAME, getName());
		values.put(Columns.KEY_CONFIG_FILE_PATH, getConfigFilePath());
		values.put(Columns.KEY_PHONE_NUMBER, getPhoneNumber());
		values.put(Columns.KEY_TIME_UPDATED, getTimeUpdated());
		values.put(Columns.KEY_REMOTE_INQUIRY, isRemoteInquiry());
		values.put(Columns.KEY_REMOTE_INQUIRY_STRING, getRemoteInquiryString());
		values.put(Columns.KEY_STARTUP, isStartup());
		values.put(Columns.KEY_STARTUP_STRING, getStartupString());
		values.put(Columns.KEY_POWERFAIL, isPowerfail());
		values.put(Columns.KEY_POWERFAIL_STRING, getPowerfailString());
		values.put(Columns.KEY_CYCLIC, isCyclic());
		values.put(Columns.KEY_CYCLIC_STRING, getCyclicString());
		
		return values;
	}
	
	/**
	 * Ensures that the program has updated all the <code>Input</code> instances for the <code>Relay</code>.
	 * @param context
	 */
	public void ensureInputs(Context context) {
		// Starting a new list discards every current input, including any that were never stored.
		inputs = new ArrayList<Input>(6);
		
		// Selects all columns of the input rows whose relayId equals this id. A null cursor or no
		// rows leaves the list empty.
		Cursor c = context.getContentResolver().query(InputProvider.CONTENT_URI, null, "relayId = " + getId(), null, null);
		
		if (c != null && c.moveToFirst()) {
			do {
				Input input;
				
				// The stored analog flag chooses the subclass, as AnalogMode does in the INI
				// constructor.
				boolean analog = c.getInt(c.getColumnIndex("analog")) != 0;
			
				if (analog) {
					input = new InputAnalog(c);
				} else {
					input = new InputDigital(c);
				}
				
				addInput(input);
				
			} while (c.moveToNext());
		}

		// The cursor is closed even when it held no rows.
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Ensures that the program has updated all the <code>Output</code> instances for the <code>Relay</code>.
	 * @param context
	 */
	public void ensureOutputs(Context context) {
		// Works like ensureInputs, replacing the output list with the rows stored for this relay
		// id.
		outputs = new ArrayList<Output>(4);
		
		Cursor c = context.getContentResolver().query(OutputProvider.CONTENT_URI, null, "relayId = " + getId(), null, null);
		
		if (c != null && c.moveToFirst()) {
			do {
				addOutput(new Output(c));
				
			} while (c.moveToNext());
		}

		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * The array has the same length and order as the input list and is empty when there are no
	 * inputs.
	 */
	public ContentValues[] getInputContentValues() {
		ContentValues[] values = new ContentValues[getInputs().size()];
		
		for (int c = 0; c < getInputs().size(); c++) {
			values[c] = getInputs().get(c).toContentValues();
		}
		
		return values;
	}
	
	public ContentValues[] getOutputContentValues() {
		ContentValues[] values = new ContentValues[getOutputs().size()];
		
		for (int c = 0; c < getOutputs().size(); c++) {
			values[c] = getOutputs().get(c).toContentValues();
		}
		
		return values;
	}

	/**
	 * Returns an <code>InputAnalog</code> with specific index from this <code>Relay</code>.
	 * @param index Index of the input you want to retrieve
	 * @return An <code>InputAnalog</code> instance or <code>null</code> if none was found.
	 */
	public InputAnalog getAnalogInputWithIndex(int index) {
		// The index counts analog inputs only, from zero, and not the inputs' own index fields.
		// With inputs [digital, analog A, digital, analog B] and index 1, c starts at 2, A brings
		// it to 1 and B to 0, so B is returned. A negative index never reaches 0 and returns null.
		int c = index + 1;
		
		for (Input input : getInputs()) {
			if (input instanceof InputAnalog && --c == 0) {
				return (InputAnalog) input;
			}
		}
		
		return null;
	}

}
