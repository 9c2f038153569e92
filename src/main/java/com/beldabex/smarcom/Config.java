package com.beldabex.smarcom;

/**
 * Shared settings for file and SMS handling. The config extension has no leading dot; Settings
 * matches it with endsWith.
 */
public class Config {
	
	// File extensions
	public static final String CONFIG_FILE_EXTENSION = "csr";
	
	public static final String SMS_DEFAULT_REQUEST = "?#all";
	public static final String SMS_I_KEYWORD = "I=";
	public static final String SMS_Q_KEYWORD = "Q=";

	/** Defines how the timestamps received by SMS are parsed */
	public static final String SMS_DATE_FORMAT = "dd.MM.yyyy HH:mm";
	public static final char ANALOG_1 = '?';
	public static final char ANALOG_2 = '-';
	public static final char DIGITAL_ON = '1';
	public static final char DIGITAL_OFF = '0';
	
}
