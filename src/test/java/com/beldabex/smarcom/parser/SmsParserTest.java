/*
 * Checks how SmsParser splits an SMS text into a time stamp, input and output states, analog
 * values and a matching input or relay message. parse() runs the text against the first relay in
 * the provider, so each test imports a relay first. A test can also rewrite columns with
 * Fixtures.set before it parses.
 */
package com.beldabex.smarcom.parser;

import static com.beldabex.smarcom.Fixtures.importRelay;
import static com.beldabex.smarcom.Fixtures.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.beldabex.smarcom.entry.Relay;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsParserTest {

	/**
	 * Needs at least one relay row. With none, moveToFirst fails and Relay is built from an empty
	 * cursor.
	 */
	private static SmsParser parse(String text) {
		Context context = RuntimeEnvironment.getApplication();
		try (Cursor c = context.getContentResolver().query(RelayProvider.CONTENT_URI, null, null, null, null)) {
			c.moveToFirst();
			SmsParser parser = new SmsParser(context, new Relay(c), text);
			parser.parse();
			return parser;
		}
	}

	@Test
	public void textWithoutTimeStampOrKeywords() throws Exception {
		importRelay("1");
		// With no time stamp in the text, the date comes from the clock, so it must lie between
		// the readings taken before and after parsing.
		long before = System.currentTimeMillis();

		SmsParser parser = parse("Temperature HIGH ");

		assertTrue(parser.getDate().getTime() >= before && parser.getDate().getTime() <= System.currentTimeMillis());
		assertEquals("", parser.getInput());
		assertEquals("", parser.getOutput());
		assertFalse(parser.hasAnalogValues());
		// The analog input matches, but with no number after its text its value stays.
		assertEquals("Input_3", parser.getInputUpdate().getName());
		assertEquals(0f, parser.getInputUpdate().getValue(), 0);
	}

	@Test
	public void statesStopAtTheFirstOtherCharacter() throws Exception {
		importRelay("1");

		// The input states 1 and ? are kept and x ends them. The 7 after the gap is the first
		// analog value. Q=10x1 gives 10 and drops the 1 that follows the x.
		SmsParser parser = parse("I=1?x 7 Q=10x1 ");

		assertEquals("1?", parser.getInput());
		assertEquals("10", parser.getOutput());
		assertEquals("7", parser.getAnalogValues()[0]);
		assertNull(parser.getInputUpdate());
	}

	@Test
	public void emptyMessagesAndRelayStringsNeverMatch() throws Exception {
		importRelay("1");
		set(InputProvider.CONTENT_URI, null, "messages", "");
		set(RelayProvider.CONTENT_URI, null, "powerfailString", "");
		set(RelayProvider.CONTENT_URI, null, "startupString", "");
		set(RelayProvider.CONTENT_URI, null, "cyclicString", "");

		// An empty string is contained in every text, so these checks hold only if empty input
		// messages and relay strings never count as a match.
		SmsParser parser = parse("Door open, power fail message ");

		assertNull(parser.getInputUpdate());
		assertFalse(parser.isPowerFailMessage() || parser.isPowerUpMessage() || parser.isPeriodicMessage());
	}
}
