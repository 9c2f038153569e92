/*
 * Delivers SMS texts to the app as a real SMS_RECEIVED broadcast and checks what gets stored:
 * input and output values, the relay's update time and alarms. receive() encodes each text into a
 * GSM deliver PDU, so the whole path from PDU decoding to the providers runs. Every test imports a
 * relay with NUMBER. Texts from that number are expected to change rows, and texts from any other
 * number to change nothing.
 */
package com.beldabex.smarcom.receiver;

import static com.beldabex.smarcom.Fixtures.count;
import static com.beldabex.smarcom.Fixtures.get;
import static com.beldabex.smarcom.Fixtures.idle;
import static com.beldabex.smarcom.Fixtures.importRelay;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.GsmAlphabet;
import com.beldabex.smarcom.provider.AlarmProvider;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

	private static final String NUMBER = "+41791234567";

	/** Sends the SMS as Android does: an ordered SMS_RECEIVED broadcast with a GSM PDU. */
	private static void receive(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits only, so the leading + is subtracted. For example,
		// +41791234567 has 12 characters and 11 digits.
		pdu.write(from.length() - 1); // digits of the sender's number, then its type and BCD digits
		// The leading + makes this call emit the international type-of-address byte before the
		// packed digits.
		pdu.write(PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN));
		pdu.write(new byte[] { 0, 0, 0x62, 0x30, 0x21, 0x41, 0x50, 0, 0 }); // PID, 7-bit DCS, time stamp
		// The packed result starts with the septet count, which serves as the user data length
		// right after the time stamp.
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus array and the 3gpp format are the extras the platform puts on this broadcast so
		// the PDUs can be decoded.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		// The checks that follow read the providers directly, so the broadcast's work must be done
		// by the time receive returns.
		idle();
	}

	/**
	 * Reads one input or output value by relay and one-based indx. The column comes back as text
	 * and is parsed as a float.
	 */
	private static float value(Uri uri, long relayId, int index) {
		return Float.parseFloat(get(uri, "relayId=" + relayId + " AND indx=" + index, "value"));
	}

	@Test
	public void statusAnswerUpdatesInputsOutputsAndTime() throws Exception {
		long id = importRelay(NUMBER);

		// I=10?- sets inputs 1 and 2 to 1 and 0. The analog values 21.5 and -3,2 go to inputs 3
		// and 4, with the comma read as a decimal point to give -3.2. Q=01 sets output 1 to 0 and
		// output 2 to 1.
		receive(NUMBER, "12.03.2026 14:05 I=10?- 21.5 -3,2 Q=01");

		assertEquals(1f, value(InputProvider.CONTENT_URI, id, 1), 0);
		assertEquals(0f, value(InputProvider.CONTENT_URI, id, 2), 0);
		assertEquals(21.5f, value(InputProvider.CONTENT_URI, id, 3), 0);
		assertEquals(-3.2f, value(InputProvider.CONTENT_URI, id, 4), 0);
		assertEquals(0f, value(OutputProvider.CONTENT_URI, id, 1), 0);
		assertEquals(1f, value(OutputProvider.CONTENT_URI, id, 2), 0);
		// The expected time is computed in the default time zone and compared as epoch
		// milliseconds in text form.
		assertEquals(String.valueOf(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("12.03.2026 14:05").getTime()),
				get(RelayProvider.CONTENT_URI, "id=" + id, "timeUpdated"));
		assertEquals(0, count(AlarmProvider.CONTENT_URI, null));
	}

	@Test
	public void inputAndPowerFailMessagesStoreAlarms() throws Exception {
		long id = importRelay(NUMBER);

		// Input 3 asks for confirmation, input 2 does not; the power fail alarm is confirmed.
		receive(NUMBER, "Temperature high 35,5");
		receive(NUMBER, "window OPEN");
		receive(NUMBER, "power fail message");

		// The number after the input 3 message becomes that input's value, so 35,5 is read as
		// 35.5.
		assertEquals(35.5f, value(InputProvider.CONTENT_URI, id, 3), 0);
		assertEquals("0", get(AlarmProvider.CONTENT_URI, "text LIKE 'Temperature high%'", "confirmed"));
		assertEquals("1", get(AlarmProvider.CONTENT_URI, "text LIKE 'window OPEN%'", "confirmed"));
		assertEquals("1", get(AlarmProvider.CONTENT_URI, "text LIKE 'power fail%'", "confirmed"));
		// Selection null reads some alarm row. All three alarms belong to the same relay, so
		// objectId must be its id whichever row comes back.
		assertEquals(String.valueOf(id), get(AlarmProvider.CONTENT_URI, null, "objectId"));
	}

	@Test
	public void smsFromAnUnknownNumberChangesNothing() throws Exception {
		long id = importRelay(NUMBER);

		// From the right number this text would set inputs, outputs, the time and an alarm. Each
		// unchanged value therefore shows the message was dropped, and timeUpdated stays at 0 as
		// imported.
		receive("+41799999999", "01.01.2026 10:00 I=11?? 1 2 Q=11 power fail message");

		assertEquals(0f, value(InputProvider.CONTENT_URI, id, 1), 0);
		assertEquals("0", get(RelayProvider.CONTENT_URI, null, "timeUpdated"));
		assertEquals(0, count(AlarmProvider.CONTENT_URI, null));
	}
}
