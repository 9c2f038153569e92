/*
 * Shows a list of alarms in an adapter view, one row per alarm with relay name, input name,
 * summary text, date and time. setData takes the caller's list, sorts it so unconfirmed alarms
 * come first and notifies the view. getView then fills each recycled or newly inflated row from
 * the alarm at that position. The date and time formats are taken once from the context's locale
 * settings in the constructor.
 */
package com.beldabex.smarcom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldabex.smarcom.R;
import com.beldabex.smarcom.entry.Alarm;
import com.beldabex.smarcom.entry.Input;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmAdapter extends BaseAdapter {
	private List<Alarm> data;
	private Context context;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	

	// Unconfirmed alarms are ordered before confirmed ones
	private Comparator<Alarm> comparator = new Comparator<Alarm>() {

		// Returns 0 when both alarms have the same confirmed state, so the sort keeps their
		// earlier order; e.g. confirmed B against unconfirmed A gives 1, which places B after A.
		@Override
		public int compare(Alarm object1, Alarm object2) {
			if ((object1.isConfirmed() && object2.isConfirmed())
					|| (!object1.isConfirmed() && !object2.isConfirmed()))
				return 0;
			if (object1.isConfirmed() && !object2.isConfirmed())
				return 1;
			return -1;
		}
	};

	public AlarmAdapter(Context context) {
		this(context, null);
	}

	public AlarmAdapter(Context context, List<Alarm> data) {
		this.context = context;
		this.data = new ArrayList<>();
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		setData(data);
	}

	public void setData(List<Alarm> data) {
		// A null argument leaves an empty list, so getCount returns 0.
		this.data = new ArrayList<>();
		if (data != null) {
			// The caller's list itself is kept and sorted in place, so its order changes too. The
			// natural-order sort runs first and the confirmation sort second; because
			// Collections.sort is stable, the natural order survives inside each of the two
			// groups.
			this.data = data;
			Collections.sort(this.data);
			Collections.sort(this.data, comparator);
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
		// Row ids are the alarm ids, not the positions.
		return ((Alarm) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Alarm alarm = (Alarm) getItem(position);

		View layout;

		if (convertView == null) {
			// A row is inflated only when the list offers no recycled view.
			layout = LayoutInflater.from(context).inflate(
					R.layout.alarm_list_item, null);
		} else {
			layout = convertView;
		}

		TextView relayName = (TextView) layout
				.findViewById(R.id.alarm_list_item_relay_name);
		TextView inputName = (TextView) layout
				.findViewById(R.id.alarm_list_item_input_name);
		TextView summary = (TextView) layout
				.findViewById(R.id.alarm_list_item_summary);
		TextView date = (TextView) layout
				.findViewById(R.id.alarm_list_item_date);
		TextView time = (TextView) layout
				.findViewById(R.id.alarm_list_item_time);

		// Red names for unconfirmed alarms, black for confirmed. Both branches set them because
		// row views are recycled.
		if (alarm.isConfirmed()) {
			relayName.setTextColor(Color.BLACK);
			inputName.setTextColor(Color.BLACK);
		} else {
			relayName.setTextColor(Color.RED);
			inputName.setTextColor(Color.RED);
		}

		// The input's name comes first, then the power-up, power-down and cyclic messages. Any
		// exception here is ignored, so the summary, date and time are still filled in; the names
		// are cleared first, so a recycled row shows none of the previous alarm's.
		relayName.setText(null);
		inputName.setText(null);
		try {
			relayName.setText(alarm.getRelay(context).getName());
			
			Input input = alarm.getInput(context);
			// Only the first matching case is used; with no input and none of the three flags set,
			// the input name stays blank.
			if (input != null)
			{
				inputName.setText(input.getName());
			}
			else if (alarm.isPowerUpAlarm())
			{
				inputName.setText(R.string.power_up_message);
			}
			else if (alarm.isPowerDownAlarm())
			{
				inputName.setText(R.string.power_down_message);
			}
			else if (alarm.isCyclicAlarm())
			{
				inputName.setText(R.string.cyclic_message);
			}
			
			
		} catch (Exception ex) {
		}

		summary.setText(alarm.getText());
		// Both fields show the same alarm time, one as a date and one as a clock time.
		date.setText(dateFormat.format(alarm.getTime()));
		time.setText(timeFormat.format(alarm.getTime()));

		return layout;
	}
}
