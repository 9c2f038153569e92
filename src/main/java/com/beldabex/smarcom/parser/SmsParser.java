/*
 * Extracts the fields of a relay's text message in one parse pass, whose results are then read
 * through the getters. parse must run first. Until it does, date and inputUpdate are null, input
 * and output are empty and there are no analog values. The relay supplies the input patterns and
 * the marker texts for the power and cyclic checks. parse also writes a matched analog value into
 * that relay's Input object.
 */
package com.beldabex.smarcom.parser;

import android.content.Context;
import android.text.TextUtils;

import com.beldabex.smarcom.Config;
import com.beldabex.smarcom.entry.Input;
import com.beldabex.smarcom.entry.InputAnalog;
import com.beldabex.smarcom.entry.Relay;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an SMS sent by a relay: its time stamp, the input states after "I=" with the analog
 * values that follow them, the output states after "Q=", the input whose message it carries,
 * and whether it is the relay's power fail, power up or cyclic message.
 */
public class SmsParser {

	// A number with a point or a comma as decimal separator, for example "-3,2".
	private static final Pattern NUMBER = Pattern.compile("-?\\d+([.,]\\d+)?");

	private Context context;
	private Relay relay;
	private String message;

	private Date date;
	private String input = "";
	private List<String> analogValues = new ArrayList<String>();
	private String output = "";
	private Input inputUpdate;

	public SmsParser(Context context, Relay relay, String message) {
		this.context = context;
		this.relay = relay;
		this.message = message;
	}

	public void parse() {
		// The first position where the whole time stamp reads gives the date; without one the
		// time of parsing stands in.
		SimpleDateFormat format = new SimpleDateFormat(Config.SMS_DATE_FORMAT);
		format.setLenient(false);
		// Each start offset is tried in turn until one parses. With lenient parsing off, a partial
		// or impossible date at an offset gives null and the loop moves on, so a long message may
		// cost one parse attempt per character.
		for (int i = 0; i < message.length() && date == null; i++) {
			date = format.parse(message, new ParsePosition(i));
		}
		if (date == null) {
			date = new Date();
		}

		int i = message.indexOf(Config.SMS_I_KEYWORD);
		if (i >= 0) {
			int start = i + Config.SMS_I_KEYWORD.length();
			// The analog markers are allowed in the run along with the digital states, so the
			// states of analog inputs stay in the input string.
			input = run(start, Config.DIGITAL_OFF, Config.DIGITAL_ON, Config.ANALOG_1, Config.ANALOG_2);

			// The analog values stand between the input states and "Q=".
			int end = message.indexOf(Config.SMS_Q_KEYWORD, start);
			// The number search starts after the run, so nothing inside the run is read as a
			// value. Without "Q=" after the inputs, the rest of the message is searched. Comma
			// decimals become points, so "21,5" is stored as "21.5".
			Matcher m = NUMBER.matcher(message.substring(start + input.length(), end < 0 ? message.length() : end));
			while (m.find()) {
				analogValues.add(m.group().replace(',', '.'));
			}
		}

		// The search for "Q=" starts at the message start, independent of "I=", and only the
		// digital states are taken after it.
		int q = message.indexOf(Config.SMS_Q_KEYWORD);
		if (q >= 0) {
			output = run(q + Config.SMS_Q_KEYWORD.length(), Config.DIGITAL_OFF, Config.DIGITAL_ON);
		}

		relay.ensureInputs(context);
		for (Input candidate : relay.getInputs()) {
			if (TextUtils.isEmpty(candidate.getMessages())) {
				continue;
			}
			// An input's messages text is used as a regular expression, with case ignored and
			// DOTALL letting a dot match line breaks. The first input in the relay's order that
			// matches wins, and any later matches are ignored.
			Matcher m = Pattern.compile("(" + candidate.getMessages() + ")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
					.matcher(message);
			if (m.find()) {
				Matcher value = NUMBER.matcher(message);
				// For an analog input, the first number at or after the match end becomes its
				// value. For example, "Temperature high 40" matched on "Temperature high" sets
				// 40.0. A digital input, or an analog one with no number after the match, is still
				// reported but keeps its value.
				if (candidate instanceof InputAnalog && value.find(m.end())) {
					candidate.setValue(Float.valueOf(value.group().replace(',', '.')));
				}
				inputUpdate = candidate;
				break;
			}
		}
	}

	/**
	 * The characters from start on that are all among the given ones.
	 */
	private String run(int start, char... chars) {
		// An empty chars list, or a start at the message end, gives an empty string.
		String allowed = new String(chars);
		int end = start;
		while (end < message.length() && allowed.indexOf(message.charAt(end)) >= 0) {
			end++;
		}
		return message.substring(start, end);
	}

	/**
	 * An empty or null marker counts as absent, because every message contains the empty string.
	 */
	private boolean contains(String text) {
		return !TextUtils.isEmpty(text) && message.contains(text);
	}

	public Date getDate() {
		return date;
	}

	public String getInput() {
		return input;
	}

	public boolean hasAnalogValues() {
		return !analogValues.isEmpty();
	}

	public String[] getAnalogValues() {
		return analogValues.toArray(new String[analogValues.size()]);
	}

	public String getOutput() {
		return output;
	}

	public Input getInputUpdate() {
		return inputUpdate;
	}

	public boolean isPowerFailMessage() {
		return contains(relay.getPowerfailString());
	}

	public boolean isPowerUpMessage() {
		return contains(relay.getStartupString());
	}

	public boolean isPeriodicMessage() {
		return contains(relay.getCyclicString());
	}
}
