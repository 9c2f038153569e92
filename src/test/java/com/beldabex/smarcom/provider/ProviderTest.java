/*
 * Exercises the content providers through a ContentResolver. It covers inserting and reading
 * alarms, the MIME types of list and row URIs, update and delete with a selection, and the cascade
 * when a relay is deleted. It also checks how a stored output reads back as an Output entry. Rows
 * are created with Fixtures helpers and checked with Fixtures.get and count.
 */
package com.beldabex.smarcom.provider;

import static com.beldabex.smarcom.Fixtures.count;
import static com.beldabex.smarcom.Fixtures.get;
import static com.beldabex.smarcom.Fixtures.importRelay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.beldabex.smarcom.Fixtures;
import com.beldabex.smarcom.entry.Alarm;
import com.beldabex.smarcom.entry.Output;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Inserts an alarm for the given relay id and text, with the remaining Fixtures.alarm
	 * arguments fixed at 1 and false, and returns the row URI.
	 */
	private static Uri alarm(long relayId, String text) {
		return Fixtures.alarm(relayId, text, 1, false);
	}

	@Test
	public void insertThenQueryTheRow() {
		alarm(1, "first");
		Uri uri = alarm(1, "second");

		assertEquals("second", get(uri, null, "text"));
		// A row URI and the table URI must report different MIME types, the item type and the list
		// type.
		assertEquals(Alarm.CONTENT_TYPE_ITEM, resolver.getType(uri));
		assertEquals(Alarm.CONTENT_TYPE, resolver.getType(AlarmProvider.CONTENT_URI));
	}

	@Test
	public void updateAndDeleteWithASelection() {
		alarm(1, "one");
		alarm(2, "two");
		ContentValues confirmed = new ContentValues();
		confirmed.put("confirmed", true);

		// Each call must touch exactly one row. The update matches objectId 1 through a bound
		// argument, and the delete matches objectId 2 through inline SQL.
		assertEquals(1, resolver.update(AlarmProvider.CONTENT_URI, confirmed, "objectId=?", new String[] { "1" }));
		assertEquals(1, resolver.delete(AlarmProvider.CONTENT_URI, "objectId=2", null));

		assertEquals(1, count(AlarmProvider.CONTENT_URI, null));
		// The boolean true reads back as the string 1, so confirmed is held as an integer.
		assertEquals("1", get(AlarmProvider.CONTENT_URI, null, "confirmed"));
	}

	@Test
	public void relayDeleteTakesItsInputsOutputsAndAlarms() throws Exception {
		long gone = importRelay("1");
		long kept = importRelay("2");
		// Only the deleted relay has an alarm, so a total alarm count of zero shows that its alarm
		// went with it. The inputs and outputs of the kept relay must remain.
		alarm(gone, "alarm");

		resolver.delete(ContentUris.withAppendedId(RelayProvider.CONTENT_URI, gone), null, null);

		assertEquals(1, count(RelayProvider.CONTENT_URI, null));
		for (Uri uri : new Uri[] { InputProvider.CONTENT_URI, OutputProvider.CONTENT_URI }) {
			assertEquals(0, count(uri, "relayId=" + gone));
			assertTrue(count(uri, "relayId=" + kept) > 0);
		}
		assertEquals(0, count(AlarmProvider.CONTENT_URI, null));
	}

	@Test
	public void storedTimerOutputReadsBackAsTimer() throws Exception {
		long id = importRelay("1");

		// Sorting by indx puts output 1 first and output 2 second, and the imported config makes
		// only the second one a timer.
		try (Cursor c = resolver.query(OutputProvider.CONTENT_URI, null, "relayId=" + id, null, "indx")) {
			c.moveToFirst();
			assertFalse(new Output(c).isTimer());
			c.moveToNext();
			assertTrue(new Output(c).isTimer());
		}
	}
}
