/*
 * Serves the relays table through TableProvider. Its URI under the relay authority stands for all
 * relays, and with an id appended for one relay row.
 */
package com.beldabex.smarcom.provider;

import android.net.Uri;

import com.beldabex.smarcom.Constant;
import com.beldabex.smarcom.entry.Relay;
import com.beldabex.smarcom.provider.db.Database;

public class RelayProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://" + Constant.RELAY_PROVIDER_AUTHORITY + "/relays");

	public RelayProvider() {
		super(Database.TABLE_RELAYS, CONTENT_URI, Relay.CONTENT_TYPE, Relay.CONTENT_TYPE_ITEM);
	}
}
