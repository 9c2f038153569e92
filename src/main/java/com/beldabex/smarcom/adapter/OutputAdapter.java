/*
 * Lists the outputs of one relay, read from OutputProvider by the numeric id in the relay URI.
 * Each row shows a name, a confirmation text, a checkbox for the output's state and an icon for
 * timer outputs. setRelayUri rebuilds the list and notifies the view; with a null URI the list
 * stays empty.
 */
package com.beldabex.smarcom.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.smarcom.R;
import com.beldabex.smarcom.entry.Output;
import com.beldabex.smarcom.provider.OutputProvider;

import java.util.ArrayList;
import java.util.List;

public class OutputAdapter extends BaseAdapter {

	private List<Output> data;
	private Context context;

	public OutputAdapter(Context context) {
		this(context, null);
	}

	public OutputAdapter(Context context, Uri relayUri) {

		this.context = context;
		data = new ArrayList<>();
		setRelayUri(relayUri);
	}

	public void setRelayUri(Uri selectedRelayUri) {
		data.clear();

		if (selectedRelayUri != null) {
			// The selection matches relayId to the last path segment of the URI, and the cursor is
			// closed once all rows are read.
			Cursor c = context.getContentResolver().query(OutputProvider.CONTENT_URI, null,
					"relayId=" + ContentUris.parseId(selectedRelayUri), null, null);
			if (c != null && c.moveToFirst()) {
				do {

					Output output = new Output(c);
					data.add(output);

				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ((Output) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Output output = (Output) getItem(position);

		View layout;

		if (convertView == null) {
			layout = LayoutInflater.from(context).inflate(R.layout.signal_list_item_output_digital, null);
		} else {
			layout = convertView;

		}

		TextView title = (TextView) layout.findViewById(R.id.signal_list_item_digital_title);
		TextView summary = (TextView) layout.findViewById(R.id.signal_list_item_digital_summary);
		ImageView alarm = (ImageView) layout.findViewById(R.id.signal_list_item_digital_alarm);

		CheckBox checkbox = (CheckBox) layout.findViewById(R.id.signal_list_item_digital_checkbox);

		title.setText(output.getName());
		// A value of 0 shows the off confirmation and clears the box; any other value shows the on
		// confirmation and checks it.
		summary.setText(output.getValue() == 0 ? output.getOffConfirmationString() : output.getOnConfirmationString());
		// GONE rather than INVISIBLE, so rows without a timer leave no gap; both states are set
		// because rows are recycled.
		alarm.setVisibility(output.isTimer() ? View.VISIBLE : View.GONE);
		checkbox.setChecked(output.getValue() != 0);

		return layout;
	}

}
