/*
 * Maps content URIs onto one SQLite table chosen by the subclass constructor. Each operation first
 * decides from the path length whether the URI names a single row. If so, where and whereArgs add
 * an id filter before query, update or delete reach the database. Writes notify the URI's
 * observers, and query registers its cursor on that URI, so lists that are open reload after
 * changes. The database helper is made in onCreate, so no operation may run before it.
 */
package com.beldabex.smarcom.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.beldabex.smarcom.provider.db.Database;

/**
 * Serves one table of the database. The table's own URI stands for all its rows, and that URI
 * with a row id appended for one row. Every change notifies the observers of the changed URI.
 */
public abstract class TableProvider extends ContentProvider {

	private final String table;
	private final Uri contentUri;
	private final String contentType;
	private final String contentTypeItem;
	private Database database;

	protected TableProvider(String table, Uri contentUri, String contentType, String contentTypeItem) {
		this.table = table;
		this.contentUri = contentUri;
		this.contentType = contentType;
		this.contentTypeItem = contentTypeItem;
	}

	@Override
	public boolean onCreate() {
		database = new Database(getContext());
		return true;
	}

	private boolean isItem(Uri uri) {
		// A row URI has one more path segment than the table URI, as ".../relays/7" has against
		// ".../relays".
		return uri.getPathSegments().size() > contentUri.getPathSegments().size();
	}

	// A row's URI adds its id to the selection as a parameter.
	private String where(Uri uri, String selection) {
		return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "id=?") : selection;
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		// The id is added after the caller's arguments, matching the "id=?" that concatenateWhere
		// puts last. For ".../relays/7" with the selection "name=?", this gives "(name=?) AND
		// (id=?)" with the arguments name and "7".
		return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return isItem(uri) ? contentTypeItem : contentType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = database.getReadableDatabase().query(table, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database.getWritableDatabase().insert(table, null, values);
		// insert gives -1 when the row could not be stored. The caller then gets null, and no
		// change is announced.
		if (id < 0) {
			return null;
		}
		// The new row's URI is built from the table URI, not the one passed in, so an insert on a
		// row URI still returns ".../table/id".
		Uri rowUri = ContentUris.withAppendedId(contentUri, id);
		notifyChange(rowUri);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = database.getWritableDatabase().update(table, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Observers are told even when the count is 0.
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = database.getWritableDatabase().delete(table, where(uri, selection),
				whereArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}
}
