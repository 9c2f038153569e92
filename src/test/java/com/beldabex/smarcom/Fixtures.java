/*
 * Test helpers that set up relays, alarms and config files through the app's own content
 * providers, and read rows back through the same resolver. They also provide Robolectric
 * main-looper waits. importRelay stores a relay first and then its inputs and outputs, after
 * taking the relay id from the first insert. idle advances the looper clock, and await alternates
 * sleeping with idle so that results posted from background work get delivered.
 */
package com.beldabex.smarcom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.beldabex.smarcom.entry.Relay;
import com.beldabex.smarcom.provider.AlarmProvider;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.ini4j.Ini;
import org.robolectric.RuntimeEnvironment;

/** Test data and waits shared by the tests. */
public class Fixtures {

	/** Places the sample config file on external storage under the given path. */
	public static File csr(String path) throws Exception {
		return copy(new File(Environment.getExternalStorageDirectory(), path));
	}

	private static File copy(File file) throws Exception {
		// Parent folders are made first. Files.copy fails if the target already exists, so each
		// path can take only one copy per test.
		file.getParentFile().mkdirs();
		try (InputStream in = Fixtures.class.getResourceAsStream("/relay.csr")) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	/** Stores the sample relay as Main's import does, with the given phone number. */
	public static long importRelay(String phoneNumber) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Ini ini = new Ini();
		// A name taken from the nanosecond clock keeps repeated imports within one test from
		// clashing in the cache folder.
		ini.setFile(copy(new File(context.getCacheDir(), System.nanoTime() + ".csr")));
		ini.load();
		Relay relay = new Relay(ini);
		relay.setPhoneNumber(phoneNumber);
		Uri uri = context.getContentResolver().insert(RelayProvider.CONTENT_URI, relay.toContentValues());
		// The id is parsed from the returned row URI and set on the relay before its input and
		// output values are taken from it.
		relay.setId(ContentUris.parseId(uri));
		context.getContentResolver().bulkInsert(InputProvider.CONTENT_URI, relay.getInputContentValues());
		context.getContentResolver().bulkInsert(OutputProvider.CONTENT_URI, relay.getOutputContentValues());
		return relay.getId();
	}

	public static Uri alarm(long relayId, String text, long time, boolean confirmed) {
		ContentValues values = new ContentValues();
		values.put("objectId", relayId);
		values.put("text", text);
		values.put("time", time);
		values.put("confirmed", confirmed);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(AlarmProvider.CONTENT_URI, values);
	}

	public static void set(Uri uri, String selection, String column, Object value) {
		ContentValues values = new ContentValues();
		// Every value is passed in its string form, so 21.5 is sent as "21.5", and the column's
		// SQLite type affinity decides how it is kept.
		values.put(column, String.valueOf(value));
		RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, selection, null);
	}

	/** The value of a column in the first row that the selection gives, or null without one. */
	public static String get(Uri uri, String selection, String column) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
			// Only the first row is read, so the selection should single out one row when several
			// could match.
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		}
	}

	public static int count(Uri uri, String selection) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
			return c.getCount();
		}
	}

	/** Runs the main thread's work, the refreshes that Main delays by 100 ms included. */
	public static void idle() {
		// Advancing the clock one second runs everything posted within that span, which covers the
		// 100 ms delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits for work off the main thread (a file search) that reports on the main thread. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep, about five seconds plus the idle time, before the
		// final assertion fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
