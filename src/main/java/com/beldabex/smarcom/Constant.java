/*
 * Holds the fixed strings the app shares: content provider authorities, an intent action, a web
 * address, configuration section names and the keys of the fields inside those sections. Each
 * member is a static final String, so the class carries no state and its values are compile-time
 * constants.
 */
package com.beldabex.smarcom;

/**
 * Various constants used by the app
 */
public class Constant {

	// Content provider authorities
	public static final String RELAY_PROVIDER_AUTHORITY = "com.smarcom.provider.relay";
	/**
	 * An authority string identifies a content provider, so changing one of these without changing
	 * the matching provider declaration leaves URIs built from it unresolvable.
	 */
	public static final String INPUT_PROVIDER_AUTHORITY = "com.smarcom.provider.input";
	public static final String OUTPUT_PROVIDER_AUTHORITY = "com.smarcom.provider.output";

	// Alarm provider authority
	public static final String ALARM_PROVIDER_AUTHORITY = "com.smarcom.provider.alarm";
	
	//Intents
	public static final String ACTION_SMS_SEND = "smarcom.sms";

	// URL
	public static final String COMAT_URL = "http://www.vendor.example";

	// Configuration sections
	public static final String SECTION_INPUT_FORMAT = "Input_%d";
	/**
	 * SECTION_INPUT_FORMAT above and this pattern each take one integer through String.format:
	 * String.format(SECTION_OUTPUT_FORMAT, 2) yields "Output_2", so each number gives its own
	 * section name.
	 */
	public static final String SECTION_OUTPUT_FORMAT = "Output_%d";
	/**
	 * These two section names take no number and are used exactly as written.
	 */
	public static final String SECTION_GENERAL_SETTINGS = "General_Settings";
	public static final String SECTION_GSM_SETTINGS = "GSM_Settings";

	// Default operations
	public static final String POWER_FAIL_STRING = "power fail message";
	/**
	 * These two are plain text values, distinct from POWER_FAIL_MESSAGE below, whose value is the
	 * key name PowerFailMessage.
	 */
	public static final String POWER_UP_STRING = "power up message";

	// Fields GENERAL_SETTINGS
	public static final String ANALOG_MODE = "AnalogMode";
	public static final String DEVICE_DESCRIPTION = "DeviceDescription";
	public static final String DEVICE_TYPE = "DeviceType";
	public static final String STARTUP_MESSAGE = "StartupMessage";
	public static final String TIMER = "Timer";
	public static final String MESSAGE_HIGH = "MessageHigh";
	public static final String MESSAGE_LOW = "MessageLow";
	public static final String REMOTE_INQUIRY = "RemoteInquiry";
	public static final String SEND_IO_STATUS = "SendIOStatus";
	public static final String LOCAL_AUTHENTICATION_ENABLE = "LocalAuthenticationEnable";
	/**
	 * The key text is the constant's value, not its name: this one holds DecimalSeperator, spelled
	 * as written here.
	 */
	public static final String DECIMAL_SEPARATOR = "DecimalSeperator";
	public static final String PIN_REQUEST = "PINRequest";
	public static final String POWER_FAIL_MESSAGE = "PowerFailMessage";
	public static final String DAYLIGHT_SAVING_TIME = "DaylightSavingTime";
	public static final String CYCLIC_MESSAGE = "CyclicMessage";
	public static final String PIN = "PIN";
	public static final String CYCLIC_MESSAGE_INTERVAL = "CyclicMessageInterval";
	public static final String REMOTE_SMS_ACCESS_ENABLE = "RemoteSMSAccessEnable";
	public static final String EMAIL_SERVICE = "EmailService";
	public static final String REMOTE_CSD_ACCESS_ENABLE = "RemoteCSDAccessEnable";
	public static final String ACCESS_PASSWORD = "AccessPassword";
	public static final String STATUS_MESSAGE_RECEIVER_LIST = "StatusMessageReceiverList";
	public static final String SEND_DESCRIPTION = "SendDescription";
	public static final String SEND_TRAILING_INFO = "SendTrailingInfo";
	
	// Fields GSM_SETTINGS
	public static final String SMSC = "SMSC";
	public static final String NUMBER_IDENTIFICATION = "NumberIdentification";

	// Fields INPUT_FORMAT
	public static final String FORMAT = "Format";
	/**
	 * The input group uses MESSAGE_1 and MESSAGE_2; the output group below continues the numbering
	 * with MESSAGE_3 to MESSAGE_7.
	 */
	public static final String MESSAGE_1 = "Message1";
	public static final String MESSAGE_2 = "Message2";
	public static final String INPUT_CONFIRMATION = "InputConfirmation";
	public static final String STATE_CONFIRMATION = "StateConfirmation";
	public static final String RANGE = "Range";
	public static final String AUTOMATIC_SEARCH = "AutomaticSearch";

	// Fields OUTPUT_FORMAT
	public static final String MESSAGE_3 = "Message3";
	public static final String MESSAGE_4 = "Message4";
	public static final String MESSAGE_5 = "Message5";
	public static final String MESSAGE_6 = "Message6";
	public static final String MESSAGE_7 = "Message7";
	public static final String ON_CONFIRMATION = "OnConfirmation";
	public static final String OFF_CONFIRMATION = "OffConfirmation";
	public static final String ON_INSTRUCTION = "OnInstruction";
	public static final String OFF_INSTRUCTION = "OffInstruction";
	public static final String CONFIRMATION = "Confirmation";
	/**
	 * Every key value across the four field groups is distinct from all the others.
	 */
	public static final String PROVIDER = "Provider";
	

}
