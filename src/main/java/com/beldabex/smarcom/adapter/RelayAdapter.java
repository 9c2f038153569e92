/*
 * Shows a list of relays by name in a single-choice row layout, reading the names from the list
 * given to setRelays.
 */
package com.beldabex.smarcom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldabex.smarcom.R;
import com.beldabex.smarcom.entry.Relay;

import java.util.ArrayList;
import java.util.List;

public class RelayAdapter extends BaseAdapter {

	private List<Relay> relays;
	private Context context;

	public RelayAdapter(Context context) {
		this(context, null);
	}

	public RelayAdapter(Context context, List<Relay> relays) {
		this.context = context;
		setRelays(relays);
	}

	public void setRelays(List<Relay> relays) {
		// Null becomes an empty list; otherwise the caller's list itself is kept, not a copy, so
		// later changes to it show after the next notifyDataSetChanged.
		if (relays == null) {
			this.relays = new ArrayList<>();
		} else {
			this.relays = relays;
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return relays.size();
	}

	@Override
	public Object getItem(int position) {
		return relays.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the relay id, so a selection can be traced back to the relay rather than
		// its position.
		return ((Relay) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View layout;

		if (convertView == null) {
			layout = LayoutInflater.from(context).inflate(
					R.layout.relay_list_item_single_choice, null);
		} else {
			layout = convertView;
		}
		
		Relay relay = (Relay) getItem(position);
		((TextView)layout.findViewById(android.R.id.text1)).setText(relay.getName());

		return layout;
	}
}
