/*
 * Adapts a list of File objects for a list view, showing each file's name in Android's one-line
 * item layout. While a flag is set it adds a trailing status row. The adapter holds the caller's
 * list itself, so the caller can add files and then call notifyDataSetChanged or setLoading.
 * setLoading switches the extra row on or off and tells the view to redraw.
 */
package com.beldabex.smarcom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldabex.smarcom.R;

import java.io.File;
import java.util.List;

/**
 * Lists the caller's own list of files by name. While loading, one more row at the end says
 * that the search still runs; it can't be chosen, so a position is always one in the list.
 */
public class FilesAdapter extends BaseAdapter {

	private List<File> files;
	private Context context;
	private boolean loading;

	public FilesAdapter(Context context, List<File> files) {
		this.context = context;
		this.files = files;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With two files and loading on, the count is 3, and position 2 is the status row.
		return files.size() + (loading ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// The status row has no item, so it yields null.
		return position < files.size() ? files.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < files.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View layout;

		// A recycled row is reused, and its text is always set again below, so a former status row
		// can show a file name.
		if (convertView == null) {
			layout = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		} else {
			layout = convertView;
		}

		((TextView) layout.findViewById(android.R.id.text1)).setText(position < files.size()
				? files.get(position).getName() : context.getString(R.string.searching));

		return layout;
	}
}
