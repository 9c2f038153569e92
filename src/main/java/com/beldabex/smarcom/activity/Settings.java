/*
 * Edits one relay, named by the intent's data URI, over the pages of a ViewFlipper, and can import
 * a relay from a configuration file. onCreate loads the relay and adds one EditText per input and
 * output, each tagged with its row URI. Back and Next move between pages, and Next is blocked
 * while the name is empty. On the last page, Next writes the relay's name and phone number and
 * every tagged name back through the content resolver, then finishes. Tapping the config file
 * field scans external storage into a dialog list, and choosing an entry inserts a new relay
 * parsed from that file.
 */
package com.beldabex.smarcom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.beldabex.android.util.FileScanner;
import com.beldabex.smarcom.Config;
import com.beldabex.smarcom.R;
import com.beldabex.smarcom.adapter.FilesAdapter;
import com.beldabex.smarcom.entry.Input;
import com.beldabex.smarcom.entry.Output;
import com.beldabex.smarcom.entry.Relay;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

public class Settings extends Activity implements View.OnClickListener,
		FileScanner.FileScannerListener, DialogInterface.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Id handed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_FILE_SCANNER = 1;
	private ImageButton btnNavBack;
	private Uri selectedRelayUri;
	private Button btnBack;
	private Button btnNext;
	private ViewFlipper viewflipper;
	private Relay relay;
	private EditText relayName;
	private EditText relayPhoneNumber;
	private EditText relayConfigFile;
	private LinearLayout inputLayout;
	private LinearLayout outputLayout;
	private List<File> configFiles;
	private FilesAdapter configFilesAdapter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Get "selected" relay
		try {
			selectedRelayUri = getIntent().getData();
		} catch (Exception ex) {
			finish();
		}
		// finish() does not stop onCreate, so each failure path returns at once; everything below
		// needs the URI and the loaded relay.
		if (selectedRelayUri == null) {
			finish();
			return;
		}
		Cursor c = getContentResolver().query(selectedRelayUri, null, null,
				null, null);
		// The relay is built only when the query returns a row; without one there is nothing to
		// edit either.
		if (c != null && c.moveToFirst()) {
			relay = new Relay(c);
			relay.ensureInputs(this);
			relay.ensureOutputs(this);
		}
		if (c != null) {
			c.close();
		}
		if (relay == null) {
			finish();
			return;
		}

		viewflipper = (ViewFlipper) findViewById(R.id.settings_viewflipper);

		// Set layout params
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by every generated field, giving each a full width and
		// a 25 pixel gap below.
		lp.bottomMargin = 25;

		int textColor = Color.parseColor("#555555");
		// Inputs
		inputLayout = (LinearLayout) findViewById(R.id.settings_input_layout);


		for(Input input : relay.getInputs()) {
			EditText et = new EditText(this);
			et.setText(input.getName());
			
			// The tag keeps the row URI for saving: an input with id 7 gets
			// InputProvider.CONTENT_URI with /7 appended, which the save loop in onClick reads
			// back.
			et.setTag(ContentUris.withAppendedId(InputProvider.CONTENT_URI, input.getId()));
			// The test is by identity against the last list element, so only the final field gets
			// a Done key.
			et.setImeOptions(
					// Set action button to done on last input, else next...
					input == relay.getInputs().get(relay.getInputs().size() - 1) ?
							EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			et.setTextSize(16);

			et.setTextColor(textColor);
			et.setBackgroundResource(R.drawable.bg_input_selector);

			inputLayout.addView(et, lp);
		}
		
		// Outputs
		outputLayout = (LinearLayout) findViewById(R.id.settings_output_layout);
		for (Output output : relay.getOutputs()) {
			EditText et = new EditText(this);
			et.setText(output.getName());
			et.setTag(ContentUris.withAppendedId(OutputProvider.CONTENT_URI, output.getId()));
			et.setImeOptions(
					// Set action button to done on last output, else next...
					output == relay.getOutputs().get(relay.getOutputs().size() - 1) ? 
							EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
			et.setTextSize(16);
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			et.setBackgroundResource(R.drawable.bg_input_selector);
			et.setTextColor(textColor);
			outputLayout.addView(et, lp);
		}

		// Phone number
		relayPhoneNumber = (EditText) findViewById(R.id.settings_relay_phone_number);
		relayPhoneNumber.setOnFocusChangeListener(this);

		// Config file
		relayConfigFile = (EditText) findViewById(R.id.settings_relay_config_filename);
		relayConfigFile.setOnClickListener(this);

		// Relay name
		relayName = (EditText) findViewById(R.id.settings_relay_name);
		relayName.setOnFocusChangeListener(this);
		
		// Set current values
		relayPhoneNumber.setText(relay.getPhoneNumber());
		relayConfigFile.setText(relay.getConfigFilePath());
		relayName.setText(relay.getName());

		btnBack = (Button) findViewById(R.id.settings_button_back);
		btnBack.setOnClickListener(this);

		btnNext = (Button) findViewById(R.id.settings_button_next);
		btnNext.setOnClickListener(this);

		btnNavBack = (ImageButton) findViewById(R.id.settings_btn_nav_back);
		btnNavBack.setOnClickListener(this);

		updateButtons();

	}

	@Override
	public void onClick(View v) {

		if (v == relayConfigFile) {
			// A new list and adapter are made for every tap, and onFileFound appends matches to
			// them.
			configFiles = new ArrayList<File>();
			configFilesAdapter = new FilesAdapter(this,
					configFiles);
			FileScanner fs = new FileScanner(
					Environment.getExternalStorageDirectory(),
					new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							// Matching is by name suffix alone, with no dot, so "a.csr", "my.ini"
							// and "notes.cfg" all match, and so does any name merely ending in
							// those letters.
							return filename.endsWith(Config.CONFIG_FILE_EXTENSION)
									|| (filename.endsWith("ini")
									|| filename
									.endsWith("cfg"));
						}
					}, this);
			fs.scan();
			// A dialog kept from an earlier click would still show the old list.
			removeDialog(DIALOG_FILE_SCANNER);
			showDialog(DIALOG_FILE_SCANNER);
		}

		if (v == btnBack) {
			viewflipper.showPrevious();
		} else if (v == btnNext) {
			// Validate name
			if (!nameValid()) {
				// An empty name stops both the page change and the save; nameValid has already put
				// an error on the field.
				return;
			}
			// Save on last page
			if (viewflipper.getDisplayedChild() == viewflipper.getChildCount() - 1) {
				// Relay
				ContentValues values = new ContentValues();
				// Only the name and phone number are written to the relay row; the config file
				// field is not part of this update.
				values.put("name", relayName.getText()
						.toString());
				values.put("phoneNumber", relayPhoneNumber
						.getText().toString());
				getContentResolver().update(selectedRelayUri, values, null, null);
				
				// Inputs
				for (int i = 0; i < inputLayout.getChildCount(); i++) {
					View child = inputLayout.getChildAt(i);
					// Only EditText children carry a row URI in their tag, so any other view in
					// the layout is skipped.
					if (child instanceof EditText) {
						ContentValues newvalues = new ContentValues();
						newvalues.put("name", ((EditText) child)
								.getText().toString());
						getContentResolver().update((Uri) child.getTag(), newvalues,
								null, null);
					}
					
				}
				
				// Outputs
				for (int i = 0; i < outputLayout.getChildCount(); i++) {
					View child = outputLayout.getChildAt(i);
					if (child instanceof EditText) {
						ContentValues newvalues = new ContentValues();
						newvalues.put("name", ((EditText) child)
								.getText().toString());
						getContentResolver().update((Uri) child.getTag(), newvalues,
								null, null);
					}

				}

				// The user leaves right after a save, while the nav back button below leaves
				// without saving.
				finish();
			} else {
				viewflipper.showNext();
			}
		}

		if (v == btnNavBack) {
			finish();
		}

		// Runs after every click, so the Back state, the Next label and the title follow the page
		// now shown.
		updateButtons();

	}

	/**
	 * The Activity calls this the first time an id is shown, and again after removeDialog; else it
	 * reuses that dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case DIALOG_FILE_SCANNER:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_config_file);
			// Rows come from configFilesAdapter, so files that onFileFound adds while the dialog
			// is open appear through notifyDataSetChanged.
			builder.setAdapter(configFilesAdapter, this);
	    	builder.setNegativeButton(R.string.cancel, this);
	    	builder.setNeutralButton(R.string.manual_search, this);
	    	dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void updateButtons() {

		// On a flipper with three pages, Back is disabled on page 0 and Next reads Save on page 2;
		// the title is the shown page's content description.
		btnBack.setEnabled(viewflipper.getDisplayedChild() != 0);
		btnNext.setText(viewflipper.getDisplayedChild() == viewflipper
				.getChildCount() - 1 ? getString(R.string.save)
				: getString(R.string.next));

		setTitle(viewflipper.getChildAt(viewflipper.getDisplayedChild())
				.getContentDescription());

	}

	@Override
	public void onFileFound(File file) {

		configFiles.add(file);
		configFilesAdapter.notifyDataSetChanged();

	}

	@Override
	public void onScanCompleted(List<File> files) {
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// List rows report their position, 0 or more, while the dialog's buttons report negative
		// BUTTON_ constants, so the sign picks the case.
		if (which >= 0) {
			try {
				Ini config = new Wini(configFiles.get(which));
				
				//Populate the tables
				Relay r = new Relay(config);
				// The relay row is inserted first so its new id is known: a returned URI ending in
				// /12 gives 12, which setId stores before the input and output values are fetched.
				Uri newRelayUri =  getContentResolver().insert(RelayProvider.CONTENT_URI, r.toContentValues());
				
				// When the insert returns null, no inputs or outputs are inserted and no message
				// is shown.
				if (newRelayUri != null) {
					long relayId = ContentUris.parseId(newRelayUri);
					r.setId(relayId);
					
					getContentResolver().bulkInsert(InputProvider.CONTENT_URI, r.getInputContentValues());
					getContentResolver().bulkInsert(OutputProvider.CONTENT_URI, r.getOutputContentValues());

				}
				
				
			} catch (InvalidFileFormatException e) {
				// InvalidFileFormatException is a subclass of IOException, so it must be caught
				// first; both cases show the same toast.
				Toast.makeText(this, R.string.wrong_config_file, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (IOException e) {
				Toast.makeText(this, R.string.wrong_config_file, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else if (which == Dialog.BUTTON_NEGATIVE) {
			Toast.makeText(this, "Canceled", Toast.LENGTH_SHORT).show();
		} else if (which == Dialog.BUTTON_NEUTRAL) {
			Toast.makeText(this, "Manual search", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == relayName) {
			// Validation runs when the name field loses focus, so the error appears before Next is
			// pressed.
			if (!hasFocus) {
				nameValid();
			}
		}

	}
	
	private boolean nameValid() {
		String name = relayName.getText().toString();
		// TextUtils.isEmpty treats null and "" alike; the error stays on the field until a later
		// check finds a name.
		if (TextUtils.isEmpty(name)) {
			relayName.setError(getString(R.string.set_object_name));
			return false;
		} else {
			relayName.setError(null);
			return true;
		}
	}

}
