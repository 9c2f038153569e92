/*
 * Serves the outputs table through TableProvider. Its URI under the output authority stands for
 * all outputs, and with an id appended for one output row.
 */
package com.beldabex.smarcom.provider;

import android.net.Uri;

import com.beldabex.smarcom.Constant;
import com.beldabex.smarcom.entry.Output;
import com.beldabex.smarcom.provider.db.Database;

public class OutputProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://" + Constant.OUTPUT_PROVIDER_AUTHORITY + "/outputs");

	public OutputProvider() {
		super(Database.TABLE_OUTPUTS, CONTENT_URI, Output.CONTENT_TYPE, Output.CONTENT_TYPE_ITEM);
	}
}
