/*
 * Lists the inputs of one relay, read from InputProvider, as rows that cannot be clicked. Analog
 * inputs get a value and a range bar, and digital inputs get a checkbox. setRelayUri rebuilds the
 * list from the provider and notifies the view. getItemViewType tells the list which of the two
 * layouts each row uses, so getView is only handed a recycled view of the matching kind. With no
 * relay URI the list is empty.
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
import android.widget.TextView;

import com.beldabex.smarcom.R;
import com.beldabex.smarcom.entry.Input;
import com.beldabex.smarcom.entry.InputAnalog;
import com.beldabex.smarcom.entry.InputDigital;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.view.RangeBar;

import java.util.ArrayList;
import java.util.List;

public class InputAdapter extends BaseAdapter {

	/**
	 * View type numbers must lie between 0 and VIEW_TYPE_COUNT - 1.
	 */
	private static final int VIEW_TYPE_ANALOG = 0;
	private static final int VIEW_TYPE_DIGITAL = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	private List<Input> data;
	private Context context;

	public InputAdapter(Context context) {
		this(context, null);
	}

	public InputAdapter(Context context, Uri relayUri) {

		this.context = context;
		data = new ArrayList<>();

		setRelayUri(relayUri);

	}

	public void setRelayUri(Uri selectedRelayUri) {
		data.clear();

		if (selectedRelayUri != null) {
			// Rows are selected by the numeric id at the end of the relay URI; e.g. a URI ending
			// in /5 gives relayId=5.
			Cursor c = context.getContentResolver().query(
					InputProvider.CONTENT_URI, null,
					"relayId=" + ContentUris.parseId(selectedRelayUri), null,
					null);
			if (c != null && c.moveToFirst()) {
				do {
					// A non-zero analog column makes an InputAnalog, and zero makes an
					// InputDigital.
					boolean analog = c.getInt(c
							.getColumnIndex("analog")) != 0;
					Input input = analog ? new InputAnalog(c)
							: new InputDigital(c);
					data.add(input);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// No row can be clicked or selected.
		return false;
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
		return ((Input) getItem(position)).getId();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Input input = (Input) getItem(position);
		// The type is chosen by class here but by getType in getView, so the casts there hold only
		// while the two agree.
		if (input instanceof InputAnalog) {
			return VIEW_TYPE_ANALOG;
		}
		return VIEW_TYPE_DIGITAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Input input = (Input) getItem(position);

		View layout;

		if (convertView == null) {
			if (input.getType() == Input.Type.ANALOG) {
				layout = LayoutInflater.from(context).inflate(
						R.layout.signal_list_item_input_analog, null);
			} else {
				layout = LayoutInflater.from(context).inflate(
						R.layout.signal_list_item_input_digital, null);
			}
		} else {
			layout = convertView;

		}

		if (input.getType() == Input.Type.ANALOG) {
			InputAnalog analog = (InputAnalog) input;
			TextView title = (TextView) layout
					.findViewById(R.id.signal_list_item_analog_title);
			TextView summary = (TextView) layout
					.findViewById(R.id.signal_list_item_analog_summary);
			TextView value = (TextView) layout
					.findViewById(R.id.signal_list_item_analog_value);
			RangeBar rangebar = (RangeBar) layout
					.findViewById(R.id.signal_list_item_analog_rangebar);

			title.setText(analog.getName());
			summary.setText(analog.getMessage());
			// The value text is the formatted value, a space and the unit; with a format of %.1f,
			// a value of 21.37 and unit V it reads 21.4 V.
			value.setText(new StringBuilder().append(String.format(analog.getFormat(), analog.getValue())).append(" ").append(analog.getRangeUnit()).toString());
			
			// Range and step are set on every call because the bar may come from a recycled row of
			// another input.
			rangebar.setMinValue(analog.getRangeMin());
			rangebar.setMaxValue(analog.getRangeMax());
			rangebar.setStep(0.1f);
			rangebar.setValue(analog.getValue());

		} else {
			InputDigital digital = (InputDigital) input;
			TextView title = (TextView) layout
					.findViewById(R.id.signal_list_item_digital_title);
			TextView summary = (TextView) layout
					.findViewById(R.id.signal_list_item_digital_summary);
			CheckBox checkbox = (CheckBox) layout
					.findViewById(R.id.signal_list_item_digital_checkbox);

			title.setText(digital.getName());
			// A value of 0 shows the low message and an unchecked box; any other value, e.g. 1,
			// shows the high message and a checked box.
			summary.setText(digital.getValue() == 0 ? digital.getMessageLowString() : digital
					.getMessageHighString());
			checkbox.setChecked(digital.getValue() != 0);

		}

		return layout;
	}

}
