/*
 * Serves the alarms table through TableProvider. Its URI under the alarm authority addresses all
 * alarms, and with an id appended it addresses one alarm row.
 */
package com.beldabex.smarcom.provider;

import android.net.Uri;

import com.beldabex.smarcom.Constant;
import com.beldabex.smarcom.entry.Alarm;
import com.beldabex.smarcom.provider.db.Database;

public class AlarmProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://" + Constant.ALARM_PROVIDER_AUTHORITY + "/alarms");

	public AlarmProvider() {
		super(Database.TABLE_ALARMS, CONTENT_URI, Alarm.CONTENT_TYPE, Alarm.CONTENT_TYPE_ITEM);
	}
}
