/*
 * Serves the inputs table through TableProvider. Its URI under the input authority stands for all
 * inputs, and with an id appended for one input row.
 */
package com.beldabex.smarcom.provider;

import android.net.Uri;

import com.beldabex.smarcom.Constant;
import com.beldabex.smarcom.entry.Input;
import com.beldabex.smarcom.provider.db.Database;

public class InputProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://" + Constant.INPUT_PROVIDER_AUTHORITY + "/inputs");

	public InputProvider() {
		super(Database.TABLE_INPUTS, CONTENT_URI, Input.CONTENT_TYPE, Input.CONTENT_TYPE_ITEM);
	}
}
